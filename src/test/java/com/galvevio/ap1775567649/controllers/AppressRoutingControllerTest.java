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
            assertEquals("product", product.model.id);
            assertFalse(product.model.isEphemeral);
            assertTrue(AppressAppController.router.standaloneScreenPool.containsKey("product"));
        }
    }
}
