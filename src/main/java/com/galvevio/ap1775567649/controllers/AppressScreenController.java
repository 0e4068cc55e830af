package com.galvevio.ap1775567649.controllers;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvevio.ap1775567649.services.AppressAdsExcludeService;
import com.galvevio.ap1775567649.services.AppressAnalyticsService;
import com.galvevio.ap1775567649.services.AppressAuthService;
import com.galvevio.ap1775567649.services.AppressNetworkController;
import com.galvevio.ap1775567649.services.AppressNetworkService;
import com.galvevio.ap1775567649.services.AppressPrefetchCache;
import com.galvevio.ap1775567649.services.AppressSlaveJSService;
import com.galvevio.ap1775567649.services.AppressSubscreenRouter;
import com.galvevio.ap1775567649.views.AppressOfflineToastView;
import com.galvevio.ap1775567649.views.AppressScreenView;

import org.json.JSONObject;

/**
 * Navigation client for one AppressScreenView. The three flags are per-navigation state, and all
 * of them are cleared when onPageFinished accepts a load.
 */
public class AppressScreenController extends WebViewClient {

  public AppressScreenView view;

  private boolean isBackForwardNavigation = false;
  private boolean isForwardTransition     = false;
  private boolean isProgrammaticReload    = false;

  public void bind(AppressScreenView view) {
    this.view = view;

    // The lambda reads this.view when the refresh fires, not when it is bound, so it acts on
    // whatever screen is bound at that moment.
    view.onPullRefreshListener = () -> {
      if (this.view != null) reload();
    };
  }

  public void reload() {
    // Set before reloading and cleared only by onPageFinished. A load discarded through
    // ignoreNextPageFinish leaves it set.
    isProgrammaticReload = true;
    // Read the field once so the checks and the calls below all use the same screen.
    AppressScreenView v = this.view;
    if (v != null && v.webView != null && v.webView.getUrl() != null) {
      // Drop the prefetched copy of the current URL first, so the reload does not find that entry
      // in AppressPrefetchCache.
      AppressPrefetchCache.getInstance().remove(v.webView.getUrl());
    }
    if (v != null) {
      v.reload();
    }
  }

