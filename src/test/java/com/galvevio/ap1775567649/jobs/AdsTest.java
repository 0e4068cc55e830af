/*
 * Follows the ad calls made into the Capacitor WebView by counting the scripts recorded there. It
 * covers preload calls after the first screen loads, interstitials on a push cadence, the app-open
 * ad on resume after a long background, and the installer script in a new activity's WebView.
 */
package com.galvevio.ap1775567649.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressRoutingController;
import com.galvevio.ap1775567649.models.AppressScreenNode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 18: ads through the Capacitor WebView. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Counts scripts that contain call anywhere; a script holding the call twice still counts
     * once.
     */
    static long count(List<String> scripts, String call) {
        return scripts.stream().filter(s -> s.contains(call)).count();
    }

    @Test
    public void adsPreloadShowOnPushCadenceAndOnReturnAfterALongBackground() throws Exception {
        try (AppHarness app = AppHarness.site()) {
            // A one-second cooldown keeps the long-background case within the 1.1 s sleep further
            // down.
            app.site.apps().getJSONObject("3").put("ads_app_open_cooldown_secs", 1);
            app.launch();
            app.awaitTabs();
            AppHarness.finishLoad(app.activeTab());
            WebView cap = AppressAppController.findCapWebView((ViewGroup) app.activity.findViewById(android.R.id.content));
            List<String> scripts = AppHarness.scripts(cap);
            assertTrue(count(scripts, "prepareInterstitial('interstitial-unit-1')") == 1);
            assertTrue(count(scripts, "prepareAppOpen('app-open-unit-1')") == 1);

            // every second push shows an interstitial
            AppressScreenNode from = app.activeTab();
            int i = 0;
            while (count(scripts, "Ads.showInterstitial()") == 0) LinkRoutingTest.tap(from, app.site.origin() + "/blog/post-" + (i++) + "/");
            // After a showing, the next push shows nothing and the one after shows the next ad,
            // giving counts of 1 then 2.
            LinkRoutingTest.tap(from, app.site.origin() + "/blog/more-1/");
            assertEquals(1, count(scripts, "Ads.showInterstitial()"));
            LinkRoutingTest.tap(from, app.site.origin() + "/blog/more-2/");
            assertEquals(2, count(scripts, "Ads.showInterstitial()"));

            // a short trip to the background shows nothing, a long one the app-open ad
            app.controller.pause().resume();
            AppHarness.idle();
            assertEquals(0, count(scripts, "showAppOpen()"));
            app.controller.pause();
            // 1100 ms is just over the one-second cooldown set above.
            Thread.sleep(1100);
            app.controller.resume();
            AppHarness.idle();
            assertEquals(1, count(scripts, "showAppOpen()"));

            // the app left with back and opened again: its new Capacitor WebView gets the installer
            AppressRoutingController before = AppressAppController.router;
            app.controller.pause().stop().destroy();
            app.launch();
            // close has not run, so the old router is still set and awaitTabs alone would pass at
            // once; waiting for a different router ensures the new activity has booted.
            AppHarness.await(() -> AppressAppController.router != before);
            app.awaitTabs();
            WebView again = AppressAppController.findCapWebView((ViewGroup) app.activity.findViewById(android.R.id.content));
            assertEquals(1, count(AppHarness.scripts(again), "__installed"));
        }
    }
}
