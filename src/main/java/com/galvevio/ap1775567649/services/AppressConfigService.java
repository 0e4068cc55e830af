package com.galvevio.ap1775567649.services;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for reading feature flags, colours and navigation defaults
 * out of the parsed config JSON. Callers pass the JSON objects in; this class
 * holds no state.
 */
public class AppressConfigService {

    /**
     * Config numerics can arrive as a number, a numeric string or null.
     * Never cast — coerce, falling back on anything unparseable.
     */
    public static float parseFloatSafe(Object raw, float fallback) {
        // JSONObject.NULL is a sentinel object, not Java null, so both are checked. Example: "1.5"
        // gives 1.5f; "abc" gives the fallback.
        if (raw == null || raw == JSONObject.NULL) return fallback;
        if (raw instanceof Number) return ((Number) raw).floatValue();
        try {
            return Float.parseFloat(String.valueOf(raw));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Boolean flags may arrive as a JSON boolean, an int (1/0) or a string
     * ("1"/"true"/"false"). JSONObject.optBoolean doesn't coerce ints, so we
     * coerce manually.
     */
    public static boolean parseBool(JSONObject obj, String key, boolean fallback) {
        if (obj == null || !obj.has(key)) return fallback;
        Object raw = obj.opt(key);
        if (raw instanceof Boolean) return (Boolean) raw;
        // Only Integer 1 is true; 2 or 0 give false. Long or Double values (e.g. 1.0) return the
        // fallback.
        if (raw instanceof Integer) return ((Integer) raw) == 1;
        if (raw instanceof String) {
            String s = (String) raw;
            // Any other string, e.g. "yes", gives false, not the fallback.
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        return fallback;
    }

    /**
     * Parse a CSS color that might be a var() reference into an Android Color
     * int. Resolves var() against the CSS variable registry first, then
     * parses the resolved value; falls back to the given default colour.
     */
    public static int parseColorSafe(String rawColor, String fallback) {
        String resolved = AppressCssVariableResolver.resolve(rawColor);
        // A null or empty resolution uses the fallback. fallback must itself be a valid colour
        // string, because the second parseColor is unguarded.
        String input = (resolved != null && !resolved.isEmpty()) ? resolved : fallback;
        try {
            return Color.parseColor(input);
        } catch (Exception e) {
            return Color.parseColor(fallback);
        }
    }

    /**
     * When {@code generalOrNull} defines the key, the {@code use_general_config}
     * flag of {@code screen} (default true) decides: true takes the value from
     * {@code generalOrNull}, false the value from {@code screen}. Otherwise the
     * value comes from {@code screen}.
     */
    public static boolean resolveBoolConfig(JSONObject screen, JSONObject generalOrNull, String key, boolean fallback) {
        if (generalOrNull == null || !generalOrNull.has(key)) {
            return parseBool(screen, key, fallback);
        }
        boolean useGeneral = parseBool(screen, "use_general_config", true);
        return useGeneral
                ? parseBool(generalOrNull, key, fallback)
                : parseBool(screen, key, fallback);
    }

    /**
     * String-valued counterpart to {@link #resolveBoolConfig}. Empty values
     * count as missing.
     */
    public static String resolveStringConfig(JSONObject screen, JSONObject generalOrNull, String key, String fallback) {
        if (generalOrNull == null || !generalOrNull.has(key)) {
            String val = screen != null ? screen.optString(key, "") : "";
            return val.isEmpty() ? fallback : val;
        }
        boolean useGeneral = parseBool(screen, "use_general_config", true);
        // An empty general value becomes the fallback, not the screen value. With
        // use_general_config true and general value "", the result is the fallback even if the
        // screen has a value.
        String generalVal = generalOrNull.optString(key, "");
        String generalOrFallback = generalVal.isEmpty() ? fallback : generalVal;
        if (!useGeneral && screen != null) {
            String screenVal = screen.optString(key, "");
            if (!screenVal.isEmpty()) return screenVal;
        }
        return generalOrFallback;
    }

    /**
     * Resolve whether pull-to-refresh is enabled. True by default — if the
     * config doesn't specify, pull-to-refresh is on.
     */
    public static boolean isScreenPullToRefresh(JSONObject screen, JSONObject generalOrNull) {
        return resolveBoolConfig(screen, generalOrNull, "pull_to_refresh", true);
    }

    /** Screen background colour, white by default. */
    public static String getScreenBackgroundColor(JSONObject screen, JSONObject generalOrNull) {
        return resolveStringConfig(screen, generalOrNull, "background_color", "#ffffff");
    }

    /**
     * Index of the bottom-nav item linked to the app screen with role "home".
     * Falls back to 0 (leftmost) when there is no home screen or no item
     * links to it.
     */
    public static int parseDefaultBottomNavIndex(JSONObject config) {
        // config must be non-null.
        JSONArray screens = config.optJSONArray("app_screens");
        // When "bottom_navigation" exists but is not an object, "footer" is not tried and the
        // result is 0.
        JSONObject footer = config.has("bottom_navigation")
                ? config.optJSONObject("bottom_navigation")
                : config.optJSONObject("footer");
        JSONArray tabs = footer != null ? footer.optJSONArray("items") : null;
        if (screens == null || tabs == null) return 0;

        String homeScreenId = null;
        // The first screen with role "home" wins.
        for (int i = 0; i < screens.length(); i++) {
            JSONObject s = screens.optJSONObject(i);
            if (s != null && "home".equals(s.optString("role", ""))) {
                homeScreenId = s.optString("_id", "");
                break;
            }
        }
        if (homeScreenId == null || homeScreenId.isEmpty()) return 0;

        // null items are skipped but still counted, so the index matches the position in "items".
        for (int i = 0; i < tabs.length(); i++) {
            JSONObject item = tabs.optJSONObject(i);
            if (item == null) continue;
            String linked = item.optString("screen_id", "");
            if (homeScreenId.equals(linked)) return i;
        }
        return 0;
    }

    // ── Adaptive chrome colours ──────────────────────────────────────────────

    /**
     * Pick the best pill/selection background colour for contrast against a
     * given bar colour. Dark bar → subtle white pill, light bar → subtle
     * black pill.
     */
    public static int adaptivePillColor(int bkg) {
        // Rec. 709 luma in 0..1. White gives 1.0 and a black pill at alpha 89 (~35%); black gives
        // 0.0 and a white pill at alpha 153 (60%). Exactly 0.5 counts as dark.
        double luma = (0.2126 * Color.red(bkg) + 0.7152 * Color.green(bkg) + 0.0722 * Color.blue(bkg)) / 255.0;
        return luma > 0.5 ? Color.argb(89, 0, 0, 0) : Color.argb(153, 255, 255, 255);
    }

    /** Track (unselected) version of the pill. */
    public static int adaptiveTrackColor(int bkg) {
        double luma = (0.2126 * Color.red(bkg) + 0.7152 * Color.green(bkg) + 0.0722 * Color.blue(bkg)) / 255.0;
        // The same luma and threshold as adaptivePillColor, so track and pill always flip
        // together. Alphas are 25 (~10%) and 51 (20%).
        return luma > 0.5 ? Color.argb(25, 0, 0, 0) : Color.argb(51, 255, 255, 255);
    }
}
