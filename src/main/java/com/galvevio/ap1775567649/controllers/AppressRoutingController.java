/*
 * Builds and drives the navigation surface of a WebView-based app from a JSON config. bootstrap
 * stacks frame layers (a swipe root, an app container with the tab fragment host, the bottom bar,
 * a dimming backdrop, a standalone screen container, a thin progress bar, and optional left and
 * right drawers), then creates one fragment per bar item and shows the default tab. Links pass
 * through handleUrlRouting, which sends file URLs to a download prompt, foreign hosts to an in-app
 * browser or a system intent, tab URLs to navigateToTab, and everything else onto a stack of
 * pushed standalone screens. Push, pop, root switching, drawer and swipe handlers all read and
 * write the same state: tabScreens, activeTabIndex and activeTabNode, activeScreenStack, the saved
 * per-root stacks and currentRootId. bootstrap must run before the other methods, and
 * teardownAppLayout undoes what it built.
 */
package com.galvevio.ap1775567649.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.galvevio.ap1775567649.models.AppressScreenModel;
import com.galvevio.ap1775567649.models.AppressScreenNode;
import com.galvevio.ap1775567649.services.AppressAdsService;
import com.galvevio.ap1775567649.services.AppressConfigService;
import com.galvevio.ap1775567649.services.AppressCssVariableResolver;
import com.galvevio.ap1775567649.services.AppressDownloadService;
import com.galvevio.ap1775567649.services.AppressHapticService;
import com.galvevio.ap1775567649.services.AppressNetworkController;
import com.galvevio.ap1775567649.services.AppressPrefetchCache;
import com.galvevio.ap1775567649.views.AppressBottomNavView;
import com.galvevio.ap1775567649.views.AppressInAppBrowserView;
import com.galvevio.ap1775567649.views.AppressLoadingOverlayView;
import com.galvevio.ap1775567649.views.AppressScreenView;
import com.galvevio.ap1775567649.views.AppressSideMenuView;
import com.galvevio.ap1775567649.views.AppressSwipeInterceptLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppressRoutingController {

    /**
     * Host activity. Most methods return early unless it is an AppCompatActivity, because every
     * screen is a fragment managed through its support FragmentManager.
     */
    public Activity activity;

    // UI Components
    public List<AppressScreenNode> tabScreens = new ArrayList<>();
    /**
     * Set in bootstrap to true only when the config's enabled flag (default true) holds and the
     * bar has at least one item. After a pop empties the stack, the bar is shown again only when
     * this is true.
     */
    public boolean bottomNavEnabled = true;

    /**
     * Null when the bar is disabled and after teardown, so every caller checks it before use.
     */
    public AppressBottomNavView bottomNavView;

    // Standalone Screen Stack
    public Map<String, AppressScreenNode> standaloneScreenPool = new HashMap<>();
    /**
     * The last element is the visible standalone screen. The element at size-2 is the screen under
     * it, and when the stack has one entry the active tab is under it. Push, pop and the
     * swipe-back gesture all follow this rule.
     */
    public List<AppressScreenNode> activeScreenStack = new ArrayList<>();


    /**
     * URLs for which pushStandaloneScreen skips prefetch polling. Each entry is removed by the
     * next push that loads that URL, so it takes effect only once.
     */
    public java.util.Set<String> skipPollUrls = java.util.Collections.synchronizedSet(new java.util.HashSet<>()); 
    /**
     * Prefetch state per URL, consumed by pushStandaloneScreen: "completed" allows a 120 ms cache
     * poll, "inflight" or "queued" allow 1500 ms, and a missing or other value means one cache
     * check with no polling.
     */
    public java.util.Map<String, String> prefetchStateForUrl = java.util.Collections.synchronizedMap(new java.util.HashMap<>());

    /**
     * -1 until the first navigateToTab call. That call uses -1 to tell that no tab was active and
     * that bootstrap left tab 0 visible.
     */
    public int activeTabIndex = -1;
    /**
     * The node for the tab at activeTabIndex. Its root view is the one moved aside by pushes and
     * the swipe-back gesture when the stack has one screen.
     */
    public AppressScreenNode activeTabNode;
    /** The last indicators a page sent, given again to the bar after it rebuilds. */
    public JSONObject lastIndicators;
    /**
     * The bar rebuilds itself when CSS variables resolve, which makes every tab inactive and hides
     * its badges. Registered after the bar's own listener, so it runs after the rebuild.
     */
    private final Runnable restoreBottomNavState = () -> {
        if (bottomNavView == null) return;
        // Runs after the bar rebuilds, so the current selection and badges are put back on the new
        // bar.
        bottomNavView.setActiveTab(activeTabIndex);
        if (lastIndicators != null) bottomNavView.updateIndicators(lastIndicators);
    };

    // Root-based subscreen stack isolation.
    public String currentRootId = "tab_0";
    /**
     * Standalone stacks saved per root id ("tab_N", "configured_<id>" or "ephroot_<id>"). Only
     * switchToRootPreserving fills this map, and only when the bar stays visible over subscreens,
     * so a tab can be left and re-entered with its pushed screens intact.
     */
    private final Map<String, List<AppressScreenNode>> rootSubscreenStacks = new HashMap<>();

    // Main App Container layers
    public FrameLayout globalRootFrame;
    /**
     * Holds the tabs, bar, backdrop, standalone container and progress bar. The drawers slide it
     * horizontally by setting its translationX.
     */
    public FrameLayout appContainer;

    // Screen content holder
    public FrameLayout fragmentContainer;
    /**
     * Generated in bootstrap. Every tab fragment is added into the view with this id.
     */
    public int fragmentContainerId;
    /**
     * Vertical holder for the optional shadow strip, the optional top border and the bar. Its
     * layout changes drive the bottom margins of the content containers and of the progress bar.
     */
    public LinearLayout navContainer;
    /**
     * Read when a tab is tapped, to tell menu-toggle items apart from ordinary tabs.
     */
    public JSONArray bottomNavItems;
    /**
     * When true, the bar is stacked above the standalone container so it stays visible over pushed
     * screens, and switching roots saves stacks instead of discarding them.
     */
    public boolean bottomNavShowOnSubscreen = false;
    /**
     * A swipe-intercept layout that hosts every standalone fragment. It is GONE while the stack is
     * empty and made VISIBLE on push.
     */
    public FrameLayout standaloneContainer;
    public int standaloneContainerId;
    /**
     * Black view between the tabs and the standalone container. Its alpha runs from 0 to 0.25 to
     * dim whatever lies under a pushed screen.
     */
    public View standaloneBackdrop;
    /**
     * Determinate bar pinned to the top edge of the bottom bar. Only the visible screen's load
     * progress drives it.
     */
    public ProgressBar inlineProgressBar;

    // Side Menu
    public AppressSideMenuView sideMenuView;
    public AppressSideMenuView rightMenuView;
    /**
     * Set when an edge swipe closed an open drawer instead of opening one. The rest of that
     * gesture is swallowed until UP or CANCEL clears the flag.
     */
    private boolean edgeSwipeOppositeCloseFired = false;

    /**
     * Only stores the activity. No views exist until bootstrap runs.
     */
    public AppressRoutingController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Tear down all UI components and screens managed by this controller.
     */
    public void teardownAppLayout() {
        // Without an AppCompatActivity, fm is null. Views are then only detached and WebViews
        // destroyed, with no fragment removal.
        androidx.fragment.app.FragmentManager fm = activity instanceof AppCompatActivity
                ? ((AppCompatActivity) activity).getSupportFragmentManager() : null;
        // One transaction collects the fragment removals from steps 1 to 4 and is committed once
        // afterwards.
        androidx.fragment.app.FragmentTransaction transaction = fm != null ? fm.beginTransaction() : null;

        // 1. Remove all tab screen views from the fragment container
        for (AppressScreenNode node : tabScreens) {
            // The root view is detached from its parent right away, so it disappears before the
            // fragment transaction is committed.
            if (node.view != null && node.view.getView() != null) {
                View v = node.view.getView();
                if (v.getParent() instanceof ViewGroup) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
            }
            if (transaction != null && node.view != null && node.view.isAdded()) {
                transaction.remove(node.view);
            }
            // Stop and destroy WebView
            if (node.view != null && node.view.webView != null) {
                // stopLoading and destroy are wrapped so a failing WebView does not stop the rest
                // of the teardown.
                try {
                    node.view.webView.stopLoading();
                    node.view.webView.destroy();
                } catch (Exception ignored) {}
            }
        }
        tabScreens.clear();

        // 2. Remove active standalone stack views
        for (AppressScreenNode node : activeScreenStack) {
            if (node.view != null && node.view.getView() != null) {
                View v = node.view.getView();
                if (v.getParent() instanceof ViewGroup) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
            }
            if (transaction != null && node.view != null && node.view.isAdded()) {
                transaction.remove(node.view);
            }
            if (node.view != null && node.view.webView != null) {
                try { node.view.webView.stopLoading(); node.view.webView.destroy(); } catch (Exception ignored) {}
            }
        }
        activeScreenStack.clear();
        // Saved stacks hold fragments tagged "standalone_<id>", which the tag sweep in step 4
        // removes from the fragment manager.
        rootSubscreenStacks.clear();

        // 3. Remove standalone pool views
        for (AppressScreenNode node : standaloneScreenPool.values()) {
            if (transaction != null && node.view != null && node.view.isAdded()) {
                transaction.remove(node.view);
            }
            if (node.view != null && node.view.webView != null) {
                try { node.view.webView.stopLoading(); node.view.webView.destroy(); } catch (Exception ignored) {}
            }
        }
        standaloneScreenPool.clear();

        // 4. Remove any remaining appress fragments from fragment manager
        if (fm != null) {
            // Sweeps the fragment manager for screen fragments whose tag marks them as tabs,
            // standalone screens or menus. This catches fragments the manager still holds that the
            // lists above did not reference.
            for (androidx.fragment.app.Fragment frag : fm.getFragments()) {
                if (frag instanceof AppressScreenView) {
                    String tag = frag.getTag();
                    if (tag != null && (tag.startsWith("tab_") || tag.startsWith("standalone_") || tag.startsWith("appress_menu_"))) {
                        AppressScreenView v = (AppressScreenView) frag;
                        if (v.webView != null) {
                            try {
                                v.webView.stopLoading();
                                v.webView.destroy();
                            } catch (Exception ignored) {}
                        }
                        transaction.remove(frag);
                    }
                }
            }
        }

        if (transaction != null) {
            // commitAllowingStateLoss lets teardown go ahead even after the activity has saved its
            // state, when a plain commit would throw.
            transaction.commitAllowingStateLoss();
        }

        // 5. Remove all root-level UI views from the view hierarchy
        if (bottomNavView != null && bottomNavView.getParent() instanceof ViewGroup) {
            ((ViewGroup) bottomNavView.getParent()).removeView(bottomNavView);
        }
        bottomNavView = null;
        // The resolver listener is removed along with the bar, so later CSS updates no longer
        // reach a discarded bar.
        AppressCssVariableResolver.getInstance().removeListener(restoreBottomNavState);

        if (sideMenuView != null && sideMenuView.getParent() instanceof ViewGroup) {
            ((ViewGroup) sideMenuView.getParent()).removeView(sideMenuView);
        }
        sideMenuView = null;

        if (rightMenuView != null && rightMenuView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rightMenuView.getParent()).removeView(rightMenuView);
        }
        rightMenuView = null;

        if (standaloneBackdrop != null && standaloneBackdrop.getParent() instanceof ViewGroup) {
            ((ViewGroup) standaloneBackdrop.getParent()).removeView(standaloneBackdrop);
        }
        standaloneBackdrop = null;

        if (fragmentContainer != null && fragmentContainer.getParent() instanceof ViewGroup) {
            ((ViewGroup) fragmentContainer.getParent()).removeView(fragmentContainer);
        }
        fragmentContainer = null;

        if (inlineProgressBar != null && inlineProgressBar.getParent() instanceof ViewGroup) {
            ((ViewGroup) inlineProgressBar.getParent()).removeView(inlineProgressBar);
        }
        inlineProgressBar = null;

        // 6. Remove the app container and root frame from the activity
        if (appContainer != null && appContainer.getParent() instanceof ViewGroup) {
            ((ViewGroup) appContainer.getParent()).removeView(appContainer);
        }
        appContainer = null;

        if (globalRootFrame != null && globalRootFrame.getParent() instanceof ViewGroup) {
            ((ViewGroup) globalRootFrame.getParent()).removeView(globalRootFrame);
        }
        globalRootFrame = null;

        // An empty root id matches no "tab_N" id, so the next switchToRoot call is not skipped as
        // a switch to the same root.
        currentRootId = "";
    }

    /**
     * Builds the layer tree in z-order. fragmentContainer comes first, then navContainer (unless
     * it stays on subscreens), backdrop, standalone container, navContainer (if it stays on
     * subscreens) and the progress bar; the drawers go into globalRootFrame above appContainer. A
     * container that is not a FrameLayout makes the call do nothing. Drawer swipe setup runs after
     * the drawers exist, and tab creation runs last because it needs fragmentContainerId and the
     * bar.
     */
    public void bootstrap(ViewGroup container, JSONObject config) {
        if (!(container instanceof FrameLayout)) return;

        // 1. Root swipe layer
        {
            // The outermost layer intercepts edge swipes. setupSideMenuSwipe later sets its edges
            // and listener for the drawers.
            AppressSwipeInterceptLayout rootLayer = new AppressSwipeInterceptLayout(activity);
            container.addView(rootLayer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            globalRootFrame = rootLayer;
        }

        // 2. Main App Container Layer (screens + bottom nav)
        appContainer = new FrameLayout(activity);
        globalRootFrame.addView(appContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Fragment Container
        fragmentContainer = new FrameLayout(activity);
        fragmentContainerId = View.generateViewId();
        fragmentContainer.setId(fragmentContainerId);

        // Bottom Navigation Setup
        navContainer = new LinearLayout(activity);
        navContainer.setOrientation(LinearLayout.VERTICAL);

        // "bottom_navigation" is preferred, with "footer" as a fallback. When neither key exists,
        // an empty object gives default values.
        JSONObject bottomNav = config.has("bottom_navigation") 
                ? config.optJSONObject("bottom_navigation") 
                : (config.has("footer") ? config.optJSONObject("footer") : new JSONObject());

        JSONArray footerItems = bottomNav.optJSONArray("items");
        if (footerItems == null) footerItems = new JSONArray();
        // Example: "enabled" true with an empty "items" array gives false, so no bar and no tabs
        // are created.
        bottomNavEnabled = AppressConfigService.parseBool(bottomNav, "enabled", true) && footerItems.length() > 0;

        String footerSurfaceColor = bottomNav.optString("background_color", "#ffffff");
        // Colour strings go through parseColorSafe with white as the fallback.
        int navColor = AppressConfigService.parseColorSafe(footerSurfaceColor, "#ffffff");
        navContainer.setBackgroundColor(navColor);

        if (bottomNavEnabled) {
            // Shadow opacity defaults to 0.10. The value is read through String.valueOf, so
            // numbers and numeric strings both parse; a parse failure keeps the default.
            float shadowOpacity = 0.10f;
            if (bottomNav.has("shadow_opacity")) {
                try { shadowOpacity = Float.parseFloat(String.valueOf(bottomNav.opt("shadow_opacity"))); } catch (Exception ignored) {}
            }
            if (shadowOpacity > 0) {
                float shadowRadiusDp = 4f;
                if (bottomNav.has("shadow_radius")) {
                    try { shadowRadiusDp = Float.parseFloat(String.valueOf(bottomNav.opt("shadow_radius"))); } catch (Exception ignored) {}
                }
                if (shadowRadiusDp > 0) {
                    View shadowLine = new View(activity);
                    String shadowHex = bottomNav.optString("shadow_color", "#000000");
                    int sc = AppressConfigService.parseColorSafe(shadowHex, "#000000");
                    // The alpha is opacity × 255, truncated. For example, 0.10 gives 25 (25.5
                    // truncated), over the RGB of shadow_color.
                    int shadowSolid = android.graphics.Color.argb((int) (shadowOpacity * 255),
                            android.graphics.Color.red(sc), android.graphics.Color.green(sc), android.graphics.Color.blue(sc));
                    // Soft gradient from transparent to the shadow color simulates a top shadow
                    android.graphics.drawable.GradientDrawable sd = new android.graphics.drawable.GradientDrawable(
                            android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{android.graphics.Color.TRANSPARENT, shadowSolid});
                    shadowLine.setBackground(sd);
                    // The strip is twice the shadow radius in dp, converted to px. For example,
                    // the default 4 dp at density 2.75 gives 4 × 2 × 2.75 = 22 px.
                    int shadowH = (int)(shadowRadiusDp * 2.0f * activity.getResources().getDisplayMetrics().density);
                    navContainer.addView(shadowLine, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, shadowH));
                }
            }
        }

        // border_top_size is in dp and defaults to 0, which adds no border line. A value of 1 at
        // density 3.0 gives a 3 px line.
        float borderTopSize = 0f;
        if (bottomNav.has("border_top_size")) {
            try { borderTopSize = Float.parseFloat(String.valueOf(bottomNav.opt("border_top_size"))); } catch (Exception ignored) {}
        }
        if (borderTopSize > 0f && bottomNavEnabled) {
            View navBorder = new View(activity);
            navBorder.setBackgroundColor(AppressConfigService.parseColorSafe(bottomNav.optString("border_top_color", "#E5E7EB"), "#E5E7EB"));
            navContainer.addView(navBorder, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int)(borderTopSize * activity.getResources().getDisplayMetrics().density)));
        }

        // Stored so the tap listener reads the items at tap time rather than capturing them.
        bottomNavItems = footerItems;

        if (bottomNavEnabled) {
            bottomNavView = new AppressBottomNavView(activity, config, footerItems);
            // A "menu_toggle" item opens a drawer instead of switching tabs: menu_target "right"
            // opens the right drawer, and any other value opens the left one. All other indices go
            // to navigateToTab.
            bottomNavView.setOnTabTappedListener((index) -> {
                JSONArray currentItems = bottomNavItems;
                JSONObject item = currentItems != null ? currentItems.optJSONObject(index) : null;
                if (item != null && "menu_toggle".equals(item.optString("type"))) {
                    String menuTarget = item.optString("menu_target", "left");
                    if ("right".equals(menuTarget)) openRightMenu();
                    else openSideMenu();
                    return;
                }
                navigateToTab(index, null);
            });
            navContainer.addView(bottomNavView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            AppressCssVariableResolver.getInstance().addListener(restoreBottomNavState);
        } else {
            bottomNavView = null;
            // With the bar disabled, the holder is GONE, so its layout listener sets the content
            // margins to 0.
            navContainer.setVisibility(View.GONE);
        }

        // Standalone Screen Stack Container
        AppressSwipeInterceptLayout standaloneSwipeLayer = new AppressSwipeInterceptLayout(activity);
        // Standalone screens live in their own swipe layer, whose listener below drives the back
        // gesture. It stays GONE until the first push.
        standaloneContainer = standaloneSwipeLayer;
        standaloneContainerId = View.generateViewId();
        standaloneContainer.setId(standaloneContainerId);
        standaloneContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        standaloneContainer.setVisibility(View.GONE);

        bottomNavShowOnSubscreen = AppressConfigService.parseBool(bottomNav, "show_on_subscreen", false);

        FrameLayout.LayoutParams tabParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The tab host fills the container. Its bottom margin is kept equal to the visible bar
        // height by the layout listener below.
        appContainer.addView(fragmentContainer, tabParams);

        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        navParams.gravity = Gravity.BOTTOM;

        // In this mode the bar is added below the backdrop and standalone container, so pushed
        // screens cover it.
        if (!bottomNavShowOnSubscreen) {
            appContainer.addView(navContainer, navParams);
        }

        if (!bottomNavEnabled) {
            tabParams.bottomMargin = 0;
            fragmentContainer.setLayoutParams(tabParams);
        }

        // Dynamic margin adjustment when navContainer layout or visibility changes (e.g. during slide-to-hide)
        navContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The margin equals the visible part of the bar: height minus translationY, floored at
            // 0, or 0 when the bar is not VISIBLE. Example: a 168 px bar slid down 60 px gives a
            // 108 px margin.
            int height = bottom - top;
            int translationY = (int)v.getTranslationY();
            int visibleHeight = Math.max(0, height - translationY);
            int newMargin = v.getVisibility() == View.VISIBLE ? visibleHeight : 0;
            if (fragmentContainer != null) {
                ViewGroup.LayoutParams params = fragmentContainer.getLayoutParams();
                if (params instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) params;
                    // setLayoutParams is called only when the value changes. An unconditional call
                    // would request a new layout from inside every layout pass.
                    if (flp.bottomMargin != newMargin) {
                        flp.bottomMargin = newMargin;
                        fragmentContainer.setLayoutParams(flp);
                    }
                }
            }
        });

        // The backdrop is added after the tabs and before the standalone container, so it dims
        // only the tab beneath a pushed screen.
        standaloneBackdrop = new View(activity);
        standaloneBackdrop.setBackgroundColor(android.graphics.Color.BLACK);
        standaloneBackdrop.setAlpha(0f);
        appContainer.addView(standaloneBackdrop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams subParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        appContainer.addView(standaloneContainer, subParams);

        // The bar is added after the standalone container so it draws on top. A second listener
        // gives the standalone container the same bottom margin, so pushed screens end at the
        // bar's top edge.
        if (bottomNavShowOnSubscreen) {
            appContainer.addView(navContainer, navParams);
            navContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int height = bottom - top;
                int translationY = (int)v.getTranslationY();
                int visibleHeight = Math.max(0, height - translationY);
                int newMargin = v.getVisibility() == View.VISIBLE ? visibleHeight : 0;
                if (standaloneContainer != null) {
                    ViewGroup.LayoutParams params = standaloneContainer.getLayoutParams();
                    if (params instanceof FrameLayout.LayoutParams) {
                        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) params;
                        if (flp.bottomMargin != newMargin) {
                            flp.bottomMargin = newMargin;
                            standaloneContainer.setLayoutParams(flp);
                        }
                    }
                }
            });
        }

        // Horizontal bar with a 0 to 100 range. It starts transparent and GONE, and
        // updateInlineProgress reveals it.
        inlineProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        inlineProgressBar.setMax(100);
        inlineProgressBar.setProgress(0);
        inlineProgressBar.setIndeterminate(false);
        // Uses the bar's primary colour when a bar exists, and a fixed blue otherwise.
        int progressColor = bottomNavView != null ? bottomNavView.primaryColor : android.graphics.Color.parseColor("#2563eb");
        inlineProgressBar.setProgressTintList(android.content.res.ColorStateList.valueOf(progressColor));
        inlineProgressBar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.TRANSPARENT));
        inlineProgressBar.setAlpha(0f);
        inlineProgressBar.setVisibility(View.GONE);

        // 1.5 dp, but at least 2 px. Example: density 1.0 gives 1 px, raised to 2; density 3.0
        // gives 4 px.
        int progressBarHeight = Math.max(2, (int)(1.5f * activity.getResources().getDisplayMetrics().density));
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, progressBarHeight);
        // Bottom gravity plus a bottom margin equal to the bar height places the progress line on
        // the bar's top edge.
        progressParams.gravity = Gravity.BOTTOM;
        appContainer.addView(inlineProgressBar, progressParams);

        // Keeps the progress line above the bar as the bar slides. When the bar is hidden, the
        // line is reset and hidden at once, matching the early exit in updateInlineProgress.
        navContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (inlineProgressBar == null) return;
            int height = bottom - top;
            int translationY = (int)v.getTranslationY();
            int visibleHeight = Math.max(0, height - translationY);
            boolean isHidden = v.getVisibility() != View.VISIBLE;
            int targetMargin = isHidden ? 0 : visibleHeight;
            ViewGroup.LayoutParams params = inlineProgressBar.getLayoutParams();
            if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) params;
                if (flp.bottomMargin != targetMargin) {
                    flp.bottomMargin = targetMargin;
                    inlineProgressBar.setLayoutParams(flp);
                }
                if (isHidden && inlineProgressBar.getVisibility() != View.GONE) {
                    inlineProgressBar.animate().cancel();
                    inlineProgressBar.setAlpha(0f);
                    inlineProgressBar.setProgress(0);
                    inlineProgressBar.setVisibility(View.GONE);
                }
            }
        });

        // Standalone layer swipe-back
        standaloneSwipeLayer.setEdgeFraction(0.10f);
        // Swipe-back for the top standalone screen. It declines the gesture when the stack is
        // empty or the top screen has no view yet, so no event is consumed.
        standaloneSwipeLayer.setSwipeListener(event -> {
            if (activeScreenStack.isEmpty()) return false;
            AppressScreenNode topNode = activeScreenStack.get(activeScreenStack.size() - 1);
            View topView = topNode.view.getView();
            if (topView == null) return false;
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    // During a drag, x is clamped to [0, width] and the top screen follows the
                    // finger. The screen under it moves from -30% of the width to 0, and the
                    // backdrop alpha falls from 0.25 to 0. Example: width 1080 and x 540 give
                    // fraction 0.5, a parent offset of -162 px and alpha 0.125.
                    float x = Math.max(0, Math.min(event.getX(), screenWidth));
                    topView.setTranslationX(x);
                    float fraction = x / (float)screenWidth;
                    View parentView = null;
                    if (activeScreenStack.size() >= 2) parentView = activeScreenStack.get(activeScreenStack.size() - 2).view.getView();
                    else if (activeTabNode != null) parentView = activeTabNode.view.getView();
                    if (parentView != null) parentView.setTranslationX(-screenWidth * 0.30f * (1f - fraction));
                    if (standaloneBackdrop != null) standaloneBackdrop.setAlpha(0.25f * (1f - fraction));
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    float x = event.getX();
                    // A release past 35% of the width (378 px on 1080) finishes the pop: the
                    // screen slides out in 200 ms, then popStandaloneScreen(true) runs without its
                    // own animation. A shorter drag springs back in 150 ms to the resting pushed
                    // layout.
                    if (x > screenWidth * 0.35f) {
                        topView.animate().translationX(screenWidth).setDuration(200).withEndAction(() -> popStandaloneScreen(true)).start();
                        View parentView = null;
                        if (activeScreenStack.size() >= 2) parentView = activeScreenStack.get(activeScreenStack.size() - 2).view.getView();
                        else if (activeTabNode != null) parentView = activeTabNode.view.getView();
                        if (parentView != null) parentView.animate().translationX(0).setDuration(200).start();
                        if (standaloneBackdrop != null) standaloneBackdrop.animate().alpha(0f).setDuration(200).start();
                    } else {
                        topView.animate().translationX(0).setDuration(150).start();
                        View parentView = null;
                        if (activeScreenStack.size() >= 2) parentView = activeScreenStack.get(activeScreenStack.size() - 2).view.getView();
                        else if (activeTabNode != null) parentView = activeTabNode.view.getView();
                        if (parentView != null) parentView.animate().translationX(-screenWidth * 0.30f).setDuration(150).start();
                        if (standaloneBackdrop != null) standaloneBackdrop.animate().alpha(0.25f).setDuration(150).start();
                    }
                    return true;
                }
            }
            // Other actions, such as DOWN, are not consumed here.
            return false;
        });

        JSONObject sideMenuConfig = config.optJSONObject("side_menu");
        // A left drawer needs its enabled flag and an app_screens entry with role "menu". The
        // first such entry's url is written into the side_menu config object before the view is
        // built. With no url, no drawer is created.
        if (sideMenuConfig != null && AppressConfigService.parseBool(sideMenuConfig, "enabled", false)) {
            JSONArray appScreens = config.optJSONArray("app_screens");
            String menuUrl = "";
            if (appScreens != null) {
                for (int i = 0; i < appScreens.length(); i++) {
                    JSONObject s = appScreens.optJSONObject(i);
                    if (s != null && "menu".equals(s.optString("role"))) {
                        menuUrl = s.optString("url", "");
                        break;
                    }
                }
            }
            if (!menuUrl.isEmpty()) {
                try { sideMenuConfig.put("url", menuUrl); } catch (Exception ignored) {}
                sideMenuView = new AppressSideMenuView(activity, sideMenuConfig);
                // When the drawer closes, the app content slides back to 0 over the drawer's
                // animation time.
                sideMenuView.setOnCloseListener(() -> animateAppContent(0f, sideMenuView.getAnimationMs()));
                
                // A link tap closes the drawer, then routes with forceNewRoot set, so a standalone
                // destination starts a new root instead of stacking on the current one.
                sideMenuView.setOnLinkTapListener(url -> {
                    if (sideMenuView != null && sideMenuView.isOpen()) {
                        sideMenuView.close();
                    }
                    activity.runOnUiThread(() -> {
                        handleUrlRouting(url, null, true);
                    });
                });
                // During a pan, content moves by drawer width × progress, negated for a
                // right-positioned drawer. Example: a 300 px drawer at progress 0.5 shifts content
                // 150 px.
                sideMenuView.setOnPanTranslationListener(progress -> {
                    if (sideMenuView != null && appContainer != null) {
                        float baseValue = "right".equals(sideMenuView.getPosition()) ? -sideMenuView.getDrawerWidthPx() : sideMenuView.getDrawerWidthPx();
                        appContainer.setTranslationX(baseValue * progress);
                    }
                });
                
                // The drawers are added to globalRootFrame after appContainer, so they draw above
                // all app content.
                globalRootFrame.addView(sideMenuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                sideMenuView.loadMenu(false);
            }
        }

        JSONObject rightMenuConfig = config.optJSONObject("right_menu");
        // Same setup as the left drawer, matched by role "right_menu" and forced to position
        // "right".
        if (rightMenuConfig != null && AppressConfigService.parseBool(rightMenuConfig, "enabled", false)) {
            JSONArray appScreens = config.optJSONArray("app_screens");
            String menuUrl = "";
            if (appScreens != null) {
                for (int i = 0; i < appScreens.length(); i++) {
                    JSONObject s = appScreens.optJSONObject(i);
                    if (s != null && "right_menu".equals(s.optString("role"))) {
                        menuUrl = s.optString("url", "");
                        break;
                    }
                }
            }
            if (!menuUrl.isEmpty()) {
                try { rightMenuConfig.put("url", menuUrl); rightMenuConfig.put("position", "right"); } catch (Exception ignored) {}
                rightMenuView = new AppressSideMenuView(activity, rightMenuConfig);
                rightMenuView.setOnCloseListener(() -> animateAppContent(0f, rightMenuView.getAnimationMs()));
                
                rightMenuView.setOnLinkTapListener(url -> {
                    if (rightMenuView != null && rightMenuView.isOpen()) {
                        rightMenuView.close();
                    }
                    activity.runOnUiThread(() -> {
                        handleUrlRouting(url, null, true);
                    });
                });
                rightMenuView.setOnPanTranslationListener(progress -> {
                    if (rightMenuView != null && appContainer != null) {
                        // The right drawer always pushes content to the left, so the offset is
                        // negated.
                        appContainer.setTranslationX(-rightMenuView.getDrawerWidthPx() * progress);
                    }
                });
                
                globalRootFrame.addView(rightMenuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                rightMenuView.loadMenu(false);
            }
        }

        // Must run after both drawers are built, since it enables edge swiping only for drawers
        // that exist and allow it.
        setupSideMenuSwipe();
        generateTabScreens(config, footerItems);
    }

    /**
     * Creates one tab fragment per bar item, including menu-toggle items, so a bar index always
     * equals a tabScreens index. All fragments are added in one transaction, and then the
     * configured default tab is shown.
     */
    private void generateTabScreens(JSONObject config, JSONArray footerItems) {
        if (!(activity instanceof AppCompatActivity)) return;
        androidx.fragment.app.FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();

        JSONArray appScreens = config.optJSONArray("app_screens");
        if (appScreens == null) appScreens = new JSONArray();

        for (int index = 0; index < footerItems.length(); index++) {
            JSONObject item = footerItems.optJSONObject(index);
            JSONObject sc = null;
            // A "screen" item's screen_id is looked up among app_screens by "_id". Non-screen
            // items and unresolved ids use the item itself as the screen config.
            if ("screen".equals(item.optString("type")) && item.has("screen_id")) {
                String screenId = item.optString("screen_id");
                for (int j = 0; j < appScreens.length(); j++) {
                    JSONObject screenData = appScreens.optJSONObject(j);
                    if (screenData != null && screenId.equals(screenData.optString("_id"))) {
                        sc = screenData;
                        break;
                    }
                }
            }
            if (sc == null) sc = item;

            // The url comes from the screen config, then from the item, then falls back to empty.
            // The id comes from "_id", then "id", then "view_<index>".
            String url = sc.optString("url", item.optString("url", ""));
            String id = sc.optString("_id", sc.optString("id", "view_" + index));
            String role = sc.optString("role", "");

            // Tab defaults differ from standalone ones: reload_on_click false, always_reload
            // false, preload false and offline true. The role "home" is the one that marks the
            // default tab.
            AppressScreenModel model = new AppressScreenModel(
                    id,
                    url,
                    role,
                    true,
                    AppressConfigService.parseBool(sc, "reload_on_click", false),
                    AppressConfigService.parseBool(sc, "always_reload", false),
                    sc.optString("screen_type", "new_screen"),
                    AppressConfigService.isScreenPullToRefresh(sc, config),
                    true,
                    AppressConfigService.getScreenBackgroundColor(sc, config),
                    "home".equals(role),
                    AppressConfigService.parseBool(sc, "preload", false),
                    AppressConfigService.parseBool(sc, "offline", true)
            );

            AppressScreenController controller = new AppressScreenController();
            // A fragment the manager already holds under "tab_<index>" is reused. Only new
            // fragments are added to the transaction, so none is added twice.
            AppressScreenView fragment = (AppressScreenView) fm.findFragmentByTag("tab_" + index);
            boolean isNewFragment = false;
            if (fragment == null) { fragment = new AppressScreenView(); isNewFragment = true; }

            // The root id ties the tab to the "tab_N" ids used by switchToRoot and
            // popStandaloneScreen.
            model.isRoot = true;
            model.rootId = "tab_" + index;
            AppressScreenNode node = new AppressScreenNode(model, fragment, controller);
            // Tabs disable swipe-back; only standalone screens can be swiped away.
            fragment.swipeBackEnabled = false;
            fragment.setNode(node);
            tabScreens.add(node);

            if (isNewFragment) transaction.add(fragmentContainerId, fragment, "tab_" + index);
            // Only tab 0 is left visible here. navigateToTab then shows the configured default
            // tab, and hides tab 0 if it is another.
            if (index != 0) transaction.hide(fragment);
        }
        transaction.commitAllowingStateLoss();

        if (!tabScreens.isEmpty()) {
            JSONObject globalCfg = AppressAppController.globalConfig != null ? AppressAppController.globalConfig : new JSONObject();
            // The default index comes from the app-wide global config rather than the config
            // passed in.
            int targetIndex = AppressConfigService.parseDefaultBottomNavIndex(globalCfg);
            // With activeTabIndex still -1 this counts as a tab change, so the tab loads without a
            // slide animation.
            navigateToTab(targetIndex, null);

            Runnable kickBgPreload = () -> {
                // Each tab that qualifies shows its skeleton and is queued through the network
                // controller, with a load action that captures its URL and view.
                for (int i = 0; i < tabScreens.size(); i++) {
                    AppressScreenNode n = tabScreens.get(i);
                    if (i == targetIndex) continue;
                    // Background preloading skips the target tab, tabs without preload, and tabs
                    // that have already loaded. It runs at normal priority.
                    if (!n.model.preload || n.view.hasLoadedUrl) continue;
                    String url = n.model.url;
                    final AppressScreenView v = n.view;
                    if (v != null) {
                        v.showSkeleton();
                    }
                    enqueueScreenLoad(v, AppressNetworkController.PRIORITY_NORMAL,
                            "bootstrap-preload-tab[" + i + "] " + url, () -> v.loadUrl(url));
                }
            };

            // While the first screen is still loading, the preload is installed as
            // onFirstScreenReady, replacing any earlier callback. Otherwise it runs now.
            if (AppressAppController.isFirstScreenLoading) {
                AppressAppController.onFirstScreenReady = kickBgPreload;
            } else {
                kickBgPreload.run();
            }
        }
    }

    /**
     * Shows the tab at index, ignoring indexes out of range. loadUrl, when not null, is a specific
     * URL to open in that tab. The method updates the bar, slides the old and new tabs with a
     * fragment show and a posted animation, decides whether to load, and then updates the active
     * tab, root and WebView pause state.
     */
    public void navigateToTab(int index, String loadUrl) {
        if (index < 0 || index >= tabScreens.size()) return;

        AppressScreenNode node = tabScreens.get(index);
        boolean tabChanged = (index != activeTabIndex);
        // A higher index slides in from the right. With activeTabIndex at -1, every index counts
        // as forward.
        boolean isForward = index > activeTabIndex;

        if (bottomNavView != null) {
            bottomNavView.setActiveTab(index);
            if (tabChanged) bottomNavView.resetSlideState();
        }

        ImageView outgoingSubscreenSnap = null;
        // When the bar stays over subscreens and a stack is visible, the standalone container is
        // drawn into a bitmap ImageView at the same position. The image then slides away while
        // switchToRoot hides the real fragments. The bar is brought to the front so it stays above
        // the image.
        if (tabChanged && bottomNavShowOnSubscreen && !activeScreenStack.isEmpty() && standaloneContainer != null && standaloneContainer.getVisibility() == View.VISIBLE) {
            int w = standaloneContainer.getWidth(), h = standaloneContainer.getHeight();
            if (w > 0 && h > 0 && standaloneContainer.getParent() instanceof ViewGroup) {
                try {
                    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    standaloneContainer.draw(new Canvas(bmp));
                    ViewGroup parent = (ViewGroup) standaloneContainer.getParent();
                    outgoingSubscreenSnap = new ImageView(activity);
                    outgoingSubscreenSnap.setImageBitmap(bmp);
                    FrameLayout.LayoutParams snapParams = new FrameLayout.LayoutParams(w, h);
                    parent.addView(outgoingSubscreenSnap, snapParams);
                    outgoingSubscreenSnap.setX(standaloneContainer.getX());
                    outgoingSubscreenSnap.setY(standaloneContainer.getY());
                    if (navContainer != null) navContainer.bringToFront();
                } catch (Exception e) { outgoingSubscreenSnap = null; }
            }
        }

        if (activity instanceof AppCompatActivity) {
            androidx.fragment.app.FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
            AppressScreenView oldFragment = null;
            // There is an old fragment only when the tab changes and the previous index is valid.
            // On the first call it is missing, so the new tab appears without a slide.
            if (activeTabIndex >= 0 && activeTabIndex < tabScreens.size() && tabChanged) {
                oldFragment = tabScreens.get(activeTabIndex).view;
            }
            if (tabChanged && oldFragment != null) {
                final int widthPx = activity.getResources().getDisplayMetrics().widthPixels;
                final View newRoot = node.view.getView();
                if (newRoot != null) {
                    // The new root is placed off-screen before the show transaction, so it does
                    // not flash at 0 before the posted animation starts.
                    newRoot.setTranslationX(isForward ? widthPx : -widthPx);
                }
                node.view.resetInnerTransformsForTabSwitch();
                oldFragment.resetInnerTransformsForTabSwitch();
            }
            transaction.show(node.view);
            // The first navigation has no old tab, but bootstrap left tab 0 visible.
            if (activeTabIndex < 0 && index != 0) transaction.hide(tabScreens.get(0).view);
            transaction.commitAllowingStateLoss();
            if (tabChanged && oldFragment != null) {
                final AppressScreenView oldViewToHide = oldFragment;
                final ImageView finalOutgoingSubscreenSnap = outgoingSubscreenSnap;
                // Posted so the show transaction has run and the views exist. By then
                // switchToRoot, called later in this method, has already updated activeScreenStack
                // for the new root.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    final View newRoot = node.view.getView();
                    final View oldRoot = oldViewToHide.getView();
                    // If either root view is missing, there is no animation. The old tab is hidden
                    // unless it has become active again, and the snapshot is removed.
                    if (newRoot == null || oldRoot == null) {
                        if (activeTabNode == null || activeTabNode.view != oldViewToHide) {
                            androidx.fragment.app.FragmentTransaction t = fm.beginTransaction();
                            t.hide(oldViewToHide);
                            t.commitAllowingStateLoss();
                        }
                        if (finalOutgoingSubscreenSnap != null && finalOutgoingSubscreenSnap.getParent() instanceof ViewGroup) {
                            ((ViewGroup) finalOutgoingSubscreenSnap.getParent()).removeView(finalOutgoingSubscreenSnap);
                        }
                        return;
                    }
                    final int widthPx = activity.getResources().getDisplayMetrics().widthPixels;
                    newRoot.setTranslationX(isForward ? widthPx : -widthPx);
                    oldRoot.setTranslationX(0f);
                    // Over 250 ms the new root moves from ±width to 0 while the old one moves from
                    // 0 to ∓width. Example, forward on 1080 px: new 1080 → 0, old 0 → -1080.
                    android.animation.ObjectAnimator anim1 = android.animation.ObjectAnimator.ofFloat(newRoot, "translationX", isForward ? widthPx : -widthPx, 0f);
                    android.animation.ObjectAnimator anim2 = android.animation.ObjectAnimator.ofFloat(oldRoot, "translationX", 0f, isForward ? -widthPx : widthPx);
                    android.animation.AnimatorSet animSet = new android.animation.AnimatorSet();
                    animSet.playTogether(anim1, anim2);
                    animSet.setDuration(250);
                    animSet.setInterpolator(new android.view.animation.DecelerateInterpolator());
                    animSet.addListener(new android.animation.AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(android.animation.Animator a) {
                            // The old tab is hidden only after the slide ends, so both roots stay
                            // visible during the animation. The check skips this step if the
                            // activity has been destroyed in the meantime, or if a later tap has
                            // made the old tab the active one again.
                            if (!activity.isDestroyed() && (activeTabNode == null || activeTabNode.view != oldViewToHide)) {
                                androidx.fragment.app.FragmentTransaction t = fm.beginTransaction();
                                t.hide(oldViewToHide);
                                t.commitAllowingStateLoss();
                            }
                        }
                    });
                    animSet.start();
                    // The snapshot follows the old tab off-screen, is removed when the slide ends,
                    // and the bar is raised again.
                    if (finalOutgoingSubscreenSnap != null) {
                        android.animation.ObjectAnimator snapAnim = android.animation.ObjectAnimator.ofFloat(finalOutgoingSubscreenSnap, "translationX", 0f, isForward ? -widthPx : widthPx);
                        snapAnim.setDuration(250);
                        snapAnim.setInterpolator(new android.view.animation.DecelerateInterpolator());
                        snapAnim.addListener(new android.animation.AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(android.animation.Animator a) {
                                if (finalOutgoingSubscreenSnap.getParent() instanceof ViewGroup) {
                                    ((ViewGroup) finalOutgoingSubscreenSnap.getParent()).removeView(finalOutgoingSubscreenSnap);
                                }
                                if (navContainer != null) navContainer.bringToFront();
                            }
                        });
                        snapAnim.start();
                    }
                    // If the incoming root brought back a saved stack, its container slides in
                    // with the tab.
                    if (bottomNavShowOnSubscreen && !activeScreenStack.isEmpty() && standaloneContainer != null) {
                        standaloneContainer.setTranslationX(isForward ? widthPx : -widthPx);
                        android.animation.ObjectAnimator standAnim = android.animation.ObjectAnimator.ofFloat(standaloneContainer, "translationX", isForward ? widthPx : -widthPx, 0f);
                        standAnim.setDuration(250);
                        standAnim.setInterpolator(new android.view.animation.DecelerateInterpolator());
                        standAnim.start();
                    }
                });
            }
        }

        if (tabChanged) {
            // A page that has already loaded is told it is shown again through an
            // appress:screen_activated window event.
            if (node.view.hasLoadedUrl && node.view.webView != null) {
                node.view.webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('appress:screen_activated'));", null);
            }
            String targetUrl = loadUrl != null ? loadUrl : node.model.url;
            
            if (targetUrl != null && !targetUrl.isEmpty()) {
                // A load happens when an explicit URL was given, when the tab always reloads, or
                // when it has never loaded. Tabs never loaded use forceFreshLoadUrl. Example: the
                // first visit to a tab that was not preloaded takes the forceFreshLoadUrl branch.
                if (loadUrl != null || node.model.alwaysReload || !node.view.hasLoadedUrl) {
                    node.view.showSkeleton();
                    if (!node.view.hasLoadedUrl) {
                        node.view.forceFreshLoadUrl(targetUrl);
                    } else {
                        node.view.loadUrl(targetUrl);
                    }
                }
            } else {
                // A tab with no URL (for example a screen_id matching no screen) only logs and
                // hides its skeleton.
                Log.w("AppressRouter", "navigateToTab: empty URL for tab=" + index + " (orphaned screen_id reference)");
                node.view.hideSkeleton();
            }
        } else {
            // Tapping the active tab: an explicit URL forces a fresh load behind the pill spinner.
            // Otherwise, with reloadOnClick, a pushed stack is popped to the root, or else the
            // tab's own URL reloads. Without either, the tap does nothing.
            if (loadUrl != null && !loadUrl.isEmpty()) {
                node.view.showPillSpinner();
                node.view.forceFreshLoadUrl(loadUrl);
            } else if (node.model.reloadOnClick) {
                AppressHapticService.tap(node.view.getView());
                if (!activeScreenStack.isEmpty()) {
                    popToRoot();
                } else {
                    node.view.showPillSpinner();
                    node.view.loadUrl(node.model.url);
                }
            }
        }

        // The active tab is updated before switchToRoot, because switchToRoot resets the
        // translation of activeTabNode's root.
        int prevTabIndex = activeTabIndex;
        activeTabIndex = index;
        activeTabNode = node;
        if (prevTabIndex != index) {
            switchToRoot("tab_" + index);
            if (prevTabIndex >= 0 && prevTabIndex < tabScreens.size()) {
                // The previous tab's WebView is paused and the new one resumed; exceptions are
                // ignored.
                android.webkit.WebView prevWv = tabScreens.get(prevTabIndex).view.webView;
                if (prevWv != null) { try { prevWv.onPause(); } catch (Exception ignored) {} }
            }
            if (node.view.webView != null) { try { node.view.webView.onResume(); } catch (Exception ignored) {} }
        }
    }

    /**
     * Queues loadAction at the given tier under the label, with a cancel action that stops the
     * WebView. The view's onDidFinishLoadOnce is wrapped so the next finished load marks the task
     * done and then runs the hook that was there before. view must not be null, because its hook
     * is read directly.
     */
    AppressNetworkController.Task enqueueScreenLoad(AppressScreenView view, int tier, String labelPrefix, Runnable loadAction) {
        AppressNetworkController.Task task = AppressNetworkController.getInstance().enqueue(tier, labelPrefix, loadAction, () -> {
            if (view != null && view.webView != null) view.webView.stopLoading();
        });
        final Runnable existing = view.onDidFinishLoadOnce;
        view.onDidFinishLoadOnce = () -> {
            AppressNetworkController.getInstance().markDone(task);
            if (existing != null) existing.run();
        };
        return task;
    }

    /**
     * Clears the WebView cache and drops every standalone screen, including the pool and saved
     * stacks. It closes the drawers, marks tabs unloaded, shows the default tab without animation
     * and loads it at urgent priority. The other screens preload after the default tab's first
     * paint, or after 15 s. The menus are reloaded, and a pending cold-restart overlay is hidden.
     */
    public void forceReloadAllScreensForAuthChange() {
        if (!(activity instanceof AppCompatActivity)) return;

        try {
            android.webkit.WebView clearWebView = null;
            // WebView's clearCache applies to the cache shared by the app's WebViews, so one
            // instance is enough. The first tab's WebView is used when present; otherwise a
            // temporary one is created and destroyed.
            if (tabScreens != null && !tabScreens.isEmpty() && tabScreens.get(0).view != null && tabScreens.get(0).view.webView != null) {
                clearWebView = tabScreens.get(0).view.webView;
            }
            if (clearWebView != null) {
                final android.webkit.WebView finalWv = clearWebView;
                finalWv.post(() -> { try { finalWv.clearCache(true); } catch (Exception ignored) {} });
            } else {
                android.webkit.WebView tempWv = new android.webkit.WebView(activity);
                tempWv.clearCache(true);
                tempWv.destroy();
            }
        } catch (Exception ignored) {}

        androidx.fragment.app.FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction txn = fm.beginTransaction();

        // Standalone fragments are removed from all three places they can be held: the live stack,
        // the pool and the saved per-root stacks. Pooled WebViews are stopped first.
        for (AppressScreenNode n : activeScreenStack) {
            if (n.view != null && n.view.isAdded()) txn.remove(n.view);
        }
        for (AppressScreenNode n : standaloneScreenPool.values()) {
            if (n.view != null) {
                if (n.view.webView != null) { try { n.view.webView.stopLoading(); } catch (Exception ignored) {} }
                if (n.view.isAdded()) txn.remove(n.view);
            }
        }
        for (List<AppressScreenNode> saved : rootSubscreenStacks.values()) {
            for (AppressScreenNode n : saved) {
                if (n.view != null && n.view.isAdded()) txn.remove(n.view);
            }
        }
        txn.commitAllowingStateLoss();

        activeScreenStack.clear();
        standaloneScreenPool.clear();
        rootSubscreenStacks.clear();
        // The root is first reset to the current tab, and set to the default tab further on.
        currentRootId = "tab_" + Math.max(0, activeTabIndex);

        if (standaloneContainer != null) standaloneContainer.setVisibility(View.GONE);
        if (standaloneBackdrop != null) standaloneBackdrop.setAlpha(0f);
        if (navContainer != null && bottomNavEnabled) navContainer.setVisibility(View.VISIBLE);
        if (appContainer != null) appContainer.setTranslationX(0f);
        if (sideMenuView != null) sideMenuView.forceClose();
        if (rightMenuView != null) rightMenuView.forceClose();

        for (AppressScreenNode n : tabScreens) {
            View root = n.view.getView();
            if (root != null) root.setTranslationX(0f);
        }

        for (AppressScreenNode n : tabScreens) {
            // Tabs still loading are flagged to ignore their next page-finish and then stopped.
            if (n.view != null && n.view.webView != null && n.view.webView.getProgress() < 100) {
                n.view.ignoreNextPageFinish = true; 
                n.view.webView.stopLoading();
            }
        }

        for (int i = 0; i < tabScreens.size(); i++) {
            AppressScreenNode n = tabScreens.get(i);
            if (n.view == null) continue;
            // The default tab is reset separately below and loaded at urgent priority. Every other
            // tab is only marked unloaded here, and the background preloads reload them later.
            if (!n.model.isDefault) {
                n.view.showSkeleton();
                n.view.hasLoadedUrl = false;
                n.view.hasCompletedFirstLoad = false;
            }
        }

        // Falls back to the first tab when no tab is marked default
        int defaultIdx = 0;
        for (int i = 0; i < tabScreens.size(); i++) {
            if (tabScreens.get(i).model.isDefault) { defaultIdx = i; break; }
        }
        // When there are no tabs, defaultIdx stays 0, which equals the size, so the method returns
        // here after the reset.
        if (defaultIdx >= tabScreens.size()) return;

        // The switch to the default tab uses a plain hide and show with no slide. switchToRoot is
        // not needed because all stacks were cleared above.
        if (activeTabIndex != defaultIdx) {
            androidx.fragment.app.FragmentTransaction txn2 = fm.beginTransaction();
            if (activeTabIndex >= 0 && activeTabIndex < tabScreens.size()) {
                txn2.hide(tabScreens.get(activeTabIndex).view);
            }
            txn2.show(tabScreens.get(defaultIdx).view);
            txn2.commitAllowingStateLoss();
            activeTabIndex = defaultIdx;
            activeTabNode = tabScreens.get(defaultIdx);
            if (bottomNavView != null) bottomNavView.setActiveTab(defaultIdx);
            View activeRoot = tabScreens.get(defaultIdx).view.getView();
            if (activeRoot != null) activeRoot.setTranslationX(0f);
        }
        currentRootId = "tab_" + defaultIdx;

        AppressScreenNode defNode = tabScreens.get(defaultIdx);
        defNode.view.hasLoadedUrl = false;
        defNode.view.hasCompletedFirstLoad = false;
        defNode.view.showSkeleton();

        // The one-element array is a flag shared by the first-paint hook and the 15 s timer, so
        // preloading runs once. Example: first paint at 3 s starts the preloads, and the timer at
        // 15 s finds the flag set and does nothing.
        final boolean[] kicked = { false };
        final int defIdx = defaultIdx;
        final Runnable kickPreloads = () -> {
            if (kicked[0]) return;
            kicked[0] = true;
            kickBackgroundPreload(defIdx);
        };
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            if (kicked[0]) return;
            kicked[0] = true;
            kickBackgroundPreload(defIdx);
        }, 15000);
        // onFirstPaintOnce is replaced, not chained.
        defNode.view.onFirstPaintOnce = kickPreloads;

        final AppressScreenView defView = defNode.view;
        final String defUrl = defNode.model.url;
        // The default tab is loaded fresh at urgent priority, ahead of the normal-priority
        // preloads.
        enqueueScreenLoad(defView, AppressNetworkController.PRIORITY_URGENT,
                "auth-cascade-default " + defUrl,
                () -> defView.forceFreshLoadUrl(defUrl));

        // A menu is reset and reloaded only when it has a non-blank URL.
        if (sideMenuView != null && sideMenuView.getMenuUrl() != null && !sideMenuView.getMenuUrl().trim().isEmpty()) {
            sideMenuView.resetForAuthChange();
            sideMenuView.loadMenu(true);
        }
        if (rightMenuView != null && rightMenuView.getMenuUrl() != null && !rightMenuView.getMenuUrl().trim().isEmpty()) {
            rightMenuView.resetForAuthChange();
            rightMenuView.loadMenu(true);
        }

        // Posted, so the overlay is hidden only after this pass, and only when the pending flag is
        // set; the flag is cleared first.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (AppressColdRestartController.isOverlayPending) {
                AppressColdRestartController.isOverlayPending = false;
                if (activity != null) AppressLoadingOverlayView.hide(activity);
            }
        });
    }

    /**
     * Queues a fresh load at normal priority for every tab except activeIdx, and for every screen
     * then in the standalone pool. After an auth reset, the pool holds only screens pushed since
     * the reset.
     */
    private void kickBackgroundPreload(int activeIdx) {
        for (int i = 0; i < tabScreens.size(); i++) {
            if (i == activeIdx) continue;
            AppressScreenNode n = tabScreens.get(i);
            if (n.view == null) continue;
            final AppressScreenView v = n.view;
            final String url = n.model.url;
            enqueueScreenLoad(v, AppressNetworkController.PRIORITY_NORMAL,
                    "cascade-preload-tab[" + i + "] " + url,
                    () -> v.forceFreshLoadUrl(url));
        }
        for (AppressScreenNode n : standaloneScreenPool.values()) {
            if (n.model == null || n.view == null) continue;
            final AppressScreenView v = n.view;
            final String url = n.model.url;
            enqueueScreenLoad(v, AppressNetworkController.PRIORITY_NORMAL,
                    "cascade-preload-standalone " + url,
                    () -> v.forceFreshLoadUrl(url));
        }
    }

    /**
     * Does nothing for null or the current root. In preserving mode the stack is saved instead.
     * Otherwise ephemeral screens are removed and the rest hidden with their offsets reset, the
     * stack is discarded, the container is hidden and the tab is put back at 0.
     */
    public void switchToRoot(String rootId) {
        if (rootId == null || rootId.equals(currentRootId)) return;
        if (bottomNavShowOnSubscreen) { switchToRootPreserving(rootId); return; }
        if (activity instanceof AppCompatActivity) {
            androidx.fragment.app.FragmentTransaction txn = ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
            for (AppressScreenNode node : activeScreenStack) {
                if (node.model != null && node.model.isEphemeral) txn.remove(node.view);
                else {
                    txn.hide(node.view);
                    View innerRoot = node.view.getView();
                    if (innerRoot != null) { innerRoot.setTranslationX(0f); }
                }
            }
            txn.commitAllowingStateLoss();
        }
        activeScreenStack.clear();
        if (standaloneContainer != null) standaloneContainer.setVisibility(View.GONE);
        if (standaloneBackdrop != null) standaloneBackdrop.setAlpha(0f);
        if (activeTabNode != null) {
            View tabRoot = activeTabNode.view.getView();
            if (tabRoot != null) tabRoot.setTranslationX(0f);
        }
        currentRootId = rootId;
    }

    /**
     * Saves the outgoing stack under the current root id, or drops that entry when the stack is
     * empty. It then restores the incoming root's saved stack, showing fragments still added and
     * re-adding others under "standalone_<id>". Example: a restored stack of two screens makes the
     * container visible, sets the backdrop to 0.25 and moves the tab root to -30% of the width
     * (-324 px on 1080).
     */
    private void switchToRootPreserving(String rootId) {
        // Without an AppCompatActivity, only the root id changes.
        if (!(activity instanceof AppCompatActivity)) { currentRootId = rootId; return; }
        androidx.fragment.app.FragmentTransaction t = ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
        List<AppressScreenNode> outgoing = new ArrayList<>();
        for (AppressScreenNode n : activeScreenStack) {
            t.hide(n.view);
            View r = n.view.getView();
            if (r != null) r.setTranslationX(0f);
            outgoing.add(n);
        }
        if (outgoing.isEmpty()) rootSubscreenStacks.remove(currentRootId);
        else rootSubscreenStacks.put(currentRootId, outgoing);
        activeScreenStack.clear();

        List<AppressScreenNode> incoming = rootSubscreenStacks.remove(rootId);
        if (incoming != null && !incoming.isEmpty()) {
            for (AppressScreenNode n : incoming) {
                if (n.view.isAdded()) t.show(n.view);
                else {
                    String tag = "standalone_" + (n.model != null ? n.model.id : "");
                    t.add(standaloneContainerId, n.view, tag);
                }
                activeScreenStack.add(n);
            }
        }
        t.commitAllowingStateLoss();

        if (standaloneContainer != null) standaloneContainer.setVisibility(activeScreenStack.isEmpty() ? View.GONE : View.VISIBLE);
        if (standaloneBackdrop != null) standaloneBackdrop.setAlpha(activeScreenStack.isEmpty() ? 0f : 0.25f);
        if (activeTabNode != null) {
            View tabRoot = activeTabNode.view.getView();
            if (tabRoot != null) {
                if (activeScreenStack.isEmpty()) tabRoot.setTranslationX(0f);
                else tabRoot.setTranslationX(-activity.getResources().getDisplayMetrics().widthPixels * 0.30f);
            }
        }
        currentRootId = rootId;
    }

    /**
     * Only the visible screen, meaning the stack top or else the active tab, may drive the bar. At
     * 99 or more it fills to 100 and fades out after 150 ms over 250 ms. Values from 1 to 98 show
     * it at full alpha. 0 or less resets and hides it.
     */
    public void updateInlineProgress(int progress, AppressScreenView reportingView) {
        if (inlineProgressBar == null || reportingView == null) return;
        AppressScreenView activeView = null;
        if (!activeScreenStack.isEmpty()) activeView = activeScreenStack.get(activeScreenStack.size() - 1).view;
        else if (activeTabNode != null) activeView = activeTabNode.view;
        if (activeView != reportingView) return;
        if (navContainer != null && navContainer.getVisibility() != View.VISIBLE) {
            inlineProgressBar.animate().cancel();
            inlineProgressBar.setAlpha(0f);
            inlineProgressBar.setProgress(0);
            inlineProgressBar.setVisibility(View.GONE);
            return;
        }
        // Raised on each update so the line stays above the standalone container and the bar.
        inlineProgressBar.bringToFront();
        if (progress >= 99) {
            inlineProgressBar.setProgress(100);
            inlineProgressBar.animate().alpha(0f).setStartDelay(150).setDuration(250).withEndAction(() -> {
                // The alpha check keeps the end action from hiding a bar that a later update made
                // opaque again.
                if (inlineProgressBar != null && inlineProgressBar.getAlpha() == 0f) {
                    inlineProgressBar.setProgress(0);
                    inlineProgressBar.setVisibility(View.GONE);
                }
            }).start();
            return;
        }
        if (progress > 0) {
            if (inlineProgressBar.getVisibility() != View.VISIBLE) inlineProgressBar.setVisibility(View.VISIBLE);
            if (inlineProgressBar.getAlpha() < 1f) { inlineProgressBar.animate().cancel(); inlineProgressBar.setAlpha(1f); }
            inlineProgressBar.setProgress(progress);
            return;
        }
        inlineProgressBar.animate().cancel();
        inlineProgressBar.setAlpha(0f);
        inlineProgressBar.setProgress(0);
        inlineProgressBar.setVisibility(View.GONE);
    }

    /**
     * Removes every fragment in the current root's stack, including pooled ones, and drops its
     * saved entry. Pool entries stay, so a later push of the same id finds no fragment by tag and
     * adds it again. currentRootId is unchanged.
     */
    public void resetCurrentRoot() {
        if (!(activity instanceof AppCompatActivity)) return;
        rootSubscreenStacks.remove(currentRootId);
        androidx.fragment.app.FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
        for (AppressScreenNode node : activeScreenStack) {
            transaction.remove(node.view);
        }
        transaction.commitAllowingStateLoss();
        activeScreenStack.clear();
        if (standaloneContainer != null) standaloneContainer.setVisibility(View.GONE);
        if (standaloneBackdrop != null) standaloneBackdrop.setAlpha(0f);
        if (activeTabNode != null) {
            View tabRoot = activeTabNode.view.getView();
            if (tabRoot != null) tabRoot.setTranslationX(0f);
        }
    }

    /**
     * Pushes onto the current root's stack.
     */
    public void pushStandaloneScreen(String loadUrl, JSONObject urlConfig) {
        pushStandaloneScreen(loadUrl, urlConfig, false);
    }

    /**
     * Pushes a standalone screen for loadUrl, using urlConfig for its id and options. With
     * isNewRoot, the current stack is first switched away, so the screen starts its own root. The
     * screen slides in, becomes the stack top, and loads from the prefetch cache when it can,
     * otherwise from the network.
     */
    public void pushStandaloneScreen(String loadUrl, JSONObject urlConfig, boolean isNewRoot) {
        if (!(activity instanceof AppCompatActivity)) return;

        if (!isNewRoot) {
            // An interstitial is tried only for ordinary pushes, not for new roots.
            AppressAdsService.getInstance().maybeShowInterstitial();
        }

        String screenId = urlConfig.optString("_id", urlConfig.optString("id", ""));
        // A config without "_id" or "id" gives an ephemeral screen with a random UUID id. Such a
        // screen is never pooled and is removed, not hidden, when popped. Example: an unknown link
        // routed with an empty config becomes ephemeral.
        boolean isEphemeral = screenId.isEmpty();
        if (isEphemeral) screenId = "ephemeral_" + UUID.randomUUID().toString();

        String oldRootId = currentRootId;
        String newRootId = oldRootId;
        if (isNewRoot) {
            // A new root id is "ephroot_<id>" or "configured_<id>". switchToRoot clears or saves
            // the current stack before the push.
            newRootId = (isEphemeral ? "ephroot_" : "configured_") + screenId;
            switchToRoot(newRootId);
        }

        AppressScreenNode node;
        if (isEphemeral || !standaloneScreenPool.containsKey(screenId)) {
            JSONObject globalCfg = AppressAppController.globalConfig != null ? AppressAppController.globalConfig : new JSONObject();
            AppressScreenModel model = new AppressScreenModel(
                    screenId, loadUrl,
                    urlConfig.optString("role", ""),
                    false,
                    AppressConfigService.parseBool(urlConfig, "reload_on_click", true),
                    AppressConfigService.parseBool(urlConfig, "always_reload", false),
                    "standalone",
                    AppressConfigService.isScreenPullToRefresh(urlConfig, globalCfg),
                    false,
                    AppressConfigService.getScreenBackgroundColor(urlConfig, globalCfg),
                    false,
                    false,
                    AppressConfigService.parseBool(urlConfig, "offline", true)
            );
            model.isEphemeral = isEphemeral;

            AppressScreenController controller = new AppressScreenController();
            AppressScreenView fragment = new AppressScreenView();
            fragment.swipeBackEnabled = true;
            node = new AppressScreenNode(model, fragment, controller);
            fragment.setNode(node);
            if (!isEphemeral) standaloneScreenPool.put(screenId, node);
        } else {
            node = standaloneScreenPool.get(screenId);
            // A pooled node is reused, with its model pointed at the new URL.
            node.model.url = loadUrl; 
        }

        node.model.isRoot = isNewRoot;
        // The root id is stored on the model so popStandaloneScreen can restore currentRootId from
        // the screen beneath.
        node.model.rootId = newRootId;
        standaloneContainer.setVisibility(View.VISIBLE);

        // The margin is set from the bar's current height right away, since the layout listener
        // fires only when the bar lays out again.
        if (bottomNavShowOnSubscreen && navContainer != null && standaloneContainer.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            int navH = navContainer.getHeight();
            if (navH > 0) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) standaloneContainer.getLayoutParams();
                if (flp.bottomMargin != navH) { flp.bottomMargin = navH; standaloneContainer.setLayoutParams(flp); }
            }
        }
        if (bottomNavView != null) bottomNavView.resetSlideState();

        androidx.fragment.app.FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
        String tag = "standalone_" + screenId;
        // The fragment is added the first time under its tag; a pooled fragment that is still
        // added is shown again.
        if (fm.findFragmentByTag(tag) == null) transaction.add(standaloneContainerId, node.view, tag);
        else transaction.show(node.view);
        transaction.commitAllowingStateLoss();

        // Posted, so it runs after the node has been placed at the top of the stack. At that point
        // size-2 is the screen that was on top before. The new view slides in from the right over
        // 300 ms, raised by 8 dp, while the screen under it moves to -30% and the backdrop fades
        // to 0.25.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            View newView = node.view.getView();
            if (newView == null) return;
            float screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            float density = activity.getResources().getDisplayMetrics().density;
            newView.setElevation(8 * density);
            newView.setTranslationX(screenWidth);
            android.animation.ObjectAnimator anim = android.animation.ObjectAnimator.ofFloat(newView, "translationX", screenWidth, 0f);
            anim.setDuration(300);
            anim.setInterpolator(new android.view.animation.DecelerateInterpolator());
            anim.start();

            View topView = null;
            if (activeScreenStack.size() >= 2) topView = activeScreenStack.get(activeScreenStack.size() - 2).view.getView();
            else if (activeTabNode != null) topView = activeTabNode.view.getView();
            if (topView != null) {
                android.animation.ObjectAnimator anim2 = android.animation.ObjectAnimator.ofFloat(topView, "translationX", 0f, -screenWidth * 0.3f);
                anim2.setDuration(300);
                anim2.setInterpolator(new android.view.animation.DecelerateInterpolator());
                anim2.start();
            }
            if (standaloneBackdrop != null) {
                android.animation.ObjectAnimator anim3 = android.animation.ObjectAnimator.ofFloat(standaloneBackdrop, "alpha", standaloneBackdrop.getAlpha(), 0.25f);
                anim3.setDuration(300);
                anim3.start();
            }
        });

        // Pushing a node already in the stack moves it to the top rather than adding it twice.
        if (!activeScreenStack.contains(node)) activeScreenStack.add(node);
        else { activeScreenStack.remove(node); activeScreenStack.add(node); }

        // Only screens that always reload or have not loaded fetch content. The prefetch state and
        // skip flag for the URL are consumed at this point.
        if (node.model.alwaysReload || !node.view.hasLoadedUrl) {
            String prefetchState = prefetchStateForUrl.remove(loadUrl);
            if (prefetchState == null) prefetchState = "none";
            boolean skipPoll = skipPollUrls.remove(loadUrl);
            // A skip flag means one cache check: cached HTML is loaded when present, otherwise the
            // network is used, with no polling.
            if (skipPoll) {
                String adopted = AppressPrefetchCache.getInstance().peek(loadUrl);
                if (adopted != null && node.view.webView != null) {
                    node.view.hasLoadedUrl = true;
                    node.view.webView.loadDataWithBaseURL(loadUrl, adopted, "text/html", "UTF-8", loadUrl);
                } else {
                    node.view.loadUrl(loadUrl);
                }
                return;
            }
            long pollBudgetMs;
            // Example: "completed" gives 120 ms and "inflight" or "queued" give 1500 ms. Anything
            // else gives 0, which means a single cache check.
            if ("completed".equals(prefetchState)) pollBudgetMs = 120L;
            else if ("inflight".equals(prefetchState) || "queued".equals(prefetchState)) pollBudgetMs = 1500L;
            else pollBudgetMs = 0L;
            if (pollBudgetMs == 0L) {
                String adopted = AppressPrefetchCache.getInstance().peek(loadUrl);
                if (adopted != null && node.view.webView != null) {
                    node.view.hasLoadedUrl = true;
                    node.view.webView.loadDataWithBaseURL(loadUrl, adopted, "text/html", "UTF-8", loadUrl);
                } else {
                    node.view.loadUrl(loadUrl);
                }
                return;
            }
            // uptimeMillis does not jump with wall-clock changes, so the deadline holds.
            long deadlineMs = android.os.SystemClock.uptimeMillis() + pollBudgetMs;
            tryPrefetchCache(node, loadUrl, deadlineMs);
        }
    }

    /**
     * Checks the prefetch cache every 40 ms on the main thread until HTML appears, the prefetch is
     * reported aborted, or the deadline passes. The last two fall back to loadUrl. Example: a 1500
     * ms budget allows about 38 checks, and 120 ms about 4.
     */
    private void tryPrefetchCache(final AppressScreenNode targetNode, final String loadUrl, final long deadlineMs) {
        if (targetNode == null || targetNode.view == null) return;
        String html = AppressPrefetchCache.getInstance().peek(loadUrl);
        if (html != null && targetNode.view.webView != null) {
            // The URL serves as both base and history URL, so relative links and history behave as
            // if the page had come from the network. hasLoadedUrl is set so the next push does not
            // load it again.
            targetNode.view.hasLoadedUrl = true;
            targetNode.view.webView.loadDataWithBaseURL(loadUrl, html, "text/html", "UTF-8", loadUrl);
            return;
        }
        if (AppressPrefetchCache.getInstance().wasRecentlyAborted(loadUrl)) {
            targetNode.view.loadUrl(loadUrl);
            return;
        }
        if (android.os.SystemClock.uptimeMillis() >= deadlineMs) {
            targetNode.view.loadUrl(loadUrl);
            return;
        }
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                tryPrefetchCache(targetNode, loadUrl, deadlineMs);
            }
        }, 40L);
    }

    public void popStandaloneScreen() {
        popStandaloneScreen(false);
    }

    /**
     * Takes the top screen off the stack and sets currentRootId from the new top's rootId, or
     * "tab_<active>" when the stack is empty. Cleanup removes an ephemeral fragment or hides any
     * other, then calls onStandalonePopped. immediate skips the slide, as swipe-back does after
     * animating the view away itself.
     */
    public void popStandaloneScreen(boolean immediate) {
        if (activeScreenStack.isEmpty() || !(activity instanceof AppCompatActivity)) return;

        AppressScreenNode node = activeScreenStack.remove(activeScreenStack.size() - 1);

        if (!activeScreenStack.isEmpty()) {
            AppressScreenNode prevNode = activeScreenStack.get(activeScreenStack.size() - 1);
            currentRootId = (prevNode.model != null) ? prevNode.model.rootId : ("tab_" + activeTabIndex);
        } else {
            currentRootId = "tab_" + activeTabIndex;
        }

        final View nodeView = node.view.getView();
        Runnable finishCleanup = () -> {
            if (activity instanceof AppCompatActivity) {
                androidx.fragment.app.FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
                if (node.model != null && node.model.isEphemeral) {
                    fm.beginTransaction().remove(node.view).commitAllowingStateLoss();
                } else {
                    fm.beginTransaction().hide(node.view).commitAllowingStateLoss();
                }
            }
            onStandalonePopped();
        };

        // With no view there is nothing to animate, so cleanup runs now.
        if (immediate || nodeView == null) {
            finishCleanup.run();
        } else {
            android.animation.ObjectAnimator anim = android.animation.ObjectAnimator.ofFloat(
                    nodeView, "translationX", 0f,
                    activity.getResources().getDisplayMetrics().widthPixels);
            anim.setDuration(300);
            anim.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator a) { finishCleanup.run(); }
            });
            anim.start();

            // The revealed screen slides from its current offset back to 0. The backdrop fades
            // only when no screen is left.
            View topView = null;
            if (!activeScreenStack.isEmpty()) {
                AppressScreenNode topNode = activeScreenStack.get(activeScreenStack.size() - 1);
                topView = topNode.view.getView();
            } else if (activeTabNode != null) {
                topView = activeTabNode.view.getView();
            }
            if (topView != null) {
                android.animation.ObjectAnimator anim2 = android.animation.ObjectAnimator.ofFloat(topView, "translationX", topView.getTranslationX(), 0f);
                anim2.setDuration(300);
                anim2.setInterpolator(new android.view.animation.DecelerateInterpolator());
                anim2.start();
            }
            if (standaloneBackdrop != null && activeScreenStack.isEmpty()) {
                android.animation.ObjectAnimator anim3 = android.animation.ObjectAnimator.ofFloat(standaloneBackdrop, "alpha", standaloneBackdrop.getAlpha(), 0f);
                anim3.setDuration(300);
                anim3.start();
            }
        }
    }

    /**
     * Empties the whole stack. Screens under the top are removed or hidden at once; only the top
     * screen slides out, after which it is cleaned up. The tab root slides back, the backdrop
     * fades and the root becomes the active tab. Saved stacks of other roots are left alone.
     */
    public void popToRoot() {
        if (activeScreenStack.isEmpty() || !(activity instanceof AppCompatActivity)) return;

        androidx.fragment.app.FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        AppressScreenNode topNode = activeScreenStack.remove(activeScreenStack.size() - 1);

        if (!activeScreenStack.isEmpty()) {
            androidx.fragment.app.FragmentTransaction txn = fm.beginTransaction();
            for (AppressScreenNode n : activeScreenStack) {
                if (n.model != null && n.model.isEphemeral) txn.remove(n.view);
                else txn.hide(n.view);
            }
            txn.commitAllowingStateLoss();
            activeScreenStack.clear();
        }

        currentRootId = "tab_" + activeTabIndex;

        final boolean nodeEphemeral = (topNode.model != null && topNode.model.isEphemeral);
        Runnable finishCleanup = () -> {
            androidx.fragment.app.FragmentTransaction txn = fm.beginTransaction();
            if (nodeEphemeral) txn.remove(topNode.view);
            else txn.hide(topNode.view);
            txn.commitAllowingStateLoss();
            onStandalonePopped();
        };

        View nodeView = topNode.view.getView();
        if (nodeView == null) { finishCleanup.run(); return; }

        float screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The slide starts from the current translation, so it continues smoothly from a partial
        // drag.
        android.animation.ObjectAnimator anim = android.animation.ObjectAnimator.ofFloat(nodeView, "translationX", nodeView.getTranslationX(), screenWidth);
        anim.setDuration(300);
        anim.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator a) { finishCleanup.run(); }
        });
        anim.start();

        if (activeTabNode != null) {
            View base = activeTabNode.view.getView();
            if (base != null) {
                android.animation.ObjectAnimator anim2 = android.animation.ObjectAnimator.ofFloat(base, "translationX", base.getTranslationX(), 0f);
                anim2.setDuration(300);
                anim2.setInterpolator(new android.view.animation.DecelerateInterpolator());
                anim2.start();
            }
        }
        if (standaloneBackdrop != null) {
            android.animation.ObjectAnimator anim3 = android.animation.ObjectAnimator.ofFloat(standaloneBackdrop, "alpha", standaloneBackdrop.getAlpha(), 0f);
            anim3.setDuration(300);
            anim3.start();
        }
    }

    /**
     * Runs after each pop's cleanup but acts only when the stack is empty. It hides the container
     * and backdrop, shows the bar when enabled, and puts the tab back at 0.
     */
    private void onStandalonePopped() {
        if (activeScreenStack.isEmpty()) {
            standaloneContainer.setVisibility(View.GONE);
            if (standaloneBackdrop != null) standaloneBackdrop.setAlpha(0f);
            if (navContainer != null && bottomNavEnabled) navContainer.setVisibility(View.VISIBLE);
            if (bottomNavView != null) bottomNavView.resetSlideState();
            if (activeTabNode != null) {
                View tabRoot = activeTabNode.view.getView();
                if (tabRoot != null) tabRoot.setTranslationX(0f);
            }
        }
    }

    /**
     * Checks the extension of the last path segment only; the query and fragment are not part of
     * getPath. Example: "/docs/Report.PDF?x=1" gives "pdf" and true. "/a.b/file" gives false,
     * because its dot comes before the last slash.
     */
    public boolean isDownloadableFileUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            android.net.Uri u = android.net.Uri.parse(url);
            String path = u.getPath();
            if (path == null || path.isEmpty()) return false;
            int dot = path.lastIndexOf('.');
            if (dot <= path.lastIndexOf('/')) return false;
            String ext = path.substring(dot + 1).toLowerCase(Locale.US);
            switch (ext) {
                case "pdf": case "doc": case "docx": case "xls": case "xlsx":
                case "ppt": case "pptx": case "rtf": case "csv":
                case "odt": case "ods": case "odp":
                case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                case "svg": case "tiff": case "heic": case "heif":
                case "zip": case "rar": case "7z": case "tar": case "gz": case "bz2":
                case "mp3": case "wav": case "ogg": case "m4a": case "aac": case "flac":
                case "wma":
                case "mp4": case "m4v": case "webm": case "mov": case "mkv":
                case "avi": case "ogv":
                case "apk": case "dmg": case "exe": case "msi": case "deb":
                case "rpm": case "iso":
                    return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    public boolean isExternalUrl(String fullUrl) {
        if (fullUrl == null) return false;
        // mailto, tel and sms links, and any scheme other than http or https, count as external.
        if (fullUrl.startsWith("mailto:") || fullUrl.startsWith("tel:") || fullUrl.startsWith("sms:")) return true;
        if (!fullUrl.startsWith("http://") && !fullUrl.startsWith("https://")) return true;
        // Hosts are compared with the first tab's URL. Example: with a home host of example.com,
        // shop.example.com stays inside the app, while example.org is external unless it is an
        // allowed infrastructure URL. A parse failure counts as internal.
        if (tabScreens == null || tabScreens.isEmpty()) return false;
        try {
            String host = android.net.Uri.parse(fullUrl).getHost();
            String homeHost = android.net.Uri.parse(tabScreens.get(0).model.url).getHost();
            if (host != null && homeHost != null) {
                String h = host.toLowerCase();
                String hh = homeHost.toLowerCase();
                if (!h.equals(hh) && !h.endsWith("." + hh) && !hh.endsWith("." + h)) return !isInWebViewInfrastructureUrl(fullUrl);
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Lists the reCAPTCHA and account sign-in hosts that must open inside the app's own WebView
     * rather than be sent out as external. On gstatic hosts only /recaptcha/ paths count; any
     * other path on those hosts returns false at once.
     */
    public boolean isInWebViewInfrastructureUrl(String url) {
        if (url == null) return false;
        try {
            android.net.Uri u = android.net.Uri.parse(url);
            String host = u.getHost();
            if (host == null) return false;
            host = host.toLowerCase();
            String path = u.getPath() != null ? u.getPath() : "";
            if (host.equals("www.google.com") && path.startsWith("/recaptcha/")) return true;
            if (host.equals("www.gstatic.com") || host.equals("gstatic.com")) return path.startsWith("/recaptcha/");
            if (host.equals("accounts.google.com")) return true;
            if (host.equals("apis.google.com")) return true;
            if (host.equals("oauth.googleusercontent.com")) return true;
            if (host.equals("appleid.apple.com")) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * A single browser overlay is reused; it is reset to null when the close animation ends.
     */
    private AppressInAppBrowserView inAppBrowser;

    /**
     * While the browser is visible, back goes back in its history or closes it, and true tells the
     * caller that the event was consumed.
     */
    public boolean handleInAppBrowserBackPressed() {
        if (inAppBrowser != null && inAppBrowser.getVisibility() == View.VISIBLE) {
            if (inAppBrowser.canGoBack()) inAppBrowser.goBack();
            else inAppBrowser.close();
            return true;
        }
        return false;
    }

    /**
     * An existing browser loads the URL and is brought to the front. Otherwise a new one is added
     * over globalRootFrame, or over the content view before bootstrap, and slides up from the
     * bottom in 300 ms. Closing slides it down over 250 ms, then destroys and detaches it.
     */
    public void openInAppBrowser(String url) {
        if (activity == null || activity.isDestroyed()) return;
        if (inAppBrowser != null) {
            inAppBrowser.loadUrl(url);
            inAppBrowser.setVisibility(View.VISIBLE);
            inAppBrowser.bringToFront();
            return;
        }
        AppressInAppBrowserView browser = new AppressInAppBrowserView(activity);
        browser.setOnClose(() -> {
            if (inAppBrowser != null) {
                android.animation.ObjectAnimator closeAnim = android.animation.ObjectAnimator.ofFloat(
                        inAppBrowser, "translationY", 0,
                        activity.getResources().getDisplayMetrics().heightPixels);
                closeAnim.setDuration(250);
                closeAnim.addListener(new android.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        if (inAppBrowser != null) {
                            inAppBrowser.destroy();
                            ((ViewGroup) inAppBrowser.getParent()).removeView(inAppBrowser);
                            inAppBrowser = null;
                        }
                    }
                });
                closeAnim.start();
            }
        });
        ViewGroup root = globalRootFrame != null ? globalRootFrame : (ViewGroup) activity.findViewById(android.R.id.content);
        root.addView(browser, new FrameLayout.LayoutParams(-1, -1));
        float targetY = 0;
        float startY = activity.getResources().getDisplayMetrics().heightPixels;
        browser.setTranslationY(startY);
        android.animation.ObjectAnimator.ofFloat(browser, "translationY", startY, targetY)
                .setDuration(300)
                .start();
        browser.loadUrl(url);
        inAppBrowser = browser;
    }

    public boolean handleUrlRouting(String url, AppressScreenView sourceScreenView) {
        return handleUrlRouting(url, sourceScreenView, false);
    }

    /**
     * Returns false only when there are no tabs or the URL is null; every other URL is handled.
     * The checks run in order: file download, external link, tab match, configured screen match,
     * and finally an ephemeral push.
     */
    public boolean handleUrlRouting(String url, AppressScreenView sourceScreenView, boolean forceNewRoot) {
        if (tabScreens == null || tabScreens.isEmpty() || url == null) return false;

        if (isDownloadableFileUrl(url)) {
            activity.runOnUiThread(() -> AppressDownloadService.confirmAndDownload(activity, url, ""));
            return true;
        }

        if (isExternalUrl(url)) {
            // Non-http links go to the system through an ACTION_VIEW intent with NEW_TASK, and a
            // failure is only logged. External http(s) pages open in the in-app browser.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                try {
                    android.content.Intent intent = new android.content.Intent(
                            android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("AppressRouter", "Failed to open URL: " + e.getMessage());
                }
            } else {
                activity.runOnUiThread(() -> openInAppBrowser(url));
            }
            return true;
        }

        String normalized = url.split("\\?")[0].split("#")[0].replaceAll("/$", "");

        int matchedIndex = -1;
        for (int i = 0; i < tabScreens.size(); i++) {
            AppressScreenNode node = tabScreens.get(i);
            String tabBase = node.model.url.split("\\?")[0].split("#")[0].replaceAll("/$", "");
            if (tabBase.equals(normalized)) { matchedIndex = i; break; }
        }

        if (matchedIndex != -1) {
            boolean hadStandaloneScreens = activeScreenStack != null && !activeScreenStack.isEmpty();
            String rootUrl = tabScreens.get(matchedIndex).model.url;
            String rootBase = rootUrl.split("\\?")[0].split("#")[0].replaceAll("/$", "");
            String normNoSlash = url.replaceAll("/$", "");
            String subPath = normNoSlash.equals(rootBase) ? null : url;
            boolean exactMatch = url.equals(rootUrl);
            // Each pop takes its screen off the list at once, so the loop ends after one pass
            // while the pop animations run together.
            while (activeScreenStack != null && !activeScreenStack.isEmpty()) {
                popStandaloneScreen();
            }
            // Already on this tab, with no pushed screens and the exact URL, so nothing changes.
            if (matchedIndex == activeTabIndex && !hadStandaloneScreens && exactMatch) {
                // Already showing this tab at its root URL
            } else {
                navigateToTab(matchedIndex, subPath);
            }
            return true;
        }

        // A URL matching a configured screen is pushed with that screen's config, so it gets a
        // pooled, reusable fragment.
        JSONArray appScreens = AppressAppController.globalConfig != null
                ? AppressAppController.globalConfig.optJSONArray("app_screens") : null;
        if (appScreens != null) {
            for (int j = 0; j < appScreens.length(); j++) {
                JSONObject s = appScreens.optJSONObject(j);
                if (s == null) continue;
                String sUrl = s.optString("url", "");
                String sBase = sUrl.split("\\?")[0].split("#")[0].replaceAll("/$", "");
                if (sBase.equals(normalized)) {
                    pushStandaloneScreen(url, s, forceNewRoot);
                    return true;
                }
            }
        }

        // Unmatched URLs become ephemeral screens with an empty config.
        pushStandaloneScreen(url, new JSONObject(), forceNewRoot);
        return true;
    }

    /**
     * A "stack" selector takes precedence over "id", then "role", then a "url" substring.
     * "previous" picks the screen under the top, or the active tab when the stack holds fewer than
     * two; "all_below" picks all but the top; "all_in_stack" picks the whole stack, and an unknown
     * value matches nothing. id, role and url search only tabs and the pool, so ephemeral screens
     * can be reached only through "stack".
     */
    public void reloadScreensMatching(JSONObject selector) {
        if (selector == null) selector = new JSONObject();
        List<AppressScreenNode> matchedNodes = new ArrayList<>();
        String stack = selector.optString("stack", "");
        if (!stack.isEmpty()) {
            int depth = activeScreenStack.size();
            switch (stack) {
                case "previous":
                    if (depth >= 2) matchedNodes.add(activeScreenStack.get(depth - 2));
                    else if (activeTabIndex >= 0 && activeTabIndex < tabScreens.size()) matchedNodes.add(tabScreens.get(activeTabIndex));
                    break;
                case "all_below":
                    if (depth >= 2) for (int i = 0; i < depth - 1; i++) matchedNodes.add(activeScreenStack.get(i));
                    break;
                case "all_in_stack":
                    matchedNodes.addAll(activeScreenStack);
                    break;
            }
        } else {
            String id = selector.optString("id", "");
            String role = selector.optString("role", "");
            String urlPart = selector.optString("url", "");
            if (!id.isEmpty()) {
                for (AppressScreenNode n : tabScreens) if (id.equals(n.model.id)) matchedNodes.add(n);
                for (AppressScreenNode n : standaloneScreenPool.values()) if (id.equals(n.model.id)) matchedNodes.add(n);
            } else if (!role.isEmpty()) {
                for (AppressScreenNode n : tabScreens) if (role.equals(n.model.role)) matchedNodes.add(n);
                for (AppressScreenNode n : standaloneScreenPool.values()) if (role.equals(n.model.role)) matchedNodes.add(n);
            } else if (!urlPart.isEmpty()) {
                for (AppressScreenNode n : tabScreens) if (n.model.url != null && n.model.url.contains(urlPart)) matchedNodes.add(n);
                for (AppressScreenNode n : standaloneScreenPool.values()) if (n.model.url != null && n.model.url.contains(urlPart)) matchedNodes.add(n);
            }
        }
        if (matchedNodes.isEmpty()) { Log.d("Appress", "reloadScreensMatching: no screen matched " + selector); return; }
        String activeTabId = (activeTabIndex >= 0 && activeTabIndex < tabScreens.size()) ? tabScreens.get(activeTabIndex).model.id : "";
        String activeTopId = activeScreenStack.isEmpty() ? "" : activeScreenStack.get(activeScreenStack.size() - 1).model.id;
        for (AppressScreenNode node : matchedNodes) {
            final AppressScreenView view = node.view;
            if (view == null) continue;
            // A screen counts as visible when its id equals the active tab's id or the top
            // screen's id. Visible screens reload at urgent priority, hidden ones at normal.
            boolean isForeground = (node.model.id != null && (node.model.id.equals(activeTabId) || node.model.id.equals(activeTopId)));
            int tier = isForeground ? AppressNetworkController.PRIORITY_URGENT : AppressNetworkController.PRIORITY_NORMAL;
            // The reload and cancel actions are posted to the UI thread. The reload shows the pill
            // spinner and sets isProgrammaticLoad before reloading the WebView.
            final AppressNetworkController.Task task = AppressNetworkController.getInstance().enqueue(tier,
                    "reload-by-match " + node.model.id + " [" + (isForeground ? "visible" : "hidden") + "]",
                    () -> activity.runOnUiThread(() -> { view.showPillSpinner(); view.isProgrammaticLoad = true; if (view.webView != null) view.webView.reload(); }),
                    () -> activity.runOnUiThread(() -> { if (view.webView != null) view.webView.stopLoading(); view.hidePillSpinner(); }));
            // The finish hook is chained so the task is marked done. A 10 s timer also hides the
            // spinner and marks it done, so a load that never finishes does not hold the queue.
            final Runnable existing = view.onDidFinishLoadOnce;
            view.onDidFinishLoadOnce = () -> { AppressNetworkController.getInstance().markDone(task); if (existing != null) existing.run(); };
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> { view.hidePillSpinner(); AppressNetworkController.getInstance().markDone(task); }, 10000);
        }
    }

    /**
     * Closes the right drawer first so only one drawer is open, then slides the content by the
     * drawer width in the drawer's direction while it opens.
     */
    public void openSideMenu() {
        if (sideMenuView != null && !sideMenuView.isOpen()) {
            if (rightMenuView != null && rightMenuView.isOpen()) rightMenuView.close();
            animateAppContent("right".equals(sideMenuView.getPosition()) ? -sideMenuView.getDrawerWidthPx() : sideMenuView.getDrawerWidthPx(), sideMenuView.getAnimationMs());
            sideMenuView.open();
        }
    }

    /**
     * Closing triggers the close listener set in bootstrap, which slides the content back.
     */
    public void closeSideMenu() { if (sideMenuView != null && sideMenuView.isOpen()) sideMenuView.close(); }

    public void openRightMenu() {
        if (rightMenuView != null && !rightMenuView.isOpen()) {
            if (sideMenuView != null && sideMenuView.isOpen()) sideMenuView.close();
            // Content moves left by the drawer width.
            animateAppContent(-rightMenuView.getDrawerWidthPx(), rightMenuView.getAnimationMs());
            rightMenuView.open();
        }
    }

    public void closeRightMenu() { if (rightMenuView != null && rightMenuView.isOpen()) rightMenuView.close(); }

    /**
     * A single-value ObjectAnimator starts from the container's current translationX, so a
     * half-open state animates on smoothly.
     */
    private void animateAppContent(float targetX, int duration) {
        if (appContainer != null) {
            android.animation.ObjectAnimator anim = android.animation.ObjectAnimator.ofFloat(appContainer, "translationX", targetX).setDuration(duration);
            anim.setInterpolator(new android.view.animation.DecelerateInterpolator());
            anim.start();
        }
    }

    /**
     * Sets up the root swipe layer for the drawers that allow swiping; with none, the layer is
     * left unconfigured. The edges enabled match those drawers: both, right only, or left only.
     */
    private void setupSideMenuSwipe() {
        boolean leftSwipe = sideMenuView != null && sideMenuView.isSwipeEnabled();
        boolean rightSwipe = rightMenuView != null && rightMenuView.isSwipeEnabled();
        if (!leftSwipe && !rightSwipe) return;
        if (!(globalRootFrame instanceof AppressSwipeInterceptLayout)) return;

        AppressSwipeInterceptLayout swipeLayer = (AppressSwipeInterceptLayout) globalRootFrame;
        swipeLayer.setEdgeFraction(0.05f); // Narrow edge area (5%)

        if (leftSwipe && rightSwipe) swipeLayer.setEdgeSide(AppressSwipeInterceptLayout.EDGE_BOTH);
        else if (rightSwipe) swipeLayer.setEdgeSide(AppressSwipeInterceptLayout.EDGE_RIGHT);
        else swipeLayer.setEdgeSide(AppressSwipeInterceptLayout.EDGE_LEFT);

        // The right edge always intercepts. The left edge intercepts only while no standalone
        // screen is pushed.
        swipeLayer.setInterceptGuard((edge) -> {
            if (edge == AppressSwipeInterceptLayout.EDGE_RIGHT) return true;
            return activeScreenStack.isEmpty();
        });

        swipeLayer.setSwipeListener(event -> {
            int actionMasked = event.getActionMasked();
            // The edge where the gesture started decides which drawer is involved.
            boolean isLeftSide = (swipeLayer.getActiveEdge() == AppressSwipeInterceptLayout.EDGE_LEFT);
            // A gesture that closed the opposite drawer is swallowed to its end, and the flag
            // clears on UP or CANCEL.
            if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                if (edgeSwipeOppositeCloseFired) { edgeSwipeOppositeCloseFired = false; return true; }
            }
            if (edgeSwipeOppositeCloseFired) return true;
            boolean leftIsOpen = sideMenuView != null && sideMenuView.isOpen();
            boolean rightIsOpen = rightMenuView != null && rightMenuView.isOpen();
            // A swipe from the side whose drawer is already open is left unhandled.
            if ((isLeftSide && leftIsOpen) || (!isLeftSide && rightIsOpen)) return false;
            // If the other drawer is open, it is closed and the rest of the gesture is swallowed.
            if (leftIsOpen || rightIsOpen) {
                if (leftIsOpen) sideMenuView.close();
                if (rightIsOpen) rightMenuView.close();
                edgeSwipeOppositeCloseFired = true;
                return true;
            }
            AppressSideMenuView activeMenu = isLeftSide ? sideMenuView : rightMenuView;
            if (activeMenu == null || activeMenu.isOpen()) return false;
            float drawerWidth = activeMenu.getDrawerWidthPx();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    // dx is the distance from the starting edge: x for the left edge and width
                    // minus x for the right. It is clamped to the drawer width. Example: a 300 px
                    // drawer with the finger 450 px in gives progress 1.
                    float dx = isLeftSide ? Math.max(0, event.getX()) : Math.max(0, globalRootFrame.getWidth() - event.getX());
                    float clamped = Math.min(dx, drawerWidth);
                    if (!activeMenu.isInteractiveDragging()) activeMenu.beginInteractiveOpen();
                    activeMenu.setInteractiveProgress(drawerWidth > 0 ? clamped / drawerWidth : 0);
                    if (appContainer != null) appContainer.setTranslationX(isLeftSide ? clamped : -clamped);
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    float dx = isLeftSide ? Math.max(0, event.getX()) : Math.max(0, globalRootFrame.getWidth() - event.getX());
                    float clamped = Math.min(dx, drawerWidth);
                    float progress = drawerWidth > 0 ? clamped / drawerWidth : 0;
                    // A release beyond 40% opens the drawer. Example: with a 300 px drawer, 130 px
                    // (0.43) opens it and 110 px (0.37) closes it.
                    boolean shouldOpen = progress > 0.4f;
                    activeMenu.commitInteractiveOpen(shouldOpen);
                    if (appContainer != null) {
                        float targetX = shouldOpen ? (isLeftSide ? drawerWidth : -drawerWidth) : 0;
                        // Content settles at ±drawerWidth or 0 over the drawer's animation time.
                        android.animation.ObjectAnimator anim = android.animation.ObjectAnimator.ofFloat(appContainer, "translationX", targetX).setDuration(activeMenu.getAnimationMs());
                        anim.start();
                    }
                    return true;
                }
            }
            return false;
        });
    }
}
