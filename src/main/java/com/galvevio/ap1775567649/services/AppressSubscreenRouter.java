package com.galvevio.ap1775567649.services;

import android.net.Uri;

import com.galvevio.ap1775567649.controllers.AppressAppController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides whether a guest-initiated URL should be loaded as a forced
 * "full-page subscreen" instead of the normal guest/overlay render.
 *
 * Patterns come from AppressAppController.globalConfig as a JSON array
 * of glob strings, each matched against "path?query" of the URL.
 *
 * Compiled patterns are cached until clearCache() is called.
 *
 * Example config block:
 *   "subscreen_url_patterns": [ "/recovery*", "/action-cancel*" ]
 *
 * Against "/recovery*":
 *   "/recovery"                    → true
 *   "/recovery?app_id=3"           → true  (query string included in subject)
 *   "/recovery/whatever"           → true  ('*' matches any suffix)
 *   "/account"                     → false
 *
 * The query string is part of the match subject so a pattern like
 * "/recovery*" or "/action-cancel*" still matches when the URL carries
 * query parameters (e.g. "?app_id=3"). The caller passes the full URL;
 * we extract path + "?" + query internally.
 */
public final class AppressSubscreenRouter {

    // Compiled Pattern cache: glob string → compiled Pattern (invalid globs are not cached).
    // Thread-safe via synchronized blocks.
    private static final Map<String, Pattern> REGEX_CACHE = new HashMap<>();
    private static final Object LOCK = new Object();

    private AppressSubscreenRouter() {}

    public static boolean shouldForceSubscreen(String url) {
        if (url == null || url.isEmpty()) return false;

        List<String> patterns = patternsFromConfig();
        if (patterns.isEmpty()) return false;

        String subject = pathAndQuery(url);
        // Without a path or query there is nothing to match, so no subscreen is forced.
        if (subject.isEmpty()) return false;

        for (String glob : patterns) {
            if (matches(glob, subject)) return true;
        }
        return false;
    }

    /** Flushes the compiled regex cache — call this if patterns change in config. */
    public static void clearCache() {
        synchronized (LOCK) {
            REGEX_CACHE.clear();
        }
    }

    private static List<String> patternsFromConfig() {
        List<String> out = new ArrayList<>();
        // Read on every call, so config changes apply at once. The cache is keyed by glob text, so
        // old entries only linger until clearCache().
        JSONObject cfg = AppressAppController.globalConfig;
        if (cfg == null) return out;
        JSONArray arr = cfg.optJSONArray("subscreen_url_patterns");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            String p = arr.optString(i, "");
            if (p != null) {
                p = p.trim();
                if (!p.isEmpty()) out.add(p);
            }
        }
        return out;
    }

    /** Returns "path" or "path?query" extracted from a full URL. */
    private static String pathAndQuery(String url) {
        try {
            Uri u = Uri.parse(url);
            String path = u.getPath();
            if (path == null) path = "";
            String query = u.getQuery();
            if (query == null || query.isEmpty()) return path;
            return path + "?" + query;
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean matches(String glob, String subject) {
        Pattern compiled;
        synchronized (LOCK) {
            compiled = REGEX_CACHE.get(glob);
        }
        // The lookup and compile happen outside the lock. Two threads may both compile the same
        // glob; each stores an equal Pattern.
        if (compiled == null) {
            compiled = compileGlob(glob);
            // An invalid glob is not cached, so it is compiled again on every call.
            if (compiled == null) return false;
            synchronized (LOCK) {
                REGEX_CACHE.put(glob, compiled);
            }
        }
        // matches() needs the whole subject. Example: "/recovery*" does not match "/en/recovery".
        return compiled.matcher(subject).matches();
    }

    /**
     * Converts a glob string to a compiled Pattern: '*' matches any run of
     * characters, '?' matches any single character, regex metacharacters are
     * escaped and everything else is matched literally.
     */
    private static Pattern compileGlob(String glob) {
        try {
            StringBuilder sb = new StringBuilder("^");
            for (int i = 0; i < glob.length(); i++) {
                char c = glob.charAt(i);
                if (c == '*') {
                    sb.append(".*");
                } else if (c == '?') {
                    // '?' matches any one character, including a literal '?' before the query.
                    // Example: "/a?b" matches "/aXb" and "/a?b".
                    sb.append('.');
                } else if ("\\.[]{}()<>+-=!^$|".indexOf(c) >= 0) {
                    // Example: "/action-cancel*" becomes "^/action\-cancel.*$".
                    sb.append('\\').append(c);
                } else {
                    sb.append(c);
                }
            }
            sb.append('$');
            return Pattern.compile(sb.toString());
        } catch (Exception e) {
            return null;
        }
    }
}
