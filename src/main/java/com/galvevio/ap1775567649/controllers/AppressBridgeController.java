/*
 * Connects JavaScript running in the app's WebViews with native Android code in both directions.
 * JS calls arrive through three @JavascriptInterface handler classes (master, slave and base).
 * Most of their methods move onto the main thread and then act on the shared static router
 * imported from AppressAppController. Native code answers or notifies by building JS source
 * strings and running them with evaluateJavascript. A plugin call from a slave screen is relayed
 * to the Capacitor master WebView, which runs the plugin and hands the result back through
 * returnResponseToSlave. Biometric actions go through AppressBiometricService and server endpoints
 * on the first screen's origin, and each answer is delivered to a JS resolver keyed by callbackId.
 */
package com.galvevio.ap1775567649.controllers;

import static com.galvevio.ap1775567649.controllers.AppressAppController.findCapWebView;
import static com.galvevio.ap1775567649.controllers.AppressAppController.hideAuthTransitionOverlay;
import static com.galvevio.ap1775567649.controllers.AppressAppController.router;
import static com.galvevio.ap1775567649.controllers.AppressAppController.showAuthTransitionOverlay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.galvevio.ap1775567649.models.AppressI18n;
import com.galvevio.ap1775567649.models.AppressScreenNode;
import com.galvevio.ap1775567649.services.AppressAuthGateService;
import com.galvevio.ap1775567649.services.AppressAuthService;
import com.galvevio.ap1775567649.services.AppressBiometricService;
import com.galvevio.ap1775567649.services.AppressDownloadService;
import com.galvevio.ap1775567649.services.AppressGoogleAuthService;
import com.galvevio.ap1775567649.services.AppressNetworkController;
import com.galvevio.ap1775567649.services.AppressPrefetchCache;
import com.galvevio.ap1775567649.views.AppressBottomNavView;
import com.galvevio.ap1775567649.views.AppressScreenView;
import com.galvevio.ap1775567649.views.AppressSideMenuView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Centralized JS↔Native communication hub.
 *
 * Consolidates:
 *   - MasterBridgeHandler  → Master WebView JS interface (Capacitor plugin calls)
 *   - SlaveBridgeHandler   → Slave WebView JS interface (navigation, inline links, page painted)
 *   - evaluateJavascript   → global broadcast to all WebViews
 *   - WebView resolution   → finding the Cap bridge WebView in the hierarchy
 *
 * returnResponseToSlave detects auth-like responses (idToken, accessToken, etc.)
 * and calls forceReevaluate() so the auth overlay hides immediately.
 */
public class AppressBridgeController {

    /** Tracks whether biometric offer was already shown this session to prevent loops */
    public static boolean biometricOfferShown;

    // ═════════════════════════════════════════════════════════════════════
    //  GLOBAL BROADCAST
    // ═════════════════════════════════════════════════════════════════════

    private static String lastBroadcastJson = "";

    /**
     * Builds a single JS snippet that dispatches a window CustomEvent named "appress:" plus
     * eventName. detailJson is pasted in unquoted as the event detail, so it must already be a
     * valid JS expression such as {"count":3}; a null or empty value becomes null. The work is
     * posted to the main looper because evaluateJavascript must run on the UI thread. For example,
     * eventName "notification:changed" with a null detail fires "appress:notification:changed"
     * with detail null.
     */
    public static void broadcastFromNative(final String eventName, final String detailJson) {
        // Returns without queuing anything when there is no event name or the router is not set
        // yet, so events sent before routing starts are lost.
        if (eventName == null || eventName.isEmpty() || router == null) return;
        final String js = "(function(){try{window.dispatchEvent(new CustomEvent('appress:" + eventName + "',{detail:" + (detailJson != null && !detailJson.isEmpty() ? detailJson : "null") + "}));}catch(e){}})();";
        new Handler(Looper.getMainLooper()).post(() -> {
            // Reads router again inside the posted task because it may be cleared between posting
            // and running. The local copy keeps every later check in this task on the same
            // instance.
            AppressRoutingController r = router;
            if (r == null) return;
            
            // 1. Master Tabs WebViews
            WebView masterView = null;
            if (r.activity != null) {
                // The Capacitor master WebView is located by searching the activity's content view
                // rather than through the router's screen lists.
                masterView = findCapWebView((android.view.ViewGroup) r.activity.findViewById(android.R.id.content));
            }
            if (masterView != null) masterView.evaluateJavascript(js, null);
            if (r.tabScreens != null) {
                for (AppressScreenNode node : r.tabScreens) {
                    // Tab WebViews that have not loaded a URL yet are skipped, so they never
                    // receive this event.
                    if (node != null && node.view != null && node.view.webView != null && node.view.hasLoadedUrl) {
                        node.view.webView.evaluateJavascript(js, null);
                    }
                }
            }
            // 2. Standalone pool
            if (r.standaloneScreenPool != null) {
                // The standalone pool is a map, so its values are walked and the same hasLoadedUrl
                // filter used for tabs applies here too.
                for (AppressScreenNode node : r.standaloneScreenPool.values()) {
                    if (node != null && node.view != null && node.view.webView != null && node.view.hasLoadedUrl) {
                        node.view.webView.evaluateJavascript(js, null);
                    }
                }
            }
            // 3. Native Side Menus
            if (r.sideMenuView != null && r.sideMenuView.getMenuWebView() != null) {
                // Unlike the screens above, menu WebViews get the event whenever they exist, with
                // no loaded-URL check.
                r.sideMenuView.getMenuWebView().evaluateJavascript(js, null);
            }
            if (r.rightMenuView != null && r.rightMenuView.getMenuWebView() != null) {
                r.rightMenuView.getMenuWebView().evaluateJavascript(js, null);
            }
        });
    }

    /** Escapes a value for use inside a quoted JS string literal. */
    public static String escapeJS(String value) {
        // A null input yields an empty string, so callers that wrap the result in quotes get ''
        // rather than the word null.
        if (value == null) return "";
        // Backslashes are doubled first. If they were handled later, the backslashes added by the
        // quote and control-character replacements would be doubled again. Both quote styles are
        // escaped, so the result fits inside either '...' or "..." literals; for example it's
        // becomes it\'s.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /** Re-serializes a JSON text so it can be embedded as a JS value; non-JSON text becomes a string. */
    private static String toJsonLiteral(String value) {
        // Null or empty input becomes the JS literal null.
        if (value == null || value.isEmpty()) return "null";
        try {
            // nextValue reads one JSON value from the start of the text. Objects, arrays, numbers
            // and booleans are re-serialized by org.json, so "{\"x\":1}" is emitted as the object
            // {"x":1}.
            Object parsed = new JSONTokener(value).nextValue();
            if (parsed instanceof JSONObject || parsed instanceof JSONArray
                    || parsed instanceof Number || parsed instanceof Boolean) {
                return parsed.toString();
            }
            // A value that parses as a string is re-quoted with JSONObject.quote, which yields a
            // valid double-quoted JS string.
            if (parsed instanceof String) return JSONObject.quote((String) parsed);
            // Any other parsed value, such as JSONObject.NULL, is emitted as null.
            return "null";
        } catch (Exception e) {
            // When the text cannot be parsed at all, the whole raw text is delivered as one quoted
            // string, so the receiver still gets the message.
            return JSONObject.quote(value);
        }
    }

    /** Returns the WebView of the first tab screen, if any. */
    public static WebView resolveMasterWebView() {
        // Reads the router's screen list rather than the view hierarchy. The result is the first
        // tab's WebView, which can itself be null if that view has none yet.
        if (router == null) return null;
        if (router.tabScreens != null && !router.tabScreens.isEmpty()) {
            AppressScreenNode first = router.tabScreens.get(0);
            if (first != null && first.view != null) {
                return first.view.webView;
            }
        }
        return null;
    }

    /** Finds the Capacitor bridge WebView inside the activity content view. */
    public static WebView resolveCapacitorMasterWebView(Activity activity) {
        // Returns null for a missing activity or a content view that is not a ViewGroup; otherwise
        // the search is delegated to findCapWebView.
        if (activity == null) return null;
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) return null;
        return findCapWebView((ViewGroup) content);
    }

