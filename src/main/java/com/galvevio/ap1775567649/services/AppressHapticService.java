package com.galvevio.ap1775567649.services;

import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.View;

/**
 * Tiny haptic-feedback helper. Two flavors:
 *  • tap()        — light feedback for taps / toggles
 *  • impact()     — heavier feedback for confirms
 *
 * Every call is guarded so a failing perform call just no-ops.
 */
public final class AppressHapticService {
    private AppressHapticService() {}

    public static void tap(View view) {
        if (view == null) return;
        try {
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
        } catch (Throwable ignored) {}
    }

    public static void impact(View view) {
        if (view == null) return;
        int constant = HapticFeedbackConstants.LONG_PRESS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            constant = HapticFeedbackConstants.CONFIRM;
        }
        try {
            view.performHapticFeedback(constant);
        } catch (Throwable ignored) {}
    }
}
