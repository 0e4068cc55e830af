/*
 * Shows a small round indeterminate spinner pinned to the top centre of a parent, and fades it in
 * and out. The first show builds the view and stores it in spinnerView. Later shows reuse it,
 * bring it to the front, recompute the top margin and fade it in over 200ms. Hide fades it out
 * over 400ms and only sets it GONE, leaving it attached. Both calls post to the UI thread and
 * return at once if the activity is destroyed or finishing.
 */
package com.galvevio.ap1775567649.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Small top-pill spinner.
 */
public class AppressSpinnerView {

    /**
     * Built by the first show and never cleared here; it stays a child of the parent it was first
     * added to.
     */
    private FrameLayout spinnerView;

    public void showPillSpinner(Activity activity, ViewGroup parent) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing() || parent == null) return;

        activity.runOnUiThread(() -> {
            if (spinnerView == null) {
                // A 48dp square with a 24dp corner radius, so the pill background is a circle.
                int size = dpToPx(activity, 48);

                spinnerView = new FrameLayout(activity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                spinnerView.setLayoutParams(params);
                spinnerView.setAlpha(0f);
                spinnerView.setVisibility(View.GONE);

                // Pill background via code
                GradientDrawable pill = new GradientDrawable();
                pill.setColor(Color.parseColor("#F0F0F0"));
                pill.setCornerRadius(dpToPx(activity, 24));
                // The stroke width of 1 is in pixels, not dp.
                pill.setStroke(1, Color.parseColor("#22000000"));
                spinnerView.setBackground(pill);

                // Elevation
                spinnerView.setElevation(dpToPx(activity, 4));

                // ProgressBar
                ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
                int innerSize = dpToPx(activity, 24);
                FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(innerSize, innerSize);
                pbParams.gravity = Gravity.CENTER;
                progressBar.setIndeterminate(true);
                // SRC_IN tints only the drawn shape of the spinner, leaving its transparent areas
                // clear.
                progressBar.getIndeterminateDrawable().setColorFilter(
                        new PorterDuffColorFilter(Color.parseColor("#555555"), PorterDuff.Mode.SRC_IN));

                spinnerView.addView(progressBar, pbParams);
                // The gravity and topMargin set here take effect only if the parent lays out
                // children as a FrameLayout does.
                parent.addView(spinnerView);
            }

            // Raises the spinner above any children added since it was first attached.
            parent.bringChildToFront(spinnerView);

            // Top margin, accounting for status bar
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) spinnerView.getLayoutParams();

            // For example, 10dp at density 3.0 gives 30px; with a 72px status bar the final margin
            // would be 102px.
            int margin = dpToPx(activity, 10);

            // If content is laid out behind the status bar, add status bar height
            boolean layoutBehindStatusBar = (activity.getWindow().getDecorView().getSystemUiVisibility()
                    & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            if (layoutBehindStatusBar) {
                // Looks up the platform dimen by name. An id of 0 means it was not found, and the
                // margin stays at 10dp.
                int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    margin += activity.getResources().getDimensionPixelSize(resourceId);
                }
            }

            params.topMargin = margin;
            spinnerView.setLayoutParams(params);

            spinnerView.setVisibility(View.VISIBLE);
            // Cancelling a pending fade-out keeps its end action from hiding the view after this
            // show.
            spinnerView.animate().cancel();
            spinnerView.setAlpha(0f);
            spinnerView.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        });
    }

    public void hidePillSpinner(Activity activity) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;

        activity.runOnUiThread(() -> {
            // Checked on the UI thread, after a show posted before this hide has run.
            if (spinnerView == null) return;
            // Stops a running fade-in so the fade-out starts from the current alpha.
            spinnerView.animate().cancel();
            spinnerView.animate()
                    .alpha(0f)
                    .setDuration(400)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(() -> {
                        // When the fade ends, the view is only hidden; it stays attached for the
                        // next show to reuse.
                        if (spinnerView != null) {
                            spinnerView.setVisibility(View.GONE);
                        }
                    })
                    .start();
        });
    }

    /**
     * Multiplies dp by the screen density and rounds to the nearest pixel.
     */
    private static int dpToPx(Activity activity, int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
