/*
 * Simulates a renderer crash by calling a screen controller's onRenderProcessGone with a detail
 * that reports a crash. For the visible home tab, the WebView is replaced, the dead one destroyed,
 * and the new one loads the page the old one was on. For a hidden tab, the WebView is dropped at
 * once and rebuilt at the tab's page when the tab is shown again.
 */
package com.galvevio.ap1775567649.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.models.AppressScreenNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 21: a screen's WebView renderer crash. */
@RunWith(RobolectricTestRunner.class)
public class RendererRecoveryTest {

    /**
     * Reports a crash (didCrash true) rather than a renderer the system killed; the exit priority
     * is 0.
     */
    static final RenderProcessGoneDetail CRASH = new RenderProcessGoneDetail() {
        @Override public boolean didCrash() { return true; }
        @Override public int rendererPriorityAtExit() { return 0; }
    };

    @Test
    public void visibleScreenIsRebuiltAtItsPageAndHiddenOneWhenShown() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            AppressScreenNode home = app.activeTab();
            String page = app.site.origin() + "/blog/post-1/";
            // A history entry gives the dead WebView a current page, so the rebuild has a URL to
            // go back to.
            shadowOf(home.view.webView).pushEntryToHistory(page);
            WebView dead = home.view.webView;
            // Returning true tells the WebView system that the app handled the crash.
            assertTrue(home.controller.onRenderProcessGone(dead, CRASH));
            AppHarness.idle();
            assertNotSame(dead, home.view.webView);
            assertTrue(shadowOf(dead).wasDestroyCalled());
            assertEquals(page, AppHarness.loadedUrl(home));

            // a hidden tab is torn down now and rebuilt at its page when shown again
            AppressScreenNode shop = app.tab(1);
            app.tapTab(1);
            AppHarness.finishLoad(shop);
            app.tapTab(0);
            WebView hidden = shop.view.webView;
            // The hidden tab goes through the same handler, but only the outcome is checked.
            shop.controller.onRenderProcessGone(hidden, CRASH);
            AppHarness.idle();
            assertNull(shop.view.webView);
            app.tapTab(1);
            AppHarness.await(() -> shop.view.webView != null && AppHarness.loadedUrl(shop) != null);
            // Shop had no later history, so it is rebuilt at its own /shop/ page.
            assertEquals(app.site.origin() + "/shop/", AppHarness.loadedUrl(shop));
        }
    }
}