  /**
   * The WebView renderer process died. Logs the details and lets the
   * screen recover if it is still attached.
   */
  @Override
  public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
    android.util.Log.e("AppressRenderer",
        "WebView renderer died — didCrash=" + (detail != null && detail.didCrash())
        + " priorityAtExit=" + (detail != null ? detail.rendererPriorityAtExit() : -1)
        + " url=" + (view != null ? view.getUrl() : null));
    AppressScreenView screen = this.view;
    // Recover only while the screen is attached. A detached screen is left as it is, but the crash
    // is still reported as handled.
    if (screen != null && screen.isAdded()) {
      screen.recoverFromRendererDeath();
    }
    // Returning true tells the framework the crash was handled.
    return true;
  }

  @Override
  public void onPageStarted(WebView webView, String url, android.graphics.Bitmap favicon) {
    super.onPageStarted(webView, url, favicon);
    if (view == null) return;
    if (view.getActivity() == null) return;

    int statusBarHeightPx = AppressStatusBarController.getStatusBarHeight(view.getActivity());
    float density = view.getActivity().getResources().getDisplayMetrics().density;
    // The dp value goes to page JS and CSS. For example, 63 px at density 2.625 gives 24 dp.
    int statusBarHeightDp = Math.round(statusBarHeightPx / density);

    // Priority chain for `backButtonContext`:
    //   1. Explicit `backButtonContext` set on the screen.
    //   2. "subscreen" when swipe-back is enabled.
    //   3. "tab" otherwise.
    String backCtx;
    if (view != null && view.backButtonContext != null && !view.backButtonContext.isEmpty()) {
      backCtx = view.backButtonContext;
    } else {
      backCtx = (view != null && view.swipeBackEnabled) ? "subscreen" : "tab";
    }

    // JSONObject.quote makes a double-quoted, escaped JS string literal. A missing URL becomes the
    // empty literal ''.
    String entryHref = (view != null && view.model != null && view.model.url != null)
      ? JSONObject.quote(view.model.url)
      : "''";
    // This runs at page start, so existing objects are kept. window.Appress and its statusBar
    // setter are created only if absent, and the CSS variable is set only once documentElement
    // exists.
    String statusBarJS =
      // Expose the status-bar height, platform, back-button context and
      // screen-entry href on `window.Appress`.
      "window.Appress = window.Appress || {};" +
      "window.Appress.statusBarHeight = " + statusBarHeightDp + ";" +
      "window.Appress.platform = 'android';" +
      "window.Appress.backButtonContext = " + JSONObject.quote(backCtx) + ";" +
      "window.Appress.screenEntryHref = " + entryHref + ";" +
      // Status bar style setter, forwarded to the native bridge.
      "window.Appress.statusBar = window.Appress.statusBar || {" +
      "  setStyle: function(style){" +
      "    if(style!=='dark'&&style!=='light') return;" +
      "    try{ window.AppressNativeBridge.setStatusBar(style); }catch(e){}" +
      "  }" +
      "};" +
      // --appress-status-bar-height CSS variable for page styles.
      "if(document.documentElement) document.documentElement.style.setProperty('--appress-status-bar-height','" + statusBarHeightDp + "px');";
    webView.evaluateJavascript(statusBarJS, null);

    // ── Analytics script injection ─────────────────────────────────────────
    String analyticsJS = AppressAnalyticsService.buildInjectionJs(AppressAppController.globalConfig);
    if (analyticsJS != null && !analyticsJS.isEmpty()) {
      webView.evaluateJavascript(analyticsJS, null);
    }

    // ── Ads exclusion config ───────────────────────────────────────────────
    String adsJS = AppressAdsExcludeService.buildInjectionJs(AppressAppController.globalConfig);
    if (adsJS != null && !adsJS.isEmpty()) {
      webView.evaluateJavascript(adsJS, null);
    }

    // ── App-wide CSS ───────────────────────────────────────────────────────
    String appCss = AppressAppController.cachedAppCss != null ? AppressAppController.cachedAppCss : "";
    // Always injected, even when the app CSS is empty, so the status-bar height still reaches the
    // page.
    String slaveJS = AppressSlaveJSService.appCssJS(statusBarHeightDp, appCss);
    webView.evaluateJavascript(slaveJS, null);


    // ── Loading indicator for all navigations except back/forward ─────────
    if (!isBackForwardNavigation) {
      // The skeleton shows only until a load completes. Later navigations get the pill spinner,
      // unless swipe-back is enabled, in which case they get no indicator.
      if (!view.hasCompletedFirstLoad) {
        // First ever load of this screen — show skeleton overlay.
        view.getActivity().runOnUiThread(() -> view.showSkeleton());
      } else if (!view.swipeBackEnabled) {
        // Later navigations on screens without swipe-back get the pill spinner.
        view.getActivity().runOnUiThread(() -> view.showPillSpinner());
      }
    }
  }

  /**
   * Fires when the new document becomes visible; runs the first-paint
   * callbacks and notifies the app that a screen has loaded.
   */
  @Override
  public void onPageCommitVisible(WebView webView, String url) {
    super.onPageCommitVisible(webView, url);
    // The flag is left set here. onPageFinished clears it when it discards the matching finish.
    if (view == null || view.ignoreNextPageFinish) return; // timeout already handled this load
    if (AppressAppController.appId != null) {
      injectHook(webView);
    }
    view.hasLoadedUrl = true;

    if (view.onFirstPaintOnce != null) {
      // Clear the field before running, so the callback fires once even if commit-visible, finish
      // and error all occur.
      Runnable cb = view.onFirstPaintOnce;
      view.onFirstPaintOnce = null;
      cb.run();
    }

    if (view.getActivity() != null) {
      ViewGroup rootContent = (ViewGroup) view.getActivity().findViewById(android.R.id.content);
      if (rootContent != null) {
        // Also called from onPageFinished and onReceivedError, so one load can reach this more
        // than once.
        AppressAppController.notifyFirstScreenLoaded(view.getActivity(), rootContent, webView);
      }
    }
  }

  @Override
  public void onPageFinished(WebView webView, String url) {
    super.onPageFinished(webView, url);
    if (view == null) return;

    // Discard stale callback for a page that timed out
    if (view.ignoreNextPageFinish) {
      // Consumes exactly one finish. Flags, the skeleton and the callbacks are left as they are
      // for this load.
      view.ignoreNextPageFinish = false;
      return;
    }

    // Reset so the next navigation starts without the back/forward or reload markers.
    isBackForwardNavigation = false;
    isForwardTransition     = false;
    isProgrammaticReload   = false;

    view.hasLoadedUrl = true;
    view.hasCompletedFirstLoad = true;
    view.hideSkeleton();
    view.clearTransitionSnapshot();
    // Inline progress: mark complete — navigation finished successfully.
    if (view.showInlineProgress) {
      // Cleared before reporting, so 100 is sent once per inline navigation.
      view.showInlineProgress = false;
      if (AppressAppController.router != null) {
        AppressAppController.router.updateInlineProgress(100, view);
      }
    }
    view.removeTransitionCover();
    view.removeTransitionCoverNow();

    if (view.onDidFinishLoadOnce != null) {
      Runnable cb = view.onDidFinishLoadOnce;
      view.onDidFinishLoadOnce = null;
      cb.run();
    }

    if (view.getActivity() != null) {
      ViewGroup rootContent = (ViewGroup) view.getActivity().findViewById(android.R.id.content);
      if (rootContent != null) {
        AppressAppController.notifyFirstScreenLoaded(view.getActivity(), rootContent, webView);
      }
    }

    // The hook was already injected at commit-visible, so a normal load injects it twice.
    if (AppressAppController.appId != null) {
      injectHook(webView);
    }

    // Sync the login state from this page's cookies.
    AppressAuthService.getInstance().reportFromCookies(url);

    if (view != null && view.getActivity() != null) {
      int statusBarHeightPx = AppressStatusBarController.getStatusBarHeight(view.getActivity());
      float density = view.getActivity().getResources().getDisplayMetrics().density;
      int statusBarHeightDp = Math.round(statusBarHeightPx / density);

      // ── CSS re-inject: app-wide CSS ─────────────────────────────────────────
      String appCss = AppressAppController.cachedAppCss != null ? AppressAppController.cachedAppCss : "";
      // Re-run after each finish for elements added by the new page. The data-appress-observed
      // attribute keeps each element from being observed twice.
      String slaveJS = AppressSlaveJSService.appCssJS(statusBarHeightDp, appCss) +

        // ── Sticky re-observe on navigation ──────────────────────────────────
        // Observe sticky elements that are not observed yet.
        "(function(){" +
        "  if(window.Appress && window.Appress.sticky){" +
        "    document.querySelectorAll('.appress-sticky').forEach(function(el){" +
        "      if(!el.dataset.appressObserved) window.Appress.sticky.observe(el);" +
        "    });" +
        "  }" +
        "})();";

      webView.evaluateJavascript(slaveJS, null);
    }
  }

  /**
   * Order matters. The one-shot passes come first, then custom schemes, then redirects. Redirects
   * therefore skip the interceptor and routing, but a redirect to a custom scheme still goes to an
   * intent.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
    // User-driven main-frame navigations are reported to the network controller.
    if (request != null
        && request.isForMainFrame()
        && request.hasGesture()) {
      // Recorded before any early return, so a gesture navigation counts even when it is passed
      // through or cancelled below.
      AppressNetworkController.getInstance().notifyUserInteracted();
    }

    // Programmatic loads pass through once.
    if (view != null && view.isProgrammaticLoad) {
      // One-shot. The first call consumes it for any request, whether or not it is a main-frame
      // request.
      view.isProgrammaticLoad = false;
      return false;
    }

    // Check back/forward navigation state.
    if (isBackForwardNavigation) {
      // Consumed by the first override check after markBackForwardNavigation, otherwise cleared by
      // onPageFinished.
      isBackForwardNavigation = false;
      return false;
    }

    // Non-web schemes are handed to the system as an ACTION_VIEW intent;
    // if no app can handle them the navigation is dropped silently.
    if (request != null && request.getUrl() != null) {
      // The comparison is case-insensitive, so "HTTPS" loads normally. A URL without a scheme
      // falls through.
      String urlScheme = request.getUrl().getScheme();
      if (urlScheme != null) {
        String lowerScheme = urlScheme.toLowerCase();
        if (!lowerScheme.equals("http") && !lowerScheme.equals("https") &&
            !lowerScheme.equals("file") && !lowerScheme.equals("about") &&
            !lowerScheme.equals("blob") && !lowerScheme.equals("data")) {
          try {
            android.content.Intent intent = new android.content.Intent(
              android.content.Intent.ACTION_VIEW,
              request.getUrl()
            );
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            if (view != null && view.getActivity() != null) {
              view.getActivity().startActivity(intent);
            }
          } catch (android.content.ActivityNotFoundException ignored) {
            // No app installed for this scheme.
          }
          // The navigation is cancelled even when no activity is available or no app handles the
          // intent.
          return true;
        }
      }
    }

    // Always let redirects pass through.
    if (request != null && request.isRedirect()) {
      return false;
    }

    // Main-frame URL routing
    if (request != null && request.isForMainFrame() && request.getUrl() != null) {
      String loadingUrl = request.getUrl().toString();

      // ── Link Interceptor: user-gesture navigation filter ──────────────
      // Returns true if it handled the link itself, so we just stop.
      if (request.hasGesture()) {
        // Only gesture navigations reach the interceptor. Script-driven loads skip it.
        if (view != null && view.linkInterceptor != null
            && view.linkInterceptor.intercept(loadingUrl)) {
          return true;
        }
      }

      // The URL the screen is expecting for an inline navigation loads in place.
      if (view != null && view.expectedInlineUrl != null
          && loadingUrl.equals(view.expectedInlineUrl)) {
        // Exact string match, consumed once. It bypasses subscreen and external routing.
        view.expectedInlineUrl = null;
        // Show inline progress only for user-initiated navigations.
        if (request.hasGesture()) {
          view.showInlineProgress = true;
        }
        return false;
      }

      // URLs matching a subscreen pattern are pushed natively instead of
      // loading in place. Runs after the link interceptor above.
      if (routeIfSubscreenPattern(loadingUrl)) {
        return true;
      }

      // Returns true even without an activity, so the external URL is dropped rather than loaded
      // in place.
      if (AppressAppController.router != null && AppressAppController.router.isExternalUrl(loadingUrl)) {
        Activity activity = view != null ? view.getActivity() : null;
        if (activity != null) {
          activity.runOnUiThread(() -> AppressAppController.router.openInAppBrowser(loadingUrl));
        }
        return true;
      }

      // In-place user navigation: show inline progress.
      if (view != null && request.hasGesture()) {
        view.showInlineProgress = true;
      }

    }

    return false;
  }

  /**
   * This String overload has no gesture, frame or redirect information. Interceptor, inline-URL
   * and progress handling are skipped, and routing applies to every URL.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String url) {
    // Programmatic loads pass through once.
    if (view != null && view.isProgrammaticLoad) {
      view.isProgrammaticLoad = false;
      return false;
    }

    // Check back/forward navigation state.
    if (isBackForwardNavigation) {
      isBackForwardNavigation = false;
      return false;
    }

    // Custom scheme → ACTION_VIEW, as in the request-based overload above.
    if (url != null) {
      android.net.Uri parsed = android.net.Uri.parse(url);
      String lowerScheme = parsed.getScheme();
      if (lowerScheme != null) {
        lowerScheme = lowerScheme.toLowerCase();
        if (!lowerScheme.equals("http") && !lowerScheme.equals("https") &&
            !lowerScheme.equals("file") && !lowerScheme.equals("about") &&
            !lowerScheme.equals("blob") && !lowerScheme.equals("data")) {
          try {
            android.content.Intent intent = new android.content.Intent(
              android.content.Intent.ACTION_VIEW,
              parsed
            );
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            if (view != null && view.getActivity() != null) {
              view.getActivity().startActivity(intent);
            }
          } catch (android.content.ActivityNotFoundException ignored) {
            // No handler for this scheme.
          }
          return true;
        }
      }
    }

    // Subscreen pattern routing.
    if (url != null && routeIfSubscreenPattern(url)) {
      return true;
    }

    // External URLs open in the in-app browser.
    if (url != null && AppressAppController.router != null && AppressAppController.router.isExternalUrl(url)) {
      Activity activity = view != null ? view.getActivity() : null;
      if (activity != null) {
        activity.runOnUiThread(() -> AppressAppController.router.openInAppBrowser(url));
      }
      return true;
    }

    return false;
  }

  /**
   * Returns true if `url` matches a configured subscreen pattern and
   * routing to a native subscreen was scheduled. Returns false if the
   * router isn't set or there is no activity, so the caller falls
   * through to normal WebView loading.
   */
  private boolean routeIfSubscreenPattern(String url) {
    // Any false return leaves the URL to load in place in the current WebView.
    if (!AppressSubscreenRouter.shouldForceSubscreen(url)) return false;
    if (view == null || view.getActivity() == null) return false;
    if (AppressAppController.router == null) return false;
    Activity activity = view.getActivity();
    // The lambda reads this.view when the task runs, not when it is posted.
    activity.runOnUiThread(() -> AppressAppController.router.handleUrlRouting(url, view, false));
    return true;
  }

  /**
   * Marks the next navigation as back/forward: it skips the loading
   * indicator and is not intercepted by shouldOverrideUrlLoading.
   */
  public void markBackForwardNavigation() {
    // Call this before starting the back/forward load, so onPageStarted sees the flag.
    this.isBackForwardNavigation = true;
  }

  @Override
  public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
    super.onReceivedError(webView, request, error);
    if (view == null) return;

    // Sub-resource errors are ignored. Only a failed main document tears down the loading UI.
    if (request.isForMainFrame()) {
      view.hideSkeleton();
      // Error path means there will be no paint to reveal.
      view.clearTransitionSnapshot();
      view.removeTransitionCover();
      view.removeTransitionCoverNow();

      if (view.onFirstPaintOnce != null) {
        Runnable cb = view.onFirstPaintOnce;
        view.onFirstPaintOnce = null;
        cb.run();
      }
      // Error path: no finish callback will fire for this navigation,
      // so pending completion callbacks run here instead.
      if (view.onDidFinishLoadOnce != null) {
        Runnable cb = view.onDidFinishLoadOnce;
        view.onDidFinishLoadOnce = null;
        cb.run();
      }
      // Error page counts as "loaded" for splash purposes.
      if (view.getActivity() != null) {
        ViewGroup rootContent = (ViewGroup) view.getActivity().findViewById(android.R.id.content);
        if (rootContent != null) {
          // This overload passes no WebView, unlike the commit-visible and finish paths.
          AppressAppController.notifyFirstScreenLoaded(view.getActivity(), rootContent);
        }
        // "No internet" toast only for connectivity-class errors.
        if (isNetworkError(error)
            && AppressNetworkService.getInstance().shouldShowOfflineToast()) {
          ViewGroup host = view.getActivity().findViewById(android.R.id.content);
          if (host != null) {
            // Raw pixels from the system dimen, or 0 if missing. There is no 24 dp fallback as in
            // getStatusBarHeight.
            int statusHeight = 0;
            android.content.res.Resources res = view.getActivity().getResources();
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) statusHeight = res.getDimensionPixelSize(id);
            AppressOfflineToastView.show(host, "No internet", statusHeight);
          }
        }
      }
    }
  }

  /** Menu pages get the reduced hook set, every other screen the full one. */
  private void injectHook(WebView webView) {
    if (view.menuPosition != null) {
      AppressSlaveJSService.injectMenuHook(webView, AppressAppController.appId);
    } else {
      AppressSlaveJSService.injectMasterHook(webView, AppressAppController.appId);
    }
  }

  /**
   * `WebResourceError` codes treated as connectivity failures:
   * host lookup, connect, timeout, proxy authentication, I/O,
   * redirect loop, unsupported scheme and failed SSL handshake.
   */
  private static boolean isNetworkError(WebResourceError error) {
    // A null error never shows the offline toast.
    if (error == null) return false;
    int code = error.getErrorCode();
    return code == ERROR_HOST_LOOKUP ||
           code == ERROR_CONNECT ||
           code == ERROR_TIMEOUT ||
           code == ERROR_PROXY_AUTHENTICATION ||
           code == ERROR_IO ||
           code == ERROR_REDIRECT_LOOP ||
           code == ERROR_UNSUPPORTED_SCHEME ||
           code == ERROR_FAILED_SSL_HANDSHAKE;
  }
}
