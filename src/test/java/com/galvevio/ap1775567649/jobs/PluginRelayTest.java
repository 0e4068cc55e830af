/*
 * Checks that plugin calls from screen pages are relayed through the Capacitor WebView and
 * answered on the page that made them. A page posts a "message" with callbackId, pluginId and
 * methodName, and the app evaluates a call in the Capacitor WebView that names the sending
 * screen's id. The test then plays the Capacitor side through
 * MasterBridgeHandler.returnResponseToSlave and checks the script delivered to the home tab, a
 * pushed screen and the left menu. Last, broadcastEvent must reach both tab pages and both menus.
 */
package com.galvevio.ap1775567649.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressBridgeController.MasterBridgeHandler;
import com.galvevio.ap1775567649.controllers.AppressRoutingController;
import com.galvevio.ap1775567649.models.AppressConstants;
import com.galvevio.ap1775567649.models.AppressScreenNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: plugin calls relayed through the Capacitor WebView, and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PluginRelayTest {

    @Test
    public void pagePluginCallsGoThroughTheCapacitorWebViewAndAnswersComeBack() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            AppressRoutingController router = AppressAppController.router;
            // The Capacitor WebView is looked up under the activity's content view, and the master
            // handler is taken from the JavaScript interface registered on it, so the test calls
            // it as the Capacitor page would.
            WebView cap = AppressAppController.findCapWebView((ViewGroup) app.activity.findViewById(android.R.id.content));
            MasterBridgeHandler master = (MasterBridgeHandler) shadowOf(cap).getJavascriptInterface(AppressConstants.MASTER_BRIDGE_NAME);

            AppHarness.post(app.activeTab(), "{\"type\":\"message\",\"callbackId\":\"c1\",\"pluginId\":\"Share\",\"methodName\":\"share\",\"options\":{\"text\":\"hi\"}}");
            String relayed = AppHarness.evaluated(cap);
            // The relayed script must name the plugin, the method, the sender id 'home' in quotes
            // and the callback id; relayed is the failure message.
            assertTrue(relayed, relayed.contains("Share") && relayed.contains("share") && relayed.contains("'home'") && relayed.contains("c1"));

            // Data with an empty error string arrives as error:null in the page script, as the
            // next assert shows.
            master.returnResponseToSlave("home", "c1", "{\"shared\":true}", "");
            AppHarness.idle();
            assertTrue(AppHarness.evaluated(app.activeTab().view.webView).contains("callbackId:'c1',data:{\"shared\":true},error:null"));

            // a pushed page's call is answered on that page
            AppHarness.post(app.activeTab(), "{\"type\":\"navigate_link\",\"url\":\"" + app.site.origin() + "/blog/post-1/\"}");
            // The pushed blog post is on top, and its model.id is the slave id that the relayed
            // call and the answer both use.
            AppressScreenNode pushed = AppHarness.topScreen();
            AppHarness.post(pushed, "{\"type\":\"message\",\"callbackId\":\"c3\",\"pluginId\":\"Clipboard\",\"methodName\":\"write\"}");
            assertTrue(AppHarness.evaluated(cap).contains("'" + pushed.model.id + "'"));
            master.returnResponseToSlave(pushed.model.id, "c3", "{}", "");
            AppHarness.idle();
            assertTrue(AppHarness.evaluated(pushed.view.webView).contains("callbackId:'c3',data:{},error:null"));

            // a menu's call is answered in the menu
            WebView menu = router.sideMenuView.getMenuWebView();
            // The menu posts through its own bridge, not AppHarness.post, so idle() is needed
            // before the relayed call can be seen.
            AppHarness.bridge(menu).postMessage("{\"type\":\"message\",\"callbackId\":\"c2\",\"pluginId\":\"Device\",\"methodName\":\"getInfo\"}");
            AppHarness.idle();
            assertTrue(AppHarness.evaluated(cap).contains("slave_menu_left"));
            // A null data with an error text is delivered as data:null and the error quoted, as
            // checked below.
            master.returnResponseToSlave("slave_menu_left", "c2", null, "not available");
            AppHarness.idle();
            assertTrue(AppHarness.evaluated(menu).contains("callbackId:'c2',data:null,error:'not available'"));

            // a broadcast from the Capacitor page reaches every tab page and the menus
            master.broadcastEvent("cart:updated", "{\"count\":2}");
            AppHarness.idle();
            // Both tab pages and both menus must have evaluated the broadcast call with the event
            // name.
            for (WebView wv : new WebView[] {app.tab(0).view.webView, app.tab(1).view.webView, menu, router.rightMenuView.getMenuWebView()}) {
                assertTrue(AppHarness.evaluated(wv).contains("window.AppressMasterBridge.broadcast('cart:updated'"));
            }
        }
    }
}
