/*
 * Builds a full-screen in-app browser as a FrameLayout with three stacked layers: a header bar, a
 * 2dp progress bar and a WebView, all created once in the constructor. Page events flow through
 * the two WebView clients. The chrome client drives the progress bar and hands geolocation,
 * file-chooser and web permission prompts to the app's services. The view client refreshes the
 * domain label and back-button opacity, and decides which links leave the WebView: non-web schemes
 * go to the system, and same-host links go to the app router. The caller-supplied onClose callback
 * is the single exit path shared by the buttons, close() and same-host routing.
 */
package com.galvevio.ap1775567649.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.services.AppressFileChooserService;
import com.galvevio.ap1775567649.services.AppressGeolocationService;

/**
 * Full-screen WebView component with a header bar.
 * Header: page back (‹), close (✕), domain label (center),
 *         open in system browser (↗).
 */
public class AppressInAppBrowserView extends FrameLayout {

    /**
     * Host activity, used for resources, for building child views, for startActivity and for
     * runOnUiThread.
     */
    private final Activity activity;
    private WebView webView;
    private TextView domainLabel;
    private TextView backBtn;
    private ProgressBar progressBar;
    /**
     * May stay null; every call site checks it first, so without it the close actions do nothing.
     */
    private Runnable onClose;

    public AppressInAppBrowserView(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Color.WHITE);
        // Building in the constructor means every child view exists before setOnClose or loadUrl
        // can be called.
        buildUI();
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    // MARK: - UI building

    private void buildUI() {
        // Converts dp to pixels; at density 3.0, for example, the 44dp header row becomes 132 px.
        float density = activity.getResources().getDisplayMetrics().density;

        // Status bar height
        int statusBarHeight = 0;
        // Looks up the platform's status_bar_height dimen; a result of 0 means it was not found,
        // and the height then stays 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }

        // The header covers the status bar plus a 44dp row: at density 3 with a 72 px status bar
        // this is 132 + 72 = 204 px.
        int headerHeight = (int)(44 * density) + statusBarHeight;

        // Header container
        FrameLayout header = new FrameLayout(activity);
        header.setBackgroundColor(Color.parseColor("#FAFAFA"));
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, headerHeight);
        // Top padding pushes the header's children below the status bar area so the buttons sit
        // inside the 44dp row.
        header.setPadding(0, statusBarHeight, 0, 0);
        addView(header, headerParams);

