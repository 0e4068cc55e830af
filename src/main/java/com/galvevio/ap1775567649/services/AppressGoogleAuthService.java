/*
 * Carries out a page's GoogleAuth calls. handleBridgeMessage runs each call on the UI thread and
 * switches on its method name. signIn stores the calling screen and callback id in the singleton's
 * single pending slot and launches that screen's sign-in launcher; handleActivityResult later
 * takes the pair out of the slot and answers it. Every answer goes through resolve or reject,
 * which build a JavaScript object literal, and answer, which evaluates it in the screen's WebView.
 * A second signIn rejects the one still waiting before it takes the slot.
 */
package com.galvevio.ap1775567649.services;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.galvevio.ap1775567649.R;
import com.galvevio.ap1775567649.controllers.AppressBridgeController;
import com.galvevio.ap1775567649.views.AppressScreenView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import org.json.JSONObject;

/**
 * Native side of a page's GoogleAuth plugin (initialize, signIn, refresh, signOut). Calls come
 * from the page's Capacitor shim through AppressBridgeController; answers go back to the page as
 * window.Capacitor.fromNative({callbackId, data | error}).
 */
public final class AppressGoogleAuthService {

    /**
     * handleActivityResult ignores any result that does not carry this code.
     */
    public static final int REQUEST_CODE_SIGN_IN = 9001;

    /**
     * Created lazily. getInstance is synchronized, so concurrent first calls still share one
     * instance.
     */
    private static AppressGoogleAuthService instance;

    public static synchronized AppressGoogleAuthService getInstance() {
        if (instance == null) instance = new AppressGoogleAuthService();
        return instance;
    }

    /** The page and call waiting for the sign-in result. */
    private AppressScreenView pendingScreen;
    /**
     * Set and cleared together with pendingScreen; it is null when no sign-in is waiting.
     */
    private String pendingCallbackId;

    private AppressGoogleAuthService() {}

    /**
     * When the payload or screen is null or the activity is gone, the message is dropped and the
     * page's callback never gets an answer.
     */
    public void handleBridgeMessage(JSONObject payload, AppressScreenView screenView) {
        if (payload == null || screenView == null) return;
        String callbackId = payload.optString("callbackId", "");
        String method = payload.optString("methodName", "");
        Activity activity = screenView.getActivity();
        if (activity == null || activity.isDestroyed()) return;
        // The switch runs on the UI thread, where the launcher and the WebView must be used. Any
        // exception in it becomes a rejection carrying the exception's message.
        activity.runOnUiThread(() -> {
            try {
                switch (method) {
                    case "initialize":
                        resolve(screenView, callbackId, new JSONObject());
                        break;
                    case "signIn":
                        if (pendingScreen != null) reject(pendingScreen, pendingCallbackId, "Sign-in superseded");
                        pendingScreen = screenView;
                        pendingCallbackId = callbackId;
                        // The account picker's result arrives in handleActivityResult, not here.
                        screenView.googleSignInLauncher.launch(client(activity).getSignInIntent());
                        break;
                    case "refresh": {
                        // Uses the account Google Sign-In last stored on the device and answers
                        // with only the authentication object, which holds the idToken.
                        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
                        if (account == null) reject(screenView, callbackId, "User not logged in.");
                        else resolve(screenView, callbackId, accountJson(account).getJSONObject("authentication"));
                        break;
                    }
                    case "signOut":
                        // Resolves once the sign-out task completes, whether or not it succeeded.
                        client(activity).signOut().addOnCompleteListener(t -> resolve(screenView, callbackId, new JSONObject()));
                        break;
                    default:
                        // For example, methodName "foo" is rejected with "GoogleAuth.foo is not
                        // implemented".
                        reject(screenView, callbackId, "GoogleAuth." + method + " is not implemented");
                }
            } catch (Exception e) {
                reject(screenView, callbackId, e.getMessage());
            }
        });
    }

    /** The sign-in intent's result, forwarded by the screen's launcher under request code 9001. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one that arrives when nothing is pending, is
        // ignored.
        if (requestCode != REQUEST_CODE_SIGN_IN || pendingScreen == null) return;
        AppressScreenView screen = pendingScreen;
        String callbackId = pendingCallbackId;
        // The slot is emptied before the result is parsed, so even a failure frees it, and a
        // repeated result finds nothing to answer.
        pendingScreen = null;
        pendingCallbackId = null;
        try {
            // getResult throws ApiException when sign-in failed, and its status code goes into the
            // rejection below.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            resolve(screen, callbackId, accountJson(account));
        } catch (ApiException e) {
            // 12501 is the user closing the account picker.
            reject(screen, callbackId, e.getStatusCode() == 12501 ? "The user canceled the sign-in flow." : "Sign-in failed (" + e.getStatusCode() + ")");
        } catch (Exception e) {
            // Any other failure, such as a null intent, gets a generic message.
            reject(screen, callbackId, "Sign-in failed");
        }
    }

    private static GoogleSignInClient client(Activity activity) {
        String serverClientId = activity.getString(R.string.server_client_id);
        // Falls back to default_web_client_id when the server_client_id resource is empty. The
        // chosen id is then used for both the ID token and the server auth code.
        if (serverClientId.isEmpty()) serverClientId = activity.getString(R.string.default_web_client_id);
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestServerAuthCode(serverClientId)
                .requestEmail()
                .requestProfile()
                .build();
        return GoogleSignIn.getClient(activity, options);
    }

    private static JSONObject accountJson(GoogleSignInAccount account) throws Exception {
        // org.json drops a key whose value is null, so a missing email or name is simply absent.
        // imageUrl is kept as an explicit JSON null.
        return new JSONObject()
                .put("id", account.getId())
                .put("email", account.getEmail())
                .put("name", account.getDisplayName())
                .put("givenName", account.getGivenName())
                .put("familyName", account.getFamilyName())
                .put("imageUrl", account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : JSONObject.NULL)
                .put("serverAuthCode", account.getServerAuthCode())
                .put("authentication", new JSONObject().put("idToken", account.getIdToken()));
    }

    private static void resolve(AppressScreenView screen, String callbackId, JSONObject data) {
        // The callback id is escaped for the single-quoted JS string, and the data is inserted as
        // raw JSON, e.g. {callbackId:'cb1',data:{}}.
        answer(screen, "{callbackId:'" + AppressBridgeController.escapeJS(callbackId) + "',data:" + data + "}");
    }

    private static void reject(AppressScreenView screen, String callbackId, String message) {
        // The message is emitted as a quoted JSON string, and a null message, e.g. from an
        // exception without one, becomes "Unknown error".
        answer(screen, "{callbackId:'" + AppressBridgeController.escapeJS(callbackId) + "',error:{message:"
                + JSONObject.quote(message == null ? "Unknown error" : message) + "}}");
    }

    private static void answer(AppressScreenView screen, String response) {
        WebView wv = screen.webView;
        Activity activity = screen.getActivity();
        // A screen without a WebView or activity gets no answer.
        if (wv == null || activity == null) return;
        // The script checks for window.Capacitor.fromNative first, so a page without the shim does
        // not throw.
        activity.runOnUiThread(() -> wv.evaluateJavascript(
                "(function(){if(window.Capacitor&&window.Capacitor.fromNative){window.Capacitor.fromNative(" + response + ");}})();", null));
    }
}
