/*
 * Opens a foreign link in the in-app browser view that appears under the router's global root
 * frame. Back presses must first call goBack on that browser's WebView while it reports history,
 * and close the browser once it does not. A later link to the app's own origin, offered to the
 * browser's WebViewClient, must be consumed; the browser is then removed and the link is routed to
 * the app's product screen.
 */
package com.galvevio.ap1775567649.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressRoutingController;
import com.galvevio.ap1775567649.views.AppressInAppBrowserView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {

    @Test
    public void browserGoesBackClosesAndHandsTheAppsOwnLinksToTheRouter() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            AppressRoutingController router = AppressAppController.router;
            // The off-origin host is expected to open the in-app browser rather than push a native
            // screen.
            LinkRoutingTest.tap(app.activeTab(), "https://elsewhere.example/a");
            AppressInAppBrowserView browser = (AppressInAppBrowserView) AppHarness.find(router.globalRootFrame, AppressInAppBrowserView.class);
            WebView web = (WebView) AppHarness.find(browser, WebView.class);
            assertEquals("https://elsewhere.example/a", shadowOf(web).getLastLoadedUrl());

            // back walks the browser's history first
            web.loadUrl("https://elsewhere.example/b");
            // The shadow's history flag is set by hand so this back press takes the goBack path.
            // It is cleared next so that the following press closes the browser instead.
            shadowOf(web).setCanGoBack(true);
            app.activity.getOnBackPressedDispatcher().onBackPressed();
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            shadowOf(web).setCanGoBack(false);
            app.activity.getOnBackPressedDispatcher().onBackPressed();
            // Removal is awaited, not asserted at once, because the view leaves the frame only
            // after queued work runs.
            AppHarness.await(() -> AppHarness.find(router.globalRootFrame, AppressInAppBrowserView.class) == null);

            // a link back to the app's own host closes the browser and is routed in the app
            LinkRoutingTest.tap(app.activeTab(), "https://elsewhere.example/c");
            browser = (AppressInAppBrowserView) AppHarness.find(router.globalRootFrame, AppressInAppBrowserView.class);
            web = (WebView) AppHarness.find(browser, WebView.class);
            String own = app.site.origin() + "/product/";
            // A true return means the browser's WebView does not load the app's own URL itself.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AppHarness.request(own, true)));
            AppHarness.await(() -> AppHarness.find(router.globalRootFrame, AppressInAppBrowserView.class) == null);
            // The "/product/" path must resolve to a screen whose model id is "product" and which
            // has loaded a URL.
            assertEquals("product", AppHarness.topScreen().model.id);
            assertNotNull(AppHarness.loadedUrl(AppHarness.topScreen()));
        }
    }
}
