/*
 * Checks the side and right menu views held by the router. Each loads its menu page from the site
 * origin, page messages open and close them, and opening one closes the other. A close followed at
 * once by an open must leave the menu open and visible. A left-edge swipe across the root frame
 * opens the side menu, and a link posted from the menu's own WebView closes the menu and opens the
 * page as a new root whose id starts with "ephroot_".
 */
package com.galvevio.ap1775567649.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressRoutingController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: side and right menus. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    @Test
    public void pageMessagesOpenAndCloseBothMenus() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            AppressRoutingController router = AppressAppController.router;
            assertEquals(app.site.origin() + "/menu/", router.sideMenuView.getMenuUrl());
            assertEquals(app.site.origin() + "/notifications/", router.rightMenuView.getMenuUrl());

            AppHarness.post(app.activeTab(), "{\"type\":\"open_side_menu\"}");
            assertTrue(router.sideMenuView.isOpen());
            // opening the other menu closes this one
            AppHarness.post(app.activeTab(), "{\"type\":\"open_right_menu\"}");
            assertTrue(router.rightMenuView.isOpen());
            assertFalse(router.sideMenuView.isOpen());
            AppHarness.post(app.activeTab(), "{\"type\":\"close_right_menu\"}");
            assertFalse(router.rightMenuView.isOpen());

            // closed and opened again before the slide ends: the menu stays showing
            AppHarness.post(app.activeTab(), "{\"type\":\"open_side_menu\"}");
            // These two messages go straight to the bridge with no idle between them, and only
            // then is idle called, so the close and the reopen are both queued before either takes
            // effect.
            AppHarness.bridge(app.activeTab().view.webView).postMessage("{\"type\":\"close_side_menu\"}");
            AppHarness.bridge(app.activeTab().view.webView).postMessage("{\"type\":\"open_side_menu\"}");
            AppHarness.idle();
            assertTrue(router.sideMenuView.isOpen());
            // Visibility is checked as well as isOpen, because a finished close must not hide a
            // menu that was reopened meanwhile.
            assertEquals(View.VISIBLE, router.sideMenuView.getVisibility());
        }
    }

    @Test
    public void edgeSwipeOpensTheMenuAndAMenuLinkOpensAsANewRoot() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            AppressRoutingController router = AppressAppController.router;
            View root = router.globalRootFrame;
            int w = root.getWidth();
            long t = android.os.SystemClock.uptimeMillis();
            int y = root.getHeight() / 2;
            // The touch goes down 3 px from the left edge at mid height, moves to 30% and then 60%
            // of the width, and lifts. With a width of 1080, x runs 3, 324, 648, 648.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 3, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.3f, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w * 0.6f, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, w * 0.6f, y, 0));
            AppHarness.await(() -> router.sideMenuView.isOpen());

            // the menu page's link: the menu closes and the page opens as a new root
            String link = app.site.origin() + "/blog/post-1/";
            // The message comes from the menu's WebView, not from a tab, which is what makes the
            // link open as a new root.
            AppHarness.bridge(router.sideMenuView.getMenuWebView())
                    .postMessage("{\"type\":\"navigate_link\",\"url\":\"" + link + "\"}");
            AppHarness.await(() -> AppHarness.topScreen() != null);
            assertFalse(router.sideMenuView.isOpen());
            assertEquals(link, AppHarness.loadedUrl(AppHarness.topScreen()));
            assertTrue(router.currentRootId.startsWith("ephroot_"));
        }
    }
}
