package com.galvevio.ap1775567649.controllers;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Native helpers for the Android status bar.
 */
public class AppressStatusBarController {

  /**
   * Get the physical height of the status bar in pixels.
   *
   * Reads `android:dimen/status_bar_height` on every call.
   *
   * @param activity The activity (must not be null).
   * @return Physical pixel height of the status bar, or 24dp × density if the
   *         resource lookup fails.
   */
  public static int getStatusBarHeight(Activity activity) {
    // A null activity throws here.
    int resourceId = activity.getResources().getIdentifier(
        "status_bar_height", "dimen", "android");
    int height = 0;
    if (resourceId > 0) {
      height = activity.getResources().getDimensionPixelSize(resourceId);
    }
    // A missing resource or a height of 0 falls back to the estimate below.
    if (height > 0) return height;
    // Fallback: 24dp × display density
    float density = activity.getResources().getDisplayMetrics().density;
    // The cast truncates. For example, density 1.33 gives 31.92, which becomes 31 px, and density
    // 3.0 gives 72 px.
    return (int) (density * 24);
  }

  /**
   * Makes the status bar transparent and lets content draw behind it.
   *
   * Steps:
   * 1. Let the window draw system bar backgrounds and drop the translucent
   *    status flag.
   * 2. Make the status bar color transparent.
   * 3. Add SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
   *    to the decor view's system UI visibility.
   * 4. Zero the padding on the root frame so the WebView fills the screen.
   *    Page JS uses `window.Appress.statusBarHeight`.
   * 5. Request a re-dispatch of insets.
   */
  public static void applyTransparent(Activity activity) {
    // Skip windows that are going away. All window changes are posted to the UI thread.
    if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
    activity.runOnUiThread(() -> {
      android.view.Window window = activity.getWindow();

      // Step 1 + 2: draw system bar backgrounds, transparent status bar.
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.setStatusBarColor(android.graphics.Color.TRANSPARENT);

      // Step 3: lay out behind the status bar.
      window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

      // Step 4: zero the padding on the root frame.
      if (AppressAppController.router != null && AppressAppController.router.globalRootFrame != null) {
        // Padding is zeroed only when the router and its root frame exist.
        AppressAppController.router.globalRootFrame.setPadding(0, 0, 0, 0);
      }

      // Step 5: ask the window to re-dispatch insets.
      window.getDecorView().requestApplyInsets();
    });
  }

  /**
   * Switch the status-bar icon style without touching anything else.
   *
   * `style: "dark"`  → `LIGHT_STATUS_BAR  = true` → dark icons (for light backgrounds)
   * `style: "light"` → `LIGHT_STATUS_BAR  = false` → light icons (for dark backgrounds)
   *
   * Unknown values are ignored.
   */
  public static void applyStyle(Activity activity, String style) {
    if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
    if (style == null) return;

    final boolean lightStatusBar;
    // Case-insensitive, so "DARK" works here, while the page-side setter forwards only the exact
    // values 'dark' and 'light'.
    switch (style.toLowerCase()) {
      case "dark":
        lightStatusBar = true;  // dark icons for light backgrounds
        break;
      case "light":
        lightStatusBar = false; // light icons for dark backgrounds
        break;
      default:
        return; // unknown value — silently ignore
    }

    // The mapping is fixed before posting, so a later call with a different style does not change
    // this one.
    activity.runOnUiThread(() -> {
      android.view.Window window = activity.getWindow();
      WindowInsetsControllerCompat controller =
          WindowCompat.getInsetsController(window, window.getDecorView());
      controller.setAppearanceLightStatusBars(lightStatusBar);
    });
  }

}
