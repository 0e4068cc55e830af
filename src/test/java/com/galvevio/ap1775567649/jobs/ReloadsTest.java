/*
 * Checks reloads. reload_screens messages pick screens by id, role, url or stack position, and
 * reloadScreen reloads the screen that sent it. A pull-to-refresh reloads the page, and
 * swipe_refresh.set can turn the pull off. Counts come from the Robolectric shadow of each
 * screen's current WebView.
 */
package com.galvevio.ap1775567649.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.models.AppressScreenNode;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: reloads. */
@RunWith(RobolectricTestRunner.class)
public class ReloadsTest {

    static int reloads(AppressScreenNode node) {
        // Counts reload() calls the shadow recorded on the node's current WebView, so the count
        // starts again if the WebView is replaced.
        return shadowOf(node.view.webView).getReloadInvocations();
    }

    @Test
    public void reloadScreensSelectsByIdRoleUrlAndStack() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            AppressScreenNode home = app.tab(0), shop = app.tab(1), account = app.tab(2);
            // Each tab is visited and loaded so its WebView exists to be reloaded; the test then
            // returns to home, which sends the messages.
            app.tapTab(1);
            AppHarness.finishLoad(shop);
            app.tapTab(2);
            AppHarness.finishLoad(account);
            app.tapTab(0);

            AppHarness.post(home, "{\"type\":\"reload_screens\",\"match\":{\"id\":\"shop\"}}");
            AppHarness.await(() -> reloads(shop) == 1);
            // Each reloaded page is finished before the next message, so no screen is still
            // loading at the next step.
            AppHarness.finishLoad(shop);
            AppHarness.post(home, "{\"type\":\"reload_screens\",\"match\":{\"role\":\"home\"}}");
            AppHarness.await(() -> reloads(home) == 1);
            AppHarness.finishLoad(home);
            AppHarness.post(home, "{\"type\":\"reload_screens\",\"match\":{\"url\":\"/account\"}}");
            AppHarness.await(() -> reloads(account) == 1);
            AppHarness.finishLoad(account);
            // Shop is still at 1, so the role and url matches did not also pick it.
            assertEquals(1, reloads(shop));

            // "previous" from a pushed screen is the screen below it, here the home tab
            LinkRoutingTest.tap(home, app.site.origin() + "/blog/post-1/");
            // The blog post was pushed over home, so "previous" takes home's count from 1 to 2.
            AppHarness.post(AppHarness.topScreen(), "{\"type\":\"reload_screens\",\"match\":{\"stack\":\"previous\"}}");
            AppHarness.await(() -> reloads(home) == 2);

            AppHarness.post(AppHarness.topScreen(), "{\"type\":\"reloadScreen\"}");
            // reloadScreen reloads the sender, the pushed post, at once, so no wait is needed.
            assertEquals(1, reloads(AppHarness.topScreen()));
        }
    }

    @Test
    public void pullToRefreshReloadsAndThePageCanTurnItOff() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            AppressScreenNode home = app.activeTab();
            SwipeRefreshLayout srl = (SwipeRefreshLayout) AppHarness.find(home.view.getView(), SwipeRefreshLayout.class);
            // SwipeRefreshLayout keeps its listener in the private field mListener with no getter,
            // so reflection fetches it to fire onRefresh as a pull would.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();   // the user's pull
            AppHarness.idle();
            assertEquals(1, reloads(home));

            AppHarness.post(home, "{\"type\":\"swipe_refresh.set\",\"enabled\":false}");
            // Turning the pull off disables the SwipeRefreshLayout itself.
            assertFalse(srl.isEnabled());
        }
    }
}
