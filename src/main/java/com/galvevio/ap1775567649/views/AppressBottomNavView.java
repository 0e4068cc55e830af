/*
 * Builds a configurable bottom tab bar from a JSON config and an item array, and slides it off and
 * back on screen. `init` reads colours, sizes and flags from the `bottom_navigation` (or `footer`)
 * object and creates one equal-width column per item. It adds any badge views directly onto this
 * FrameLayout, and `repositionBadges` places them after layout. Callers drive the bar through
 * `setActiveTab`, `updateIndicators` and the tap listener. `hideNav` and `showNav` move the parent
 * view with one shared ValueAnimator while changing the bottom margins of the router's content
 * containers in step. A change reported by the CSS variable resolver rebuilds everything from the
 * last config, and that listener is removed on detach.
 */
package com.galvevio.ap1775567649.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressRoutingController;
import com.galvevio.ap1775567649.services.AppressConfigService;
import com.galvevio.ap1775567649.services.AppressCssVariableResolver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends FrameLayout so badges can be stacked over the horizontal tab row and shifted freely with
 * translation instead of being confined to a tab column.
 */
public class AppressBottomNavView extends FrameLayout {

    /**
     * The callback receives the zero-based position of the tapped item in the footerItems array;
     * the field is read at tap time, so the listener may be set after construction and survives
     * nothing else.
     */
    public interface OnTabTappedListener {
        void onTabTapped(int index);
    }

    private OnTabTappedListener onTabTappedListener;

    /**
     * Active colour for icon, label and the optional top border; both colours are overwritten on
     * every `init`, including rebuilds.
     */
    public int primaryColor;
    public int inactiveColor;

    /**
     * These three keep the inputs of the last `init` so `rebuildFromLastConfig` can replay it with
     * identical arguments.
     */
    private Activity ownerActivity;
    private JSONObject lastConfig;
    private JSONArray lastFooterItems;
    // Active tab top border
    public boolean activeTopBorderEnabled;

    // Hide on scroll
    public boolean hideOnScroll = true;

    // Footer height in px
    public int footerHeightPx = 0;

    // Track tab items for indicators
    public static class TabItem {
        public TextView iconView;
        public TextView labelView;
        /**
         * Stays null for items whose indicator is "none"; `repositionBadges` and
         * `updateIndicators` skip those.
         */
        public TextView badgeView;
        /**
         * The key looked up in the data passed to `updateIndicators`, not a display string.
         */
        public String indicator = "none";
        public View topBorder;
    }
    /**
     * Indexed the same as footerItems and replaced wholesale on each `init`, so indexes passed to
     * `setActiveTab` match item positions.
     */
    private TabItem[] tabItems;

    // Material icons typeface
    private Typeface materialIcons;

    /**
     * `init` runs before the listener is registered, so `lastConfig` is already set if a CSS
     * change triggers a rebuild.
     */
    public AppressBottomNavView(Activity activity, JSONObject config, JSONArray footerItems) {
        super(activity);
        init(activity, config, footerItems);

        // CSS Engine: rebuild khi CSS variables change
        AppressCssVariableResolver.getInstance().addListener(cssVarListener);
    }

