/*
 * Keeps a biometric sign-in token, a per-install UUID and a paired username in one
 * EncryptedSharedPreferences file, reopened by getPrefs on every access; each accessor treats a
 * null from getPrefs as nothing stored. signIn checks biometric availability, the saved token and
 * its API arguments, then fetchTokenWithPrompt reads the token only after a BiometricPrompt
 * succeeds. postExchange then posts it on a background thread, and the result reaches the caller
 * through runOnMain on the main looper. A SERVER_REJECTED exchange clears the token and paired
 * username, while a NETWORK_ERROR keeps them for a retry. promptForEnable shows the same prompt
 * without touching storage.
 */
package com.galvevio.ap1775567649.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.galvevio.ap1775567649.controllers.AppressAppController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Biometric sign-in primitives.
 *
 * Stores the long-lived biometric token in EncryptedSharedPreferences (which
 * uses Android Keystore via MasterKey). Token fetch is gated by a BiometricPrompt.
 *
 * Sign-in drives a BiometricPrompt → POST to the biometric exchange action →
 * the returned session cookies are copied into CookieManager.
 */
public class AppressBiometricService {

    /**
     * All three keys live in this one encrypted file. Renaming the file or any key makes existing
     * installs read null, so they look unpaired.
     */
    private static final String PREFS_FILE = "appress_biometric";
    private static final String KEY_TOKEN = "session_token";
    private static final String KEY_INSTALL_UUID = "install_uuid";
    private static final String KEY_PAIRED_USERNAME = "paired_username";

    /**
     * Only BIOMETRIC_SUCCESS maps to AVAILABLE and only BIOMETRIC_ERROR_NONE_ENROLLED to
     * NOT_ENROLLED; every other status, such as missing hardware, becomes UNAVAILABLE.
     */
    public enum Availability { AVAILABLE, NOT_ENROLLED, UNAVAILABLE }

    /**
     * One result type shared by all three callbacks; signIn can deliver SUCCESS, NO_TOKEN,
     * USER_CANCELLED, SERVER_REJECTED, UNAVAILABLE or NETWORK_ERROR.
     */
    public enum Result {
        SUCCESS,
        NO_TOKEN,
        USER_CANCELLED,
        SERVER_REJECTED,
        UNAVAILABLE,
        NETWORK_ERROR,
        KEYCHAIN_FAILED
    }

    public interface SignInCallback { void onResult(Result result); }
    public interface TokenFetchCallback { void onResult(String token, Result result); }
    public interface EnableAuthCallback { void onResult(Result result); }

    private static AppressBiometricService instance;
    /**
     * Synchronized so that two first calls from different threads still create a single instance;
     * the instance holds no fields, so all state lives in the encrypted prefs file.
     */
    public static synchronized AppressBiometricService getInstance() {
        if (instance == null) instance = new AppressBiometricService();
        return instance;
    }
    private AppressBiometricService() {}

    // ── Availability ──────────────────────────────────────────────────────────

