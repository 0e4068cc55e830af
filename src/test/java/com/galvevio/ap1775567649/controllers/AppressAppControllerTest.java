/*
 * Exercises app start-up against the stub site. The boot request builds tabs and menus from the
 * site's app config, and the splash overlay stays until the first screen reports loaded. A failed
 * answer turns the splash into a message with a retry button, the login gate rebuilds the router
 * on auth changes, and a language change restarts on another host. Tests detect a rebuild because
 * the static AppressAppController.router becomes a different object. Before launch they edit the
 * stub's app config under key "3" to pick each path.
 */
package com.galvevio.ap1775567649.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.TextView;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.integrations.translatepress.AppressTranslatepressController;
import com.galvevio.ap1775567649.services.AppressRootUrl;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppressAppControllerTest {

    @Test
    public void startBuildsTabsFromTheSiteConfigAndDropsTheSplashAtTheFirstScreen() throws Exception {
        try (AppHarness app = AppHarness.site()) {
            app.launch();
            // The splash is checked right after launch and again once the tabs exist. Building the
            // tabs does not drop it; only the first screen's load report does.
            assertTrue(app.splashShowing());
            app.awaitTabs();
            AppressRoutingController router = AppressAppController.router;
            assertEquals(4, router.tabScreens.size());
            assertEquals("3", AppressAppController.appId);
            assertNotNull(router.sideMenuView);
            assertNotNull(router.rightMenuView);
            // The first tab is active and has been asked to load the site root, but its load has
            // not been reported yet.
            assertEquals(0, router.activeTabIndex);
            assertEquals(app.site.origin() + "/", AppHarness.loadedUrl(router.activeTabNode));
            assertTrue(app.splashShowing());

            AppHarness.finishLoad(router.activeTabNode);
            AppHarness.await(() -> !app.splashShowing());
            assertFalse(AppressAppController.isFirstScreenLoading);
            // then the tabs marked preload load in the background
            AppHarness.await(() -> (app.site.origin() + "/shop/").equals(AppHarness.loadedUrl(app.tab(1))));
            // Tab 2 still has no URL, so background loading reaches only some tabs, not every tab
            // at once.
            assertEquals(null, AppHarness.loadedUrl(app.tab(2)));
        }
    }

    @Test
    public void siteErrorShowsTheMessageWithRetryAndRetryBootsAgain() throws Exception {
        try (AppHarness app = AppHarness.site()) {
            // The config is kept so it can be put back before the retry, which must then succeed
            // and build the four tabs.
            JSONObject config = app.site.apps().getJSONObject("3");
            app.site.apps().remove("3");   // the site answers success:false for this app
            app.launch();
            ViewGroup content = app.activity.findViewById(android.R.id.content);
            // A Button under the content view shows that the error state with its retry is up.
            AppHarness.await(() -> AppHarness.find(content, Button.class) != null);
            // the first attempt and its one retry both reached the site
            assertEquals(2, app.site.requests().stream().filter(r -> "app.boot".equals(r.action())).count());
            View splash = content.findViewWithTag("APPRESS_LOADING_VIEW");
            // The text "Network Error" is expected even though the site was reachable and answered
            // success:false.
            assertEquals("Network Error", ((TextView) AppHarness.find(splash, TextView.class)).getText().toString());

            app.site.apps().put("3", config);
            ((Button) AppHarness.find(splash, Button.class)).performClick();
            app.awaitTabs();
            assertEquals(4, AppressAppController.router.tabScreens.size());
        }
    }

    @Test
    public void anAnswerWithoutAConfigShowsTheMessageWithRetry() throws Exception {
        // A bare HTTP server on a free port answers every request with success:true and a status
        // but no app config.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", ex -> {
            byte[] body = "{\"success\":true,\"status\":\"updated\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        site.start();
        try (AppHarness app = AppHarness.site()) {
            // The root URL is switched after AppHarness.site() pointed it at the stub, so the
            // launch boots from this server instead.
            AppressRootUrl.set(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + site.getAddress().getPort());
            app.launch();
            ViewGroup content = app.activity.findViewById(android.R.id.content);
            // The test passes once a retry button appears, so a success flag without a config
            // counts as a failed start.
            AppHarness.await(() -> AppHarness.find(content, Button.class) != null);
        } finally {
            // The server stops in finally, after the harness's close, so a failing assertion still
            // releases the port.
            site.stop(0);
        }
    }

    @Test
    public void authGateOpensOnTheAuthScreenUntilTheUserIsLoggedIn() throws Exception {
        try (AppHarness app = AppHarness.site()) {
            // Setting require_auth_to_open before launch makes the boot build the login gate
            // instead of the normal tabs.
            app.site.apps().getJSONObject("3").put("require_auth_to_open", true);
            app.launch();
            app.awaitTabs();
            AppressRoutingController gate = AppressAppController.router;
            // The gate is a single tab on wp-login.php with the bottom navigation hidden.
            assertEquals(1, gate.tabScreens.size());
            assertEquals(View.GONE, gate.navContainer.getVisibility());
            assertEquals(app.site.origin() + "/wp-login.php", AppHarness.loadedUrl(gate.activeTabNode));
            AppHarness.finishLoad(gate.activeTabNode);

            // The hash is read before login so it can be compared with the version query that the
            // rebuild's boot request sends.
            String hash = AppressAppController.globalConfig.getString("update_hash");
            app.login("bob");
            // Routers are compared by identity: a rebuild replaces the object, and gate keeps
            // pointing at the old one.
            AppHarness.await(() -> AppressAppController.router != null && AppressAppController.router != gate
                    && AppressAppController.router.tabScreens.size() == 4);
            assertEquals(app.site.origin() + "/", AppHarness.loadedUrl(AppressAppController.router.activeTabNode));
            // the rebuild asked with the cached config's hash, and the site answered up_to_date
            assertEquals(hash, app.site.lastAction("app.boot").query.get("version"));
            assertEquals(hash, AppressAppController.globalConfig.getString("update_hash"));

            // logout takes the user back to the gate
            AppressRoutingController full = AppressAppController.router;
            // Load reports come before and after the cookies are cleared. The second report is
            // where the signed-out state shows up and the gate is rebuilt.
            AppHarness.finishLoad(full.activeTabNode);
            CookieManager.getInstance().removeAllCookies(null);
            AppHarness.finishLoad(full.activeTabNode);
            AppHarness.await(() -> AppressAppController.router != null && AppressAppController.router != full
                    && AppressAppController.router.tabScreens.size() == 1);
            assertEquals(app.site.origin() + "/wp-login.php", AppHarness.loadedUrl(AppressAppController.router.tabScreens.get(0)));
        }
    }

    @Test
    public void languageChangeRestartsOnTheLanguagesHostAndConfig() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            AppressRoutingController before = AppressAppController.router;
            // The page's bridge message asks for French, and the router is replaced just as on a
            // login change.
            AppHarness.post(before.activeTabNode, "{\"method\":\"translatepress.changeLanguage\",\"args\":{\"lang\":\"fr_FR\"}}");
            AppHarness.await(() -> AppressAppController.router != null && AppressAppController.router != before
                    && AppressAppController.router.activeTabNode != null
                    && AppressAppController.router.activeTabNode.view.webView != null);

            assertEquals("fr_FR", app.activity.getSharedPreferences("AppressPrefs", Context.MODE_PRIVATE)
                    .getString(AppressTranslatepressController.SELECTED_LANG_KEY, ""));
            // fr_FR leads to the stub's second host, and the stored root URL setting itself
            // changes, not only the loaded page.
            assertEquals(app.site.altOrigin(), AppressRootUrl.get(app.activity));
            assertEquals(app.site.altOrigin() + "/", AppHarness.loadedUrl(AppressAppController.router.activeTabNode));
            // The French footer text shows that the config was fetched again from the new host.
            assertEquals("Propulsé par le site", AppressAppController.globalConfig.getJSONObject("splash").getString("footer_text"));

            // and back: the default language's host again
            AppressRoutingController french = AppressAppController.router;
            AppHarness.post(french.activeTabNode, "{\"method\":\"translatepress.changeLanguage\",\"args\":{\"lang\":\"en_US\"}}");
            AppHarness.await(() -> AppressAppController.router != null && AppressAppController.router != french
                    && AppressAppController.router.activeTabNode != null
                    && AppressAppController.router.activeTabNode.view.webView != null);
            // Switching back to en_US restores the original origin, both in the stored root URL
            // and in the first tab's load.
            assertEquals(app.site.origin(), AppressRootUrl.get(app.activity));
            assertEquals(app.site.origin() + "/", AppHarness.loadedUrl(AppressAppController.router.activeTabNode));
        }
    }
}
