package com.galvevio.ap1775567649.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvevio.ap1775567649.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppressAppControllerTest {

    @Test
    public void startBuildsTabsFromTheSiteConfigAndDropsTheSplashAtTheFirstScreen() throws Exception {
        try (AppHarness app = AppHarness.site()) {
            app.launch();
            assertTrue(app.splashShowing());
            app.awaitTabs();
            AppressRoutingController router = AppressAppController.router;
            assertEquals(4, router.tabScreens.size());
            assertEquals("3", AppressAppController.appId);
            assertNotNull(router.sideMenuView);
            assertNotNull(router.rightMenuView);
            assertEquals(0, router.activeTabIndex);
            assertEquals(app.site.origin() + "/", AppHarness.loadedUrl(router.activeTabNode));
            assertTrue(app.splashShowing());

            AppHarness.finishLoad(router.activeTabNode);
            AppHarness.await(() -> !app.splashShowing());
            assertFalse(AppressAppController.isFirstScreenLoading);
        }
    }
}
