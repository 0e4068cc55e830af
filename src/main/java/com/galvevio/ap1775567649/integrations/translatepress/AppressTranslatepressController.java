package com.galvevio.ap1775567649.integrations.translatepress;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressIntegrationBridge;
import com.galvevio.ap1775567649.services.AppressRootUrl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * TranslatePress integration: language switching, login-time language
 * resolution and application of the active language's config variant.
 */
public final class AppressTranslatepressController {

    private AppressTranslatepressController() {}

    /**
     * Registers the action handler for translatepress.changeLanguage.
     */
    public static void bootstrap() {
        AppressIntegrationBridge.shared().register(
                "translatepress.changeLanguage",
                AppressTranslatepressController::handleChangeLanguage
        );
    }

    private static void handleChangeLanguage(JSONObject payload) {
        if (payload == null) return;
        String targetLang = payload.optString("lang", "");
        if (targetLang.isEmpty()) return;

        Activity activity = AppressAppController.getSharedActivity();
        if (activity == null) return;

        JSONObject fullConfig = AppressAppController.globalConfig;
        JSONObject trpConfig = (fullConfig != null) ? fullConfig.optJSONObject("translatepress") : null;
        JSONObject languages = (trpConfig != null) ? trpConfig.optJSONObject("languages") : null;
        // Only a configured key is accepted, and `has` matches it exactly, unlike the
        // case-insensitive matching used at login.
        if (languages == null || !languages.has(targetLang)) return;

        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(SELECTED_LANG_KEY, targetLang).apply();

        AppressAppController.coldRestartForLanguageChange();
    }

    /**
     * Asks the site for the logged-in user's language (GET
     * `?appress=1&action=translatepress.get_user_language` with the WebView
     * cookies). If it maps to a configured language different from the stored
     * one, the choice is saved and the app is cold-restarted; otherwise
     * `onDone` runs once on the main thread.
     */
    public static void handleLoginTransition(Runnable onDone) {
        Handler main = new Handler(Looper.getMainLooper());
        AtomicBoolean done = new AtomicBoolean(false);

        // The timeout, the error paths and the main-thread checks can all reach this, so
        // compareAndSet keeps onDone to a single run.
        Runnable safeOnDone = () -> {
            if (done.compareAndSet(false, true)) onDone.run();
        };

        // Fallback timeout so the login flow is never left blocked.
        main.postDelayed(safeOnDone, 15000);

        new Thread(() -> {
            String rootUrl = AppressRootUrl.get(AppressAppController.getSharedActivity());
            if (rootUrl == null || rootUrl.isEmpty()) {
                main.post(safeOnDone);
                return;
            }
            String endpoint = rootUrl.endsWith("/")
                    ? rootUrl + "?appress=1&action=translatepress.get_user_language"
                    : rootUrl + "/?appress=1&action=translatepress.get_user_language";

            HttpURLConnection conn = null;
            try {
                URL url = new URL(endpoint);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("User-Agent", AppressAppController.userAgentSuffix);
                // The WebView's cookies are sent so the site answers for the user who just logged
                // in there.
                String cookie = CookieManager.getInstance().getCookie(endpoint);
                if (cookie != null && !cookie.isEmpty()) {
                    conn.setRequestProperty("Cookie", cookie);
                }
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    main.post(safeOnDone);
                    return;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                JSONObject envelope = new JSONObject(sb.toString());
                if (!envelope.optBoolean("success", false)) {
                    main.post(safeOnDone);
                    return;
                }
                JSONObject data = envelope.optJSONObject("data");
                String userLang = data != null ? data.optString("lang", "") : "";
                if (userLang.isEmpty()) {
                    // No language stored for the user; nothing to change.
                    main.post(safeOnDone);
                    return;
                }
                main.post(() -> {
                    // The fallback timeout may already have run onDone and let login continue; a
                    // late answer is then dropped so the app does not restart after it has moved
                    // on.
                    if (done.get()) return;
                    Activity activity = AppressAppController.getSharedActivity();
                    if (activity == null) {
                        safeOnDone.run();
                        return;
                    }
                    JSONObject fullCfg = AppressAppController.globalConfig;
                    JSONObject trpCfg = (fullCfg != null)
                            ? fullCfg.optJSONObject("translatepress") : null;
                    JSONObject langs = (trpCfg != null) ? trpCfg.optJSONObject("languages") : null;
                    if (langs == null) {
                        safeOnDone.run();
                        return;
                    }
                    String targetKey = resolveLangToTrpKey(
                            userLang,
                            langs,
                            trpCfg != null ? trpCfg.optString("default_language", "") : "");
                    if (targetKey.isEmpty()) {
                        safeOnDone.run();
                        return;
                    }
                    SharedPreferences prefs = activity.getSharedPreferences(
                            PREFS_NAME, Context.MODE_PRIVATE);
                    String current = prefs.getString(SELECTED_LANG_KEY, "");
                    // The restart only happens when the resolved key differs from the stored one.
                    if (current != null && current.equals(targetKey)) {
                        safeOnDone.run();
                        return;
                    }
                    prefs.edit().putString(SELECTED_LANG_KEY, targetKey).apply();
                    // Marking done before removing the callbacks stops every pending safeOnDone,
                    // including the 15-second fallback, from running onDone once the restart has
                    // begun.
                    done.set(true);
                    main.removeCallbacks(safeOnDone);
                    AppressAppController.coldRestartForLanguageChange();
                });
            } catch (Exception e) {
                // Bad URLs, network failures and unparseable bodies all end here and just release
                // the login flow.
                main.post(safeOnDone);
            } finally {
                // Runs on every path, including the early returns for a non-200 status or an
                // unsuccessful envelope.
                if (conn != null) {
                    try { conn.disconnect(); } catch (Exception ignore) {}
                }
            }
        }, "appress-trp-login-lang").start();
    }