        // Bottom border on header
        View border = new View(activity);
        border.setBackgroundColor(Color.parseColor("#D9D9D9"));
        FrameLayout.LayoutParams borderParams = new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, (int)(0.5f * density));
        borderParams.gravity = Gravity.BOTTOM;
        header.addView(border, borderParams);

        // Back button — page back, or close when the WebView cannot go back
        backBtn = new TextView(activity);
        backBtn.setText("‹");
        backBtn.setTextSize(28f);
        backBtn.setTextColor(Color.DKGRAY);
        backBtn.setGravity(Gravity.CENTER);
        // Starts dimmed because a new WebView has no history; onPageFinished raises it to full
        // opacity once canGoBack is true.
        backBtn.setAlpha(0.4f);
        // On the first page there is no history, so this button acts as a second close button.
        backBtn.setOnClickListener(v -> {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else if (onClose != null) {
                onClose.run();
            }
        });
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
            (int)(40 * density), (int)(44 * density));
        backParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        header.addView(backBtn, backParams);

        // Close (✕) button
        TextView closeBtn = new TextView(activity);
        closeBtn.setText("✕");
        closeBtn.setTextSize(18f);
        closeBtn.setTextColor(Color.DKGRAY);
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setOnClickListener(v -> {
            if (onClose != null) onClose.run();
        });
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
            (int)(40 * density), (int)(44 * density));
        closeParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // A 40dp left margin places the close button directly to the right of the 40dp-wide back
        // button.
        closeParams.leftMargin = (int)(40 * density);
        header.addView(closeBtn, closeParams);

        // Domain label (centered)
        domainLabel = new TextView(activity);
        domainLabel.setTextSize(13f);
        domainLabel.setTextColor(Color.GRAY);
        domainLabel.setGravity(Gravity.CENTER);
        domainLabel.setSingleLine(true);
        FrameLayout.LayoutParams domainParams = new FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, (int)(44 * density));
        domainParams.gravity = Gravity.CENTER;
        // The 92dp left margin clears both 40dp start buttons, and the 52dp right margin clears
        // the 44dp open button, so a long single-line host cannot overlap them.
        domainParams.leftMargin = (int)(92 * density);
        domainParams.rightMargin = (int)(52 * density);
        header.addView(domainLabel, domainParams);

        // Open in external browser (↗) button
        TextView openBtn = new TextView(activity);
        openBtn.setText("↗");
        openBtn.setTextSize(20f);
        openBtn.setTextColor(Color.DKGRAY);
        openBtn.setGravity(Gravity.CENTER);
        openBtn.setOnClickListener(v -> openInBrowser());
        FrameLayout.LayoutParams openParams = new FrameLayout.LayoutParams(
            (int)(44 * density), (int)(44 * density));
        openParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        header.addView(openBtn, openParams);

        // Progress bar
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.getProgressDrawable()
            .setColorFilter(new PorterDuffColorFilter(
                Color.parseColor("#2563eb"), PorterDuff.Mode.SRC_IN));
        FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, (int)(2 * density));
        // Placed exactly headerHeight from the top so the bar sits directly under the header.
        pbParams.topMargin = headerHeight;
        addView(progressBar, pbParams);

        // WebView
        webView = new WebView(activity);
        // The shared CookieManager is told to accept third-party cookies for this particular
        // WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Append the app's user agent suffix to the default user agent.
        settings.setUserAgentString(
            settings.getUserAgentString() + " " + AppressAppController.userAgentSuffix);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // At 100 the bar waits 200ms, then fades out over 300ms. The end action resets
                // progress to 0 and alpha to 1 so the next load starts visible and empty.
                if (newProgress >= 100) {
                    progressBar.animate().alpha(0).setDuration(300).setStartDelay(200).withEndAction(() -> {
                        progressBar.setProgress(0);
                        progressBar.setAlpha(1f);
                    }).start();
                }
            }

            // Forward geolocation permission to the Activity context so we can
            // call requestPermissions() for runtime Location access.
            @Override
            public void onGeolocationPermissionsShowPrompt(
                String origin, GeolocationPermissions.Callback callback) {
                // The walk stops at the first Activity in the wrapper chain. If none is found, act
                // stays null and is passed through as null.
                Context ctx = AppressInAppBrowserView.this.getContext();
                // Walk up the ContextWrapper chain to find the Activity
                Activity act = null;
                while (ctx instanceof ContextWrapper) {
                    if (ctx instanceof Activity) {
                        act = (Activity) ctx;
                        break;
                    }
                    ctx = ((ContextWrapper) ctx).getBaseContext();
                }
                AppressGeolocationService.handlePermissionRequest(act, origin, callback);
            }

            @Override
            public boolean onShowFileChooser(
                WebView view,
                ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
                // The service's boolean is returned directly to the WebView as the answer to
                // whether it will deliver a result to filePathCallback.
                return AppressFileChooserService.getInstance().launch(filePathCallback, fileChooserParams);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                AppressFileChooserService.getInstance().handleWebPermissionRequest(request);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // Uses the final URL after redirects, so it can replace the host that loadUrl
                    // set. If parsing throws, the previous label text is kept.
                    String host = Uri.parse(url).getHost();
                    domainLabel.setText(host);
                } catch (Exception ignored) {}
                // Update back button opacity based on canGoBack
                if (backBtn != null) {
                    backBtn.setAlpha(view.canGoBack() ? 1.0f : 0.4f);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the URL itself.
                if (request == null || request.getUrl() == null) return false;

                String scheme = request.getUrl().getScheme();

                // Handle non-HTTP schemes: tel:, sms:, mailto:, app deep links
                if (scheme != null && !scheme.equals("http") && !scheme.equals("https")) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    } catch (Exception ignored) {}
                    return true;
                }

                // Close the browser and route same-host in-app URLs through the
                // in-app router instead of continuing WebView navigation.
                String host = request.getUrl().getHost();
                // Without a router or any tab screens, every http(s) link stays inside the
                // WebView.
                if (host == null || AppressAppController.router == null
                        || AppressAppController.router.tabScreens == null
                        || AppressAppController.router.tabScreens.isEmpty()) {
                    return false;
                }

                String baseHost = null;
                try {
                    // The base host comes from the URL of the first tab screen's model.
                    baseHost = Uri.parse(AppressAppController.router.tabScreens.get(0).model.url).getHost();
                } catch (Exception ignored) {}

                if (baseHost == null) return false;

                String h = host.toLowerCase();
                String b = baseHost.toLowerCase();
                if (h.equals(b) || h.endsWith("." + b) || b.endsWith("." + h)) {
                    final String urlToRoute = request.getUrl().toString();
                    // Close browser first, then route the URL.
                    if (onClose != null) onClose.run();
                    // The browser's onClose runs first, then the full URL is passed to the router
                    // with null as the second argument.
                    activity.runOnUiThread(() ->
                        AppressAppController.router.handleUrlRouting(urlToRoute, null));
                    return true; // cancel WebView navigation
                }

                return false;
            }
        });

        // WebView fills remaining space below progress bar
        int progressHeight = (int)(2 * density);
        FrameLayout.LayoutParams wvParams = new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Offsets the web content below both the header and the progress bar: at density 3 this is
        // 204 + 6 = 210 px.
        wvParams.topMargin = headerHeight + progressHeight;
        addView(webView, wvParams);
    }

    /**
     * The label is set before the load starts. If parsing throws, the raw string is shown instead.
     */
    public void loadUrl(String urlString) {
        try {
            Uri uri = Uri.parse(urlString);
            domainLabel.setText(uri.getHost());
        } catch (Exception ignored) {
            domainLabel.setText(urlString);
        }
        webView.loadUrl(urlString);
    }

    private void openInBrowser() {
        // getUrl is null before any page has loaded, and in that case the button does nothing.
        String url = webView.getUrl();
        if (url == null) return;
        try {
            // Failures such as no app being able to view the URL are swallowed silently.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {}
    }

    public void destroy() {
        if (webView != null) {
            // Loading is stopped before destroy; this method does not remove the view from its
            // parent.
            webView.stopLoading();
            webView.destroy();
        }
    }

    /**
     * Lets the owner query and drive page history: it reports false and does nothing when there is
     * no history.
     */
    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        if (webView != null && webView.canGoBack()) webView.goBack();
    }

    /**
     * Runs the same callback as the ✕ button, so the owner decides how the view is dismissed.
     */
    public void close() {
        if (onClose != null) onClose.run();
    }
}
