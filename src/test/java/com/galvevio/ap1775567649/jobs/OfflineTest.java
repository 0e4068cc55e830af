/*
 * Checks how WebView load errors are treated depending on connectivity, which is reported through
 * ConnectivityManager network callbacks. The connectivity helper calls every registered callback's
 * onAvailable or onLost, and the toasts helper collects "No internet" TextViews from the content
 * view tree. The tests expect no message while online, and a single message for a host lookup
 * error while offline that later goes away. Later errors in the same offline period show none. A
 * tab first shown offline uses LOAD_CACHE_ELSE_NETWORK and one shown online uses LOAD_DEFAULT. A
 * Wi-Fi to cellular handover stays online, and an app launched with no active network starts
 * offline.
 */
package com.galvevio.ap1775567649.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.models.AppressScreenNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;

/** Job 20: offline. Connectivity is Robolectric's ConnectivityManager. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * Only the error code differs between calls. The description is a fixed string.
     */
    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "net::ERR"; }
        };
    }

    static void connectivity(AppHarness app, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callbacks are copied into a new list first, so one that registers or unregisters
        // during its call does not disturb the loop.
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            Network network = Shadow.newInstanceOf(Network.class);
            if (online) cb.onAvailable(network); else cb.onLost(network);
        }
        AppHarness.idle();
    }

    /**
     * Depth-first walk that appends each matching TextView to out and returns out, so callers can
     * chain size() or isEmpty(). contentEquals compares the text whatever CharSequence type it
     * has.
     */
    static List<View> toasts(View root, List<View> out) {
        if (root instanceof TextView && "No internet".contentEquals(((TextView) root).getText())) out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) toasts(((ViewGroup) root).getChildAt(i), out);
        return out;
    }

    @Test
    public void offlineErrorsShowOneToastAndLoadsGoCacheFirst() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            View content = app.activity.findViewById(android.R.id.content);
            AppressScreenNode home = app.activeTab();
            // a connection error while online shows nothing
            home.controller.onReceivedError(home.view.webView, AppHarness.request(app.site.origin() + "/", false), error(WebViewClient.ERROR_CONNECT));
            assertEquals(0, toasts(content, new ArrayList<>()).size());

            connectivity(app, false);
            home.controller.onReceivedError(home.view.webView, AppHarness.request(app.site.origin() + "/", false), error(WebViewClient.ERROR_HOST_LOOKUP));
            assertEquals(1, toasts(content, new ArrayList<>()).size());
            // The message is a view in the content tree, and the await waits for it to be removed.
            AppHarness.await(() -> toasts(content, new ArrayList<>()).isEmpty());
            // once per offline period; other errors are no connectivity matter
            home.controller.onReceivedError(home.view.webView, AppHarness.request(app.site.origin() + "/", false), error(WebViewClient.ERROR_TIMEOUT));
            home.controller.onReceivedError(home.view.webView, AppHarness.request(app.site.origin() + "/", false), error(WebViewClient.ERROR_FILE_NOT_FOUND));
            // Neither the timeout nor the file-not-found error may add a message in the same
            // offline period.
            assertEquals(0, toasts(content, new ArrayList<>()).size());

            app.tapTab(2);
            // Tab 2 is first shown while offline, so it must read from the cache first.
            assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, app.tab(2).view.webView.getSettings().getCacheMode());

            connectivity(app, true);
            app.tapTab(1);
            assertEquals(WebSettings.LOAD_DEFAULT, app.tab(1).view.webView.getSettings().getCacheMode());

            // Wi-Fi to cellular: the new network comes before the old one goes, and the app stays online
            ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network wifi = ShadowNetwork.newInstance(1);
            // Networks with distinct ids compare unequal. Losing wifi after cellular became
            // available must therefore keep the app online, and the host lookup error that follows
            // shows no message.
            Network cellular = ShadowNetwork.newInstance(2);
            for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                cb.onAvailable(wifi);
                cb.onAvailable(cellular);
                cb.onLost(wifi);
            }
            AppHarness.idle();
            home.controller.onReceivedError(home.view.webView, AppHarness.request(app.site.origin() + "/", false), error(WebViewClient.ERROR_HOST_LOOKUP));
            assertEquals(0, toasts(content, new ArrayList<>()).size());
        }
    }

    @Test
    public void anAppStartedWithNoNetworkIsOffline() throws Exception {
        try (AppHarness app = AppHarness.site()) {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // The active network info is cleared before launch, so the app starts without a
            // network. A host lookup error then shows a message even though no onLost callback was
            // made.
            shadowOf(cm).setActiveNetworkInfo(null);
            app.launch();
            app.awaitTabs();
            AppressScreenNode home = app.activeTab();
            home.controller.onReceivedError(home.view.webView, AppHarness.request(app.site.origin() + "/", false), error(WebViewClient.ERROR_HOST_LOOKUP));
            assertEquals(1, toasts(app.activity.findViewById(android.R.id.content), new ArrayList<>()).size());
        }
    }
}
