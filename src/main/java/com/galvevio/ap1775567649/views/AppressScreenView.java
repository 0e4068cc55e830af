/*
 * Runs one app screen as a fragment that holds a WebView. This class builds the WebView's
 * settings, injected scripts, JavaScript bridge and chrome callbacks from the screen model. The
 * controller passed in through setNode serves as the WebViewClient and is bound back to this
 * fragment. setNode has to run before the view is created, because onCreateView and onViewCreated
 * skip the skeleton and the WebView while model is null. Loads requested before a WebView exists
 * wait in pendingUrlToLoad, and the end of buildWebView issues them. A renderer crash either
 * rebuilds the WebView at once or, while the screen is not visible, is deferred through
 * pendingRendererRecovery until onHiddenChanged or onResume runs.
 */
package com.galvevio.ap1775567649.views;

import android.annotation.SuppressLint;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewCompat;

import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressBridgeController;
import com.galvevio.ap1775567649.controllers.AppressScreenController;
import com.galvevio.ap1775567649.controllers.AppressStatusBarController;
import com.galvevio.ap1775567649.models.AppressConstants;
import com.galvevio.ap1775567649.models.AppressScreenModel;
import com.galvevio.ap1775567649.models.AppressScreenNode;
import com.galvevio.ap1775567649.services.AppressConfigService;
import com.galvevio.ap1775567649.services.AppressFileChooserService;
import com.galvevio.ap1775567649.services.AppressGeolocationService;
import com.galvevio.ap1775567649.services.AppressGoogleAuthService;
import com.galvevio.ap1775567649.services.AppressHapticService;
import com.galvevio.ap1775567649.services.AppressNetworkService;
import com.galvevio.ap1775567649.services.AppressSlaveJSService;

public class AppressScreenView extends Fragment {

    /**
     * Null until buildWebView runs, and null again after a renderer teardown or onDestroyView, so
     * every use here checks it first.
     */
    public WebView  webView;
    public AppressScreenModel  model;
    public AppressScreenController   controller;
    /**
     * Placeholder helper owned by this fragment: added over the root in onCreateView and
     * showSkeleton, removed by hideSkeleton.
     */
    private AppressSkeletonView skeletonHelper = new AppressSkeletonView();
    private AppressSpinnerView spinnerHelper   = new AppressSpinnerView();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Either the SwipeRefreshLayout or a plain FrameLayout. It is created once per fragment view
     * and reused when buildWebView runs again after a renderer crash, so only the WebView inside
     * it is replaced.
     */
    private ViewGroup webContainer;

    public ActivityResultLauncher<Intent> googleSignInLauncher;

    /**
     * Nothing in this class sets it to true; both renderer-recovery branches set it back to false.
     */
    public boolean hasLoadedUrl          = false;

    /**
     * Set to true by loadUrl and forceFreshLoadUrl on the calling thread before the load is
     * posted, and never cleared in this class.
     */
    public boolean isProgrammaticLoad    = false;
    /**
     * Holds only the latest URL requested while there is no WebView, because each new request
     * overwrites it. buildWebView reads it and clears it.
     */
    private String  pendingUrlToLoad     = null;

    public boolean swipeBackEnabled      = false;

    public boolean showInlineProgress    = false;

    /**
     * Declared volatile so that a write made on one thread is seen by reads on another; this class
     * never reads it.
     */
    public volatile String expectedInlineUrl   = null;

    /**
     * Set when a crash is handled while the screen is hidden. Whichever of onHiddenChanged or
     * onResume first sees the screen shown clears it, so the deferred rebuild runs once.
     */
    private boolean pendingRendererRecovery    = false;

    public boolean hasCompletedFirstLoad = false;

    public boolean ignoreNextPageFinish = false;

    public String menuPosition = null;

    public String backButtonContext = null;

    public LinkInterceptor linkInterceptor = null;

    public interface LinkInterceptor {
        boolean intercept(String url);
    }

    /**
     * When set, a pull-to-refresh hands all the work to this listener and leaves the refresh
     * indicator spinning; hideSkeleton is the method here that stops it.
     */
    public Runnable onPullRefreshListener = null;

    /**
     * A non-empty menuPosition takes priority over the model id. For example, menuPosition "left"
     * gives "slave_menu_left" even when model.id is set. With neither value available the result
     * is "".
     */
    public String getSourceViewIdentifier() {
        if (menuPosition != null && !menuPosition.isEmpty()) return "slave_menu_" + menuPosition;
        if (model != null && model.id != null) return model.id;
        return "";
    }

