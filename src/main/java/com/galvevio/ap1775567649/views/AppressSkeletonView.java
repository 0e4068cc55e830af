/*
 * Builds a full-screen overlay of rounded placeholder bars on top of a parent view group, pulses
 * the bars' opacity, and removes the overlay on hide. ensureView builds the views once, and show
 * posts ensureView and startPulse to the UI thread. hide fades the overlay out, detaches it and
 * clears the references, so the next show builds a new one. Bar colour follows the background's
 * luminance: light backgrounds get lighter bars and dark ones darker bars. Every bar shares one
 * GradientDrawable, so a single setColor call recolours them all.
 */
package com.galvevio.ap1775567649.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Simple skeleton loader overlay:
 * - 12x (short + long) bars
 * - pulse animation
 */
public class AppressSkeletonView {

    /**
     * Non-null from ensureView until hide's UI-thread runnable runs; ensureView, setColors and
     * isShowing use it as the "built" flag.
     */
    private FrameLayout skeletonLayout;
    private LinearLayout linesContainer;
    private ObjectAnimator skeletonAnimator;
    /**
     * One drawable is the background of every bar, so recolouring it recolours all of them.
     */
    private GradientDrawable placeholderDrawable;

    public void ensureView(Activity activity, ViewGroup parent) {
        // Returns early once built, so repeated shows reuse the existing overlay instead of
        // stacking another one.
        if (skeletonLayout != null || activity == null || parent == null) return;

        skeletonLayout = new FrameLayout(activity);
        skeletonLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        skeletonLayout.setOnTouchListener((v, e) -> false);

        linesContainer = new LinearLayout(activity);
        linesContainer.setOrientation(LinearLayout.VERTICAL);
        linesContainer.setPadding(
                dpToPx(activity, 20),
                dpToPx(activity, 24),
                dpToPx(activity, 20),
                dpToPx(activity, 24));
        linesContainer.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        placeholderDrawable = new GradientDrawable();
        // 8dp corners; at density 2.0 that is 16px.
        placeholderDrawable.setCornerRadius(dpToPx(activity, 8));

        // Initial lines: 20, 80, 140
        addLine(linesContainer, activity, placeholderDrawable, 20, 12);
        addLine(linesContainer, activity, placeholderDrawable, 80, 12);
        addLine(linesContainer, activity, placeholderDrawable, 140, 32);

        // 12 pairs: 40, 100
        for (int i = 0; i < 12; i++) {
            // Each pair adds a 16dp bar inset 40dp from the right with a 12dp gap below it, then
            // one inset 100dp with a 32dp gap below. With the three lead bars this makes 27 bars.
            addLine(linesContainer, activity, placeholderDrawable, 40, 12);
            addLine(linesContainer, activity, placeholderDrawable, 100, 32);
        }

        skeletonLayout.addView(linesContainer);
        // Added last, so the overlay draws above the parent's existing children.
        parent.addView(skeletonLayout);

        // Base colors: default light
        if (parent.getBackground() instanceof ColorDrawable) {
            int bg = ((ColorDrawable) parent.getBackground()).getColor();
            // Luminance weights applied to 0–255 channels and scaled to 0–1: white gives 1.0 and
            // black gives 0.0. Grey #808080 gives 128/255 ≈ 0.502, so it counts as light.
            double luminance = (0.2126 * Color.red(bg)
                    + 0.7152 * Color.green(bg)
                    + 0.0722 * Color.blue(bg)) / 255.0;
            boolean isLight = luminance > 0.5;
            skeletonLayout.setBackgroundColor(bg);
            // Light background = #E5E7EB bars, dark background = #2D3748 bars
            placeholderDrawable.setColor(Color.parseColor(isLight ? "#E5E7EB" : "#2D3748"));
        } else {
            // A parent with no plain colour background (none, or a gradient or image) falls back
            // to a white overlay with light bars.
            skeletonLayout.setBackgroundColor(Color.WHITE);
            placeholderDrawable.setColor(Color.parseColor("#E5E7EB"));
        }

        startPulse();
    }

    public void setColors(String backgroundColor) {
        // Does nothing before the overlay is built or after hide clears it, so call this after
        // show's runnable has run.
        if (skeletonLayout == null || placeholderDrawable == null) return;

        try {
            // A null or empty string becomes white. A string that parseColor rejects throws, and
            // the catch handles it.
            int bg = Color.parseColor(backgroundColor != null && !backgroundColor.isEmpty()
                    ? backgroundColor
                    : "#FFFFFF");

            skeletonLayout.setBackgroundColor(bg);

            double luminance = (0.2126 * Color.red(bg)
                    + 0.7152 * Color.green(bg)
                    + 0.0722 * Color.blue(bg)) / 255.0;
            boolean isLight = luminance > 0.5;
            // Light background = #E5E7EB bars, dark background = #2D3748 bars
            placeholderDrawable.setColor(Color.parseColor(isLight ? "#E5E7EB" : "#2D3748"));
        } catch (Exception e) {
            // Any failure resets to the same white-and-light-bars fallback that ensureView uses.
            skeletonLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            placeholderDrawable.setColor(Color.parseColor("#E5E7EB"));
        }
    }

