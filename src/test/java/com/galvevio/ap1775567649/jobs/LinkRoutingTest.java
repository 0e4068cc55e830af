/*
 * Sends navigate_link and navigate_inline_link bridge messages from tab pages and checks where
 * each URL ends up. A file URL opens a download confirmation, mailto starts an external VIEW
 * intent, a foreign host opens the in-app browser, a tab's path switches tabs, and other
 * same-origin paths push ephemeral screens onto the router's active screen stack. Further tests
 * load prefetched HTML into a pushed screen, and remove pushed screens by a pop_standalone
 * message, by the back dispatcher and by a left-edge swipe. The tap helper is also used by other
 * tests.
 */
package com.galvevio.ap1775567649.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressRoutingController;
import com.galvevio.ap1775567649.models.AppressScreenNode;
import com.galvevio.ap1775567649.views.AppressInAppBrowserView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: link routing from pages. */
@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {

    /**
     * The JSON is built by concatenation, so the URL must contain no quotes or backslashes.
     */
    static void tap(AppressScreenNode from, String url) {
        AppHarness.post(from, "{\"type\":\"navigate_link\",\"url\":\"" + url + "\"}");
    }

    @Test
    public void linksGoToDownloadsExternalTabsOrPushedScreens() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            AppressRoutingController router = AppressAppController.router;
            String origin = app.site.origin();
            AppressScreenNode home = app.activeTab();

            tap(home, origin + "/files/report.pdf");
            assertNotNull("download confirmation", ShadowDialog.getLatestDialog());
            // The confirmation is dismissed so that later checks of the latest dialog do not see
            // it.
            ShadowDialog.getLatestDialog().dismiss();

            tap(home, "mailto:shop@example.com");
            // getNextStartedActivity takes the intent off the shadow's queue, so later calls do
            // not see it again.
            Intent mail = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, mail.getAction());
            assertEquals("mailto:shop@example.com", mail.getDataString());

            tap(home, "https://elsewhere.example/");
            AppressInAppBrowserView browser = (AppressInAppBrowserView) AppHarness.find(router.globalRootFrame, AppressInAppBrowserView.class);
            assertNotNull(browser);
            browser.close();
            AppHarness.await(() -> AppHarness.find(router.globalRootFrame, AppressInAppBrowserView.class) == null);

            // "/shop/" belongs to the tab at index 1. The router switches to that tab and pushes
            // nothing, so there is no top screen.
            tap(home, origin + "/shop/");
            assertEquals(1, router.activeTabIndex);
            assertNull(AppHarness.topScreen());

            // The blog post is not a tab path, so it is pushed as an ephemeral screen that loads
            // the exact URL.
            tap(app.tab(1), origin + "/blog/post-1/");
            AppressScreenNode post = AppHarness.topScreen();
            assertTrue(post.model.isEphemeral);
            assertEquals(origin + "/blog/post-1/", AppHarness.loadedUrl(post));

            // a page's own navigation to a subscreen pattern is pushed natively
            AppHarness.finishLoad(post);
            // After the post finishes loading, its controller must claim this navigation (true)
            // and push a second screen that loads the checkout URL with its query intact.
            assertTrue(post.controller.shouldOverrideUrlLoading(post.view.webView, AppHarness.request(origin + "/checkout/?step=1", true)));
            AppHarness.idle();
            assertEquals(origin + "/checkout/?step=1", AppHarness.loadedUrl(AppHarness.topScreen()));
            assertEquals(2, router.activeScreenStack.size());
        }
    }

    @Test
    public void inlineLinksAndPrefetchedPagesLoadInPlace() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            String origin = app.site.origin();
            AppressScreenNode home = app.activeTab();
            AppHarness.post(home, "{\"type\":\"navigate_inline_link\",\"url\":\"" + origin + "/blog/\"}");
            assertEquals(origin + "/blog/", AppHarness.loadedUrl(home));
            // the WebView's own navigation to that URL then loads in place, once
            assertEquals(false, home.controller.shouldOverrideUrlLoading(home.view.webView, AppHarness.request(origin + "/blog/", true)));
            assertNull(AppHarness.topScreen());

            String page = origin + "/blog/post-2/";
            // prefetch_store hands the app HTML for a URL. A later navigate_link to that URL with
            // prefetchState "completed" must load that HTML into the pushed screen with the URL as
            // base, and the await waits for that load.
            AppHarness.post(home, "{\"type\":\"prefetch_store\",\"url\":\"" + page + "\",\"html\":\"<h1>Post 2</h1>\"}");
            AppHarness.post(home, "{\"type\":\"navigate_link\",\"url\":\"" + page + "\",\"prefetchState\":\"completed\"}");
            AppressScreenNode pushed = AppHarness.topScreen();
            AppHarness.await(() -> shadowOf(pushed.view.webView).getLastLoadDataWithBaseURL() != null);
            assertEquals("<h1>Post 2</h1>", shadowOf(pushed.view.webView).getLastLoadDataWithBaseURL().data);
            assertEquals(page, shadowOf(pushed.view.webView).getLastLoadDataWithBaseURL().baseUrl);
        }
    }

    @Test
    public void pushedScreensLeaveByPageMessageBackAndSwipe() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            AppressRoutingController router = AppressAppController.router;
            String origin = app.site.origin();
            tap(app.activeTab(), origin + "/blog/post-1/");
            tap(AppHarness.topScreen(), origin + "/blog/post-2/");
            tap(AppHarness.topScreen(), origin + "/blog/post-3/");
            // Each tap comes from the current top screen, so the three posts stack three screens.
            assertEquals(3, router.activeScreenStack.size());

            AppHarness.post(AppHarness.topScreen(), "{\"type\":\"pop_standalone\"}");
            AppHarness.await(() -> router.activeScreenStack.size() == 2);

            app.activity.getOnBackPressedDispatcher().onBackPressed();
            AppHarness.await(() -> router.activeScreenStack.size() == 1);

            // swipe from the left edge across most of the screen
            View layer = router.standaloneContainer;
            int w = layer.getWidth();
            long t = android.os.SystemClock.uptimeMillis();
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 400, 0));
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.3f, 400, 0));
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w * 0.7f, 400, 0));
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, w * 0.7f, 400, 0));
            AppHarness.await(() -> router.activeScreenStack.isEmpty());
            // Once the last screen leaves, the stack is empty and the standalone container must be
            // GONE.
            assertEquals(View.GONE, router.standaloneContainer.getVisibility());
        }
    }
}