    /**
     * Applies the active language variant onto the config in place: sets the
     * variant's host as the active root and deep-merges its `config` block.
     */
    public static JSONObject applyVariantForActiveLanguage(Context context, JSONObject config) {
        if (config == null) return config;
        JSONObject translation = config.optJSONObject("translatepress");
        JSONObject languages = (translation != null) ? translation.optJSONObject("languages") : null;
        // Both the TranslatePress block and its languages object are required; without either, no
        // variant root may stay active.
        if (translation == null || languages == null) {
            // TranslatePress not configured — drop any stored language and
            // reset the active root.
            if (context != null) {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                       .edit().remove(SELECTED_LANG_KEY).apply();
                AppressRootUrl.reset(context);
            }
            return config;
        }
        String def = translation.optString("default_language", "");
        String lang = "";
        if (context != null) {
            lang = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                          .getString(SELECTED_LANG_KEY, "");
        }
        // A stored choice always beats the device locale.
        if (lang.isEmpty()) {
            // No stored choice — match the device locale, else fall back to
            // the default language.
            String matched = matchDeviceLocaleToTrpKey(languages, def);
            lang = matched.isEmpty() ? def : matched;
        }
        if (lang.isEmpty()) return config;
        JSONObject variant = languages.optJSONObject(lang);
        // A stored or default key missing from languages leaves the config and root URL untouched.
        if (variant == null) return config;

        String variantHost = variant.optString("host", "");
        // A variant without a host keeps whatever root URL is already set.
        if (!variantHost.isEmpty() && context != null) {
            AppressRootUrl.set(context, variantHost);
        }

        // Per-language config blob.
        JSONObject perLangConfig = variant.optJSONObject("config");
        if (perLangConfig != null) {
            // Merges into the passed object, so the return value is the same instance the caller
            // gave.
            deepMerge(config, perLangConfig);
        }
        return config;
    }

    /**
     * Finds the key in `languages` that best matches the device's current
     * locale, or "" when no slot shares its language.
     */
    private static String matchDeviceLocaleToTrpKey(JSONObject languages, String fallbackDefault) {
        if (languages == null) return "";
        Locale dev = Locale.getDefault();
        String lang = dev.getLanguage() == null ? "" : dev.getLanguage();
        String country = dev.getCountry() == null ? "" : dev.getCountry();
        String script = "";
        try {
            // getScript is not available on every Android platform level, so any failure just
            // means no script.
            script = dev.getScript() == null ? "" : dev.getScript();
        } catch (Throwable ignore) {
            script = "";
        }
        return matchLangBitsToVariant(lang, country, script, languages, fallbackDefault);
    }