    public Availability availability(Context context) {
        BiometricManager bm = BiometricManager.from(context);
        int status;
        // On API 30 and above only strong biometrics count; older versions use the no-argument
        // canAuthenticate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            status = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        } else {
            status = bm.canAuthenticate();
        }
        switch (status) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return Availability.AVAILABLE;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return Availability.NOT_ENROLLED;
            default:
                return Availability.UNAVAILABLE;
        }
    }

    /**
     * An empty string counts as no token, and prefs that cannot be opened give false.
     */
    public boolean hasSavedToken(Context context) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) return false;
        String t = prefs.getString(KEY_TOKEN, null);
        return t != null && !t.isEmpty();
    }

    /**
     * Returns the token with no biometric check; unlike hasSavedToken it can return an empty
     * string, and null when nothing is stored or prefs cannot be opened.
     */
    public String readTokenWithoutPrompt(Context context) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) return null;
        return prefs.getString(KEY_TOKEN, null);
    }

    /**
     * Generated once and persisted on first call; clearToken leaves it in place, so it survives
     * unpairing. When prefs cannot be opened it returns an empty string, which postExchange then
     * sends as the device id.
     */
    public String deviceInstallUUID(Context context) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) return "";
        String uuid = prefs.getString(KEY_INSTALL_UUID, null);
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * Best-effort device label: "Manufacturer Model", or just the model when
     * it already starts with the manufacturer name.
     */
    public String deviceLabel() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // A blank manufacturer always passes this check, since every string starts with "", so the
        // model comes back alone. Otherwise manufacturer "Maker" with model "Maker X1" gives
        // "Maker X1", and with model "X1" gives "Maker X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) return model;
        return (manufacturer + " " + model).trim();
    }

    /** Stores the long-lived token. Returns true on success. */
    public boolean saveToken(Context context, String token) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) return false;
        prefs.edit().putString(KEY_TOKEN, token).apply();
        return true;
    }

    public void clearToken(Context context) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) return;
        // Token and paired username are removed in one edit so they cannot disagree; the install
        // UUID is kept.
        prefs.edit().remove(KEY_TOKEN).remove(KEY_PAIRED_USERNAME).apply();
    }

    public void setPairedUsername(Context context, String username) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) return;
        // Null and empty both remove the key, so pairedUsername returns null rather than an empty
        // string.
        if (username == null || username.isEmpty()) {
            prefs.edit().remove(KEY_PAIRED_USERNAME).apply();
        } else {
            prefs.edit().putString(KEY_PAIRED_USERNAME, username).apply();
        }
    }

    public String pairedUsername(Context context) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) return null;
        return prefs.getString(KEY_PAIRED_USERNAME, null);
    }

    // ── Fetch token behind biometric prompt ───────────────────────────────────

    public void fetchTokenWithPrompt(FragmentActivity activity,
                                     String title,
                                     String subtitle,
                                     String cancelTitle,
                                     TokenFetchCallback callback) {
        // Checked before building a prompt so the user is never asked to authenticate for a token
        // that is absent.
        if (!hasSavedToken(activity)) {
            callback.onResult(null, Result.NO_TOKEN);
            return;
        }
        // The main executor makes every AuthenticationCallback method, and so the caller's
        // callback, run on the main thread.
        Executor executor = ContextCompat.getMainExecutor(activity);
        BiometricPrompt prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // The token is re-read after authentication rather than captured earlier, so a
                // token cleared while the prompt was open yields NO_TOKEN.
                SharedPreferences prefs = getPrefs(activity);
                String token = prefs != null ? prefs.getString(KEY_TOKEN, null) : null;
                if (token == null || token.isEmpty()) {
                    callback.onResult(null, Result.NO_TOKEN);
                } else {
                    callback.onResult(token, Result.SUCCESS);
                }
            }
            // Every terminal error, whether a tap on the negative button, a lockout or a hardware
            // error, is reported as USER_CANCELLED.
            @Override public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onResult(null, Result.USER_CANCELLED);
            }
            @Override public void onAuthenticationFailed() {
                // Non-terminal failure — let the OS keep prompting.
            }
        });
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle);
        // PromptInfo.Builder.build() throws when negative button text is empty and device
        // credentials are not allowed, so a blank cancelTitle falls back to "Cancel".
        if (cancelTitle != null && !cancelTitle.isEmpty()) {
            builder.setNegativeButtonText(cancelTitle);
        } else {
            builder.setNegativeButtonText("Cancel");
        }
        prompt.authenticate(builder.build());
    }

    /** Enable-time biometric verification — prompt only, the stored token is not read. */
    public void promptForEnable(FragmentActivity activity,
                                String title,
                                String subtitle,
                                String cancelTitle,
                                EnableAuthCallback callback) {
        // Unlike signIn, this checks neither availability nor a saved token; a device without
        // biometrics surfaces as an authentication error, which maps to USER_CANCELLED.
        Executor executor = ContextCompat.getMainExecutor(activity);
        BiometricPrompt prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                callback.onResult(Result.SUCCESS);
            }
            @Override public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onResult(Result.USER_CANCELLED);
            }
            @Override public void onAuthenticationFailed() {}
        });
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle);
        if (cancelTitle != null && !cancelTitle.isEmpty()) {
            builder.setNegativeButtonText(cancelTitle);
        } else {
            builder.setNegativeButtonText("Cancel");
        }
        prompt.authenticate(builder.build());
    }

    // ── High-level flows ──────────────────────────────────────────────────────

    public void signIn(FragmentActivity activity,
                       String apiBaseUrl,
                       int appId,
                       String promptTitle,
                       String promptSubtitle,
                       String promptCancelTitle,
                       SignInCallback callback) {
        // Each early exit still goes through runOnMain, so the callback is always posted to the
        // main looper later, never invoked inside signIn.
        if (availability(activity) != Availability.AVAILABLE) {
            runOnMain(activity, () -> callback.onResult(Result.UNAVAILABLE));
            return;
        }
        if (!hasSavedToken(activity)) {
            runOnMain(activity, () -> callback.onResult(Result.NO_TOKEN));
            return;
        }
        // A missing base URL or an appId of zero or less is reported as NETWORK_ERROR, so the
        // stored token is not deleted.
        if (apiBaseUrl == null || apiBaseUrl.isEmpty() || appId <= 0) {
            runOnMain(activity, () -> callback.onResult(Result.NETWORK_ERROR));
            return;
        }
        fetchTokenWithPrompt(activity, promptTitle, promptSubtitle, promptCancelTitle,
                (token, fetchResult) -> {
            // Fetch failures pass through unchanged, for example USER_CANCELLED from a dismissed
            // prompt.
            if (fetchResult != Result.SUCCESS || token == null) {
                runOnMain(activity, () -> callback.onResult(fetchResult));
                return;
            }
            // This callback runs on the main thread, so the blocking HTTP call moves to a new
            // thread; only SERVER_REJECTED deletes the token.
            new Thread(() -> {
                Result exchange = postExchange(activity, apiBaseUrl, appId, token);
                if (exchange == Result.SERVER_REJECTED) {
                    clearToken(activity);
                }
                runOnMain(activity, () -> callback.onResult(exchange));
            }).start();
        });
    }

    /**
     * Synchronous POST to the auth.biometric.exchange action. On success,
     * stores the returned cookies via CookieManager.
     */
    private Result postExchange(Context context, String apiBaseUrl, int appId, String token) {
        HttpURLConnection conn = null;
        try {
            // The path is appended to the base as is, so a base URL ending in "/" yields a double
            // slash.
            URL url = new URL(apiBaseUrl + "/?appress=1&action=auth.biometric.exchange");
            // Token and UUID are URL-encoded; appId is an int and contributes only digits and a
            // sign.
            String body = "token=" + urlenc(token)
                    + "&device_install_uuid=" + urlenc(deviceInstallUUID(context))
                    + "&app_id=" + appId;
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("User-Agent", AppressAppController.userAgentSuffix);
            // Redirects are not followed, so a 3xx lands in the network-error branch below.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);

            byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
            // Content length is the UTF-8 byte count, not the character count, so bodies with
            // non-ASCII characters are sized correctly.
            conn.setFixedLengthStreamingMode(bodyBytes.length);
            OutputStream os = conn.getOutputStream();
            os.write(bodyBytes);
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            // A 3xx or 5xx, as an outage gives, is a network error, so signIn keeps the stored
            // token for a retry. Any other status outside 200–299 counts as a rejection, and signIn
            // then deletes the stored token.
            if ((code >= 300 && code < 400) || code >= 500) {
                return Result.NETWORK_ERROR;
            }
            if (code < 200 || code >= 300) {
                return Result.SERVER_REJECTED;
            }

            // Inspect the response body for a "success" flag.
            InputStream is = conn.getInputStream();
            // The whole response body is read in 1 KB chunks before parsing.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = is.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            is.close();
            String json = buf.toString("UTF-8");
            // success stays false when the body is not JSON or lacks a true "success", so such a
            // 200 response is SERVER_REJECTED and signIn deletes the token.
            boolean success = false;
            try {
                JSONObject obj = new JSONObject(json);
                success = obj.optBoolean("success", false);
            } catch (JSONException ignored) {}
            if (!success) {
                return Result.SERVER_REJECTED;
            }

            // Copy Set-Cookie headers into the WebView cookie store at api_base_url.
            List<String> setCookies = null;
            Map<String, List<String>> headers = conn.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // Header names are matched ignoring case; HttpURLConnection reports the status
                // line under a null key, which the null check skips. Only the first matching
                // entry's values are used.
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie")) {
                    setCookies = entry.getValue();
                    break;
                }
            }
            if (setCookies != null) {
                // Cookies are stored against apiBaseUrl, and flush persists them so a WebView
                // loading that origin sends them.
                android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
                cm.setAcceptCookie(true);
                for (String raw : setCookies) {
                    cm.setCookie(apiBaseUrl, raw);
                }
                cm.flush();
            }
            return Result.SUCCESS;
        } catch (IOException e) {
            return Result.NETWORK_ERROR;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static String urlenc(String s) {
        // Null becomes an empty parameter value; spaces encode as "+", as form encoding expects.
        if (s == null) s = "";
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return s; }
    }

    /**
     * Posts even when already on the main thread. If the activity is destroyed or finishing, the
     * callback is dropped and the caller gets no result; exceptions thrown by the callback are
     * logged, not rethrown.
     */
    private static void runOnMain(Context context, Runnable r) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context instanceof Activity && ((Activity) context).isDestroyed()) return;
            if (context instanceof Activity && ((Activity) context).isFinishing()) return;
            try { r.run(); }
            catch (Throwable t) {
                android.util.Log.w("Appress", "biometric callback failed", t);
            }
        });
    }

    /**
     * Builds the master key and opens the encrypted file on every call; any failure becomes null,
     * which each caller treats as no stored data.
     */
    private SharedPreferences getPrefs(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            return EncryptedSharedPreferences.create(
                    context,
                    PREFS_FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            return null;
        }
    }
}
