/*
 * Builds and removes a full-screen splash overlay that is added to a caller's root ViewGroup and
 * found again by a fixed view tag, so show, hide and the fade helpers all act on the same overlay.
 * show() stacks an icon, then either an animated progress bar or a retry button, then an optional
 * message, and adds a footer along the bottom. Its colours derive from one background colour,
 * taken from an override, from a cached value or from the app's Capacitor config asset. Static
 * fields hold the overrides, the footer text and a downloaded logo bitmap, and every call in the
 * process shares them.
 */
package com.galvevio.ap1775567649.views;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galvevio.ap1775567649.models.AppressI18n;
import com.galvevio.ap1775567649.services.AppressConfigService;
import com.galvevio.ap1775567649.services.AppressRemoteConfigService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Has only static members, so all state lives in static fields shared by every overlay shown in
 * the process.
 */
public class AppressLoadingScreenView {

    /**
     * hide(), showWithFadeIn() and fadeOutAndHide() find the overlay by this tag, and
     * findViewWithTag returns only the first match.
     */
    private static final String LOADING_VIEW_TAG = "APPRESS_LOADING_VIEW";
    private static final String PREF_NAME = "AppressPrefs";
    private static final String FOOTER_TEXT_KEY = "appress.splash_footer_text";
    /**
     * Null means the text has not yet been loaded from preferences, while an empty string means it
     * was loaded but is blank.
     */
    private static String cachedFooterText = null;

    /**
     * Overrides for the splash background colour and logo, used by show().
     */
    public static String overrideBgHex = null;
    public static String overrideLogoURL = null;
    /**
     * The download thread writes this and the UI thread reads it in buildIconView(), hence
     * volatile; it only holds the bitmap for overrideLogoLastURL.
     */
    private static volatile Bitmap overrideLogoCache = null;
    private static String overrideLogoLastURL = null;

    /**
     * Empty strings count as unset and become null. The cached logo is dropped only when the URL
     * differs from the last one seen, so calling twice with the same URL keeps the downloaded
     * bitmap and the next show() draws it without another fetch.
     */
    public static void setOverrides(String bgHex, String logoURL) {
        overrideBgHex = (bgHex != null && !bgHex.isEmpty()) ? bgHex : null;
        overrideLogoURL = (logoURL != null && !logoURL.isEmpty()) ? logoURL : null;
        // Clear cache if URL changed
        if (overrideLogoLastURL == null ? (overrideLogoURL != null) : !overrideLogoLastURL.equals(overrideLogoURL)) {
            overrideLogoCache = null;
            overrideLogoLastURL = overrideLogoURL;
        }
    }

    /**
     * Resets every override and the logo cache, but keeps the splash colour already cached from
     * the config asset.
     */
    public static void clearOverrides() {
        overrideBgHex = null;
        overrideLogoURL = null;
        overrideLogoCache = null;
        overrideLogoLastURL = null;
    }

    /**
     * Updates the in-memory value at once and persists it asynchronously with apply(). A null text
     * is stored as an empty string, which suppresses the footer, and with a null context only the
     * in-memory copy changes.
     */
    public static void setFooterText(Context context, String text) {
        cachedFooterText = text != null ? text : "";
        if (context != null) {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit().putString(FOOTER_TEXT_KEY, cachedFooterText).apply();
        }
    }

    /**
     * Preferences are read at most once while the cache is non-null. With a null context and
     * nothing cached it returns an empty string without caching it, so a later call that has a
     * context still loads the stored value.
     */
    private static String resolveFooterText(Context context) {
        if (cachedFooterText != null) return cachedFooterText;
        if (context != null) {
            cachedFooterText = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getString(FOOTER_TEXT_KEY, "");
        }
        return cachedFooterText != null ? cachedFooterText : "";
    }

