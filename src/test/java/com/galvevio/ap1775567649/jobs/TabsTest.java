/*
 * Tests the bottom navigation: switching tabs, keeping each tab's page, fast taps during the
 * slide, a re-tap on a reload_on_click tab, and a menu_toggle item that opens the side menu. A
 * second test covers indicator badges and a nav that hides on scroll-down and comes back on
 * scroll-up. badges collects the visible numeric badge texts and is also used by PageSetupTest.
 */
package com.galvevio.ap1775567649.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressRoutingController;
import com.galvevio.ap1775567649.models.AppressScreenNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Test
    public void tapsSwitchTabsKeepPagesAndReTapPopsThenReloads() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            AppressRoutingController router = AppressAppController.router;
            String origin = app.site.origin();

            app.tapTab(1);
            assertEquals(1, router.activeTabIndex);
            AppressScreenNode shop = app.tab(1);
            // The first visit to the shop tab loads /shop/.
            assertEquals(origin + "/shop/", AppHarness.loadedUrl(shop));
            AppHarness.finishLoad(shop);
            // A second history entry stands for the user having moved on within the shop tab.
            shadowOf(shop.view.webView).pushEntryToHistory(origin + "/shop/page-2/");

            // back and forth before the slides end: the tab tapped last stays shown
            List<View> items = AppHarness.clickables(router.bottomNavView);
            // Items are clicked directly, home then shop, before any slide finishes; the main
            // looper is then moved on 300 ms so the slides end.
            items.get(0).performClick();
            items.get(1).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertFalse(shop.view.isHidden());
            // the second visit keeps the page the user was on
            assertEquals(origin + "/shop/page-2/", shop.view.webView.getUrl());

            // re-tap of a reload_on_click tab: first pops its subscreens, then reloads it
            app.tapTab(2);
            AppressScreenNode account = app.tab(2);
            AppHarness.finishLoad(account);
            // Pushes a screen over the account tab so the first re-tap has a stack to pop.
            AppHarness.post(account, "{\"type\":\"navigate_link\",\"url\":\"" + origin + "/blog/post-1/\"}");
            AppHarness.await(() -> !router.activeScreenStack.isEmpty());
            // The first re-tap only empties the stack; the reload count is read after it, so the
            // next re-tap must add exactly one.
            app.tapTab(2);
            AppHarness.await(() -> router.activeScreenStack.isEmpty());
            int reloads = shadowOf(account.view.webView).getReloadInvocations();
            app.tapTab(2);
            assertEquals(reloads + 1, shadowOf(account.view.webView).getReloadInvocations());

            // a menu_toggle item opens the menu and leaves the tab as it is
            app.tapTab(3);
            assertTrue(router.sideMenuView.isOpen());
            // The menu opened, and the active tab stays at index 2 (account).
            assertEquals(2, router.activeTabIndex);
        }
    }

    @Test
    public void indicatorsSetBadgesAndScrollingHidesTheNav() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            AppressRoutingController router = AppressAppController.router;
            // Only the cart count shows as a badge; the message count of 7 gives no visible badge
            // in this nav.
            AppHarness.post(app.activeTab(), "{\"type\":\"indicators\",\"data\":{\"cart\":3,\"message\":7}}");
            assertEquals(List.of("3"), badges(router.bottomNavView));
            // Counts over 99 show as "99+", and a count of 0 hides the badge.
            AppHarness.post(app.activeTab(), "{\"type\":\"indicators\",\"data\":{\"cart\":120}}");
            assertEquals(List.of("99+"), badges(router.bottomNavView));
            AppHarness.post(app.activeTab(), "{\"type\":\"indicators\",\"data\":{\"cart\":0}}");
            assertEquals(List.of(), badges(router.bottomNavView));

            View nav = router.navContainer;
            // Scrolling down by 40 slides the nav down by its full height; scrolling up by 40
            // brings it back to 0.
            AppHarness.post(app.activeTab(), "{\"type\":\"scroll_delta\",\"delta\":40,\"scrollY\":300}");
            AppHarness.await(() -> nav.getTranslationY() >= nav.getHeight());
            AppHarness.post(app.activeTab(), "{\"type\":\"scroll_delta\",\"delta\":-40,\"scrollY\":260}");
            AppHarness.await(() -> nav.getTranslationY() == 0f);
            // A height above 0 shows the first wait was not met just because the nav had no
            // height.
            assertTrue(nav.getHeight() > 0);
        }
    }

    /** The badge texts showing in the nav. */
    static List<String> badges(View nav) {
        List<String> out = new ArrayList<>();
        collectBadges(nav, out);
        return out;
    }

    private static void collectBadges(View v, List<String> out) {
        // Keeps TextViews that are VISIBLE themselves and whose text is digits with an optional
        // trailing plus; an ancestor's visibility is not checked.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().matches("\\d+\\+?")) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            // Walks every child depth first, so badges come out in tree order.
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectBadges(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }
}
