/*
 * Drives a GoogleAuth signIn call end to end under Robolectric. A bridge message is posted as the
 * page would send it, and the sign-in activity the app starts for a result is answered with a
 * canned picker intent. The test then reads the JavaScript the app evaluates in the tab's web
 * view. One test checks a success reply carrying account data, the other a cancel reply carrying
 * an error.
 */
package com.galvevio.ap1775567649.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.controllers.AppressBridgeController.SlaveBridgeHandler;
import com.galvevio.ap1775567649.models.AppressScreenNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.google.GoogleSignInStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppressGoogleAuthServiceTest {

    private static String signIn(AppHarness app, String callbackId, Intent pickerAnswer, int resultCode) {
        AppressScreenNode tab = app.activeTab();
        new SlaveBridgeHandler(tab.view).postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"GoogleAuth\",\"methodName\":\"signIn\",\"options\":{}}");
        AppHarness.idle();
        // Relies on the idle pass above: until the bridge has handled the message, no activity has
        // been started for a result and this gives null.
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(started.intent, resultCode, pickerAnswer);
        // Lets the result travel back through the plugin before the evaluated script is read.
        AppHarness.idle();
        return AppHarness.evaluated(tab.view.webView);
    }

    @Test
    public void pageSignInIsAnsweredWithTheAccountAndItsToken() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            String js = signIn(app, "cb-1", GoogleSignInStandIn.pickAccount("alice@example.com", "Alice", "Liddell"), Activity.RESULT_OK);
            assertTrue(js, js.contains("fromNative({callbackId:'cb-1',data:{"));
            assertTrue(js, js.contains("\"email\":\"alice@example.com\""));
            assertTrue(js, js.contains("\"idToken\":\"standin."));
        }
    }

    @Test
    public void cancelledSignInIsAnsweredWithAnError() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            String js = signIn(app, "cb-2", GoogleSignInStandIn.cancel(), Activity.RESULT_CANCELED);
            assertTrue(js, js.contains("fromNative({callbackId:'cb-2',error:{message:\"The user canceled the sign-in flow.\"}})"));
        }
    }
}