    // ═════════════════════════════════════════════════════════════════════
    //  BIOMETRIC BRIDGE — JS ↔ AppressBiometricService ↔ server
    // ═════════════════════════════════════════════════════════════════════

    public static void handleBiometricBridge(Activity activity, WebView wv, String action, String callbackId) {
        // In preview mode only status and local-forget are allowed
        if (AppressAppController.isPreviewMode
                && !"biometric_status".equals(action) && !"biometric_forget_local".equals(action)) {
            // Shows the preview alert and still answers the JS caller, with reason "preview_mode",
            // so the resolver is not left waiting.
            AppressAppController.showPreviewModeAlert(activity, "Biometric sign-in");
            resolveBiometric(wv, callbackId, resultJson(false, "preview_mode"));
            return;
        }
        // action must be non-null, because a switch on a null String throws NullPointerException.
        switch (action) {
            case "biometric_forget_local":
                handleBiometricForgetLocal(activity, wv, callbackId);
                break;
            case "biometric_disable":
                handleBiometricDisable(activity, wv, callbackId);
                break;
            case "biometric_offer":
                handleBiometricOffer(activity, wv, callbackId);
                break;
            case "biometric_sign_in":
                handleBiometricSignIn(activity, wv, callbackId);
                break;
            case "biometric_enable":
                handleBiometricEnable(activity, wv, callbackId);
                break;
            case "biometric_status":
                handleBiometricStatus(activity, wv, callbackId);
                break;
            // An unrecognised action is ignored, and no result is sent back to the caller.
            default:
                break;
        }
    }

    /**
     * Only removes the locally stored token. Unlike biometric_disable, nothing is revoked on the
     * server and the offer flag is left unchanged.
     */
    private static void handleBiometricForgetLocal(Activity activity, WebView wv, String callbackId) {
        AppressBiometricService.getInstance().clearToken(activity);
        resolveBiometric(wv, callbackId, resultJson(true, "local_cleared"));
    }

    private static void handleBiometricOffer(final Activity activity, WebView wv, String callbackId) {
        // Answers "scheduled" right away, before any dialog appears, so the JS caller learns only
        // that the offer was queued and not what the user chose.
        resolveBiometric(wv, callbackId, resultJson(true, "scheduled"));
        // The dialog is built on the UI thread because AlertDialog needs it.
        activity.runOnUiThread(() -> performBiometricOfferFlow(activity));
    }

    /** Offers biometric sign-in once per session when available and not yet paired. */
    public static void performBiometricOfferFlow(final Activity activity) {
        // Once biometricOfferShown is set, the offer is not repeated in this process unless
        // handleBiometricDisable resets the flag.
        if (biometricOfferShown) return;
        AppressBiometricService bio = AppressBiometricService.getInstance();
        // Returning here does not set the flag, so a device that later becomes AVAILABLE can still
        // be offered during this session.
        if (bio.availability(activity) != AppressBiometricService.Availability.AVAILABLE) return;

        String currentUser = AppressAuthGateService.shared.currentUsername();
        if (bio.hasSavedToken(activity)) {
            // Drop a token that was paired with a different user
            String pairedUser = bio.pairedUsername(activity);
            // A token is cleared only when both names are known and differ. If either name is
            // null, the existing pairing is kept.
            if (currentUser != null && pairedUser != null && !currentUser.equals(pairedUser)) {
                bio.clearToken(activity);
            }
        }
        // Checked a second time because the user-mismatch step above may just have removed the
        // token; a still-paired device gets no offer.
        if (bio.hasSavedToken(activity)) return;

        // The flag is set before the dialog is shown, so repeated calls while it is open do not
        // stack more dialogs.
        biometricOfferShown = true;
        // The Yes button calls handleBiometricEnable with a null WebView and an empty callback id.
        // resolveBiometric returns early for these, so the outcome of an enable started here is
        // not reported to JS.
        new AlertDialog.Builder(activity)
                .setTitle(AppressI18n.get("BIOMETRIC_OFFER_TITLE"))
                .setMessage(AppressI18n.get("BIOMETRIC_OFFER_BODY"))
                .setPositiveButton(AppressI18n.get("BIOMETRIC_OFFER_YES"),
                        (dialog, which) -> handleBiometricEnable(activity, null, ""))
                .setNegativeButton(AppressI18n.get("BIOMETRIC_OFFER_NO"), (dialog, which) -> {})
                .show();
    }

    /** Origin (scheme://host[:port]) of the first tab screen, or of the first configured screen. */
    static String resolveOriginForAjax() {
        // The first tab screen's URL is preferred. If it is missing or malformed, the code falls
        // through to the configured app_screens list.
        if (router != null && router.tabScreens != null && !router.tabScreens.isEmpty()) {
            AppressScreenNode first = router.tabScreens.get(0);
            if (first != null && first.model != null && first.model.url != null && !first.model.url.isEmpty()) {
                try {
                    URL url = new URL(first.model.url);
                    return url.getProtocol() + "://" + url.getAuthority();
                } catch (Exception ignored) {}
            }
        }
        // This fallback reads the first entry of app_screens in the global config, in the order
        // the config lists it.
        if (AppressAppController.globalConfig != null) {
            JSONArray screens = AppressAppController.globalConfig.optJSONArray("app_screens");
            if (screens != null && screens.length() > 0) {
                String firstUrl = screens.optJSONObject(0).optString("url", "");
                if (!firstUrl.isEmpty()) {
                    try {
                        URL url = new URL(firstUrl);
                        return url.getProtocol() + "://" + url.getAuthority();
                    } catch (Exception e) {
                        // A malformed fallback URL gives an empty origin instead of throwing.
                        return "";
                    }
                }
            }
        }
        // An empty result means no origin is known; the biometric handlers turn it into the reason
        // "bad_config".
        return "";
    }

