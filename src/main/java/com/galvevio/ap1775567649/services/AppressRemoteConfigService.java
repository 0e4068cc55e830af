/*
 * Fetches the app's boot config from a remote server on a background thread and reports the result
 * to a ConfigCallback on the UI thread. The cached response in SharedPreferences supplies the
 * update_hash sent as the version. An "updated" reply is saved and its data goes to onSuccess. An
 * "up_to_date" reply hands the cached data to onUpToDate. A failure gets one retry with a shorter
 * timeout, and a second failure goes to onError. A connectivity snapshot check and an asset JSON
 * loader sit alongside.
 */
package com.galvevio.ap1775567649.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class AppressRemoteConfigService {
    private static final String TAG = "AppressConfigService";
    private static final int COLD_START_TIMEOUT_MS = 20000;
    private static final int RETRY_TIMEOUT_MS      = 10000;

    /**
     * Returns false when there is no active network or when it exists but is not connected. This
     * is a one-time reading, not a listener.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Sizes the buffer from available() and reads the asset in one call. Any exception, such as a
     * missing file, returns "{}" so callers can still build a JSONObject.
     */
    public static String loadJSONFromAsset(Activity activity, String filename) {
        String json;
        try {
            InputStream is = activity.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "{}";
        }
        return json;
    }

    public static void fetchConfig(Activity activity, String remoteUrl, String appId, SharedPreferences prefs, final ConfigCallback callback) {
        fetchConfig(activity, remoteUrl, appId, prefs, callback, 0);
    }

    /**
     * Attempt 0 uses 20 s connect and read timeouts; attempt 1, the only retry, uses 10 s.
     */
    private static void fetchConfig(Activity activity, String remoteUrl, String appId, SharedPreferences prefs, final ConfigCallback callback, int attempt) {
        final String baseUrl = remoteUrl.endsWith("/") ? remoteUrl.substring(0, remoteUrl.length() - 1) : remoteUrl;
        final int timeoutMs = attempt == 0 ? COLD_START_TIMEOUT_MS : RETRY_TIMEOUT_MS;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // With no cached config, or cached JSON lacking "data", the version sent is "0".
                String json = prefs.getString("appress_config", "{}");
                JSONObject cacheObj = new JSONObject(json);
                String hash = cacheObj.has("data") ? cacheObj.getJSONObject("data").optString("update_hash", "0") : "0";

                // A null appId falls back to the fixed id "3".
                URL url = new URL(baseUrl + "/?appress=1&action=app.boot&app_id=" + (appId != null ? appId : "3") + "&version=" + hash);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);

                int code = conn.getResponseCode();
                if (code == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    br.close();

                    String responseStr = response.toString();
                    JSONObject res = new JSONObject(responseStr);

                    // Success may arrive as a JSON boolean true or as the string "1"; anything
                    // else is treated as a failure.
                    if (res.optBoolean("success", false) || "1".equals(res.optString("success"))) {
                        String status = res.optString("status");
                        if ("updated".equals(status) && res.has("data")) {
                            // Stores the whole raw response, not just data, because the next fetch
                            // reads data.update_hash from this same key.
                            prefs.edit().putString("appress_config", responseStr).apply();
                            final JSONObject data = res.getJSONObject("data");
                            activity.runOnUiThread(() -> callback.onSuccess(data));
                        } else if ("up_to_date".equals(status)) {
                            activity.runOnUiThread(() -> {
                                try {
                                    // Uses the cache read before the request. A missing or
                                    // unreadable "data" yields an empty object, so onUpToDate is
                                    // still called.
                                    if (cacheObj.has("data")) {
                                        callback.onUpToDate(cacheObj.getJSONObject("data"));
                                    } else {
                                        callback.onUpToDate(new JSONObject());
                                    }
                                } catch (Exception e) {
                                    callback.onUpToDate(new JSONObject());
                                }
                            });
                        } else {
                            // Any other answer carries no config, and goes the way of a failure.
                            throw new Exception("API returned status: " + status);
                        }
                    } else {
                        throw new Exception("API returned success: false");
                    }
                } else {
                    throw new Exception("HTTP Error: " + code);
                }
            } catch (Exception e) {
                // The retry starts a fresh thread, while this thread's finally block still
                // disconnects its own connection. Failures on attempt 1 go to onError, so there is
                // never more than one retry.
                if (attempt == 0) {
                    // One silent retry with a shorter timeout before giving up.
                    fetchConfig(activity, remoteUrl, appId, prefs, callback, 1);
                } else {
                    Log.w(TAG, "Config fetch failed after retry: " + e.getMessage());
                    activity.runOnUiThread(() -> callback.onError(e));
                }
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    public interface ConfigCallback {
        void onSuccess(JSONObject data);
        void onUpToDate(JSONObject data);
        void onError(Exception e);
    }
}
