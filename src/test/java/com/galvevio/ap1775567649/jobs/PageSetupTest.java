/*
 * Launches the app against the test site, finishes the home tab's first load and checks the
 * scripts injected into its WebView: status bar height, analytics ids, ad hosts, app CSS and page
 * scripts. It then drives the page bridge to switch the status bar style. Finally it answers the
 * page's CSS-variable query and checks that the bottom nav takes the colour while keeping its
 * active tab and badges. The label helper finds a nav text view by its text.
 */
package com.galvevio.ap1775567649.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.ShadowRecordingWebView;
import com.galvevio.ap1775567649.controllers.AppressAppController;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** Job 19: what each page load gets, the status bar style from pages, CSS variables for native colours. */
@RunWith(RobolectricTestRunner.class)
public class PageSetupTest {

    @Test
    public void eachLoadGetsTheAppsScriptsAndPagesSetTheStatusBarAndColours() throws Exception {
        try (AppHarness app = AppHarness.site()) {
            // The active colour is changed in the site's app config before launch(), so the app
            // starts with a colour that must be read from the page's --brand variable.
            app.site.apps().getJSONObject("3").getJSONObject("bottom_navigation").put("active_color", "var(--brand, #1E3A8A)");
            app.launch();
            app.awaitTabs();
            AppHarness.finishLoad(app.activeTab());
            WebView home = app.activeTab().view.webView;
            // All injected scripts are joined so that each check can find its text whichever
            // script carries it.
            String all = String.join("\n", AppHarness.scripts(home));
            assertTrue(all.contains("window.Appress.statusBarHeight = "));
            assertTrue("analytics", all.contains("var appId=\"G-APP0001\"") && all.contains("\"G-WEB0002\""));
            assertTrue("ad hosts", all.contains("ads.example") && all.contains("criteo.com"));
            // The app CSS is looked for in Base64 form, encoded here from the platform-default
            // bytes of the same string.
            assertTrue("app CSS", all.contains(java.util.Base64.getEncoder().encodeToString(".site-header{display:none}".getBytes())));
            assertTrue("page scripts", all.contains("window.Appress.appId = '3'"));

            // "dark" leads to isAppearanceLightStatusBars() being true and "light" to false, as
            // the next asserts show; idle() lets the posted window work run before each check.
            AppHarness.bridge(home).setStatusBar("dark");
            AppHarness.idle();
            assertTrue(WindowCompat.getInsetsController(app.activity.getWindow(), app.activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
            AppHarness.bridge(home).setStatusBar("light");
            AppHarness.idle();
            assertFalse(WindowCompat.getInsetsController(app.activity.getWindow(), app.activity.getWindow().getDecorView()).isAppearanceLightStatusBars());

            // the first screen asked the page for --brand; its answer recolours the nav, which
            // keeps its active tab and the badges set before
            AppHarness.post(app.activeTab(), "{\"type\":\"indicators\",\"data\":{\"cart\":3}}");
            // The recording shadow keeps each evaluated script and its callback at the same index;
            // the loop keeps the last index of a script reading --brand, so the newest query gets
            // the answer.
            ShadowRecordingWebView shadow = Shadow.extract(home);
            int asked = -1;
            for (int i = 0; i < shadow.scripts.size(); i++) if (shadow.scripts.get(i).contains("getPropertyValue(\"--brand\")")) asked = i;
            ValueCallback<String> answer = shadow.callbacks.get(asked);
            // The answer is a JSON string that itself holds the JSON object {"--brand":"#ff0000"},
            // the quoted form evaluateJavascript results arrive in; #ff0000 equals Color.RED.
            answer.onReceiveValue("\"{\\\"--brand\\\":\\\"#ff0000\\\"}\"");
            AppHarness.idle();
            assertEquals(Color.RED, AppressAppController.router.bottomNavView.primaryColor);
            // The Home item is the active tab, so its label shows the new active colour; the badge
            // check shows the cart count of 3 survived the recolour.
            assertEquals(Color.RED, label(AppressAppController.router.bottomNavView, "Home").getCurrentTextColor());
            assertEquals(List.of("3"), TabsTest.badges(AppressAppController.router.bottomNavView));
        }
    }

    /** The text view in the tree showing this text. */
    private static TextView label(View v, String text) {
        // Searches depth first and returns the first match; contentEquals compares the characters,
        // so styled text also matches, and null comes back when no view holds the text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = label(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