    private void startPulse() {
        if (skeletonLayout == null || linesContainer == null) return;
        // Restores full visibility and opacity, since the pulse or an earlier fade may have left
        // them lower.
        skeletonLayout.setVisibility(View.VISIBLE);
        skeletonLayout.setAlpha(1f);
        linesContainer.setAlpha(1f);

        if (skeletonAnimator == null) {
            // Alpha runs 1 → 0.4 → 1 over 1200ms, about 600ms dimming and 600ms brightening. The
            // end value equals the start, so RESTART loops without a jump.
            skeletonAnimator = ObjectAnimator.ofFloat(linesContainer, "alpha", 1f, 0.4f, 1f);
            skeletonAnimator.setDuration(1200);
            skeletonAnimator.setRepeatCount(ValueAnimator.INFINITE);

            skeletonAnimator.setRepeatMode(ValueAnimator.RESTART);
        }

        // Keeps a show on an existing overlay from restarting the cycle mid-pulse.
        if (!skeletonAnimator.isRunning()) {
            skeletonAnimator.start();
        }
    }

    public void show(Activity activity, ViewGroup parent) {
        if (activity == null) return;

        // Views must be created and attached on the UI thread. When ensureView returns early
        // because the overlay exists, this startPulse still restarts a pulse that destroy
        // cancelled.
        activity.runOnUiThread(() -> {
            ensureView(activity, parent);
            startPulse();
        });
    }

    public void hide(Activity activity) {
        // The overlay is checked on the UI thread, after a show posted before this hide has run.
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            if (skeletonLayout == null) return;

            if (skeletonAnimator != null) {
                skeletonAnimator.removeAllUpdateListeners();
                skeletonAnimator.cancel();
            }

            // The local copy ties the fade and the removal to this overlay, even though the fields
            // are cleared just below and a later show may build a new one.
            final FrameLayout currentLayout = skeletonLayout;
            currentLayout.animate()
                    .alpha(0f)
                    .setDuration(250)
                    .withEndAction(() -> {
                        currentLayout.setVisibility(View.GONE);
                        // When the 250ms fade ends, detaches the view from whichever parent holds
                        // it.
                        if (currentLayout.getParent() instanceof ViewGroup) {
                            ((ViewGroup) currentLayout.getParent()).removeView(currentLayout);
                        }
                    })
                    .start();

            // Clear all references so it fully rebuilds on next show
            skeletonLayout = null;
            linesContainer = null;
            skeletonAnimator = null;
        });
    }

    /**
     * Only stops the pulse; the overlay stays attached and the fields keep their values.
     */
    public void destroy() {
        if (skeletonAnimator != null) {
            skeletonAnimator.cancel();
        }
    }

    /**
     * Reset translations on the overlay and its lines and force a layout pass.
     */
    public void resetTransformsAndRequestLayout() {
        if (skeletonLayout != null) {
            skeletonLayout.setTranslationX(0f);
            skeletonLayout.setTranslationY(0f);
            skeletonLayout.requestLayout();
        }
        if (linesContainer != null) {
            linesContainer.setTranslationX(0f);
            linesContainer.setTranslationY(0f);
            linesContainer.requestLayout();
        }
    }

    public boolean isShowing() {
        // Turns false as soon as hide's runnable runs, even while the fade-out is still playing,
        // because skeletonLayout is nulled then.
        return skeletonLayout != null && skeletonLayout.getVisibility() == View.VISIBLE;
    }

    // ---- Helpers
    private static void addLine(LinearLayout parent, Activity activity, Drawable drawable,
                                 int rightGap, int bottomGap) {
        View line = new View(activity);
        line.setBackground(drawable);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(activity, 16));
        // The bar spans the container width minus this gap, so a larger rightGap gives a shorter
        // bar.
        params.rightMargin = dpToPx(activity, rightGap);
        params.bottomMargin = dpToPx(activity, bottomGap);

        parent.addView(line, params);
    }

    private static int dpToPx(Activity activity, int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        // For example, 24dp at density 2.75 gives 66px.
        return Math.round(dp * density);
    }
}
