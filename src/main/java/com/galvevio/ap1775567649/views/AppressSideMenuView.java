/*
 * Shows a full-height overlay that slides a fixed-width panel in from the left or right over a
 * black scrim and hosts a web-backed screen inside that panel. The constructor reads position,
 * width percent, url and background color from the JSON config, builds the scrim and the panel,
 * and creates a screen node whose fragment is added into the panel only once this view is attached
 * to a window. open() and close() animate the panel's translation and the scrim's alpha together.
 * Drags on the scrim, or from the panel's inner edge, drive setInteractiveProgress and finish in
 * commitInteractiveOpen. isOpen is the shared state every gesture path checks; closing paths
 * notify onCloseListener and drag paths report progress to onPanTranslationListener.
 */
package com.galvevio.ap1775567649.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.galvevio.ap1775567649.controllers.AppressScreenController;
import com.galvevio.ap1775567649.models.AppressScreenModel;
import com.galvevio.ap1775567649.models.AppressScreenNode;
import com.galvevio.ap1775567649.services.AppressConfigService;
import com.galvevio.ap1775567649.services.AppressCssVariableResolver;
import com.galvevio.ap1775567649.services.AppressHapticService;

import org.json.JSONObject;

public class AppressSideMenuView extends FrameLayout {

    private final Activity activity;
    private final JSONObject menuConfig;
    private final String position;       // "left" | "right"
    /**
     * Panel width in pixels, taken from calcWidthPx as a clamped percentage of the screen width.
     */
    private final int widthPx;
    private final int animationMs;
    private final boolean swipeEnabled;
    /**
     * Scrim alpha when fully open; animations and drags scale it from 0 up to this value.
     */
    private final float scrimOpacity;

    /**
     * Bundles the model, view and controller of the hosted menu screen; the view is what goes into
     * the panel.
     */
    private final AppressScreenNode hostedNode;

    /** Returns the hosted screen, or null if there is no hosted node. */
    private AppressScreenView getHostedScreen() {
        return hostedNode != null ? hostedNode.view : null;
    }

    // ── Scrim + drawer panel ──
    private final View scrim;
    private final FrameLayout drawerPanel;

    /**
     * Set to the target state when an animation starts, not when it ends, so repeated open or
     * close calls during a slide are ignored.
     */
    private boolean isOpen = false;

    // ── CSS variable observer ──
    private String cssVarBgHex = "#ffffff";

    /**
     * Registered with the resolver singleton in the constructor and removed on detach; it
     * reapplies cssVarBgHex, falling back to white when that value cannot be parsed.
     */
    private final Runnable cssVarListener = new Runnable() {
        @Override public void run() {
            if (drawerPanel != null) {
                drawerPanel.setBackgroundColor(
                    AppressConfigService.parseColorSafe(cssVarBgHex, "#ffffff"));
            }
        }
    };

    /**
     * Keeps the fragment from being added twice when the view is attached to a window more than
     * once.
     */
    private boolean hostedFragmentAttached = false;

