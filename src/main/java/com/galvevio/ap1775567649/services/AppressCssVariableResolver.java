package com.galvevio.ap1775567649.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves CSS custom-property references (e.g. {@code var(--client-color)}) by asking the
 * WebView's computed styles.
 *
 * <p>{@link #resolveAll(WebView, JSONObject)} reads {@code getComputedStyle} for every un-resolved
 * reference in a JSON payload in a single JavaScript call and stores a map of {@code --var}-name
 * to value string.
 *
 * <p>Results are cached in memory and persisted across launches in a {@link SharedPreferences}
 * snapshot. When new values arrive the resolver notifies its listeners.
 */
public final class AppressCssVariableResolver {

    private static final String PREFS_FILE = "appress_app_state";
    private static final String PREFS_KEY = "appress.cssVariableResolverCache.v1";

    private static final AppressCssVariableResolver INSTANCE = new AppressCssVariableResolver();

    public static AppressCssVariableResolver getInstance() {
        return INSTANCE;
    }

    /** var-name (e.g. {@code --client-color}) -> trimmed value string (possibly empty). */
    private final Map<String, String> cache = new HashMap<>();
    /** Invoked on the main thread whenever {@link #resolveAll} adds new values. */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());

    private AppressCssVariableResolver() {
    }

    /** Hydrates the persisted snapshot. Idempotent. */
    public synchronized void init(Context context) {
        if (prefs != null || context == null) return;
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String raw = prefs.getString(PREFS_KEY, "");
        if (raw == null || raw.isEmpty()) return;
        try {
            JSONObject obj = new JSONObject(raw);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                cache.put(key, obj.optString(key, ""));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the resolved value for a variable name, or {@code null} when it has not been
     * resolved yet (or resolved to an empty value).
     */
    public synchronized String resolved(String varName) {
        if (varName == null) return null;
        String value = cache.get(varName);
        return value == null || value.isEmpty() ? null : value;
    }

    public void addListener(Runnable listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Runnable listener) {
        if (listener != null) listeners.remove(listener);
    }

    /**
     * Parses a {@code var(--name)} or {@code var(--name, fallback)} reference.
     *
     * @return {@code [varName, fallback]} with an empty fallback when none is given, or
     *         {@code null} when the input is not a well-formed var reference.
     */
    public static String[] parseVarReference(String value) {
        if (value == null) return null;
        String s = value.trim();
        if (s.isEmpty() || !s.startsWith("var(") || !s.endsWith(")")) return null;
        String inner = s.substring(4, s.length() - 1).trim();
        if (inner.isEmpty()) return null;
        int comma = inner.indexOf(',');
        String name;
        String fallback;
        if (comma >= 0) {
            name = inner.substring(0, comma).trim();
            fallback = inner.substring(comma + 1).trim();
        } else {
            name = inner;
            fallback = "";
        }
        if (!name.startsWith("--")) return null;
        return new String[]{name, fallback};
    }

    /**
     * Resolves a possible var reference against the cache. Non-var strings pass through unchanged.
     * Returns {@code null} only when the value IS a var reference that is not yet resolved AND has
     * no fallback. A fallback that is a var reference is resolved the same way.
     */
    public static String resolve(String value) {
        String[] parsed = parseVarReference(value);
        if (parsed == null) return value; // not a var reference
        String resolved = INSTANCE.resolved(parsed[0]);
        if (resolved != null) return resolved;
        if (!parsed[1].isEmpty()) return resolve(parsed[1]); // fallback value, itself maybe a var reference
        // var reference and not yet resolved
        return null;
    }

    /**
     * Collects every var reference in {@code sharedNodes}, computes them against the live
     * {@link WebView} in a single JavaScript pass when any is still missing, and notifies
     * listeners on change.
     */
    public void resolveAll(final WebView webView, JSONObject sharedNodes) {
        if (webView == null || sharedNodes == null) return;
        Set<String> referenced = new LinkedHashSet<>();
        collectVarNames(sharedNodes, referenced);
        if (referenced.isEmpty()) return;
        boolean anyMissing = false;
        for (String name : referenced) {
            if (resolved(name) == null) { anyMissing = true; break; }
        }
        if (!anyMissing) return; // everything already resolved — avoid a needless JS hop

        StringBuilder assignments = new StringBuilder();
        boolean first = true;
        for (String name : referenced) {
            if (!first) assignments.append(", ");
            first = false;
            String quoted = jsQuote(name);
            assignments.append(quoted).append(": cs.getPropertyValue(").append(quoted).append(").trim()");
        }
        final String script =
                "(function(){ try { var el = document.body || document.documentElement; "
                        + "var cs = getComputedStyle(el); return JSON.stringify({ "
                        + assignments
                        + " }); } catch (e) { return '{}'; } })();";

        Runnable task = new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String raw) {
                        if (raw == null) return;
                        // evaluateJavascript wraps the result as a JSON string literal.
                        String jsonText = raw;
                        if (jsonText.length() >= 2 && jsonText.startsWith("\"") && jsonText.endsWith("\"")) {
                            jsonText = jsonText.substring(1, jsonText.length() - 1)
                                    .replace("\\\"", "\"")
                                    .replace("\\\\", "\\");
                        }
                        try {
                            JSONObject result = new JSONObject(jsonText);
                            mergeAndNotify(result);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            main.post(task);
        }
    }

    private synchronized void mergeAndNotify(JSONObject result) {
        boolean changed = false;
        Iterator<String> it = result.keys();
        while (it.hasNext()) {
            String name = it.next();
            String value = result.optString(name, "").trim();
            String existing = cache.get(name);
            if (existing == null || !existing.equals(value)) {
                cache.put(name, value);
                changed = true;
            }
        }
        if (!changed) return;

        if (prefs != null) {
            try {
                prefs.edit().putString(PREFS_KEY, new JSONObject(cache).toString()).apply();
            } catch (Exception ignored) {
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                for (Runnable listener : listeners) {
                    try {
                        listener.run();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /** Recursively collects every var-reference variable name found in the (sub)tree. */
    private static void collectVarNames(Object node, Set<String> out) {
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                collectVarNames(obj.opt(keys.next()), out);
            }
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i += 1) {
                collectVarNames(arr.opt(i), out);
            }
        } else if (node instanceof String) {
            String[] parsed = parseVarReference((String) node);
            if (parsed != null) {
                out.add(parsed[0]);
                collectVarNames(parsed[1], out);
            }
        }
    }

    /** Quotes a string as a JavaScript string literal. */
    private static String jsQuote(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i += 1) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
        return sb.toString();
    }
}
