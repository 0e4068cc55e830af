/*
 * Follows login and logout as the page reports them through cookies. After bob logs in, the first
 * test waits for the user-language action and a push token at the test site. It then checks that
 * tab 1 is marked unloaded, that the default tab reloads with Cache-Control no-cache, and that a
 * biometric offer dialog is shown. After a pause past the cascade window, clearing cookies and
 * finishing a load must reset the offer flag and unload tab 1 again, while the router instance
 * stays the same. The other tests cover an activity destroyed under the auth overlay and a login
 * whose language moves the app to the site's other origin.
 */
package com.galvevio.ap1775567649.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressBridgeController;
import com.galvevio.ap1775567649.controllers.AppressRoutingController;
import com.galvevio.ap1775567649.services.AppressRootUrl;
import com.galvevio.ap1775567649.views.AppressLoadingOverlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: login and logout seen in a page's cookies. */
@RunWith(RobolectricTestRunner.class)
public class LoginLogoutTest {

    @Test
    public void loginReloadsEveryScreenResyncsPushAndOffersBiometricsThenLogoutWipes() throws Exception {
        try (AppHarness app = BiometricTest.startWithSensor()) {
            AppressRoutingController router = AppressAppController.router;
            // Notification permission is granted before login because the test later waits on a
            // push token for bob.
            shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // Tab 1 is loaded before the login, so that its hasLoadedUrl flag turning false
            // afterwards shows the reset.
            app.tapTab(1);
            AppHarness.finishLoad(app.tab(1));
            app.tapTab(0);

            app.login("bob");
            AppHarness.finishLoad(app.tab(0));   // the page after the login form
            AppHarness.await(() -> app.site.lastAction("translatepress.get_user_language") != null
                    && !app.site.pushTokens("bob").isEmpty());
            AppHarness.await(() -> !AppressLoadingOverlayView.isShowing());
            // the other tabs load again when visited; the default tab loads fresh now
            assertFalse(app.tab(1).view.hasLoadedUrl);
            assertEquals("no-cache", shadowOf(app.tab(0).view.webView).getLastAdditionalHttpHeaders().get("Cache-Control"));
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(offer.isShowing());

            offer.dismiss();
            assertTrue(AppressBridgeController.biometricOfferShown);
            app.tapTab(1);
            AppHarness.finishLoad(app.tab(1));
            app.tapTab(0);
            AppHarness.finishLoad(app.tab(0));
            // The wait is 100 ms longer than the window, so the logout that follows counts as a
            // separate auth change.
            Thread.sleep(3100);   // auth changes within 3 s of the last one do not cascade
            // logout on the site clears the session; the next page reports it and the app resets
            CookieManager.getInstance().removeAllCookies(null);
            AppHarness.finishLoad(app.tab(0));
            AppHarness.await(() -> !AppressBridgeController.biometricOfferShown && !app.tab(1).view.hasLoadedUrl);
            // only the login asked the site for the user's language
            assertEquals(1, app.site.requests().stream().filter(r -> "translatepress.get_user_language".equals(r.action())).count());
            // The router instance is the same after logout.
            assertEquals(router, AppressAppController.router);
        }
    }

    @Test
    public void anActivityDestroyedUnderTheTransitionOverlayLeavesTheNextOneItsOwn() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            // The overlay is shown on the first activity, and then that activity is destroyed. A
            // new router instance signals that the relaunched activity is set up. Showing the
            // overlay again must add a view tagged APPRESS_LOADING_OVERLAY to the new window's
            // decor view.
            AppressAppController.showAuthTransitionOverlay();
            AppHarness.idle();
            AppressRoutingController before = AppressAppController.router;
            app.controller.pause().stop().destroy();
            app.launch();
            AppHarness.await(() -> AppressAppController.router != before);
            AppressAppController.showAuthTransitionOverlay();
            AppHarness.idle();
            assertTrue(((ViewGroup) app.activity.getWindow().getDecorView()).findViewWithTag("APPRESS_LOADING_OVERLAY") != null);
        }
    }

    @Test
    public void loginWithAnotherLanguageRestartsTheAppInIt() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            AppressRoutingController before = AppressAppController.router;
            app.login("alice");
            AppHarness.finishLoad(app.tab(0));
            // Waits until a new router exists and has an active tab. The root URL stored for the
            // activity must then be the site's alternate origin.
            AppHarness.await(() -> AppressAppController.router != null && AppressAppController.router != before
                    && AppressAppController.router.activeTabNode != null);
            assertEquals(app.site.altOrigin(), AppressRootUrl.get(app.activity));
        }
    }
}
