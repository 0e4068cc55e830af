/*
 * Shows a short dark, rounded message near the top of a parent view, fading and sliding it in and
 * then out again after a fixed delay. A weak reference to the latest message lets the next show()
 * remove it first, so only one is tracked at a time.
 */
package com.galvevio.ap1775567649.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class AppressOfflineToastView {

    private static final long ANIM_MS = 250;
    private static final long DISMISS_MS = 2500;
    private static WeakReference<View> currentRef = null;

    public static void show(ViewGroup parent, String message, int topOffset) {
        if (parent == null) return;
        // Removes the previous toast immediately, without its fade-out.
        dismissCurrent();
        Context context = parent.getContext();
        TextView toast = new TextView(context);
        toast.setText(message);
        toast.setTextColor(Color.WHITE);
        toast.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        toast.setTypeface(null, Typeface.NORMAL);
        toast.setGravity(Gravity.CENTER);
        int hPad = dp(context, 16);
        int vPad = dp(context, 8);
        toast.setPadding(hPad, vPad, hPad, vPad);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(context, 14));
        bg.setColor(Color.argb(235, 25, 25, 25));
        toast.setBackground(bg);
        toast.setElevation(dp(context, 6));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Places the toast at least 24 dp from the top, plus 8 dp: at density 2 with a topOffset
        // of 10 px this gives max(10, 48) + 16 = 64 px.
        lp.topMargin = Math.max(topOffset, dp(context, 24)) + dp(context, 8);
        toast.setLayoutParams(lp);
        toast.setAlpha(0f);
        // The toast starts transparent and 40 dp above its place, then animates into its laid-out
        // position over 250 ms.
        toast.setTranslationY(-dp(context, 40));
        parent.addView(toast);
        toast.animate().alpha(1f).translationY(0f).setDuration(ANIM_MS).start();
        currentRef = new WeakReference<>(toast);
        Handler handler = new Handler(Looper.getMainLooper());
        // After 2.5 s the toast fades and slides back up, then removes itself. If dismissCurrent()
        // already removed it, getParent() is null and nothing happens.
        handler.postDelayed(() -> {
            if (toast.getParent() == null) return;
            toast.animate()
                    .alpha(0f)
                    .translationY(-dp(context, 40))
                    .setDuration(ANIM_MS)
                    .withEndAction(() -> {
                        ViewGroup p = (ViewGroup) toast.getParent();
                        if (p != null) p.removeView(toast);
                    })
                    .start();
        }, DISMISS_MS);
    }

    private static void dismissCurrent() {
        if (currentRef == null) return;
        View v = currentRef.get();
        if (v != null) {
            ViewGroup p = (ViewGroup) v.getParent();
            if (p != null) p.removeView(v);
            // Cleared only while the view is still reachable. A collected view leaves the stale
            // reference, and the next call treats it the same way.
            currentRef = null;
        }
    }

    private static int dp(Context context, int dpValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Truncates rather than rounds, so 14 dp at density 2.625 (36.75) becomes 36 px.
        return (int) (dpValue * metrics.density);
    }
}
