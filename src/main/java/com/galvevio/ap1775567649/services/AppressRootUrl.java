package com.galvevio.ap1775567649.services;

import android.content.Context;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Single source of truth for the WebView root URL.
 *
 * Resolution order:
 *   1. AppressRootUrl.override (static field)
 *   2. Stored URL in SharedPreferences
 *   3. capacitor.config.json → server.url
 *
 * Callers:
 *   AppressRootUrl.get(context)        → e.g. "https://app.example"
 *   AppressRootUrl.set(context, url)   → persists URL, trailing slash stripped
 *   AppressRootUrl.host(context)       → e.g. "app.example"
 */
public final class AppressRootUrl {

    private AppressRootUrl() {}

    private static final String PREFS_NAME  = "AppressPrefs";
    private static final String STORAGE_KEY = "appress_root_url";

    /**
     * Fixed root URL override, e.g.:
     *   AppressRootUrl.override = "https://app.example/";
     *
     * When set (non-empty), this value is used in preference to both
     * SharedPreferences and capacitor.config.json.
     */
    public static String override;

    /**
     * Returns the active root URL, always with a trailing slash stripped.
     * E.g. "https://app.example" (no trailing slash).
     */
    public static String get(Context ctx) {
        String url;
        // A non-empty override wins even when a stored URL exists.
        if (override != null && !override.isEmpty()) {
            url = override;
        } else if (ctx != null) {
            url = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                     .getString(STORAGE_KEY, "");
            // An empty stored string counts as unset. That is why set(ctx, "") makes get() fall
            // back to capacitor.config.json.
            if (TextUtils.isEmpty(url)) {
                url = capacitorBundleUrl(ctx);
            }
        } else {
            // With neither override nor ctx, the result is "".
            url = "";
        }
        if (url == null) return "";
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Persists a new root URL. Trailing slash is stripped before storing. */
    public static void set(Context ctx, String url) {
        if (ctx == null || url == null) return;
        String clean = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
           .edit()
           .putString(STORAGE_KEY, clean)
           .apply();
    }

    /** Clears the stored URL so get() falls back to capacitor.config.json. */
    public static void reset(Context ctx) {
        if (ctx == null) return;
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
           .edit()
           .remove(STORAGE_KEY)
           .apply();
    }

    /** Returns just the host, e.g. "app.example". */
    public static String host(Context ctx) {
        try {
            // When get() returns "", the URL constructor throws and this returns "".
            return new URL(get(ctx)).getHost();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A missing file, unparsable JSON, or no server.url all give "".
     */
    private static String capacitorBundleUrl(Context ctx) {
        try {
            InputStream in = ctx.getAssets().open("capacitor.config.json");
            byte[] buf = new byte[in.available()];
            in.read(buf);
            in.close();
            JSONObject config = new JSONObject(new String(buf, StandardCharsets.UTF_8));
            JSONObject server = config.optJSONObject("server");
            if (server != null) return server.optString("url", "");
        } catch (Exception ignored) {}
        return "";
    }
}