    /**
     * Cleared in onDestroyView, unlike onFirstPaintOnce.
     */
    public Runnable onDidFinishLoadOnce = null;

    public Runnable onFirstPaintOnce = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is registered in onCreate because registerForActivityResult has to be
        // called before the fragment is started. Results are forwarded under the sign-in request
        // code.
        googleSignInLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> AppressGoogleAuthService.getInstance()
                        .handleActivityResult(AppressGoogleAuthService.REQUEST_CODE_SIGN_IN, result.getResultCode(), result.getData())
        );
    }

    /**
     * node.controller must be non-null, because bind is called on it straight away. Call this
     * before the view is created so that onCreateView sees the model.
     */
    public void setNode(AppressScreenNode node) {
        this.model = node.model;
        this.controller = node.controller;
        this.controller.bind(this);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Built in code rather than inflated. It becomes getView(), which later methods cast to
        // FrameLayout.
        FrameLayout root = new FrameLayout(requireContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (model != null) {
            // A null or empty hex falls back to white, and parseColorSafe is also given white as
            // its fallback for text it cannot parse.
            String bgHex = (model.backgroundColorHex != null && !model.backgroundColorHex.isEmpty()) ? model.backgroundColorHex : "#ffffff";
            int bg = AppressConfigService.parseColorSafe(bgHex, "#ffffff");
            root.setBackgroundColor(bg);
            // The skeleton is shown before the WebView exists. The web container is later inserted
            // at index 0, which keeps it underneath the skeleton.
            skeletonHelper.ensureView(requireActivity(), root);
        }
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same guards are repeated inside buildWebView, because recoverFromRendererDeath calls
        // it directly.
        if (getContext() == null || getActivity() == null || !isAdded()) return;
        if (model == null) return;
        buildWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void buildWebView() {
        if (getContext() == null || getActivity() == null || !isAdded()) return;
        if (model == null) return;

        // Each call makes a new WebView; callers remove and destroy any old one before calling.
        webView = new WebView(requireContext());
        CookieManager cm = CookieManager.getInstance();
        // Third-party cookie acceptance is a per-WebView setting, so it is applied again on every
        // rebuild.
        cm.setAcceptThirdPartyCookies(webView, true);
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Transparent, so the root's model background shows until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT);

        // The container exists only once per view, so a rebuild after a crash skips this block and
        // just adds the new WebView to it.
        if (webContainer == null) {

            if (model.pullToRefresh) {
                SwipeRefreshLayout srl = new SwipeRefreshLayout(requireContext());
                srl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                srl.setBackgroundColor(Color.TRANSPARENT);
                srl.setColorSchemeColors(Color.parseColor("#2563eb"));
                // With a listener set, the listener owns the refresh. Without one, the page
                // reloads and the indicator stops at once instead of waiting for the load.
                srl.setOnRefreshListener(() -> {
                    AppressHapticService.impact(srl);
                    if (onPullRefreshListener != null) { onPullRefreshListener.run(); }
                    else if (webView != null) { webView.reload(); srl.setRefreshing(false); }
                });
                swipeRefreshLayout = srl;
                webContainer = srl;
            } else {
                FrameLayout fl = new FrameLayout(requireContext());
                fl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                fl.setBackgroundColor(Color.TRANSPARENT);
                webContainer = fl;
            }

            // buildWebView runs after onCreateView has returned, so getView here is the root
            // FrameLayout made there.
            FrameLayout rootView = (FrameLayout) getView();
            if (rootView != null) {
                // Index 0 keeps the container below the skeleton and any cover layers added to the
                // root later.
                rootView.addView(webContainer, 0);
            }
        }

        webContainer.addView(webView);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setGeolocationEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);

        // Called only after webView is assigned, because the method returns early when webView is
        // null.
        applyCachePolicyForCurrentState();

        webView.setLongClickable(false);
        String existingUA = s.getUserAgentString();
        // The suffix is added to the default agent of a brand-new WebView, so rebuilds do not
        // repeat it.
        s.setUserAgentString(existingUA + " " + AppressAppController.userAgentSuffix);

        // Captured for the User-Agent header of the queued load at the end of this method.
        String fullUA = s.getUserAgentString();

        // The controller handles page navigation events, so it must have been set through setNode.
        webView.setWebViewClient(controller);

        // The bridge object is exposed to page JavaScript before any load, so the first page can
        // already call it.
        webView.addJavascriptInterface(new AppressBridgeController.SlaveBridgeHandler(this), AppressConstants.NATIVE_BRIDGE_NAME);
        try {
            // Document-start injection is used only when the WebView supports it; otherwise none
            // of these scripts are added.
            if (androidx.webkit.WebViewFeature.isFeatureSupported(androidx.webkit.WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // Converts the status bar height from pixels to dp for the CSS script; for
                // example, 72 px at density 3.0 gives 24.
                int statusBarH    = Math.round(AppressStatusBarController.getStatusBarHeight(getActivity()) / getActivity().getResources().getDisplayMetrics().density);
                String cachedCss = AppressAppController.cachedAppCss;

                // The origin rule "*" allows the scripts to run on every origin.
                java.util.Set<String> allFrames = new java.util.HashSet<>();
                allFrames.add("*");

                // Scripts are registered in array order. Null or empty results are skipped.
                String[] scripts = {
                        AppressSlaveJSService.appCssJS(statusBarH, cachedCss),
                        AppressSlaveJSService.viewportLockJS(),
                        AppressSlaveJSService.coreSlaveJS(AppressAppController.appId),
                        AppressSlaveJSService.pagePaintedJS(),
                        AppressSlaveJSService.authOverlayJS(),
                        AppressSlaveJSService.authNudgeJS(),
                        AppressSlaveJSService.linkInterceptJS(),
                        AppressSlaveJSService.qrScannerInterceptJS(),
                        AppressSlaveJSService.scrollTrackerJS(),
                        AppressSlaveJSService.notificationRealtimeJS(),
                        AppressSlaveJSService.prefetchOnVisibleJS(),
                        AppressSlaveJSService.nestedScrollGuardJS(),
                };
                for (String js : scripts) {
                    if (js != null && !js.isEmpty())
                        WebViewCompat.addDocumentStartJavaScript(webView, js, allFrames);
                }
            }
        } catch (Exception ignored) {}

        // Enabling multiple windows makes window.open and target links reach onCreateWindow below.
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {

            // Progress is forwarded to the router only while showInlineProgress is on.
            @Override public void onProgressChanged(WebView view, int newProgress) {
                if (showInlineProgress && AppressAppController.router != null) {
                    AppressAppController.router.updateInlineProgress(newProgress, AppressScreenView.this);
                }
            }

            @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // A null message counts as empty text, and matching is done on the lower-cased
                // text, so "Cancelled" also matches.
                String msgLower = message == null ? "" : message.toLowerCase();
                if (msgLower.contains("user canceled")
                        || msgLower.contains("12501")
                        || msgLower.contains("cancelled")) {
                    result.confirm(); // swallow cancellation alerts silently
                    return true;
                }
                // Any other alert shows a native dialog. OK confirms and a back-press cancels, and
                // page JavaScript stays blocked until one of them happens.
                new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }

            // OK confirms, while Cancel or a back-press cancels, so the page's confirm() returns
            // false in both of those cases.
            @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }

            @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // The input field starts with the page's default value. OK returns whatever was
                // typed, and Cancel or back returns null to the page.
                final android.widget.EditText input = new android.widget.EditText(getActivity());
                input.setText(defaultValue);
                new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setView(input)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm(input.getText().toString()))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }

            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                AppressGeolocationService.handlePermissionRequest(getActivity(), origin, cb);
            }

            @Override public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> callback, FileChooserParams params) {
                return AppressFileChooserService.getInstance().launch(callback, params);
            }

            @Override public void onPermissionRequest(PermissionRequest request) {
                AppressFileChooserService.getInstance().handleWebPermissionRequest(request);
            }

            // The target link comes from the hit test of the tapped element. With no link, no
            // window is created. With a link, the router handles the URL and false is still
            // returned, so the WebView opens no new window and resultMsg is never sent.
            @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
                android.webkit.WebView.HitTestResult hr = view.getHitTestResult();
                String href = (hr != null) ? hr.getExtra() : null;
                if (href == null || href.isEmpty()) return false;

                if (AppressAppController.router != null)
                    AppressAppController.router.handleUrlRouting(href, null, false);
                return false;
            }

            @Override public boolean onConsoleMessage(android.webkit.ConsoleMessage msg) {
                if (msg == null) return false;
                // Formats a message as source, line, a dash and the message. Returning false keeps
                // the WebView's default console handling as well.
                String text = msg.sourceId() + ":" + msg.lineNumber() + " — " + msg.message();
                switch (msg.messageLevel()) {
                    case ERROR:   android.util.Log.e("AppressWebView", text); break;
                    case WARNING: android.util.Log.w("AppressWebView", text); break;
                    default:      android.util.Log.d("AppressWebView", text); break;
                }
                return false;
            }
        });

        // Cleared before loading, so a later rebuild does not load the same URL a second time.
        if (pendingUrlToLoad != null) {
            String urlToLoad  = pendingUrlToLoad;
            pendingUrlToLoad  = null;
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            headers.put("User-Agent", fullUA);

            webView.loadUrl(urlToLoad, headers);
        }
    }

    /**
     * Posts the work to the UI thread. The screen counts as visible only if it is added, not
     * hidden, and laid out with a non-zero width and height.
     */
    public void recoverFromRendererDeath() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {

            android.view.View fragView = getView();
            boolean fragmentVisible = isAdded()
                    && !isHidden()
                    && fragView != null
                    && fragView.getWidth() > 0
                    && fragView.getHeight() > 0;

            if (fragmentVisible) {

                // The live URL is read before the WebView is destroyed, so that the rebuilt
                // WebView reopens the page the user was on.
                String liveUrl = null;
                if (webView != null) {
                    try { liveUrl = webView.getUrl(); } catch (Exception ignored) {}
                    try { webView.stopLoading(); } catch (Exception ignored) {}
                    // Detached from its parent before destroy; a view that is still attached would
                    // stay in the container's hierarchy.
                    ViewGroup parent = (ViewGroup) webView.getParent();
                    if (parent != null) parent.removeView(webView);
                    try { webView.destroy(); } catch (Exception ignored) {}
                    webView = null;
                }

                // A renderer that died before committing a page reports no URL or about:blank, so
                // a URL already queued, else the model URL, is reloaded instead.
                if (liveUrl == null || liveUrl.isEmpty() || "about:blank".equals(liveUrl)) {
                    // For example, a live URL of "about:blank" with no pending URL falls back to
                    // model.url. If the model is null as well, nothing is loaded.
                    liveUrl = pendingUrlToLoad != null ? pendingUrlToLoad : (model != null) ? model.url : null;
                }

                // buildWebView picks this up as its queued load, and a null value leaves the new
                // WebView empty.
                pendingUrlToLoad = liveUrl;
                // Reset so that the reloaded page is handled as a first load again.
                hasLoadedUrl = false;
                hasCompletedFirstLoad = false;
                buildWebView();
            } else {
                // Not visible: tear down now and rebuild once the screen is shown.
                pendingRendererRecovery = true;
                if (webView != null) {
                    try { webView.stopLoading(); } catch (Exception ignored) {}
                    ViewGroup parent = (ViewGroup) webView.getParent();
                    if (parent != null) parent.removeView(webView);
                    try { webView.destroy(); } catch (Exception ignored) {}
                    webView = null;
                }
                // This branch does not read the live URL, so the deferred rebuild opens a queued
                // URL if there is one, else model.url.
                if (pendingUrlToLoad == null) {
                    pendingUrlToLoad = (model != null) ? model.url : null;
                }
                hasLoadedUrl = false;
                hasCompletedFirstLoad = false;
            }
        });
    }

    /**
     * Does nothing on screens built without pullToRefresh, because swipeRefreshLayout stays null
     * for them.
     */
    public void setSwipeRefreshEnabled(boolean enabled) {
        if (swipeRefreshLayout == null || getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            if (swipeRefreshLayout != null) swipeRefreshLayout.setEnabled(enabled);
        });
    }

    /**
     * One call clears every loading indicator: the skeleton, the pill spinner and the refresh
     * indicator.
     */
    public void hideSkeleton() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            skeletonHelper.hide(getActivity());
            hidePillSpinner();
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
        });
    }

    /**
     * getView is read inside the posted task, at the moment it runs on the UI thread.
     */
    public void showSkeleton() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            FrameLayout root = (FrameLayout) getView();
            skeletonHelper.ensureView(getActivity(), root);
        });
    }

    /**
     * With no WebView or activity the URL is only queued and isProgrammaticLoad is left unchanged.
     * If the URL string equals the current URL exactly, the page is reloaded instead of loaded
     * again.
     */
    public void loadUrl(String url) {
        if (webView == null || getActivity() == null) {
            pendingUrlToLoad = url;
            return;
        }

        isProgrammaticLoad = true;

        getActivity().runOnUiThread(() -> {
            applyCachePolicyForCurrentState();

            String currentUrl = webView.getUrl();
            if (currentUrl != null && currentUrl.equals(url)) {
                webView.reload();
                return;
            }

            // The User-Agent header repeats the agent set in buildWebView, suffix included.
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            headers.put("User-Agent", webView.getSettings().getUserAgentString());
            webView.loadUrl(url, headers);
        });
    }

    /**
     * Unlike loadUrl, this always issues a new load, even for the current URL. It adds no-cache
     * request headers, while the WebView cache mode still follows the current network state.
     */
    public void forceFreshLoadUrl(String url) {
        if (webView == null || getActivity() == null) {
            pendingUrlToLoad = url;
            return;
        }
        isProgrammaticLoad = true;
        getActivity().runOnUiThread(() -> {
            applyCachePolicyForCurrentState();

            java.util.Map<String, String> headers = new java.util.HashMap<>();
            headers.put("User-Agent", webView.getSettings().getUserAgentString());
            headers.put("Cache-Control", "no-cache");
            headers.put("Pragma", "no-cache");
            webView.loadUrl(url, headers);
        });
    }

    /**
     * With no WebView this does nothing; unlike the load methods, it queues nothing.
     */
    public void reload() {
        if (webView == null || getActivity() == null) return;
        getActivity().runOnUiThread(() -> webView.reload());
    }

    /**
     * Adds views without posting to the UI thread, so call it from that thread.
     */
    public void showPillSpinner() {
        FrameLayout root = (FrameLayout) getView();
        if (getActivity() != null && root != null)
            spinnerHelper.showPillSpinner(getActivity(), root);
    }

    public void hidePillSpinner() {
        if (getActivity() != null)
            spinnerHelper.hidePillSpinner(getActivity());
    }

    /**
     * Bitmap view of the previous page, shown only during a forward slide and removed when the
     * slide ends.
     */
    private View transitionSnapshot = null;
    private View transitionDim      = null;

    @SuppressLint("ObjectAnimatorBinding")
    public void animateForwardTransition() {
        if (webView == null || getView() == null || getContext() == null || webContainer == null) return;

        FrameLayout root = (FrameLayout) getView();
        int width = root.getWidth();

        Bitmap bitmap;
        try {
            // The current page is drawn over white. A zero width or height makes createBitmap
            // throw, and the slide then runs without a snapshot.
            bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas bc = new Canvas(bitmap);
            bc.drawColor(Color.WHITE);
            webView.draw(bc);
        } catch (Exception ignored) {
            bitmap = null;
        }

        if (bitmap != null) {
            ImageView snapshotView = new ImageView(requireContext());
            snapshotView.setImageBitmap(bitmap);
            snapshotView.setScaleType(ImageView.ScaleType.FIT_XY);
            snapshotView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Inserted at the container's index, so the snapshot sits directly beneath the
            // container.
            root.addView(snapshotView, root.indexOfChild(webContainer));
            transitionSnapshot = snapshotView;
        }

        // The tag lets removeTransitionCover and removeTransitionCoverNow find this layer again.
        // It is added last, so it sits above everything else in the root.
        FrameLayout pushLayer = new FrameLayout(requireContext());
        pushLayer.setTag("transition_cover");
        String bgHex = (model != null && model.backgroundColorHex != null && !model.backgroundColorHex.isEmpty())
                ? model.backgroundColorHex : "#ffffff";
        pushLayer.setBackgroundColor(AppressConfigService.parseColorSafe(bgHex, "#ffffff"));
        pushLayer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(pushLayer);

        // A separate skeleton instance, so hideSkeleton does not take it off the cover; it goes
        // away only when the cover is removed.
        new AppressSkeletonView().ensureView(requireActivity(), pushLayer);

        // Safety timeout: drop the cover if nothing else has removed it. A later transition's
        // cover is left to its own timeout.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            if (pushLayer.getParent() != null) removeTransitionCoverNow();
        }, 4000);

        // Both views are moved off-screen before the animation starts, so no frame shows them at
        // their final position early.
        webContainer.setTranslationX(width);
        pushLayer.setTranslationX(width);

        AnimatorSet set = new AnimatorSet();
        java.util.List<android.animation.Animator> anims = new java.util.ArrayList<>();
        anims.add(ObjectAnimator.ofFloat(webContainer, "translationX", width, 0f));
        anims.add(ObjectAnimator.ofFloat(pushLayer,    "translationX", width, 0f));
        if (transitionSnapshot != null) {
            // The snapshot moves 30% of the width to the left while fading to 60% opacity; at a
            // width of 1080 it ends at -324.
            anims.add(ObjectAnimator.ofFloat(transitionSnapshot, "translationX", 0f, -width * 0.3f));
            anims.add(ObjectAnimator.ofFloat(transitionSnapshot, "alpha", 1f, 0.6f));
        }
        set.playTogether(anims);
        set.setDuration(300);
        set.setInterpolator(new DecelerateInterpolator());
        // Only the snapshot is cleaned up when the slide ends; the cover stays until it is
        // removed.
        set.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(android.animation.Animator a) {
                clearTransitionSnapshot();
            }
        });
        set.start();
    }

    /**
     * Fades the first view found with the tag over 150 ms, then removes it from the root.
     */
    public void removeTransitionCover() {
        if (getView() == null || getActivity() == null) return;
        FrameLayout root = (FrameLayout) getView();
        View cover = root.findViewWithTag("transition_cover");
        if (cover != null) {
            cover.animate().alpha(0f).setDuration(150)
                    .withEndAction(() -> root.removeView(cover))
                    .start();
        }
    }

    /**
     * Removes the cover at once with no fade, for the timeout and for tab switches.
     */
    public void removeTransitionCoverNow() {
        if (getView() == null) return;
        FrameLayout root = (FrameLayout) getView();
        View cover = root.findViewWithTag("transition_cover");
        if (cover != null) root.removeView(cover);
    }

    public void clearTransitionSnapshot() {
        if (transitionSnapshot != null && getView() != null) {
            FrameLayout root = (FrameLayout) getView();
            root.removeView(transitionSnapshot);
            transitionSnapshot = null;
        }
        if (transitionDim != null && getView() != null) {
            FrameLayout root = (FrameLayout) getView();
            root.removeView(transitionDim);
            transitionDim = null;
        }
        // Setting the translation back to zero puts the container in place even if the slide
        // stopped before it finished.
        if (webContainer != null) {
            webContainer.setTranslationX(0f);
        }
    }

    /**
     * Clears every transform left by a slide, including a vertical offset, and asks for a new
     * layout so the screen shows correctly after a tab switch.
     */
    public void resetInnerTransformsForTabSwitch() {

        clearTransitionSnapshot();

        removeTransitionCoverNow();

        if (webContainer != null) {
            webContainer.setTranslationX(0f);
            webContainer.setTranslationY(0f);
        }

        if (skeletonHelper != null) {
            skeletonHelper.resetTransformsAndRequestLayout();
        }

        View fragView = getView();
        if (fragView != null) fragView.requestLayout();
    }

    public void applyCachePolicyForCurrentState() {
        if (webView == null) return;
        // A null model counts as offline-enabled. The cache-first mode applies only when the
        // device is offline and offline use is enabled; every other case uses the default mode.
        boolean offlineEnabled = model == null || model.offline;
        boolean isOnline       = AppressNetworkService.getInstance().isOnline();

        if (!isOnline && offlineEnabled) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The deferred recovery runs when a hidden screen is shown again.
        if (!hidden && pendingRendererRecovery) {
            pendingRendererRecovery = false;
            recoverFromRendererDeath();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers screens that come back through a resume rather than a visibility change.
        if (pendingRendererRecovery && !isHidden()) {
            pendingRendererRecovery = false;
            recoverFromRendererDeath();
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            try { webView.stopLoading(); } catch (Exception ignored) {}
            // Stops the page and blanks it, then clears history before destroy, so the old page
            // leaves no history behind.
            try { webView.loadUrl("about:blank"); } catch (Exception ignored) {}
            try { webView.clearHistory(); }          catch (Exception ignored) {}

            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);

            try { webView.destroy(); } catch (Exception ignored) {}
            webView = null;
        }

        // The containers belong to the destroyed view; a recreated view builds its own.
        webContainer          = null;
        swipeRefreshLayout    = null;
        // A new view gets no controller unless setNode is called again.
        controller            = null;
        onPullRefreshListener = null;
        onDidFinishLoadOnce   = null;

        super.onDestroyView();
    }
}