    /**
     * The field initializer runs after `super()` but before the constructor body, so the Runnable
     * exists when it is registered; the same instance must be passed to `removeListener`.
     */
    private final Runnable cssVarListener = this::rebuildFromLastConfig;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppressCssVariableResolver.getInstance().removeListener(cssVarListener);
    }

    private void rebuildFromLastConfig() {
        if (ownerActivity != null && lastConfig != null) {
            // Drops the top line, tab row and badges first; without this the new `init` would
            // stack a second bar on top of the old one.
            removeAllViews();
            init(ownerActivity, lastConfig, lastFooterItems);
        }
    }

    public void setOnTabTappedListener(OnTabTappedListener listener) {
        this.onTabTappedListener = listener;
    }

    /**
     * Expects non-null config and footerItems, since `footerItems.length()` is called directly;
     * every child view is created fresh on each call.
     */
    private void init(Activity activity, JSONObject config, JSONArray footerItems) {
        this.ownerActivity = activity;
        this.lastConfig = config;
        this.lastFooterItems = footerItems;
        // Cho phép bottom nav tab items vẽ ra ngoài bounds FrameLayout
        this.setClipChildren(false);
        this.setClipToPadding(false);

        // `bottom_navigation` wins whenever the key exists, even if its value is not an object;
        // then `optJSONObject` yields null, `footer` is not consulted, and all defaults apply.
        JSONObject navConfig = config.has("bottom_navigation")
                ? config.optJSONObject("bottom_navigation")
                : config.optJSONObject("footer");

        if (navConfig == null) navConfig = new JSONObject();

        // Each colour passes a default hex string alongside the configured value, so a missing key
        // still produces a usable colour.
        primaryColor = AppressConfigService.parseColorSafe(navConfig.optString("active_color"), "#2563eb");
        inactiveColor = AppressConfigService.parseColorSafe(navConfig.optString("normal_color"), "#64748b");
        int backgroundColor = AppressConfigService.parseColorSafe(navConfig.optString("background_color"), "#ffffff");
        activeTopBorderEnabled = AppressConfigService.parseBool(navConfig, "active_item_top_border", false);
        // `hideOnScroll` defaults to true and gates both `hideNav` and `showNav`.
        hideOnScroll = AppressConfigService.parseBool(navConfig, "hide_on_scroll", true);

        LinearLayout outerContainer = new LinearLayout(activity);
        outerContainer.setOrientation(LinearLayout.HORIZONTAL);
        outerContainer.setBackgroundColor(backgroundColor);
        outerContainer.setClipChildren(false);
        outerContainer.setClipToPadding(false);

        // Safe area: bottom padding theo system bar insets
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> {
            Insets sysInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            outerContainer.setPadding(0, 0, 0, sysInsets.bottom);
            return insets;
        });
        // A rebuild happens while the view is attached, so the new bar asks for the insets itself.
        if (isAttachedToWindow()) ViewCompat.requestApplyInsets(this);
        // Trigger insets lần đầu khi view attach vào window
        this.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                ViewCompat.requestApplyInsets(v);
            }
            @Override
            public void onViewDetachedFromWindow(View v) {}
        });

        // Border top on footer
        float borderTopSize = 0;
        if (navConfig.has("border_top_size")) {
            // `String.valueOf` lets both numbers and numeric strings parse, e.g. 1.5 or "1.5"
            // becomes 1.5f; an unparsable value leaves 0, so no line is drawn.
            try { borderTopSize = Float.parseFloat(String.valueOf(navConfig.opt("border_top_size"))); } catch (Exception e) {}
        }
        if (borderTopSize > 0) {
            View topLine = new View(activity);
            String borderTopColor = navConfig.optString("border_top_color", "#E5E7EB");
            topLine.setBackgroundColor(AppressConfigService.parseColorSafe(borderTopColor, "#E5E7EB"));
            // The float is truncated to whole dp before conversion: 1.5 becomes 1dp, and 0.5
            // becomes 0dp, which gives 0px and is then raised to 1px below.
            int lineHeight = dpToPx(activity, (int) borderTopSize);
            if (lineHeight < 1) lineHeight = 1;
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, lineHeight);
            lp.gravity = Gravity.TOP;
            addView(topLine, lp);
        }

        // Font size defaults to 12sp and icon size to 24sp, using the same lenient parse as the
        // border size.
        float fontSize = 12;
        if (navConfig.has("font_size")) { try { fontSize = Float.parseFloat(String.valueOf(navConfig.opt("font_size"))); } catch (Exception e) {} }
        float iconSize = 24;
        if (navConfig.has("icon_size")) { try { iconSize = Float.parseFloat(String.valueOf(navConfig.opt("icon_size"))); } catch (Exception e) {} }
        String fontWeight = navConfig.optString("font_weight", "");
        // Only "bold", "700" and "600" switch labels to bold; any other weight, such as "800",
        // stays regular.
        boolean isBold = "bold".equals(fontWeight) || "700".equals(fontWeight) || "600".equals(fontWeight);

        // Load Material Icons font từ assets/fonts/
        try {
            // If the asset cannot be loaded the default typeface is used, and icon glyphs then
            // render in that font.
            materialIcons = Typeface.createFromAsset(activity.getAssets(), "fonts/MaterialIcons-Regular.ttf");
        } catch (Exception e) {
            materialIcons = Typeface.DEFAULT;
        }

        // One slot per item; the loop fills every index, so later loops can dereference each
        // entry.
        tabItems = new TabItem[footerItems.length()];

        for (int i = 0; i < footerItems.length(); i++) {
            JSONObject footerItem = footerItems.optJSONObject(i);

            LinearLayout tabContainer = new LinearLayout(activity);
            tabContainer.setOrientation(LinearLayout.VERTICAL);
            tabContainer.setGravity(Gravity.CENTER);
            tabContainer.setClipChildren(false);
            tabContainer.setClipToPadding(false);
            // Zero width with weight 1 splits the row equally, e.g. four items each get a quarter
            // of the width.
            tabContainer.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            // Top active border
            View topBorder = new View(activity);
            // The 3dp strip always reserves space and is only coloured by `setActiveTab`, so
            // turning the border on does not shift the icon or label.
            topBorder.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams topBorderLp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, dpToPx(activity, 3));
            tabContainer.addView(topBorder, topBorderLp);

            // Tab content
            LinearLayout tabContent = new LinearLayout(activity);
            tabContent.setOrientation(LinearLayout.VERTICAL);
            tabContent.setGravity(Gravity.CENTER);
            tabContent.setClipChildren(false);
            tabContent.setClipToPadding(false);
            tabContent.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // The padding of 8dp on top and 4dp below gives the icon and label their vertical
            // spacing inside the column.
            tabContent.setPadding(0, dpToPx(activity, 8), 0, dpToPx(activity, 4));

            TextView iconView = new TextView(activity);
            iconView.setTypeface(materialIcons);
            String iconName = footerItem.optString("icon");
            // An empty or missing icon name falls back to "crop_square".
            if (iconName.isEmpty()) iconName = "crop_square";
            // Known names map to a glyph; unknown names pass through unchanged as text.
            iconView.setText(getIconChar(iconName));
            iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSize);
            iconView.setTextColor(inactiveColor);
            iconView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            iconLp.gravity = Gravity.CENTER_HORIZONTAL;
            tabContent.addView(iconView, iconLp);

            TextView labelView = new TextView(activity);
            // Items without a title show "View".
            labelView.setText(footerItem.optString("title", "View"));
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            if (isBold) labelView.setTypeface(null, Typeface.BOLD);
            labelView.setTextColor(inactiveColor);
            labelView.setGravity(Gravity.CENTER);
            // One line keeps long titles from making a column taller than the others.
            labelView.setMaxLines(1);
            tabContent.addView(labelView);

            tabContainer.addView(tabContent);

            // Bottom spacer
            View bottomSpacer = new View(activity);
            // The spacer matches the 3dp top strip, so the content stays vertically centred in the
            // column.
            bottomSpacer.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams bottomSpacerLp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, dpToPx(activity, 3));
            tabContainer.addView(bottomSpacer, bottomSpacerLp);

            // Store tab item — badge sẽ tạo ở FrameLayout level (absolute position)
            TabItem ti = new TabItem();
            ti.iconView = iconView;
            ti.labelView = labelView;
            ti.topBorder = topBorder;
            // "none" is the default and means no badge view is created for this item.
            ti.indicator = footerItem.optString("indicator", "none");

            if (!"none".equals(ti.indicator)) {
                // Badge style config
                boolean customBadge = footerItem.optBoolean("custom_indicator_style", false);
                // Per-item badge colours are used only when `custom_indicator_style` is true; an
                // empty value falls back to the nav-level colour, then to the hard-coded default.
                String badgeBgColor = customBadge ? footerItem.optString("indicator_background_color", "") : "";
                String badgeColor = customBadge ? footerItem.optString("indicator_color", "") : "";
                if (badgeBgColor == null || badgeBgColor.isEmpty()) {
                    badgeBgColor = navConfig.optString("indicator_background_color", "#E6404D");
                }
                if (badgeColor == null || badgeColor.isEmpty()) {
                    badgeColor = navConfig.optString("indicator_color", "#ffffff");
                }
                final int bgColor = AppressConfigService.parseColorSafe(badgeBgColor, "#E6404D");
                final int clr = AppressConfigService.parseColorSafe(badgeColor, "#ffffff");

                TextView badge = new TextView(activity);
                badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                badge.setTextColor(clr);
                badge.setTypeface(null, Typeface.BOLD);
                badge.setGravity(Gravity.CENTER);
                badge.setPadding(dpToPx(activity, 3), 0, dpToPx(activity, 3), 0);
                badge.setMinWidth(dpToPx(activity, 14));
                badge.setMinHeight(dpToPx(activity, 14));
                // The badge stays hidden until `updateIndicators` supplies a positive count for
                // its key.
                badge.setVisibility(View.GONE);

                GradientDrawable shape = new GradientDrawable();
                shape.setColor(bgColor);
                // A radius of 7dp is half the 14dp minimum height, so a single-digit badge renders
                // as a circle and wider text as a pill.
                shape.setCornerRadius(dpToPx(activity, 7));
                badge.setBackground(shape);

                // Store badge view — add vào FrameLayout ở init end
                ti.badgeView = badge;
            }
            tabItems[i] = ti;

            // The loop index is copied into a final local so each click lambda reports its own
            // position.
            final int tabIndex = i;
            tabContainer.setOnClickListener(v -> {
                if (onTabTappedListener != null) {
                    onTabTappedListener.onTabTapped(tabIndex);
                }
            });

            outerContainer.addView(tabContainer);
        }

        // The tab row is added after the optional top line, and the badges come after it, so they
        // draw above the row.
        addView(outerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Badges absolute position — thêm vào chính FrameLayout (this)
        for (TabItem ti : tabItems) {
            if (ti.badgeView != null) {
                // Size = wrap_content, position manual qua translationX/Y
                FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // No gravity is set, so each badge starts at this view's top-left corner and is
                // placed purely by translation.
                addView(ti.badgeView, badgeLp);
            }
        }

        // Reposition badges sau khi layout — ensure icon đã có final bounds
        post(this::repositionBadges);
    }

    /** Set translationX/Y for each badge dựa trên iconView position thực tế */
    private void repositionBadges() {
        // Converts the icon's window position into this view's coordinates by subtracting window
        // positions. Example: icon at (300, 1800), this view at (0, 1750), icon width 60, badge
        // 40x30; x = 300+60-22 = 338 and y = 50-4.5 = 45.5.
        if (tabItems == null) return;
        for (TabItem ti : tabItems) {
            if (ti.badgeView == null || ti.iconView == null) continue;
            TextView icon = ti.iconView;
            TextView badge = ti.badgeView;
            // Đo vị trí icon trong root view coordinate
            int[] iconLoc = new int[2];
            int[] rootLoc = new int[2];
            icon.getLocationInWindow(iconLoc);
            this.getLocationInWindow(rootLoc);
            float relLeft = iconLoc[0] - rootLoc[0];
            float relTop = iconLoc[1] - rootLoc[1];
            float iconW = icon.getWidth();
            // Badge measured size
            badge.measure(0, 0);
            int bw = badge.getMeasuredWidth();
            int bh = badge.getMeasuredHeight();
            // Đặt badge top-right của icon, overflow right
            float targetX = relLeft + iconW - bw * 0.55f;
            float targetY = relTop - bh * 0.15f;
            badge.setTranslationX(targetX);
            badge.setTranslationY(targetY);
        }
    }

    /** Update badge indicators: { "messages": 5, "orders": 2 } */
    public void updateIndicators(JSONObject indicatorData) {
        // Each badge's count comes from its indicator key; a missing key yields 0 and hides the
        // badge, and a count of 150 shows "99+".
        if (tabItems == null || indicatorData == null) return;
        for (TabItem ti : tabItems) {
            if (ti.badgeView != null && !"none".equals(ti.indicator)) {
                int count = indicatorData.optInt(ti.indicator, 0);
                if (count > 0) {
                    ti.badgeView.setText(count > 99 ? "99+" : String.valueOf(count));
                    ti.badgeView.setVisibility(View.VISIBLE);
                } else {
                    ti.badgeView.setVisibility(View.GONE);
                }
            }
        }
        // Reposition sau khi text badge đổi size
        post(this::repositionBadges);
    }

    /** Set active tab — chỉ logic color */
    public void setActiveTab(int index) {
        // Colours every item each call; an index outside the range, such as -1, leaves all items
        // inactive. The top strip is coloured only when `activeTopBorderEnabled` is set.
        if (tabItems == null) return;
        for (int i = 0; i < tabItems.length; i++) {
            boolean isActive = (i == index);
            if (tabItems[i].iconView != null) {
                tabItems[i].iconView.setTextColor(isActive ? primaryColor : inactiveColor);
            }
            if (tabItems[i].labelView != null) {
                tabItems[i].labelView.setTextColor(isActive ? primaryColor : inactiveColor);
            }
            if (tabItems[i].topBorder != null) {
                tabItems[i].topBorder.setBackgroundColor(isActive && activeTopBorderEnabled ? primaryColor : Color.TRANSPARENT);
            }
        }
    }

    /** React-style: animate footer xuống + fragment grow để kéo đè lên footerHeight */
    public void hideNav() {
        // Posted so the target has a measured height; it does nothing while the height is 0 or
        // when the translation already reaches the height.
        if (!hideOnScroll) return;
        post(() -> {
            View target = getAnimationTarget();
            int h = target.getHeight();
            if (h <= 0) return;
            float targetY = target.getTranslationY();
            if (targetY >= h) return; // đã hidden
            animateNavAndFragmentTogether(h, 250);
        });
    }

    /** React-style: animate footer lên + fragment shrink để nhường chỗ */
    public void showNav() {
        // Skips the animation when already at translation 0, or when the router's active tab model
        // says the bar should stay hidden; any exception in that check is ignored and the bar is
        // shown.
        if (!hideOnScroll) return;
        post(() -> {
            View target = getAnimationTarget();
            if (target.getTranslationY() == 0) return; // đã visible
            // Check nav visibility from config — skip animation if nav should be hidden
            try {
                if (AppressAppController.router != null
                        && AppressAppController.router.activeTabNode != null
                        && AppressAppController.router.activeTabNode.model != null
                        && !AppressAppController.router.activeTabNode.model.showBottomNav) {
                    return; // Nav config says hide — don't show
                }
            } catch (Exception e) {}
            animateNavAndFragmentTogether(0, 250);
        });
    }

    /**
     * Target view để animate translation: parent view nếu có, ngược lại chính bottomNavView.
     */
    private View getAnimationTarget() {
        // When attached, the parent container moves rather than this view, so heights and
        // translations come from the parent.
        ViewParent parent = getParent();
        if (parent instanceof View) return (View) parent;
        return this;
    }

    /**
     * Reset slide state: hiện nav ngay lập tức và đặt lại bottom margin của các container.
     */
    public void resetSlideState() {
        // Snaps the bar back to visible with no animation and sets the container margins to the
        // full bar height, e.g. 150px, so content ends above the bar.
        post(() -> {
            View target = getAnimationTarget();
            if (target == null) return;
            target.setTranslationY(0);
            int h = target.getHeight();
            if (h <= 0) return;
            AppressRoutingController router = AppressAppController.router;
            if (router == null) return;
            if (router.fragmentContainer != null
                    && router.fragmentContainer.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) router.fragmentContainer.getLayoutParams();
                if (flp.bottomMargin != h) {
                    flp.bottomMargin = h;
                    router.fragmentContainer.setLayoutParams(flp);
                }
            }
            // The standalone container is adjusted only when the router shows the bar on
            // subscreens, matching the animated path.
            if (router.bottomNavShowOnSubscreen && router.standaloneContainer != null
                    && router.standaloneContainer.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) router.standaloneContainer.getLayoutParams();
                if (flp.bottomMargin != h) {
                    flp.bottomMargin = h;
                    router.standaloneContainer.setLayoutParams(flp);
                }
            }
        });
    }

    /**
     * Holds the running slide so a new hide or show can cancel it before starting.
     */
    private android.animation.ValueAnimator navAnimator;

    /**
     * React-style coordinated animation — cả footer translation và fragment
     * marginBottom animate CÙNG targetY, trong cùng 1 ValueAnimator frame.
     *
     * Điều này đảm bảo fragment shrink LIÊN TỤC khi footer slide down,
     * tạo cảm giác footer và content "kéo nhau", không bị khoảng trống.
     *
     * @param targetY footer.translationY đích (h = hidden off-screen, 0 = visible)
     * @param durationMs thời gian animation
     */
    private void animateNavAndFragmentTogether(float targetY, int durationMs) {
        View target = getAnimationTarget();
        // Starting from the current translation lets an interrupted slide continue from where it
        // stopped; the height is read once and used for every frame.
        float startY = target.getTranslationY();
        int h = target.getHeight();
        if (h <= 0) return;

        AppressRoutingController router = AppressAppController.router;
        // The containers and WebView are resolved once before animating, not per frame.
        View fragmentView = router != null ? router.fragmentContainer : null;
        View standaloneView = (router != null && router.bottomNavShowOnSubscreen) ? router.standaloneContainer : null;
        android.webkit.WebView webView = getActiveTabWebView();

        android.animation.ValueAnimator anim = android.animation.ValueAnimator.ofFloat(startY, targetY);
        // A hide still running when a show comes (or the reverse) is stopped where it is.
        if (navAnimator != null) navAnimator.cancel();
        navAnimator = anim;
        anim.setDuration(durationMs);
        anim.setInterpolator(new android.view.animation.DecelerateInterpolator());
        anim.addUpdateListener(a -> {
            float y = (float) a.getAnimatedValue();
            // 1. Footer translation
            target.setTranslationY(y);
            // 2. Fragment marginBottom = h - y (clamped 0..h)
            //    y = h (hidden) → marginBottom 0 (fragment full screen)
            //    y = 0 (visible) → marginBottom h (fragment above footer)
            int marginBottom = Math.max(0, (int)(h - y));
            // Layout params are written back only when the margin actually changes, which avoids a
            // layout request on frames where the integer margin is unchanged.
            if (fragmentView != null && fragmentView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) fragmentView.getLayoutParams();
                if (flp.bottomMargin != marginBottom) {
                    flp.bottomMargin = marginBottom;
                    fragmentView.setLayoutParams(flp);
                }
            }
            if (standaloneView != null && standaloneView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) standaloneView.getLayoutParams();
                if (flp.bottomMargin != marginBottom) {
                    flp.bottomMargin = marginBottom;
                    standaloneView.setLayoutParams(flp);
                }
            }
            // 3. Force WebView re-layout để JS tính measurement mới (giữ reactive khi footer animate)
            if (webView != null) {
                webView.requestLayout();
            }
        });
        anim.start();
    }

    /** Lấy WebView của tab hiện tại để force re-layout khi content region đổi. */
    private android.webkit.WebView getActiveTabWebView() {
        try {
            if (AppressAppController.router == null
                    || AppressAppController.router.activeTabNode == null
                    || AppressAppController.router.activeTabNode.view == null) return null;
            View tabViewRaw = AppressAppController.router.activeTabNode.view.getView();
            if (!(tabViewRaw instanceof ViewGroup)) return null;
            ViewGroup rootVg = (ViewGroup) tabViewRaw;
            // Breadth-first search cho WebView đầu tiên
            java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>();
            queue.add(rootVg);
            while (!queue.isEmpty()) {
                View v = queue.poll();
                if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
                if (v instanceof ViewGroup) {
                    ViewGroup vgg = (ViewGroup) v;
                    for (int i = 0; i < vgg.getChildCount(); i++) queue.add(vgg.getChildAt(i));
                }
            }
        } catch (Exception e) {}
        return null;
    }

    /** Height của footer tính bằng dp (0 nếu footer tắt hoặc không có items). */
    public static int calculateFooterHeight(JSONObject config) {
        JSONObject navConfig = config.has("bottom_navigation")
                ? config.optJSONObject("bottom_navigation")
                : config.optJSONObject("footer");
        if (navConfig == null) return 0;
        if (!AppressConfigService.parseBool(navConfig, "enabled", true)) return 0;
        JSONArray items = navConfig.optJSONArray("items");
        if (items == null || items.length() <= 0) return 0;
        return 56;
    }

    // ============================================================
    // Helpers
    // ============================================================

    private int dpToPx(Activity activity, int dp) {
        // The result is truncated, e.g. 3dp at density 2.625 gives 7.875 and then 7px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics());
    }

    // ============================================================
    // Material Icon mapping (icon name → Unicode)
    // ============================================================

    private String getIconChar(String iconName) {
        // Null gives the same glyph as "crop_square"; matching is case-insensitive, so "Home" and
        // "home" are equivalent.
        if (iconName == null) return "\ue3c6"; // crop_square
        switch (iconName.toLowerCase()) {
            case "home": return "\ue88a";
            case "dashboard": return "\ue871";
            case "search": return "\ue8b6";
            case "person": return "\ue7fd";
            case "account_circle": return "\ue853";
            case "menu": return "\ue5d2";
            case "settings": return "\ue8b8";
            case "notifications": return "\ue7f4";
            case "notifications_none": return "\ue7f5";
            case "message": return "\ue0c9";
            case "chat": return "\ue0b7";
            case "chat_bubble": return "\ue0ca";
            case "bookmark": return "\ue866";
            case "favorite": return "\ue87d";
            case "favorite_border": return "\ue87e";
            case "star": return "\ue838";
            case "edit": return "\ue3c9";
            case "delete": return "\ue872";
            case "add": return "\ue145";
            case "add_circle": return "\ue147";
            case "add_box": return "\ue146";
            case "refresh": return "\ue5d5";
            case "share": return "\ue80d";
            case "email": return "\ue0be";
            case "inbox": return "\ue156";
            case "list": return "\ue896";
            case "view_list": return "\ue8ef";
            case "grid_view": return "\ue9b0";
            case "info": return "\ue88e";
            case "error": return "\ue000";
            case "warning": return "\ue002";
            case "check": return "\ue5ca";
            case "check_circle": return "\ue86c";
            case "close": return "\ue5cd";
            case "arrow_back": return "\ue5c4";
            case "arrow_forward": return "\ue5c8";
            case "crop_square": return "\ue3c6";
            case "label": return "\ue892";
            case "history": return "\ue889";
            case "more_vert": return "\ue5d4";
            case "people": return "\ue7fb";
            case "group": return "\ue7ef";
            case "send": return "\ue163";
            // Unlisted names are returned as they are and drawn as plain text in the icon
            // typeface.
            default: return iconName;
        }
    }
}