    private static int resolveAppIdInt() {
        try {
            // Integer.parseInt throws NumberFormatException for null, empty or non-numeric ids, so
            // all of these map to 0, which callers reject with appId <= 0.
            return Integer.parseInt(AppressAppController.appId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  BIOMETRIC RESOLVER — calls window.Appress.__bioResolvers[callbackId]
    // ═════════════════════════════════════════════════════════════════════

    public static void resolveBiometric(final WebView wv, String callbackId, String resultJson) {
        // With no WebView or callback id nothing is sent. Native-initiated flows such as the offer
        // dialog rely on this to stay silent.
        if (wv == null || callbackId == null || callbackId.isEmpty()) return;
        // Single quotes are removed because the id is pasted inside single-quoted JS property
        // keys, so callback ids must be quote-free to match their registered resolver.
        String id = callbackId.replace("'", "");
        // The resolver is looked up and deleted before it is called, so it fires only once.
        // resultJson is inserted raw as a JS object literal, and any JS error is swallowed by the
        // try/catch.
        final String js = "(function(){try{if(window.Appress&&window.Appress.__bioResolvers&&window.Appress.__bioResolvers['"
                + id + "']){var r=window.Appress.__bioResolvers['" + id
                + "'];delete window.Appress.__bioResolvers['" + id + "'];r(" + resultJson + ");}}catch(e){}})();";
        // Posted to the main looper so this method can be called from worker threads, such as the
        // token-issue thread.
        new Handler(Looper.getMainLooper()).post(() -> wv.evaluateJavascript(js, null));
    }

    private static String resultJson(boolean success, String reason) {
        // Backslashes and double quotes are escaped so the reason fits inside a JSON string;
        // resultJson(false, "network") gives {"success":false,"reason":"network"}.
        String safeReason = reason == null ? "" : reason.replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"success\":" + (success ? "true" : "false") + ",\"reason\":\"" + safeReason + "\"}";
    }

    private static String urlenc(String value) {
        // Null is encoded as an empty value rather than the word null.
        String v = value == null ? "" : value;
        try {
            // Uses form encoding, so spaces become + and reserved characters become %XX escapes,
            // which matches the form-urlencoded request bodies.
            return URLEncoder.encode(v, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset on every Java platform, so this fallback does not occur
            // in practice.
            return v;
        }
    }

    private static void handleBiometricEnable(final Activity activity, final WebView wv, final String callbackId) {
        final AppressBiometricService bio = AppressBiometricService.getInstance();
        // Checks run in a fixed order: availability, then config, then activity type, then the
        // prompt. Each early exit reports its own reason.
        if (bio.availability(activity) != AppressBiometricService.Availability.AVAILABLE) {
            resolveBiometric(wv, callbackId, resultJson(false, "unavailable"));
            return;
        }
        final String origin = resolveOriginForAjax();
        final int appId = resolveAppIdInt();
        // An empty origin or a missing or non-numeric app id, both from the resolvers above, ends
        // the flow as "bad_config".
        if (origin.isEmpty() || appId <= 0) {
            resolveBiometric(wv, callbackId, resultJson(false, "bad_config"));
            return;
        }
        // promptForEnable takes a FragmentActivity, so any other Activity is refused with
        // "bad_activity".
        if (!(activity instanceof FragmentActivity)) {
            resolveBiometric(wv, callbackId, resultJson(false, "bad_activity"));
            return;
        }
        String title = AppressI18n.get("BIOMETRIC_PROMPT_TITLE");
        String subtitle = AppressI18n.get("BIOMETRIC_PROMPT_SUBTITLE");
        String fallback = AppressI18n.get("BIOMETRIC_FALLBACK");
        bio.promptForEnable((FragmentActivity) activity, title, subtitle, fallback, result -> {
            // USER_CANCELLED becomes "cancelled", and every other non-success result becomes
            // "auth_failed".
            if (result != AppressBiometricService.Result.SUCCESS) {
                resolveBiometric(wv, callbackId, resultJson(false,
                        result == AppressBiometricService.Result.USER_CANCELLED ? "cancelled" : "auth_failed"));
                return;
            }
            // A token is requested from the server only after the local biometric prompt has
            // succeeded.
            issueAndSaveBiometricToken(activity, wv, callbackId, bio, origin, appId);
        });
    }

    /** Asks the server for a biometric token with the session cookie and stores it locally. */
    private static void issueAndSaveBiometricToken(final Activity activity, final WebView wv, final String callbackId,
            final AppressBiometricService bio, final String origin, final int appId) {
        // The cookie for the origin is read before the worker thread starts and sent with the
        // request, so the server call carries the WebView's session.
        String cookie = CookieManager.getInstance().getCookie(origin);
        final String cookieHeader = cookie == null ? "" : cookie;
        // Network I/O runs on a new thread; every outcome is reported through resolveBiometric,
        // which moves back to the main thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(origin + "/?appress=1&action=auth.biometric.issue_token");
                // The app id is numeric and sent as is; the device UUID and label are URL-encoded
                // form fields.
                String body = "app_id=" + appId
                        + "&device_install_uuid=" + urlenc(bio.deviceInstallUUID(activity))
                        + "&device_platform=android&device_label=" + urlenc(bio.deviceLabel());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("User-Agent", AppressAppController.userAgentSuffix);
                if (!cookieHeader.isEmpty()) {
                    conn.setRequestProperty("Cookie", cookieHeader);
                }
                // Ten-second connect and read timeouts; a timeout throws and ends up as the reason
                // "network".
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // The body length is declared up front, so the body is sent with a Content-Length
                // header instead of chunked encoding.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();

                // On a non-200 status the error stream is read, so a JSON error body from the
                // server still gets parsed. If that stream is null, the loop is skipped and the
                // empty text fails to parse.
                InputStream in = conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                while (in != null) {
                    int read = in.read(chunk);
                    if (read == -1) break;
                    buffer.write(chunk, 0, read);
                }
                if (in != null) in.close();

                // The expected reply has the shape {"success":true,"data":{"token":"..."}}. Any
                // parse error is caught below and reported as "network".
                JSONObject response = new JSONObject(buffer.toString("UTF-8"));
                boolean success = response.optBoolean("success", false);
                String token = "";
                if (success) {
                    token = response.optJSONObject("data").optString("token", "");
                }
                if (success && !token.isEmpty()) {
                    // If the token cannot be stored on the device, it is revoked on the server so
                    // that no server-side token stays paired without a local copy.
                    if (!bio.saveToken(activity, token)) {
                        // Token could not be stored locally — revoke it on the server
                        postRevokeToken(origin, token);
                        resolveBiometric(wv, callbackId, resultJson(false, "keychain_failed"));
                        return;
                    }
                    // The current username is recorded with the token so performBiometricOfferFlow
                    // can later clear a token that belongs to another user.
                    bio.setPairedUsername(activity, AppressAuthGateService.shared.currentUsername());
                    resolveBiometric(wv, callbackId, resultJson(true, "enabled"));
                    return;
                }
                // Reached when the server reports failure or sends success with an empty token.
                resolveBiometric(wv, callbackId, resultJson(false, "rejected"));
            } catch (Exception e) {
                // Every exception in this block, including I/O and JSON errors, is reported as
                // "network".
                resolveBiometric(wv, callbackId, resultJson(false, "network"));
            } finally {
                // The connection is released on every path, including the early returns above.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private static void handleBiometricDisable(Activity activity, WebView wv, String callbackId) {
        AppressBiometricService bio = AppressBiometricService.getInstance();
        // Resetting the flag lets performBiometricOfferFlow offer pairing again in the same
        // session.
        biometricOfferShown = false;
        // The token is read without a biometric prompt because it is needed only to revoke it.
        String token = bio.readTokenWithoutPrompt(activity);
        if (token != null && !token.isEmpty()) {
            // The revoke call runs on its own thread and does not report back. The local token is
            // cleared and "disabled" is returned whatever the server replies.
            postRevokeToken(resolveOriginForAjax(), token);
        }
        bio.clearToken(activity);
        resolveBiometric(wv, callbackId, resultJson(true, "disabled"));
    }

    private static void handleBiometricSignIn(Activity activity, final WebView wv, final String callbackId) {
        AppressBiometricService bio = AppressBiometricService.getInstance();
        // Unlike enable, availability is not checked here first; an UNAVAILABLE result from signIn
        // becomes the reason "unavailable".
        String origin = resolveOriginForAjax();
        int appId = resolveAppIdInt();
        if (origin.isEmpty() || appId <= 0) {
            resolveBiometric(wv, callbackId, resultJson(false, "bad_config"));
            return;
        }
        if (!(activity instanceof FragmentActivity)) {
            resolveBiometric(wv, callbackId, resultJson(false, "bad_activity"));
            return;
        }
        String title = AppressI18n.get("BIOMETRIC_PROMPT_TITLE");
        String subtitle = AppressI18n.get("BIOMETRIC_PROMPT_SUBTITLE");
        String fallback = AppressI18n.get("BIOMETRIC_FALLBACK");
        // Each signIn result is mapped to a fixed reason string, and only SUCCESS sets success to
        // true.
        bio.signIn((FragmentActivity) activity, origin, appId, title, subtitle, fallback, result -> {
            boolean success = false;
            String reason;
            switch (result) {
                case SUCCESS:
                    success = true;
                    reason = "success";
                    break;
                case USER_CANCELLED:
                    reason = "cancelled";
                    break;
                case NO_TOKEN:
                    reason = "no_token";
                    break;
                case SERVER_REJECTED:
                    reason = "server_rejected";
                    break;
                case UNAVAILABLE:
                    reason = "unavailable";
                    break;
                case NETWORK_ERROR:
                    reason = "network";
                    break;
                // Covers any Result constant not listed above.
                default:
                    reason = "unknown";
                    break;
            }
            resolveBiometric(wv, callbackId, resultJson(success, reason));
        });
    }

    private static void handleBiometricStatus(Activity activity, WebView wv, String callbackId) {
        AppressBiometricService bio = AppressBiometricService.getInstance();
        String availability;
        // This never prompts the user; it only reports device capability and pairing state.
        switch (bio.availability(activity)) {
            case AVAILABLE:
                availability = "available";
                break;
            case NOT_ENROLLED:
                availability = "not_enrolled";
                break;
            // Any availability other than AVAILABLE or NOT_ENROLLED is reported as "unavailable".
            default:
                availability = "unavailable";
                break;
        }
        boolean paired = bio.hasSavedToken(activity);
        // Unlike the other replies this one has no success field; for example
        // {"availability":"available","paired":false}.
        resolveBiometric(wv, callbackId,
                "{\"availability\":\"" + availability + "\",\"paired\":" + (paired ? "true" : "false") + "}");
    }

    /** Fire-and-forget revoke of a biometric token on the server. */
    private static void postRevokeToken(final String origin, final String token) {
        // Does nothing when the origin or token is empty, for example when no screen URL is
        // configured.
        if (origin == null || origin.isEmpty() || token == null || token.isEmpty()) return;
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // The token goes in the form body. No session cookie is attached, unlike the issue
                // request.
                conn = (HttpURLConnection) new URL(origin + "/?appress=1&action=auth.biometric.revoke").openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("User-Agent", AppressAppController.userAgentSuffix);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                byte[] bytes = ("token=" + urlenc(token)).getBytes(StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
                // Reading the response code makes the request actually go out and complete. The
                // response body and status are ignored, as are all exceptions.
                conn.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // ═════════════════════════════════════════════════════════════════════
    //  MASTER BRIDGE HANDLER — @JavascriptInterface on master WebView
    // ═════════════════════════════════════════════════════════════════════

    public static class MasterBridgeHandler {
        /**
         * Used for hops onto the UI thread, lifecycle checks and finding the Capacitor WebView in
         * the activity's view hierarchy.
         */
        private final Activity activity;

        public MasterBridgeHandler(final Activity activity) {
            this.activity = activity;
        }

        /**
         * JavascriptInterface methods are called on a WebView background thread, so the reply is
         * built and delivered inside runOnUiThread.
         */
        @JavascriptInterface
        public void returnResponseToSlave(final String slaveId, final String callbackId, final String data, final String errorMessage) {
            if (activity == null || activity.isDestroyed() || router == null) return;

            activity.runOnUiThread(() -> {
                // data is turned into a JS value: "{\"x\":1}" stays an object, while unparseable
                // text such as oops arrives as the string "oops".
                String safeData = toJsonLiteral(data);
                String safeError = (errorMessage != null && !errorMessage.isEmpty())
                        ? "'" + escapeJS(errorMessage) + "'" : "null";

                // The reply is passed to window.Capacitor.fromNative in the target page only if
                // that function exists there; otherwise the script does nothing.
                String jsCode = "(function(){" +
                        "if(window.Capacitor&&window.Capacitor.fromNative){" +
                        "window.Capacitor.fromNative({" +
                        "callbackId:'"+escapeJS(callbackId)+"'," +
                        "data:"+safeData+"," +
                        "error:"+safeError+
                        "});}})();";

                // An id such as slave_menu_right goes to the right menu. Any other suffix after
                // slave_menu_ goes to the main side menu.
                if (slaveId != null && slaveId.startsWith("slave_menu_")) {
                    String side = slaveId.substring("slave_menu_".length());
                    AppressSideMenuView sideMenu = "right".equals(side) ? router.rightMenuView : router.sideMenuView;
                    if (sideMenu != null && sideMenu.getMenuWebView() != null) {
                        sideMenu.getMenuWebView().evaluateJavascript(jsCode, null);
                    }
                } else {
                    // Tab screens and the active stack are copied into a new list so the router's
                    // own lists are not changed. Every screen whose model id matches receives the
                    // reply.
                    List<AppressScreenNode> screens = new ArrayList<>(router.tabScreens);
                    screens.addAll(router.activeScreenStack);
                    for (AppressScreenNode screenNode : screens) {
                        if (screenNode.model.id.equals(slaveId)) {
                            if (screenNode.view.webView != null) {
                                screenNode.view.webView.evaluateJavascript(jsCode, null);
                            }
                        }
                    }
                }
                // Check for auth tokens in plugin responses
                if (data != null && (data.contains("idToken") || data.contains("accessToken")
                        || data.contains("identityToken") || data.contains("authorizationCode"))) {
                    // This runs after the reply has been handed to the WebView. It is a plain
                    // substring test, so any response text that contains one of these words
                    // triggers it.
                    AppressAuthGateService.shared.forceReevaluate();
                }
            });
        }

        @JavascriptInterface
        public void broadcastEvent(final String eventName, final String detailString) {
            if (activity == null || activity.isDestroyed() || router == null) return;

            activity.runOnUiThread(() -> {
                // Both arguments are escaped and wrapped in single quotes, so the detail reaches
                // JS as a string, not a parsed object; a null detail becomes ''.
                String script = String.format("window.AppressMasterBridge.broadcast('%s', '%s');",
                        escapeJS(eventName), escapeJS(detailString == null ? "" : detailString));
                    
                // Broadcasts to ALL tab screens & menus
                for (AppressScreenNode node : router.tabScreens) {
                    // Only tab screens and the two menus receive it, without a loaded-URL check.
                    // Standalone and stacked screens are not reached, unlike broadcastFromNative.
                    if (node.view.webView != null) node.view.webView.evaluateJavascript(script, null);
                }
                if (router.sideMenuView != null && router.sideMenuView.getMenuWebView()!=null) {
                    router.sideMenuView.getMenuWebView().evaluateJavascript(script, null);
                }
                if (router.rightMenuView != null && router.rightMenuView.getMenuWebView()!=null) {
                    router.rightMenuView.getMenuWebView().evaluateJavascript(script, null);
                }
            });
        }

        /** Relay auth report from native menu WebViews; calls forceReevaluate(). */
        @JavascriptInterface
        public void authReport(final String status) {
            // Runs on the bridge thread with no UI hop. The auth gate is re-evaluated before the
            // report is handed on, the same order used by the slave authReport message.
            if (activity == null || activity.isDestroyed()) return;
            AppressAuthGateService.shared.forceReevaluate();
            AppressAuthService.getInstance().handleAuthReport(status);
        }

        // --- Biometric bridges (invoked from native menu web views) ---
        @JavascriptInterface
        public void biometricEnable(final String callbackId) {
            // The reply goes to the Capacitor WebView found in the view hierarchy, not to the menu
            // WebView that called. The lookup happens here, before the hop to the UI thread.
            final WebView wv = resolveCapacitorMasterWebView(activity);
            activity.runOnUiThread(() -> handleBiometricBridge(activity, wv, "biometric_enable", callbackId));
        }

        @JavascriptInterface
        public void biometricDisable(final String callbackId) {
            final WebView wv = resolveCapacitorMasterWebView(activity);
            // Same pattern as biometricEnable; only the action string passed to
            // handleBiometricBridge changes in these bridge methods.
            activity.runOnUiThread(() -> handleBiometricBridge(activity, wv, "biometric_disable", callbackId));
        }

        @JavascriptInterface
        public void biometricStatus(final String callbackId) {
            final WebView wv = resolveCapacitorMasterWebView(activity);
            activity.runOnUiThread(() -> handleBiometricBridge(activity, wv, "biometric_status", callbackId));
        }

        @JavascriptInterface
        public void biometricSignIn(final String callbackId) {
            final WebView wv = resolveCapacitorMasterWebView(activity);
            activity.runOnUiThread(() -> handleBiometricBridge(activity, wv, "biometric_sign_in", callbackId));
        }

        @JavascriptInterface
        public void biometricOffer(final String callbackId) {
            final WebView wv = resolveCapacitorMasterWebView(activity);
            activity.runOnUiThread(() -> handleBiometricBridge(activity, wv, "biometric_offer", callbackId));
        }

        @JavascriptInterface
        public void biometricForgetLocal(final String callbackId) {
            final WebView wv = resolveCapacitorMasterWebView(activity);
            activity.runOnUiThread(() -> handleBiometricBridge(activity, wv, "biometric_forget_local", callbackId));
        }

        // --- Auth overlay bridges ---
        @JavascriptInterface
        public void authOverlayShow() { showAuthTransitionOverlay(); }

        /**
         * Both overlay methods call AppressAppController directly on the bridge thread, with no
         * activity check and no UI-thread hop here.
         */
        @JavascriptInterface
        public void authOverlayHide() { hideAuthTransitionOverlay(); }

        // --- QR Login scanner bridge ---
        @JavascriptInterface
        public void openQrScanner() {
            // The scanner is opened only while the activity is alive, and on the UI thread.
            if (activity == null || activity.isDestroyed()) return;
            activity.runOnUiThread(() -> AppressQrLoginController.openScanner(activity));
        }

        /**
         * postMessage: for dot-notation appress: messages from master WebView JS directly on the master WebView.
         */
        @JavascriptInterface
        public void postMessage(final String jsonStr) {
            // Only methods containing a dot are dispatched; any other message is ignored. args is
            // null when the field is absent, and parse errors are swallowed.
            if (jsonStr == null || jsonStr.isEmpty()) return;
            try {
                JSONObject msg = new JSONObject(jsonStr);
                String method = msg.optString("method", "");

                // Dot-notation from master WebView — dispatch same as slave
                if (method.contains(".")) {
                    JSONObject args = msg.optJSONObject("args");
                    AppressIntegrationBridge.shared().dispatch(method, args);
                }
            } catch (Exception ignored) {}
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  SLAVE BRIDGE HANDLER — @JavascriptInterface on slave WebView
    //  Dispatches dot-notation integration calls, navigation, menu,
    //  spinner, biometric, prefetch and plugin-relay messages.
    // ═════════════════════════════════════════════════════════════════════

    public static class SlaveBridgeHandler {
        /**
         * Each handler is tied to one screen view, so every message acts on that screen or on the
         * shared router.
         */
        private final AppressScreenView screenView;

        public SlaveBridgeHandler(final AppressScreenView screenView) { this.screenView = screenView; }

        @JavascriptInterface
        public void hideSkeleton() {
            Activity a = screenView.getActivity();
            // Finishing or destroyed activities are skipped so no UI work is queued on a closing
            // screen.
            if (a == null || a.isDestroyed() || a.isFinishing()) return;
            a.runOnUiThread(() -> screenView.hideSkeleton());
        }

        /**
         * setStatusBar via @JavascriptInterface.
         * Routes to AppressStatusBarController.applyStyle().
         */
        @JavascriptInterface
        public void setStatusBar(final String method) {
            FragmentActivity a = screenView.getActivity();
            // applyStyle is called directly on the bridge thread with the raw method string from
            // JS.
            if (a != null) AppressStatusBarController.applyStyle(a, method);
        }

        @JavascriptInterface
        public void postMessage(final String jsonStr) {
            // The message types are checked in order and the first match returns, so the order
            // below decides which handler wins when a payload matches more than one.
            if (jsonStr == null || jsonStr.isEmpty()) return;

            try {
                JSONObject payload = new JSONObject(jsonStr);

                // ── 0. Dot-notation appress: messages ─────
                // Checked before the type-based cases. Detection: any method containing a dot.
                String method = payload.optString("method", "");
                if (method.contains(".")) {
                    JSONObject args = payload.optJSONObject("args");
                    // If dispatch returns false, the payload falls through to the type checks
                    // below, so one message may carry both a dotted method and a type.
                    boolean handled = AppressIntegrationBridge.shared().dispatch(method, args);
                    if (handled) return; // Fully handled — don't fall through to the type cases
                }

                // Message type for all cases below
                String type = payload.optString("type", "");

                // ── 1. Diagnostic logging from Appress.js ──────────────
                if ("error".equals(type)) {
                    // Only logged; nothing else happens for a JS error report.
                    Log.e("AppressNativeBridge", "Slave JS Error: " + payload.optString("error", ""));
                    return;
                }

                // ── 1b. JS-driven pull-to-refresh control ──────────────
                // Default is enabled.
                if ("swipe_refresh.set".equals(type)) {
                    // A missing enabled field turns pull-to-refresh on.
                    screenView.setSwipeRefreshEnabled(payload.optBoolean("enabled", true));
                    return;
                }

                // ── 2. Page painted ───────────────
                if ("appress_page_painted".equals(type)) {
                    Activity a = screenView.getActivity();
                    if (a == null || a.isDestroyed() || a.isFinishing()) return;
                    a.runOnUiThread(() -> {
                        // Setting both load flags makes this screen eligible for
                        // broadcastFromNative and the indicator re-broadcast, which skip screens
                        // that have not loaded.
                        screenView.hasCompletedFirstLoad = true;
                        screenView.hasLoadedUrl = true;
                        screenView.hideSkeleton();
                        screenView.clearTransitionSnapshot();
                        screenView.removeTransitionCover();
                        screenView.removeTransitionCoverNow();
                        if (screenView.onFirstPaintOnce != null) {
                            // Each one-shot callback is cleared before it runs, so it fires once,
                            // and a new callback installed by the running one is not wiped out.
                            Runnable onFirstPaint = screenView.onFirstPaintOnce;
                            screenView.onFirstPaintOnce = null;
                            onFirstPaint.run();
                        }
                        if (screenView.onDidFinishLoadOnce != null) {
                            Runnable cb = screenView.onDidFinishLoadOnce;
                            screenView.onDidFinishLoadOnce = null;
                            cb.run();
                        }
                        android.view.ViewGroup rootContainer =
                                (android.view.ViewGroup) a.findViewById(android.R.id.content);
                        if (rootContainer != null && screenView.webView != null) {
                            // Called on every painted message that has a root container and a
                            // WebView, after the one-shot callbacks above.
                            AppressAppController.notifyFirstScreenLoaded(a, rootContainer, screenView.webView);
                        }
                    });
                    return;
                }

                // ── 3. Broadcast updating Native GUI / Global Indicators ──────
                if ("broadcast_feed_changed".equals(type)) {
                    // Sends the event "appress:notification:changed" with a null detail to every
                    // WebView that broadcastFromNative reaches.
                    broadcastFromNative("notification:changed", null);
                    return;
                }

                // ── 4. Native auth report ──────────────────────────────
                if ("authReport".equals(type)) {
                    // A missing status defaults to "0". This runs on the bridge thread,
                    // re-evaluating the gate before handing the report on.
                    String status = payload.optString("status", "0");
                    AppressAuthGateService.shared.forceReevaluate();
                    AppressAuthService.getInstance().handleAuthReport(status);
                    return;
                }

                // ── 5. Auth overlay ────────────────────────────────────
                if ("auth_overlay_show".equals(type)) { showAuthTransitionOverlay(); return; }
                // Both overlay types call AppressAppController directly, from the bridge thread.
                if ("auth_overlay_hide".equals(type)) { hideAuthTransitionOverlay(); return; }

                // ── 6. Indicator broadcast ──────────────────────────────
                if ("indicators".equals(type)) {
                    JSONObject raw = payload.optJSONObject("data");
                    // A missing data object or router drops the message.
                    if (raw != null && router != null) {
                        final Activity a = screenView.getActivity();
                        if (a != null) a.runOnUiThread(() -> {
                            // 1. Update master tab bar with raw JSONObject
                            router.lastIndicators = raw;
                            if (router.bottomNavView != null) {
                                router.bottomNavView.updateIndicators(raw);
                            }
                            // 2. Re-broadcast to child (non-active) screens as raw JSON
                            String json = raw.toString();
                            // lastBroadcastJson is static and shared by every handler. An
                            // identical JSON text from any screen skips the re-broadcast; for
                            // example, two equal payloads in a row send the script only once.
                            if (json.equals(lastBroadcastJson)) return;
                            lastBroadcastJson = json;
                            if (router.tabScreens != null) {
                                int activeTab = router.activeTabIndex;
                                // The JSON text is pasted in raw as an object literal, and the
                                // call runs only if the page defines _applyBroadcast.
                                String js = "if(window.Appress&&window.Appress.indicator&&window.Appress.indicator._applyBroadcast){window.Appress.indicator._applyBroadcast("+json+");}";
                                for (int i = 0; i < router.tabScreens.size(); i++) {
                                    // The active tab is skipped, along with screens that have not
                                    // loaded or have no WebView.
                                    if (i == activeTab) continue;
                                    AppressScreenNode node = router.tabScreens.get(i);
                                    if (node.view != null && node.view.hasLoadedUrl && node.view.webView != null) {
                                        node.view.webView.evaluateJavascript(js, null);
                                    }
                                }
                            }
                        });
                    }
                    return;
                }

                // ── 7. JS Bridge messages ──────────────────────────────
                if ("openExternal".equals(type)) {
                    String url = payload.optString("url", "");
                    if (!url.isEmpty() && screenView.getActivity() != null) {
                        try {
                            // Opens the URL through ACTION_VIEW in another app. Errors such as no
                            // app being able to handle it are ignored, so nothing happens in that
                            // case.
                            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            screenView.getActivity().startActivity(intent);
                        } catch (Exception ignored) {}
                    }
                    return;
                }

                if ("navigateInWebView".equals(type)) {
                    String url = payload.optString("url", "");
                    if (!url.isEmpty() && screenView.webView != null) {
                        Activity a = screenView.getActivity();
                        if (a != null) a.runOnUiThread(() -> {
                            // The flag is set and the load started in the same UI task, so no
                            // other navigation can run between the two steps.
                            screenView.isProgrammaticLoad = true; // Bypass intercept
                            screenView.loadUrl(url);
                        });
                    }
                    return;
                }

                if ("reloadScreen".equals(type)) {
                    Activity a = screenView.getActivity();
                    if (a != null && screenView.webView != null) a.runOnUiThread(() -> {
                        // The pill spinner is shown before the reload starts.
                        screenView.showPillSpinner();
                        screenView.isProgrammaticLoad = true; // Bypass intercept
                        screenView.webView.reload();
                    });
                    return;
                }

                if ("reload_screens".equals(type)) {
                    // match may be null when absent; the call is made from the bridge thread with
                    // no UI hop.
                    if (router != null) router.reloadScreensMatching(payload.optJSONObject("match"));
                    return;
                }

                if ("open_side_menu".equals(type)) {
                    Activity a = screenView.getActivity();
                    // Menu open and close calls are moved onto the UI thread and skipped when
                    // there is no router.
                    if (a != null && router != null) a.runOnUiThread(() -> router.openSideMenu());
                    return;
                }

                if ("open_right_menu".equals(type)) {
                    Activity a = screenView.getActivity();
                    if (a != null && router != null) a.runOnUiThread(() -> router.openRightMenu());
                    return;
                }

                if ("show_pill_spinner".equals(type)) {
                    Activity a = screenView.getActivity();
                    // Spinner visibility changes run on the UI thread; there is no lifecycle check
                    // beyond a null activity.
                    if (a != null) a.runOnUiThread(() -> screenView.showPillSpinner());
                    return;
                }

                if ("hide_pill_spinner".equals(type)) {
                    Activity a = screenView.getActivity();
                    if (a != null) a.runOnUiThread(() -> screenView.hidePillSpinner());
                    return;
                }

                if ("pop_standalone".equals(type)) {
                    Activity a = screenView.getActivity();
                    if (a != null && router != null) a.runOnUiThread(() -> {
                        // If the standalone has an internal WebView history to walk,
                        // go back within the WebView first.
                        if (screenView.webView != null && screenView.webView.canGoBack()) {
                            // The controller is marked before goBack so it treats the resulting
                            // navigation as a back move.
                            if (screenView.controller != null) {
                                screenView.controller.markBackForwardNavigation();
                            }
                            screenView.webView.goBack();
                        } else {
                            // No more WebView history → dismiss the native standalone layer
                            router.popStandaloneScreen();
                        }
                    });
                    return;
                }

                if ("close_side_menu".equals(type)) {
                    Activity a = screenView.getActivity();
                    if (a != null && router != null) a.runOnUiThread(() -> router.closeSideMenu());
                    return;
                }

                if ("close_right_menu".equals(type)) {
                    Activity a = screenView.getActivity();
                    if (a != null && router != null) a.runOnUiThread(() -> router.closeRightMenu());
                    return;
                }

                if ("navigate_inline_link".equals(type)) {
                    // Load URL in current WebView without creating a new stack transition
                    AppressNetworkController.getInstance().notifyUserInteracted();
                    // An empty url is ignored. expectedInlineUrl is assigned on the UI thread
                    // before loadUrl, in the same task.
                    String url = payload.optString("url", "");
                    if (!url.isEmpty()) {
                        Activity a = screenView.getActivity();
                        if (a != null) a.runOnUiThread(() -> {
                            screenView.showPillSpinner();
                            screenView.expectedInlineUrl = url; // Set BEFORE loadUrl
                            screenView.loadUrl(url);
                        });
                    }
                    return;
                }

                if ("mark_back_forward_nav".equals(type)) {
                    // Sent by JS before a history back; flags the next navigation
                    // as back/forward in the screen controller.
                    if (screenView.controller != null) {
                        // Runs on the bridge thread and only sets the controller's flag; the
                        // history navigation itself is done by JS.
                        screenView.controller.markBackForwardNavigation();
                    }
                    return;
                }

                if ("navigate_link".equals(type)) {
                    // Notify network controller of user interaction
                    AppressNetworkController.getInstance().notifyUserInteracted();

                    String url = payload.optString("url", "");
                    // The prefetch hints are read now but used only when there is no link
                    // interceptor.
                    boolean skipPrefetchPoll = payload.optBoolean("skipPrefetchPoll", false);
                    String prefetchState = payload.optString("prefetchState", "");
                    if (!url.isEmpty() && screenView.getActivity() != null) {
                        // An installed interceptor takes over completely: the URL goes to it, with
                        // no prefetch bookkeeping and no routing.
                        if (screenView.linkInterceptor != null) {
                            AppressScreenView.LinkInterceptor intercept = screenView.linkInterceptor;
                            screenView.getActivity().runOnUiThread(() -> intercept.intercept(url));
                        } else {
                            // Register skipPrefetchPoll so poll-registration for this URL is suppressed
                            if (skipPrefetchPoll && router != null) {
                                // The URL is recorded in the router's sets before routing runs on
                                // the UI thread, so the routing step already sees it.
                                router.skipPollUrls.add(url);
                            }
                            // Remember the prefetch state for this URL
                            if (!prefetchState.isEmpty() && router != null) {
                                router.prefetchStateForUrl.put(url, prefetchState);
                            }
                            screenView.getActivity().runOnUiThread(() -> {
                                // When the router handles the URL natively, nothing more happens
                                // here. When it returns false, the screen slides forward and loads
                                // the URL itself. With no router, the URL is not loaded.
                                if (router == null || router.handleUrlRouting(url, screenView)) {
                                    // No router, or handled natively — do NOT run the wrapper slide.
                                } else {
                                    screenView.animateForwardTransition();
                                    screenView.loadUrl(url);
                                }
                            });
                        }
                    }
                    return;
                }

                if ("scroll_delta".equals(type)) {
                    // Native hides/shows the bottom nav based on scroll direction.
                    double delta = payload.optDouble("delta", 0);
                    double scrollY = payload.optDouble("scrollY", 0);
                    boolean atBottom = payload.optBoolean("atBottom", false);
                    final Activity a = screenView.getActivity();
                    // Scroll messages are dropped when there is no bottom navigation to move.
                    if (a == null || a.isDestroyed() || router == null
                            || router.bottomNavView == null) return;
                    final AppressBottomNavView nav = router.bottomNavView;
                    a.runOnUiThread(() -> {
                        // The rules are checked in order: within 4 px of the top, or at the
                        // bottom, the nav is shown; otherwise delta above 12 hides it and delta
                        // below -12 shows it. A delta of 8 at scrollY 300 changes nothing.
                        if (scrollY <= 4) {
                            nav.showNav();
                        } else if (atBottom) {
                            // Scrolled to bottom — always reveal the nav
                            nav.showNav();
                        } else if (delta > 12) {
                            nav.hideNav();
                        } else if (delta < -12) {
                            nav.showNav();
                        }
                    });
                    return;
                }

                if ("download_file".equals(type)) {
                    String url      = payload.optString("url", "");
                    String filename = payload.optString("filename", "");
                    Activity a = screenView.getActivity();
                    if (a != null && !a.isDestroyed() && !url.isEmpty()) {
                        // filename is passed through even when empty; AppressDownloadService
                        // handles the confirmation and the download.
                        a.runOnUiThread(() -> AppressDownloadService.confirmAndDownload(a, url, filename));
                    }
                    return;
                }

                if ("open_qr_scanner".equals(type)) {
                    // Native QR scanner handled by AppressQrLoginController.
                    Activity a = screenView.getActivity();
                    if (a != null && !a.isDestroyed()) {
                        // Same scanner path as the master handler's openQrScanner, guarded by the
                        // slave screen's activity.
                        a.runOnUiThread(() -> AppressQrLoginController.openScanner(a));
                    }
                    return;
                }

                // ── JS-driven biometric bridges ──────────────────────
                if ("biometric_enable".equals(type) || "biometric_disable".equals(type)
                        || "biometric_status".equals(type) || "biometric_sign_in".equals(type)
                        || "biometric_offer".equals(type) || "biometric_forget_local".equals(type)) {
                    // A missing callbackId becomes "", so the action still runs but no result is
                    // delivered. The type string is passed as the action name.
                    String callbackId = payload.optString("callbackId", "");
                    Activity a = screenView.getActivity();
                    if (a == null || a.isDestroyed()) return;
                    // Pass screenView.webView so responses are delivered back to the
                    // slave WebView (same page context as the JS caller), not the master.
                    a.runOnUiThread(() -> handleBiometricBridge(a, screenView.webView, type, callbackId));
                    return;
                }

                // ── JS asset prefetch bridges ────────────────────────────────────
                // prefetch_store  — slave fetched a page; cache it natively
                // prefetch_aborted — slave aborted its XHR; clear the in-progress flag
                if ("prefetch_store".equals(type)) {
                    String url  = payload.optString("url", "");
                    String html = payload.optString("html", "");
                    if (!url.isEmpty() && !html.isEmpty()) {
                        // Cached only when both url and html are present.
                        AppressPrefetchCache.getInstance().set(url, html);
                    }
                    return;
                }
                if ("prefetch_aborted".equals(type)) {
                    String url = payload.optString("url", "");
                    // An empty url is ignored; otherwise the URL is flagged as aborted in the
                    // prefetch cache.
                    if (!url.isEmpty()) AppressPrefetchCache.getInstance().markAborted(url);
                    return;
                }

                // ── Appress.plugins.call() relay ─────────────────────────────
                if ("message".equals(type)) {
                    // 1. Check pluginId for GoogleAuth
                    String pluginId = payload.optString("pluginId", "");
                    // GoogleAuth calls are handled natively for this screen and never relayed to
                    // the master WebView.
                    if ("GoogleAuth".equals(pluginId)) {
                        AppressGoogleAuthService.getInstance().handleBridgeMessage(payload, screenView);
                        return;
                    }

                    // 2. Relay generic plugin calls from slave -> master WebView
                    Activity a = screenView.getActivity();
                    // A screen without a model cannot be identified for the reply, so the call is
                    // dropped.
                    if (a == null || a.isDestroyed() || screenView.model == null) return;

                    // This identifier is what returnResponseToSlave later compares with screen
                    // model ids and the slave_menu_ prefix to route the answer.
                    final String slaveId = screenView.getSourceViewIdentifier();
                    a.runOnUiThread(() -> relayToMaster(payload, slaveId));
                }

            } catch (Exception e) {
                // Parse errors and runtime errors from any case above are only printed, and the
                // message is dropped.
                e.printStackTrace();
            }
        }

        /**
         * Relays a native plugin call from slave → master WebView.
         * Executes the Capacitor plugin on the master; the result is returned
         * to the specific slave WebView (slaveId) via returnResponseToSlave.
         */
        private void relayToMaster(JSONObject payload, String slaveId) {
            Activity a = screenView.getActivity();
            if (a == null || a.isDestroyed()) return;

            // Find the Capacitor master WebView
            WebView masterWv = findCapWebView((ViewGroup) a.findViewById(android.R.id.content));
            // Without a master WebView the call is dropped, and the slave receives no reply.
            if (masterWv == null) return;

            // A missing callbackId is replaced by "req_" plus the current time in milliseconds.
            // Missing options become an empty object.
            String callbackId  = payload.optString("callbackId",  "req_" + System.currentTimeMillis());
            String pluginId    = payload.optString("pluginId",    "");
            String methodName  = payload.optString("methodName",  "");
            JSONObject options = payload.optJSONObject("options");
            String optionsJson = (options != null) ? options.toString() : "{}";

            String masterJs = buildRelayPluginJS(pluginId, methodName, optionsJson, callbackId, slaveId);
            // The built script is run on the master WebView; the plugin result travels back later
            // through returnResponseToSlave.
            masterWv.evaluateJavascript(masterJs, null);
        }

        /** Builds the master-WebView JS that calls a Capacitor plugin & routes result back via return bridge. */
        public static String buildRelayPluginJS(String pluginId, String methodName, String optionsJson, String callbackId, String slaveId) {
            // Every string placed inside single-quoted JS literals is escaped. optionsJson is
            // inserted raw, so it must be valid JSON.
            String sp  = escapeJS(pluginId);
            String sm  = escapeJS(methodName);
            String scb = escapeJS(callbackId);
            String ssl = escapeJS(slaveId);
            // Shared prefix of the return-bridge call; each use appends its data/error arguments
            String returnCall = String.format("window.AppressMasterBridge.returnResponseToSlave('%s', '%s'", ssl, scb);
            // Retries every 100 ms, with no limit, until Capacitor.Plugins exists. A missing
            // plugin returns an error; a missing method returns an empty object. Results from
            // promises and synchronous calls are sent back as JSON strings, and thrown errors as
            // messages.
            return "(function callPlugin() {\n"
                + "    if (!window.Capacitor || !window.Capacitor.Plugins) { setTimeout(callPlugin, 100); return; }\n"
                + "    var plugin = window.Capacitor.Plugins['"+sp+"'];\n"
                + "    if (!plugin) { "+returnCall+", null, 'Plugin "+sp+" missing'); return; }\n"
                + "    if (typeof plugin['"+sm+"'] !== 'function') { "+returnCall+", {}, null); return; }\n"
                + "    try {\n"
                + "        var r = plugin['"+sm+"']("+optionsJson+");\n"
                + "        if (r && typeof r.then === 'function') {\n"
                + "            r.then(function(res) { "+returnCall+", JSON.stringify(res||{}), null); })\n"
                + "             .catch(function(e) { var s=e?(typeof e==='object'?e.message||JSON.stringify(e):String(e)):'Unknown'; "+returnCall+", null, s); });\n"
                + "        } else { "+returnCall+", JSON.stringify(r||{}), null); }\n"
                + "    } catch(e) { var s=e?(typeof e==='object'?e.message||String(e):String(e)):'Sync Error'; "+returnCall+", null, s); }\n"
                + "})();";
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  BASE BRIDGE HANDLER — @JavascriptInterface on base URL WebView
    // ═════════════════════════════════════════════════════════════════════

    public static class AppressBaseBridgeHandler {
        private final Activity activity;
        private final JSONObject data;

        /**
         * The activity is used for lifecycle checks and to start external intents.
         */
        public AppressBaseBridgeHandler(final Activity activity, final JSONObject data) {
            this.activity = activity;
            this.data = data;
        }

        @JavascriptInterface
        public void openAppressLink(final String url, final boolean hasCloseButton) {
            // Links are ignored while the activity is finishing or destroyed.
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
            // Posted to the main looper because routing and starting activities are UI work, and
            // this method is called from the bridge thread.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                // hasCloseButton true opens the URL in another app through ACTION_VIEW. False
                // sends it to the router with no source screen view.
                if (hasCloseButton) {
                    // Open externally
                    Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else {
                    // Open in Appress App standalone stack
                    if (router != null) {
                        // Without a router the link is not opened.
                        router.handleUrlRouting(url, null);
                    }
                }
            });
        }
    }

}
