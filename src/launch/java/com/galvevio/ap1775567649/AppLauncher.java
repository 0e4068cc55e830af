package com.galvevio.ap1775567649;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressRoutingController;
import com.galvevio.ap1775567649.models.AppressScreenNode;
import com.galvevio.ap1775567649.views.AppressSideMenuView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.site.SiteStub;

/**
 * The start command (see README): starts the site stand-in and opens the app under Robolectric,
 * the Android host on this machine, as a user opens it from the launcher. The host's part is all
 * it plays: it runs the main looper, and as the WebView engine it reports each page it was asked
 * to load as loaded. Then it prints what a user would see and writes a screenshot of the window to
 * target/app-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        SiteStub site = SiteStub.start();
        System.out.println("site stand-in at " + site.origin());
        // The root URL setting has to exist before the activity is built, because the boot that
        // the activity starts reads it to fetch the config.
        AppHost.prepare(site.origin());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        // This is a wall-clock budget. On timeout the loop simply falls through, and the current
        // state is still described and captured.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Advances Robolectric's clock by 50 ms and runs the main-looper tasks due in that
            // time, such as posted config callbacks and animations.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Read again on every pass because each boot, retry or cold restart replaces the
            // router.
            AppressRoutingController router = AppressAppController.router;
            View splash = content.findViewWithTag("APPRESS_LOADING_VIEW");
            // A splash that holds a Button is the boot-error screen with its retry. Nothing more
            // will load without a tap, so waiting stops.
            if (splash != null && AppHost.find(splash, Button.class) != null) break;       // the splash's error
            if (router != null && router.activeTabNode != null && router.activeTabNode.view.webView != null) {
                reportLoaded(router.activeTabNode);
                // Both must hold: the first-screen flag is cleared and the splash's tag is no
                // longer found, so the loop keeps going while the splash is still attached.
                if (!AppressAppController.isFirstScreenLoading && splash == null) break;
            }
            Thread.sleep(20);
        }
        // One more simulated second lets pending fades and posted tasks finish before the state is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        describe(activity, content);
        screenshot(activity, new File("target/app-screenshot.png"));
        site.stop();
    }

    /**
     * Skips a WebView that was never asked for a URL, and one already marked loaded, so each
     * page's start, commit and finish callbacks fire once.
     */
    private static void reportLoaded(AppressScreenNode node) {
        if (shadowOf(node.view.webView).getLastLoadedUrl() != null && !node.view.hasLoadedUrl) AppHost.reportLoaded(node);
    }

    private static void describe(MainActivity activity, ViewGroup content) {
        View splash = content.findViewWithTag("APPRESS_LOADING_VIEW");
        if (splash != null) {
            TextView message = (TextView) AppHost.find(splash, TextView.class);
            System.out.println("splash: showing" + (message != null ? ", message: " + message.getText() : ""));
        } else {
            System.out.println("splash: gone");
        }
        AppressRoutingController router = AppressAppController.router;
        if (router == null) return;
        if (router.bottomNavView != null) {
            StringBuilder tabs = new StringBuilder();
            for (int i = 0; i < router.bottomNavItems.length(); i++) {
                String label = router.bottomNavItems.optJSONObject(i).optString("title", "View");
                // The active tab is bracketed. For example, titles Home, Shop, Cart with
                // activeTabIndex 1 print "tabs: Home [Shop] Cart"; an item without a title shows
                // as View.
                tabs.append(i == router.activeTabIndex ? " [" + label + "]" : " " + label);
            }
            System.out.println("tabs:" + tabs);
        }
        for (int i = 0; i < router.tabScreens.size(); i++) {
            AppressScreenNode node = router.tabScreens.get(i);
            if (node.view.webView != null && node.view.isVisible()) {
                System.out.println("tab " + i + " WebView loads " + shadowOf(node.view.webView).getLastLoadedUrl());
            }
        }
        // Standalone screens pushed over the tabs are printed in stack order.
        for (AppressScreenNode node : router.activeScreenStack) {
            System.out.println("screen " + node.model.id + " WebView loads " + shadowOf(node.view.webView).getLastLoadedUrl());
        }
        for (AppressSideMenuView menu : new AppressSideMenuView[] {router.sideMenuView, router.rightMenuView}) {
            if (menu != null) System.out.println(menu.getPosition() + " menu: " + (menu.isOpen() ? "open" : "closed") + ", " + menu.getMenuUrl());
        }
    }

    private static void screenshot(MainActivity activity, File out) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a decor view that was never laid out
        // still yields a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getPath());
    }
}