    /**
     * Does nothing when the activity is null or destroyed or the root is null. showSpinner chooses
     * between the animated bar and the retry button, never both, and a null onRetry leaves the
     * button inert.
     */
    public static void show(Activity activity, ViewGroup rootView, String message,
                            boolean showSpinner, Runnable onRetry) {
        if (activity == null || activity.isDestroyed() || rootView == null) return;

        // Removing any existing overlay first keeps at most one tagged overlay under this root.
        hide(rootView);

        int bgColor = readSplashBgColor(activity);

        FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag(LOADING_VIEW_TAG);
        overlay.setBackgroundColor(bgColor);
        overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A high Z makes the overlay draw above sibling views of the root that have lower Z,
        // whatever their add order.
        overlay.setZ(9999);

        // Inner column
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams colParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        colParams.gravity = Gravity.CENTER;
        column.setLayoutParams(colParams);
        overlay.addView(column);

        // ── App icon or override logo ───────────────────────────────────────
        ImageView iconView = buildIconView(activity);
        column.addView(iconView);

        // ── Spacer ──────────────────────────────────────────────────────────
        View spacer = new View(activity);
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(activity, 32));
        spacer.setLayoutParams(spacerParams);
        column.addView(spacer);

        // ── Progress bar (if spinner) ───────────────────────────────────────
        if (showSpinner) {
            // Track and pill colours are derived from the background so that the bar contrasts
            // with it.
            int trackColor = AppressConfigService.adaptiveTrackColor(bgColor);
            int pillColor = AppressConfigService.adaptivePillColor(bgColor);
            int pillWidth = dpToPx(activity, 30);
            int barWidth = dpToPx(activity, 100);
            int barHeight = dpToPx(activity, 6);

            FrameLayout track = new FrameLayout(activity);
            LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(barWidth, barHeight);
            trackParams.gravity = Gravity.CENTER_HORIZONTAL;
            track.setLayoutParams(trackParams);
            GradientDrawable trackBg = new GradientDrawable();
            trackBg.setColor(trackColor);
            trackBg.setCornerRadius(dpToPx(activity, 3));
            track.setBackground(trackBg);
            // Clipping to the rounded outline keeps the moving pill inside the track's corners.
            track.setClipToOutline(true);

            View pill = new View(activity);
            FrameLayout.LayoutParams pillParams = new FrameLayout.LayoutParams(pillWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            pillParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            pill.setLayoutParams(pillParams);
            GradientDrawable pillBg = new GradientDrawable();
            pillBg.setColor(pillColor);
            pillBg.setCornerRadius(dpToPx(activity, 3));
            pill.setBackground(pillBg);
            track.addView(pill);

            column.addView(track);

            // The pill slides from the track's left edge to its right edge: at density 2, barWidth
            // is 200 px and pillWidth 60 px, so it travels 140 px each way and reverses every 750
            // ms.
            ObjectAnimator anim = ObjectAnimator.ofFloat(pill, "translationX", 0, barWidth - pillWidth);
            anim.setDuration(750);
            anim.setRepeatMode(ObjectAnimator.REVERSE);
            anim.setRepeatCount(ObjectAnimator.INFINITE);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.start();
            // The animation repeats forever, so it is stopped when the overlay is removed.
            pill.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {}
                @Override public void onViewDetachedFromWindow(View v) { anim.cancel(); }
            });
        }

        // ── Message ─────────────────────────────────────────────────────────
        if (message != null && !message.trim().isEmpty()) {
            int textColor = adaptiveTextColor(bgColor);

            TextView label = new TextView(activity);
            label.setText(message);
            label.setTextColor(textColor);
            label.setTextSize(16);
            label.setTypeface(null, Typeface.BOLD);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = dpToPx(activity, 16);
            labelParams.gravity = Gravity.CENTER_HORIZONTAL;
            label.setLayoutParams(labelParams);
            column.addView(label);
        }

        // ── Retry button ────────────────────────────────────────────────────
        if (!showSpinner) {
            Button button = new Button(activity);
            button.setText(AppressI18n.get("TRY_AGAIN"));
            button.setBackgroundColor(AppressConfigService.adaptivePillColor(bgColor));
            button.setTextColor(android.graphics.Color.WHITE);
            button.setPadding(dpToPx(activity, 24), dpToPx(activity, 10),
                    dpToPx(activity, 24), dpToPx(activity, 10));
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btnParams.topMargin = dpToPx(activity, 16);
            btnParams.gravity = Gravity.CENTER_HORIZONTAL;
            button.setLayoutParams(btnParams);
            button.setOnClickListener(v -> {
                if (onRetry != null) onRetry.run();
            });
            column.addView(button);
        }

        // ── Footer text ─────────────────────────────────────────────────────
        String footer = resolveFooterText(activity);
        if (footer != null && !footer.trim().isEmpty()) {
            // Keeps the RGB of the adaptive text colour and sets its alpha to 0xB2 (178 of 255,
            // about 70%), so the footer is a dimmer version of the message colour.
            int footerColor = (adaptiveTextColor(bgColor) & 0x00FFFFFF) | 0xB2000000;
            TextView footerLabel = new TextView(activity);
            footerLabel.setText(footer.trim());
            footerLabel.setTextColor(footerColor);
            footerLabel.setTextSize(12);
            footerLabel.setGravity(Gravity.CENTER);
            footerLabel.setMaxLines(1);
            footerLabel.setEllipsize(android.text.TextUtils.TruncateAt.END);
            // The footer is added to the overlay rather than to the centred column, so BOTTOM
            // gravity pins it 24 dp above the overlay's bottom edge.
            FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            footerParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            footerParams.bottomMargin = dpToPx(activity, 24);
            footerParams.leftMargin = dpToPx(activity, 24);
            footerParams.rightMargin = dpToPx(activity, 24);
            footerLabel.setLayoutParams(footerParams);
            overlay.addView(footerLabel);
        }

        // The overlay becomes visible only once it is attached here, with all of its children
        // already built.
        rootView.addView(overlay);
    }

    /**
     * Does nothing when the root is null or holds no tagged view.
     */
    public static void hide(ViewGroup rootView) {
        if (rootView == null) return;
        View existing = rootView.findViewWithTag(LOADING_VIEW_TAG);
        if (existing != null) {
            rootView.removeView(existing);
        }
    }

    /**
     * Always shows the spinner variant with no message and no retry action, then starts the
     * overlay fully transparent and animates its alpha to 1 over the given duration.
     */
    public static void showWithFadeIn(Activity activity, ViewGroup rootView, long fadeInDurationMs) {
        show(activity, rootView, "", true, null);
        if (rootView == null) return;
        View overlay = rootView.findViewWithTag(LOADING_VIEW_TAG);
        // show() returns early for a destroyed activity, and in that case there may be no overlay
        // to animate.
        if (overlay == null) return;
        overlay.setAlpha(0f);
        overlay.animate()
                .alpha(1f)
                .setDuration(fadeInDurationMs)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * If no overlay exists the callback runs at once, but with a null rootView it never runs.
     * Otherwise the overlay fades to transparent, is removed from whatever parent it has when the
     * fade ends, and only then does onComplete run.
     */
    public static void fadeOutAndHide(ViewGroup rootView, long fadeOutDurationMs, Runnable onComplete) {
        if (rootView == null) return;
        View overlay = rootView.findViewWithTag(LOADING_VIEW_TAG);
        if (overlay == null) {
            if (onComplete != null) onComplete.run();
            return;
        }
        overlay.animate()
                .alpha(0f)
                .setDuration(fadeOutDurationMs)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    // The parent is checked again because hide() or a new show() may have detached
                    // the overlay during the fade.
                    if (overlay.getParent() instanceof ViewGroup) {
                        ((ViewGroup) overlay.getParent()).removeView(overlay);
                    }
                    if (onComplete != null) onComplete.run();
                })
                .start();
    }

    // ── Private helpers ─────────────────────────────────────────────────────

    /**
     * Read the SplashScreen backgroundColor from capacitor.config.json. Returns white if not found.
     */
    private static int readSplashBgColor(Activity activity) {
        // 1. Override takes priority
        if (overrideBgHex != null)
            return AppressConfigService.parseColorSafe(overrideBgHex, "#ffffff");
        // 2. Cache
        if (cachedSplashBgColor != null) return cachedSplashBgColor.intValue();
        // Defaults to white. A missing asset, bad JSON or an absent
        // plugins.SplashScreen.backgroundColor all leave this default, because the exception is
        // swallowed by the catch block. An override bypasses the cache but never replaces it.
        int result = android.graphics.Color.WHITE;
        try {
            String json = AppressRemoteConfigService.loadJSONFromAsset(activity, "capacitor.config.json");
            JSONObject config = new JSONObject(json);
            JSONObject plugins = config.optJSONObject("plugins");
            if (plugins != null) {
                JSONObject splash = plugins.optJSONObject("SplashScreen");
                if (splash != null) {
                    String bg = splash.optString("backgroundColor", "");
                    if (!bg.isEmpty()) {
                        result = AppressConfigService.parseColorSafe(bg, "#ffffff");
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Even the white fallback is cached, so the asset is read at most once per process and a
        // failed read is not retried.
        cachedSplashBgColor = result;
        return result;
    }

    /**
     * Boxed so that null can mean the config asset has not been read yet.
     */
    private static Integer cachedSplashBgColor = null;

    /**
     * Build the icon ImageView: use override logo if set, otherwise app launcher icon. Fallback:
     * empty view.
     */
    private static ImageView buildIconView(Activity activity) {
        // The icon is a 120 dp square, so at density 3 it is 360 px.
        ImageView iconView = new ImageView(activity);
        int sizePx = dpToPx(activity, 120);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizePx, sizePx);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(params);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Override logo takes priority
        if (overrideLogoURL != null) {
            // A cached bitmap is set synchronously. Otherwise the view starts empty while a
            // background thread downloads and decodes the image and then posts it to the UI
            // thread.
            if (overrideLogoCache != null) {
                iconView.setImageBitmap(overrideLogoCache);
            } else {
                final String url = overrideLogoURL;
                new Thread(() -> {
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) new URL(url).openConnection();
                        // Connecting and reading each give up after 8 seconds, and any failure
                        // leaves the icon empty and caches nothing.
                        conn.setConnectTimeout(8000);
                        conn.setReadTimeout(8000);
                        Bitmap bmp;
                        try (InputStream is = conn.getInputStream()) {
                            // decodeStream returns null for data it cannot decode, which skips
                            // both caching and display.
                            bmp = BitmapFactory.decodeStream(is);
                        }
                        if (bmp != null) {
                            // Cached only while it is still the logo asked for.
                            if (url.equals(overrideLogoURL)) overrideLogoCache = bmp;
                            activity.runOnUiThread(() -> iconView.setImageBitmap(bmp));
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                }).start();
            }
            // The 28 dp corner rounding comes from the outline, which is computed from the view's
            // size each time the outline is requested.
            iconView.setClipToOutline(true);
            iconView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dpToPx(activity, 28));
                }
            });
            return iconView;
        }

        // Without an override, the package manager's application icon is tried first. Any
        // exception it throws falls through to the resource lookup below.
        try {
            Drawable appIcon = activity.getPackageManager().getApplicationIcon(activity.getPackageName());
            iconView.setImageDrawable(appIcon);
            iconView.setClipToOutline(true);
            iconView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dpToPx(activity, 28));
                }
            });
            return iconView;
        } catch (Exception ignored) {
        }

        // getIdentifier returns 0 when no mipmap named ic_launcher exists, which skips this step.
        int main = activity.getResources().getIdentifier("ic_launcher",
                "mipmap", activity.getPackageName());
        if (main != 0) {
            try {
                Drawable icon = ContextCompat.getDrawable(activity, main);
                if (icon != null) {
                    iconView.setImageDrawable(icon);
                    iconView.setClipToOutline(true);
                    iconView.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dpToPx(activity, 28));
                        }
                    });
                    return iconView;
                }
            } catch (Exception ignored) {
            }
        }

        // Fallback: leave the icon empty
        return iconView;
    }

    /**
     * Weighted luminance of the background on a 0..1 scale, so white gives 1.0 and black gives
     * 0.0. Above 0.5 the darker #374151 is chosen and otherwise the lighter #F9FAFB; pure green,
     * for example, gives 0.7152 and picks the dark colour.
     */
    private static int adaptiveTextColor(int bgColor) {
        double lum = (0.2126 * android.graphics.Color.red(bgColor) / 255.0
                + 0.7152 * android.graphics.Color.green(bgColor) / 255.0
                + 0.0722 * android.graphics.Color.blue(bgColor) / 255.0);
        return lum > 0.5
                ? android.graphics.Color.parseColor("#374151")
                : android.graphics.Color.parseColor("#F9FAFB");
    }

    /**
     * Rounds to the nearest pixel, so at density 2.625 the 32 dp spacer is 84 px and the 3 dp
     * corner radius (7.875) becomes 8 px.
     */
    private static int dpToPx(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