    /**
     * Generated id that lets the fragment transaction use the panel as its container.
     */
    private final int drawerPanelId;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching is deferred to here because the transaction can only place the fragment once
        // the container id is inside the window's hierarchy.
        attachHostedFragmentIfNeeded();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppressCssVariableResolver
            .getInstance().removeListener(cssVarListener);
    }

    /**
     * Does nothing when already attached, when the activity is not an AppCompatActivity, or when
     * there is no hosted screen. The flag is set before committing, and commitAllowingStateLoss
     * lets the add go through even after the activity has saved its state. The tag is, for
     * example, "appress_menu_left".
     */
    private void attachHostedFragmentIfNeeded() {
        if (hostedFragmentAttached) return;
        if (!(activity instanceof AppCompatActivity)) return;
        AppressScreenView screen = getHostedScreen();
        if (screen == null) return;
        hostedFragmentAttached = true;
        FragmentTransaction tx =
            ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
        tx.add(drawerPanelId, screen, "appress_menu_" + position);
        tx.commitAllowingStateLoss();
    }

    /**
     * Stable string identifier for this slave's AppressScreenView.
     */
    public String getSourceViewIdentifier() {
        // Derived only from the position, for example "slave_menu_right".
        return "slave_menu_" + position;
    }

    // Finish-once callback set by the host; handed to the hosted screen
    // on the next loadMenu() call.
    public Runnable onLoadFinishedOnce;

    /** Returns the hosted screen's WebView, or null if there is none. */
    public WebView getMenuWebView() {
        AppressScreenView screen = getHostedScreen();
        return screen != null ? screen.webView : null;
    }

    public interface OnCloseListener {
        void onClose();
    }
    private OnCloseListener onCloseListener;

    public interface OnLinkTapListener {
        void onLinkTap(String target);
    }
    private OnLinkTapListener onLinkTapListener;

    /**
     * A null config becomes an empty object, which gives a left drawer, 60% width, no url and a
     * white background.
     */
    public AppressSideMenuView(Activity activity, JSONObject menuObj) {
        super(activity);
        this.activity = activity;
        this.menuConfig = (menuObj != null) ? menuObj : new JSONObject();
        this.position = menuConfig.optString("position", "left");
        this.widthPx = calcWidthPx();
        this.animationMs = 280;
        this.swipeEnabled = true;
        this.scrimOpacity = 0.5f;

        setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Stays hidden until open() or beginInteractiveOpen() makes it visible.
        setVisibility(GONE);

        // ── Layer 1: Tap-to-dismiss scrim (fills entire view) ──
        scrim = new View(activity);
        scrim.setBackgroundColor(Color.BLACK);
        scrim.setAlpha(0f);
        // On an open drawer, a drag toward the closing side moves the panel live, and any release
        // that was not a drag counts as a tap and closes the drawer.
        scrim.setOnTouchListener(new OnTouchListener() {
            float downX = 0, downY = 0;
            long downTime = 0;
            boolean dragging = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isOpen) return false;
                int action = event.getActionMasked();
                // Flips dx so the closing direction is positive: a left drawer closes by dragging
                // left, so a dx of -100 gives signedDx 100.
                int sign = "left".equals(position) ? -1 : 1;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        downTime = event.getEventTime();
                        dragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = event.getX() - downX;
                        float dy = event.getY() - downY;
                        float signedDx = dx * sign;
                        // Clamped to the range 0..widthPx; for example, with widthPx 600 and a 150
                        // px drag, drawerPx is 150 and progress is 0.75.
                        float drawerPx = Math.max(0f, Math.min(widthPx, signedDx));
                        // Dragging starts only after 8 px of travel that is more horizontal than
                        // vertical, and it stays on until release.
                        if (!dragging && drawerPx > 8f
                                && Math.abs(dx) > Math.abs(dy)) {
                            dragging = true;
                        }
                        if (dragging) {
                            float progress = widthPx > 0 ? (1f - drawerPx / widthPx) : 0f;
                            setInteractiveProgress(progress);
                            if (onPanTranslationListener != null) onPanTranslationListener.onProgress(progress);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Cancel events without a drag also land here and close the drawer.
                        if (!dragging) {
                            // Tap on scrim → close
                            close();
                            return true;
                        }
                        float dx = event.getX() - downX;
                        float signedDx = dx * sign;
                        float drawerPx = Math.max(0f, signedDx);
                        // dt is at least 1 ms so the division never fails. Velocity is in px/s
                        // toward the closing side; for example, a left drawer moved by dx -300 in
                        // 200 ms gives 1500, which is above 800.
                        long dt = Math.max(1, event.getEventTime() - downTime);
                        float velocity = (dx / dt) * 1000f * sign;
                        boolean shouldOpen =
                            drawerPx > widthPx / 3f || velocity > 800f;
                        // Despite its name, shouldOpen being true (more than a third of the width,
                        // or a fast fling) closes the drawer; otherwise the drawer springs back
                        // open.
                        commitInteractiveOpen(!shouldOpen);
                        if (onPanTranslationListener != null) onPanTranslationListener.onProgress(shouldOpen ? 0f : 1f);
                        dragging = false;
                        return true;
                    }
                }
                return false;
            }
        });
        addView(scrim, new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // ── Layer 2: Drawer panel ──
        final boolean fromLeft = "left".equals(position);
        final AppressSideMenuView menuSelf = this;
        // Lets children receive touches normally, and takes over a gesture only when it starts in
        // the edge zone on the content-facing side and moves mostly horizontally toward closing.
        drawerPanel = new FrameLayout(activity) {
            private float dxStart = 0, dyStart = 0;
            private boolean dDecided = false, dIntercept = false;
            private boolean dDragging = false;
            private boolean dFromCloseEdge = false;
            // 1.5 times the system touch slop, used to decide whether an edge gesture is
            // horizontal.
            private final float dSlop = ViewConfiguration.get(activity)
                .getScaledTouchSlop() * 1.5f;
            // A 28 dp band converted to pixels.
            private final float dCloseEdgeZone = 28 * activity.getResources()
                .getDisplayMetrics().density;
            // Ignores disallow requests so children such as the WebView cannot block interception.
            @Override public void requestDisallowInterceptTouchEvent(boolean disallow) {
            }
            @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
                if (!isOpen) return false;
                int action = ev.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    dxStart = ev.getRawX();
                    dyStart = ev.getRawY();
                    dDecided = false;
                    dIntercept = false;
                    dDragging = false;
                    // Local X inside the panel. For example, a left drawer 600 px wide at density
                    // 2 has a 56 px zone, so only touches at x >= 544 qualify.
                    float w = ev.getX();
                    if (fromLeft) {
                        dFromCloseEdge = w >= widthPx - dCloseEdgeZone;
                    } else {
                        dFromCloseEdge = w <= dCloseEdgeZone;
                    }
                } else if (action == MotionEvent.ACTION_MOVE && !dDecided) {
                    // Touches that start outside the edge zone are settled at the first move and
                    // are never intercepted for the rest of the gesture.
                    if (!dFromCloseEdge) {
                        dDecided = true;
                        dIntercept = false;
                    } else {
                        float dx = ev.getRawX() - dxStart;
                        float dy = Math.abs(ev.getRawY() - dyStart);
                        float adx = Math.abs(dx);
                        if (adx > dSlop || dy > dSlop) {
                            dDecided = true;
                            // Intercepts only after moving past the slop, in the closing
                            // direction, and more horizontally than vertically.
                            dIntercept = (fromLeft ? dx < 0 : dx > 0)
                                && adx > dy;
                        }
                    }
                }
                return dIntercept;
            }
            @Override public boolean onTouchEvent(MotionEvent ev) {
                if (!dIntercept) return super.onTouchEvent(ev);
                int sign = fromLeft ? -1 : 1;
                int action = ev.getActionMasked();
                if (action == MotionEvent.ACTION_MOVE) {
                    float dx = ev.getRawX() - dxStart;
                    // Raw coordinates are used because the panel translates during the drag, which
                    // would shift local X under the finger.
                    float drawerPx = Math.max(0f, Math.min(widthPx, dx * sign));
                    if (!dDragging && drawerPx > 8f) {
                        dDragging = true;
                    }
                    if (dDragging) {
                        float progress = widthPx > 0 ? (1f - drawerPx / widthPx) : 0f;
                        menuSelf.setInteractiveProgress(progress);
                        if (onPanTranslationListener != null) onPanTranslationListener.onProgress(progress);
                    }
                    return true;
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (dDragging) {
                        float dx = ev.getRawX() - dxStart;
                        float drawerPx = Math.max(0f, dx * sign);
                        // Unlike the scrim path, velocity is not considered here; only the
                        // one-third distance threshold decides.
                        boolean shouldOpen = drawerPx > widthPx / 3f;
                        menuSelf.commitInteractiveOpen(!shouldOpen);
                        if (onPanTranslationListener != null) onPanTranslationListener.onProgress(shouldOpen ? 0f : 1f);
                        dDragging = false;
                        dIntercept = false;
                    }
                    return true;
                }
                // While intercepting, every event is consumed so children see nothing more of the
                // gesture.
                return true;
            }
        };
        // The same color string also seeds the model and cssVarBgHex.
        String bgTokenColor = menuConfig.optString("background_color", "#ffffff");
        drawerPanel.setBackgroundColor(AppressConfigService.parseColorSafe(
            bgTokenColor, "#ffffff"));
        drawerPanelId = View.generateViewId();
        drawerPanel.setId(drawerPanelId);
        AppressCssVariableResolver
            .getInstance().addListener(cssVarListener);
        this.cssVarBgHex = bgTokenColor;

        LayoutParams sideParams = new LayoutParams(widthPx, LayoutParams.MATCH_PARENT);
        // Any value other than "right" docks the panel at the start edge.
        sideParams.gravity = "right".equals(position) ? Gravity.END : Gravity.START;
        addView(drawerPanel, sideParams);

        // Off-screen at start
        drawerPanel.setTranslationX("right".equals(position) ? widthPx : -widthPx);

        // Hosted drawer state is an AppressScreenNode (model + view + controller).
        String menuScreenId = "menu_" + position;
        // Screen id is "menu_left" or "menu_right"; the url may be empty, in which case loadMenu
        // never loads anything.
        AppressScreenModel menuModel = new AppressScreenModel(
            menuScreenId,
            menuConfig.optString("url", ""),
            "right".equals(position) ? "right_menu" : "menu",
            true,
            false,
            false,
            "side_menu",
            false,
            false,
            bgTokenColor,
            false,
            false,
            true
        );
        AppressScreenController menuController = new AppressScreenController();
        AppressScreenView menuScreenView = new AppressScreenView();
        menuScreenView.menuPosition = position;
        menuScreenView.backButtonContext = "right".equals(position) ? "right_menu" : "menu";
        // Link taps inside the menu are forwarded to onLinkTapListener
        menuScreenView.linkInterceptor = target -> {
            if (onLinkTapListener != null) onLinkTapListener.onLinkTap(target);
            // Returns true for every target, even when no listener is set.
            return true;
        };
        // The drawer handles its own drag gestures; no swipe-back on the hosted screen.
        menuScreenView.swipeBackEnabled = false;
        hostedNode = new AppressScreenNode(menuModel, menuScreenView, menuController);
        // Links the view back to its node.
        menuScreenView.setNode(hostedNode);
        // Deferred — attach happens in onAttachedToWindow after the view
        // is actually in the hierarchy.
    }

    /**
     * Called from the constructor after activity and menuConfig are set. The percentage is clamped
     * to 30..100; for example, 60 on a 1080 px screen gives 648, and 20 is raised to 30, giving
     * 324.
     */
    private int calcWidthPx() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        double pct = AppressConfigService.parseFloatSafe(menuConfig.opt("width_percent"), 60f);
        if (pct < 30) pct = 30;
        if (pct > 100) pct = 100;
        return (int) (screenW * (pct / 100.0));
    }

    // ── Public Getters ──

    public int getDrawerWidthPx() { return widthPx; }
    public String getPosition() { return position; }
    public int getAnimationMs() { return animationMs; }
    public boolean isSwipeEnabled() { return swipeEnabled; }
    public boolean isOpen() { return isOpen; }

    /** Force-close synchronously without animation */
    public void forceClose() {
        // No animation and no haptic feedback; the close listener fires even if the drawer was
        // already closed.
        isOpen = false;
        interactiveDragging = false;
        // Progress 0 moves the panel fully off-screen and makes the scrim transparent.
        setInteractiveProgress(0f);
        setVisibility(View.GONE);
        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
    }

    // ── Public Setters ──

    public void setOnCloseListener(OnCloseListener listener) { this.onCloseListener = listener; }
    public void setOnLinkTapListener(OnLinkTapListener listener) { this.onLinkTapListener = listener; }

    // ── Callback interface for touch-driven slide animation ──
    public interface OnPanTranslationListener {
        /** progress: 0.0 = fully closed, 1.0 = fully open */
        void onProgress(float progress);
    }
    private OnPanTranslationListener onPanTranslationListener;
    public void setOnPanTranslationListener(OnPanTranslationListener l) { this.onPanTranslationListener = l; }

    // ── WebView Loading ──

    public String getMenuUrl() { return menuConfig.optString("url", ""); }

    /**
     * Does nothing without a url or a hosted screen; in that case a pending onLoadFinishedOnce
     * stays for a later call. A forced load clears the loaded flags first; otherwise the url is
     * loaded only once.
     */
    public void loadMenu(boolean forceFreshLoad) {
        String url = menuConfig.optString("url", "");
        if (url == null || url.isEmpty()) return;
        AppressScreenView screen = getHostedScreen();
        if (screen == null) return;

        // Hand a pending finish-once callback (if any) to the hosted screen
        // before triggering a load.
        if (onLoadFinishedOnce != null) {
            Runnable pending = onLoadFinishedOnce;
            onLoadFinishedOnce = null;
            screen.onDidFinishLoadOnce = pending;
        }
        if (forceFreshLoad) {
            screen.hasLoadedUrl = false;
            screen.hasCompletedFirstLoad = false;
            screen.showSkeleton();
            screen.forceFreshLoadUrl(url);
            return;
        }
        if (screen.hasLoadedUrl) return;
        screen.showSkeleton();
        screen.loadUrl(url);
    }

    /**
     * Stops any load in progress and clears the loaded flags without reloading, so the next
     * loadMenu(false) fetches the url again.
     */
    public void resetForAuthChange() {
        AppressScreenView screen = getHostedScreen();
        if (screen == null) return;
        if (screen.webView != null) {
            // Any exception from stopLoading is swallowed so the flags are still reset.
            try { screen.webView.stopLoading(); } catch (Exception ignored) {}
        }
        screen.hasLoadedUrl = false;
        screen.hasCompletedFirstLoad = false;
        screen.showSkeleton();
    }

    public void hideMenuSkeletonForBridge() {
        AppressScreenView screen = getHostedScreen();
        if (screen != null) {
            screen.hideSkeleton();
        }
    }

    // ── Open / Close Animation ──

    public void open() {
        // Loads the menu if needed before the slide starts. For a left drawer 600 px wide, the
        // panel moves from -600 to 0 while the scrim alpha goes from 0 to 0.5.
        if (isOpen) return;
        AppressHapticService.tap(this);
        loadMenu(false);
        setVisibility(View.VISIBLE);

        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f).setDuration(animationMs);
        anim.setInterpolator(new DecelerateInterpolator());
        float startX = "right".equals(position) ? widthPx : -widthPx;
        anim.addUpdateListener(a -> {
            float fraction = (float) a.getAnimatedValue();
            drawerPanel.setTranslationX(startX * (1f - fraction));
            scrim.setAlpha(fraction * scrimOpacity);
        });
        anim.start();
        isOpen = true;
    }

    /**
     * isOpen turns false and the close listener fires as soon as the slide starts, not when it
     * ends.
     */
    public void close() {
        if (!isOpen) return;
        AppressHapticService.tap(this);
        ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f).setDuration(animationMs);
        anim.setInterpolator(new DecelerateInterpolator());
        float endX = "right".equals(position) ? widthPx : -widthPx;
        anim.addUpdateListener(a -> {
            float fraction = (float) a.getAnimatedValue();
            drawerPanel.setTranslationX(endX * (1f - fraction));
            scrim.setAlpha(fraction * scrimOpacity);
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // A reopen during the slide keeps the drawer showing.
                if (!isOpen) setVisibility(View.GONE);
            }
        });
        anim.start();
        isOpen = false;
        if (onCloseListener != null) onCloseListener.onClose();
    }

    /**
     * Set only by beginInteractiveOpen and cleared by commitInteractiveOpen and forceClose; the
     * built-in scrim and panel drags do not set it.
     */
    private boolean interactiveDragging = false;

    public boolean isInteractiveDragging() { return interactiveDragging; }

    /**
     * Makes the overlay visible and loads the menu without changing isOpen; the caller then feeds
     * setInteractiveProgress and finishes with commitInteractiveOpen.
     */
    public void beginInteractiveOpen() {
        interactiveDragging = true;
        loadMenu(false);
        setVisibility(View.VISIBLE);
    }

    public void setInteractiveProgress(float progress) {
        // Progress is clamped to 0..1; for example, a right drawer 600 px wide at p 0.25 sits at
        // translation 450 with scrim alpha 0.125.
        float p = Math.max(0f, Math.min(1f, progress));
        float startX = "right".equals(position) ? widthPx : -widthPx;
        drawerPanel.setTranslationX(startX * (1f - p));
        scrim.setAlpha(p * scrimOpacity);
    }

    /**
     * Animates from the panel's current position to fully open or fully closed. isOpen takes the
     * target immediately, haptic feedback plays only when the state changes, and the close
     * listener fires whenever the target is closed.
     */
    public void commitInteractiveOpen(boolean shouldOpen) {
        interactiveDragging = false;
        boolean wasOpen = isOpen;
        isOpen = shouldOpen;
        if (wasOpen != shouldOpen) AppressHapticService.tap(this);

        float startP, endP;
        if ("right".equals(position)) {
            // Recovers progress from the current translation, for example 150 of 600 gives 0.75,
            // so the animation continues from where the drag stopped.
            startP = 1f - Math.abs(drawerPanel.getTranslationX() / widthPx);
            endP = shouldOpen ? 1f : 0f;
        } else {
            startP = 1f - Math.abs(drawerPanel.getTranslationX() / -widthPx);
            endP = shouldOpen ? 1f : 0f;
        }

        ValueAnimator anim = ValueAnimator.ofFloat(startP, endP).setDuration(animationMs);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(a -> setInteractiveProgress((float) a.getAnimatedValue()));
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // A closing commit hides the overlay once the slide ends.
                if (!shouldOpen) {
                    setVisibility(View.GONE);
                }
            }
        });
        anim.start();
        if (!shouldOpen && onCloseListener != null) onCloseListener.onClose();
    }
}