    /**
     * Resolves language / country / script components to a key in
     * `languages`: exact `lang_COUNTRY`, then bare `lang`, then the only slot
     * with that language prefix, then the slot equal to `defaultKey`, then the
     * first such slot alphabetically; "" when none share the language.
     */
    private static String matchLangBitsToVariant(
            String lang, String country, String script,
            JSONObject languages, String defaultKey) {
        if (languages == null || lang == null || lang.isEmpty()) return "";
        String canonical = canonicaliseLangCode(lang);
        String l = canonical;
        String c = country == null ? "" : country;

        // Chinese without a region: infer it from the script subtag.
        if ("zh".equals(l) && c.isEmpty()) {
            if ("Hans".equalsIgnoreCase(script)) c = "CN";
            else if ("Hant".equalsIgnoreCase(script)) c = "TW";
        }
        String exact = l + (c.isEmpty() ? "" : "_" + c);
        // Direct hit on canonical lang+country.
        String direct = findKeyEquals(languages, exact);
        if (direct != null) return direct;
        // Country-less slot for the same lang (e.g. device en_US + slot 'en').
        String langOnly = findKeyEquals(languages, l);
        if (langOnly != null) return langOnly;
        // Any slot whose language prefix matches the canonical tag.
        List<String> sameLang = new ArrayList<>();
        Iterator<String> keys = languages.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            int u = k.indexOf('_');
            // The prefix is everything before the first underscore, compared case-insensitively,
            // so device pt matches both pt_BR and pt_PT.
            String prefix = u >= 0 ? k.substring(0, u) : k;
            if (prefix.equalsIgnoreCase(l)) sameLang.add(k);
        }
        if (sameLang.isEmpty()) return "";
        if (sameLang.size() == 1) return sameLang.get(0);
        // Multiple slots for same lang — prefer the default language, else
        // first alphabetical.
        if (defaultKey != null && !defaultKey.isEmpty()) {
            for (String k : sameLang) {
                if (k.equalsIgnoreCase(defaultKey)) return k;
            }
        }
        // Sorting makes the pick independent of the key order in the JSON, e.g. pt_BR is chosen
        // over pt_PT.
        Collections.sort(sameLang, String.CASE_INSENSITIVE_ORDER);
        return sameLang.get(0);
    }

    /** Lower-cases the code and maps legacy ISO 639 codes to current ones. */
    private static String canonicaliseLangCode(String lang) {
        if (lang == null) return "";
        String l = lang.toLowerCase(Locale.ROOT);
        switch (l) {
            // Java locales can report the old codes in, iw and ji, and the slots use the current
            // ones.
            case "in": return "id";
            case "iw": return "he";
            case "ji": return "yi";
            case "no": return "nb";
            default:   return l;
        }
    }

    /**
     * Splits a language tag such as `en-US` or `zh_Hant` into its parts and
     * resolves it to a key in `languages`.
     */
    public static String resolveLangToTrpKey(String userLang, JSONObject languages, String defaultKey) {
        if (languages == null || userLang == null || userLang.isEmpty()) return "";
        // For example zh-Hant-TW gives lang zh, script Hant and country TW. A four-letter part is
        // taken as script, and a two-letter part counts as a country only if it is already upper
        // case, so en_us ends up with no country.
        String[] parts = userLang.replace('-', '_').split("_");
        String l = parts.length > 0 ? parts[0] : "";
        String c = "";
        String s = "";
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i];
            if (p.length() == 4) s = p;
            else if (p.length() == 2 && p.equals(p.toUpperCase(Locale.ROOT))) c = p;
        }
        return matchLangBitsToVariant(l, c, s, languages, defaultKey);
    }

    /** Find a key in `obj` matching `target` case-insensitively (or null when none). */
    private static String findKeyEquals(JSONObject obj, String target) {
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (k.equalsIgnoreCase(target)) return k;
        }
        return null;
    }

    private static void deepMerge(JSONObject dst, JSONObject src) {
        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object sv = src.opt(k);
            Object dv = dst.opt(k);
            try {
                // Only object-into-object merges recursively; arrays and scalars in src replace
                // the dst value outright.
                if (sv instanceof JSONObject && dv instanceof JSONObject) {
                    deepMerge((JSONObject) dv, (JSONObject) sv);
                } else {
                    dst.put(k, sv);
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Holds a key from the languages object; it is written by language changes and cleared when
     * TranslatePress is not configured.
     */
    public static final String PREFS_NAME = "AppressPrefs";
    public static final String SELECTED_LANG_KEY = "appress_selected_lang";
}
