/*
 * Checks routing from link taps. A link matching a configured screen is pushed from the pool entry
 * with that id. Subscreens kept for a tab that is not active are discarded when the login state
 * changes. tapLink plays a page's navigate_link bridge message and waits until the top of the
 * standalone stack has been asked for the URL.
 */
package com.galvevio.ap1775567649.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.controllers.AppressBridgeController.SlaveBridgeHandler;
import com.galvevio.ap1775567649.models.AppressScreenNode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppressRoutingControllerTest {

    static AppressScreenNode tapLink(AppHarness app, AppressScreenNode from, String url) {
        // A new SlaveBridgeHandler on the screen's view receives the message the page would post.
        // The JSON is built by concatenation, so the URL must not contain quotes.
        new SlaveBridgeHandler(from.view).postMessage("{\"type\":\"navigate_link\",\"url\":\"" + url + "\"}");
        AppHarness.await(() -> {
            List<AppressScreenNode> stack = AppressAppController.router.activeScreenStack;
            return !stack.isEmpty() && url.equals(AppHarness.loadedUrl(stack.get(stack.size() - 1)));
        });
        List<AppressScreenNode> stack = AppressAppController.router.activeScreenStack;
        return stack.get(stack.size() - 1);
    }

    @Test
    public void linkToAConfiguredScreenPushesItsPooledScreen() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            AppressScreenNode product = tapLink(app, app.activeTab(), app.site.origin() + "/product/");
            // The pushed node keeps the configured id, is not ephemeral, and stays in the pool
            // under that id.
            assertEquals("product", product.model.id);
            assertFalse(product.model.isEphemeral);
            assertTrue(AppressAppController.router.standaloneScreenPool.containsKey("product"));
        }
    }

    @Test
    public void subscreensSavedUnderAnotherTabAreDroppedOnAnAuthChange() throws Exception {
        try (AppHarness app = AppHarness.site()) {
            // show_on_subscreen keeps the bottom navigation over pushed screens, so the tabs can
            // still be tapped while tab 1 shows a subscreen.
            app.site.apps().getJSONObject("3").getJSONObject("bottom_navigation").put("show_on_subscreen", true);
            app.launch();
            app.awaitTabs();
            AppHarness.finishLoad(app.activeTab());
            app.tapTab(1);
            AppHarness.finishLoad(app.tab(1));
            tapLink(app, app.tab(1), app.site.origin() + "/blog/post-1/");
            app.tapTab(0);   // the Shop tab's subscreen is kept for its return

            app.login("bob");
            AppHarness.finishLoad(app.tab(0));
            // Tab 1's page being marked unloaded shows that the auth change reached a tab other
            // than the active one.
            AppHarness.await(() -> !app.tab(1).view.hasLoadedUrl);
            app.tapTab(1);
            // Returning to tab 1 finds an empty stack, so the subscreen saved for it was dropped.
            assertTrue(AppressAppController.router.activeScreenStack.isEmpty());
        }
    }
}
