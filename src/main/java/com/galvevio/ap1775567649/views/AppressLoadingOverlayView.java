package com.galvevio.ap1775567649.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Loading overlay:
 *   - White background + indeterminate ProgressBar, shown immediately
 *   - Fast 0.2s fade + removeView on hide
 */
public final class AppressLoadingOverlayView {

    private static final String TAG = "APPRESS_LOADING_OVERLAY";
    /**
     * At most one overlay at a time. It is non-null from when it is added until hide starts, not
     * until its removal, or until a show finds its activity destroyed.
     */
    private static View current;

    private AppressLoadingOverlayView() {}

    public static boolean isShowing() {
        return current != null;
    }

    public static void show(Activity activity) {
        // An overlay whose activity was destroyed before its hide is dropped, and not kept alive.
        if (current != null && ((Activity) current.getContext()).isDestroyed()) current = null;
        if (current != null || activity == null) return;
        activity.runOnUiThread(() -> {
            // Checked again on the UI thread. Two show calls made before either runs both pass the
            // outer check, and this keeps only one overlay.
            if (current != null) return;
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            FrameLayout overlay = new FrameLayout(activity);
            overlay.setTag(TAG);
            overlay.setBackgroundColor(android.graphics.Color.WHITE);
            // Clickable and focusable so touches do not reach the views beneath.
            overlay.setClickable(true);
            overlay.setFocusable(true);

            ProgressBar spinner = new ProgressBar(activity);
            spinner.setIndeterminate(true);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
            overlay.addView(spinner, lp);

            FrameLayout.LayoutParams rootLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

            overlay.setAlpha(1f);
            decor.addView(overlay, rootLp);
            current = overlay;
        });
    }

    public static void hide(Activity activity) {
        if (current == null || activity == null) return;
        activity.runOnUiThread(() -> {
            final View view = current;
            if (view == null) return;
            // Cleared before the fade starts, so a show during the fade adds a new overlay while
            // the old one is still fading out.
            current = null;
            view.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) parent.removeView(view);
            }).start();
        });
    }
}
