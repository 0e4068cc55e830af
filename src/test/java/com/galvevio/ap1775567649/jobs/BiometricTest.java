/*
 * Drives biometric sign-in through the bridge messages a page posts. Robolectric's sensor shadows
 * answer the prompt, and the stub site issues, exchanges and revokes tokens. call posts a message,
 * optionally completes the prompt, then waits for the resolver script for its callback id and cuts
 * the JSON result out of it. Covered cases are enabling, status, a successful sign-in, a 503
 * outage that keeps the token, cancellation, server revocation, local forget and disable.
 */
package com.galvevio.ap1775567649.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.models.AppressScreenNode;
import com.galvevio.ap1775567649.services.AppressBiometricService;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Job 11: biometric sign-in. The sensor is Robolectric's (BiometricManager and BiometricPrompt
 * shadows); the keystore behind the token store is stubs/keystore.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricTest {

    /**
     * The app is fully started first, then the shadow BiometricManager is set to report a strong
     * sensor that can authenticate.
     */
    static AppHarness startWithSensor() throws Exception {
        AppHarness app = AppHarness.started();
        BiometricManager bm = app.activity.getSystemService(BiometricManager.class);
        ShadowBiometricManager sensor = Shadow.extract(bm);
        sensor.setCanAuthenticate(true);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        return app;
    }

    /** A page's biometric call and the answer it gets back. */
    static String call(AppressScreenNode page, String type, String callbackId, Runnable sensor) {
        AppHarness.post(page, "{\"type\":\"" + type + "\",\"callbackId\":\"" + callbackId + "\"}");
        // The sensor runnable runs after the post, once the message has been handled and the
        // prompt is up. Null is for calls that answer without a prompt.
        if (sensor != null) sensor.run();
        WebView wv = page.view.webView;
        // String.valueOf turns a null (nothing evaluated yet) into "null", so contains does not
        // throw while waiting.
        AppHarness.await(() -> String.valueOf(AppHarness.evaluated(wv)).contains("__bioResolvers['" + callbackId + "']"));
        String js = AppHarness.evaluated(wv);
        // The result lies between "r(" and ");}}catch". For r({"a":1});}}catch, adding 2 to the
        // index of "r({" lands on "{", so the text kept is {"a":1}.
        return js.substring(js.indexOf("r({") + 2, js.indexOf(");}}catch"));
    }

    @Test
    public void enableThenSignInExchangesTheStoredTokenForASession() throws Exception {
        try (AppHarness app = startWithSensor()) {
            AppressScreenNode page = app.activeTab();
            // The user logs in before enabling, and the token is paired with that user, as
            // pairedUsername shows below.
            app.login("alice");
            assertEquals("{\"availability\":\"available\",\"paired\":false}", call(page, "biometric_status", "s1", null));
            assertEquals("{\"success\":true,\"reason\":\"enabled\"}",
                    call(page, "biometric_enable", "e1", ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully));
            assertEquals("{\"availability\":\"available\",\"paired\":true}", call(page, "biometric_status", "s2", null));
            assertEquals("alice", AppressBiometricService.getInstance().pairedUsername(app.activity));

            // With the cookies removed, a session cookie afterwards can only come from the token
            // exchange.
            CookieManager.getInstance().removeAllCookies(null);   // signed out
            assertEquals("{\"success\":true,\"reason\":\"success\"}",
                    call(page, "biometric_sign_in", "i1", ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully));
            String cookie = CookieManager.getInstance().getCookie(app.site.origin());
            // The cookie itself is the assertion message, so a failure shows what was set.
            assertTrue(cookie, cookie.contains("wordpress_logged_in_") && cookie.contains("alice"));

            // a site that fails for a while (503) has not refused the token: it stays for a retry
            int port = new URL(app.site.origin()).getPort();
            app.site.stop();
            HttpServer outage = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            outage.createContext("/", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
            outage.start();
            try {
                assertEquals("{\"success\":false,\"reason\":\"network\"}",
                        call(page, "biometric_sign_in", "i2", ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully));
                // The token surviving the failed attempt separates a "network" failure from a
                // refusal by the site.
                assertTrue(AppressBiometricService.getInstance().hasSavedToken(app.activity));
            } finally {
                outage.stop(0);
            }
        }
    }

    @Test
    public void signInWithoutTokenCancelledOrRevokedFailsAndDisableRevokes() throws Exception {
        try (AppHarness app = startWithSensor()) {
            AppressScreenNode page = app.activeTab();
            // No token is stored before any enable, so the sign-in fails with no prompt and needs
            // no sensor runnable.
            assertEquals("{\"success\":false,\"reason\":\"no_token\"}", call(page, "biometric_sign_in", "i1", null));

            app.login("bob");
            call(page, "biometric_enable", "e1", ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
            // A user cancel in the prompt is reported as "cancelled".
            assertEquals("{\"success\":false,\"reason\":\"cancelled\"}", call(page, "biometric_sign_in", "i2",
                    () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel")));

            // the site revokes the token (signed out everywhere): the sign-in is refused and the token dropped
            String token = AppressBiometricService.getInstance().readTokenWithoutPrompt(app.activity);
            // A POST sends the token as the form body to the revoke action; the 200 confirms the
            // site took it before the app tries to sign in.
            HttpURLConnection conn = (HttpURLConnection) new URL(app.site.origin() + "/?appress=1&action=auth.biometric.revoke").openConnection();
            conn.setDoOutput(true);
            conn.getOutputStream().write(("token=" + token).getBytes());
            assertEquals(200, conn.getResponseCode());
            assertEquals("{\"success\":false,\"reason\":\"server_rejected\"}",
                    call(page, "biometric_sign_in", "i3", ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully));
            assertFalse(AppressBiometricService.getInstance().hasSavedToken(app.activity));

            // forget on this device only
            call(page, "biometric_enable", "e3", ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
            // forget_local answers without a prompt and leaves no token stored.
            assertEquals("{\"success\":true,\"reason\":\"local_cleared\"}", call(page, "biometric_forget_local", "f1", null));
            assertFalse(AppressBiometricService.getInstance().hasSavedToken(app.activity));

            // disable: revoked on the site and forgotten here
            call(page, "biometric_enable", "e2", ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
            assertEquals("{\"success\":true,\"reason\":\"disabled\"}", call(page, "biometric_disable", "d1", null));
            // Two revoke requests are expected: the one the test sent directly and the one the
            // disable call sent.
            AppHarness.await(() -> app.site.lastAction("auth.biometric.revoke") != null
                    && app.site.requests().stream().filter(r -> "auth.biometric.revoke".equals(r.action())).count() == 2);
            assertFalse(AppressBiometricService.getInstance().hasSavedToken(app.activity));
        }
    }
}
