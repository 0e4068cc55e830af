/*
 * Lets the user take a photo with CameraX, or pick one from the system gallery, and returns a
 * single image URI to the calling activity. onCreate registers the gallery launcher, builds a
 * preview with top and bottom control bars, then starts the camera. startCamera obtains the
 * ProcessCameraProvider asynchronously; bindUseCases then binds a Preview and a fresh ImageCapture
 * to this activity's lifecycle, and switchCamera rebinds them with the other lens. A saved capture
 * is written to a temp JPEG in the cache dir and returned through FileProvider with a read grant.
 * Close returns RESULT_CANCELED, and provider failure does the same with the extra
 * "appress.camera_unavailable".
 */
package com.galvevio.ap1775567649.views;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * In-app camera capture activity backed by CameraX.
 *
 * Layout:
 *   - PreviewView fullscreen (fill-center)
 *   - Top bar: close (✕) button + "Take a photo" centered title on a
 *     translucent black background.
 *   - Bottom bar: 3 columns on a translucent black background —
 *     [Gallery]  [Shutter]  [Flip]. Gallery + Flip use rounded-square
 *     fill tiles with a glyph; shutter is a 76dp ring with an
 *     inner white filled circle.
 *
 * The result is delivered via a FileProvider URI wrapped in an Intent. The
 * Gallery button forwards to the system picker and returns its selection.
 */
public class AppressInAppCameraActivity extends AppCompatActivity {

    /**
     * Log tag for every error this activity reports.
     */
    private static final String TAG = "AppressInAppCamera";

    private PreviewView previewView;
    private ImageCapture imageCapture;
    /**
     * Starts on the back camera; switchCamera flips it by reference comparison against the two
     * DEFAULT selectors.
     */
    private CameraSelector currentSelector = CameraSelector.DEFAULT_BACK_CAMERA;
    /**
     * Null until the provider future completes; bindUseCases and onDestroy both check for null
     * before using it.
     */
    private ProcessCameraProvider cameraProvider;
    /**
     * Holds the most recently created temp file. Each capture works from its own local copy of the
     * reference.
     */
    private File pendingOutputFile;
    private ActivityResultLauncher<Intent> galleryLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Black status and navigation bars
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);

        // AndroidX requires result launchers to be registered before the activity starts, hence
        // the call here in onCreate. A cancelled pick, or one without data, leaves the camera
        // screen open.
        galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Intent intent = new Intent();
                    // Copies the picked URI, and any clip data, into a new Intent and adds a read
                    // grant so the caller can open the picked image.
                    intent.setData(result.getData().getData());
                    if (result.getData().getClipData() != null) {
                        intent.setClipData(result.getData().getClipData());
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        );

        setContentView(buildUI());
        // Runs after setContentView so previewView already exists when bindUseCases uses its
        // surface provider.
        startCamera();
    }

    // MARK: - UI building

    private View buildUI() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // Fullscreen camera preview
        previewView = new PreviewView(this);
        previewView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        // COMPATIBLE mode renders the preview through a TextureView; FILL_CENTER crops the feed so
        // it fills the screen without letterboxing.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        root.addView(previewView);

        // Top bar — translucent black header
        FrameLayout topBar = new FrameLayout(this);
        FrameLayout.LayoutParams topBarParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(88));
        topBarParams.gravity = Gravity.TOP;
        // ARGB black with alpha 0x66, roughly 40% opacity; the bottom bar's 0x99 is roughly 60%.
        topBar.setBackgroundColor(0x66000000);
        topBar.setPadding(dp(8), dp(28), dp(8), dp(8));
        root.addView(topBar, topBarParams);

        // Close button
        TextView closeBtn = makeIconButton("✕", 22);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(44), dp(44));
        closeParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        closeParams.leftMargin = dp(8);
        closeBtn.setOnClickListener(v -> {
            // The close button returns a cancel with no data Intent, unlike the provider-failure
            // cancel, which carries an extra.
            setResult(RESULT_CANCELED);
            finish();
        });
        topBar.addView(closeBtn, closeParams);

        // Title — "Take a photo" font-size 16 centered
        TextView title = new TextView(this);
        title.setText("Take a photo");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        topBar.addView(title, titleParams);

        // Bottom bar — 3 columns on translucent black
        LinearLayout bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setBackgroundColor(0x99000000);
        bottomBar.setPadding(dp(20), dp(20), dp(20), dp(36));
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.gravity = Gravity.BOTTOM;
        root.addView(bottomBar, bottomParams);

        // Gallery tile — 52dp rounded square fill at 20% white
        FrameLayout galleryBtn = makeRoundedTile("🖼", 22, 0x33FFFFFF);
        galleryBtn.setOnClickListener(v -> openGalleryPicker());
        bottomBar.addView(galleryBtn, new LinearLayout.LayoutParams(dp(52), dp(52)));

        // Spacer (flex column)
        View spacerL = new View(this);
        // Two zero-width spacers with weight 1 split the leftover width equally, which keeps the
        // shutter centred between the two 52dp tiles.
        spacerL.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
        bottomBar.addView(spacerL);

        // Shutter — 76dp ring with inner 60dp filled white circle
        View shutterBtn = makeShutterButton();
        shutterBtn.setOnClickListener(v -> takePicture());
        bottomBar.addView(shutterBtn, new LinearLayout.LayoutParams(dp(76), dp(76)));

        // Spacer (flex column)
        View spacerR = new View(this);
        spacerR.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
        bottomBar.addView(spacerR);

        // Flip-camera tile — matches gallery tile geometry
        FrameLayout flipBtn = makeRoundedTile("⟲", 26, 0x33FFFFFF);
        flipBtn.setOnClickListener(v -> switchCamera());
        bottomBar.addView(flipBtn, new LinearLayout.LayoutParams(dp(52), dp(52)));

        return root;
    }

    /** Icon-only button without background (used for the close button). */
    private TextView makeIconButton(String glyph, int sp) {
        TextView btn = new TextView(this);
        btn.setText(glyph);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        btn.setGravity(Gravity.CENTER);
        return btn;
    }

    /** Rounded-square tile with a solid fill + bright centered glyph. */
    private FrameLayout makeRoundedTile(String glyph, int glyphSp, int fillColor) {
        FrameLayout tile = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(12));
        bg.setColor(fillColor);
        tile.setBackground(bg);
        tile.setClickable(true);
        tile.setFocusable(true);

        TextView icon = makeIconButton(glyph, glyphSp);
        tile.addView(icon, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        return tile;
    }

    /**
     * Shutter button ring — transparent fill + 3dp white stroke, with a 60dp
     * inner filled white circle.
     */
    private View makeShutterButton() {
        FrameLayout ring = new FrameLayout(this);
        ring.setClickable(true);
        ring.setFocusable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setStroke(dp(3), Color.WHITE);
        bg.setColor(Color.TRANSPARENT);
        ring.setBackground(bg);

        // Inner white filled circle (60dp, centered)
        View inner = new View(this);
        GradientDrawable innerBg = new GradientDrawable();
        innerBg.setShape(GradientDrawable.OVAL);
        innerBg.setColor(Color.WHITE);
        inner.setBackground(innerBg);
        // A 60dp circle inside the 76dp ring leaves 8dp per side; the 3dp stroke covers part of
        // that, leaving a 5dp visible gap.
        FrameLayout.LayoutParams innerParams = new FrameLayout.LayoutParams(dp(60), dp(60));
        innerParams.gravity = Gravity.CENTER;
        ring.addView(inner, innerParams);

        return ring;
    }

    // MARK: - CameraX

    private void startCamera() {
        final ListenableFuture<ProcessCameraProvider> future =
            ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor, so binding and the failure path's finish() both
        // happen on the main thread.
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                bindUseCases();
            } catch (Exception e) {
                Log.e(TAG, "ProcessCameraProvider init failed: " + e.getMessage());
                // Provider initialisation failed, so the activity cancels and flags that the
                // camera is unavailable.
                Intent cancelled = new Intent();
                cancelled.putExtra("appress.camera_unavailable", true);
                setResult(RESULT_CANCELED, cancelled);
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindUseCases() {
        if (cameraProvider == null || previewView == null) return;

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // A new ImageCapture is built on every bind so captures always go through the camera that
        // is currently bound; the old instance is replaced.
        imageCapture = new ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build();

        // All use cases are unbound before rebinding so only one camera is ever bound. A bind
        // failure is only logged.
        cameraProvider.unbindAll();
        try {
            cameraProvider.bindToLifecycle(
                this, currentSelector, preview, imageCapture);
        } catch (Exception e) {
            Log.e(TAG, "bindToLifecycle failed: " + e.getMessage());
        }
    }

    private void switchCamera() {
        currentSelector = (currentSelector == CameraSelector.DEFAULT_BACK_CAMERA)
            ? CameraSelector.DEFAULT_FRONT_CAMERA
            : CameraSelector.DEFAULT_BACK_CAMERA;
        bindUseCases();
    }

    private void takePicture() {
        // Null until the first bind completes, so taps before then are ignored.
        if (imageCapture == null) return;
        try {
            // The timestamp is formatted with Locale.US to keep ASCII digits. createTempFile adds
            // its own unique part, so two shots in the same second still get different files.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            pendingOutputFile = File.createTempFile("APPRESS_CAM_" + stamp + "_", ".jpg", getCacheDir());
        } catch (Exception e) {
            Log.e(TAG, "tmp file failed: " + e.getMessage());
            return;
        }

        // Each capture keeps its own file: a second tap before this one is saved replaces the field.
        final File outputFile = pendingOutputFile;
        ImageCapture.OutputFileOptions opts =
            new ImageCapture.OutputFileOptions.Builder(outputFile).build();

        imageCapture.takePicture(opts, ContextCompat.getMainExecutor(this),
            new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(@NonNull ImageCapture.OutputFileResults output) {
                    try {
                        // The authority is the package name plus ".fileprovider". FileProvider
                        // throws if the file lies outside the paths configured for that authority,
                        // and the catch below turns that into a cancel.
                        Uri uri = FileProvider.getUriForFile(
                            AppressInAppCameraActivity.this,
                            getPackageName() + ".fileprovider",
                            outputFile);
                        Intent result = new Intent();
                        result.setData(uri);
                        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        setResult(RESULT_OK, result);
                        finish();
                    } catch (Exception e) {
                        Log.e(TAG, "FileProvider failed: " + e.getMessage());
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }

                @Override
                public void onError(@NonNull ImageCaptureException exception) {
                    // A capture error is only logged; the activity stays open so the user can try
                    // again.
                    Log.e(TAG, "ImageCapture error: " + exception.getMessage());
                }
            }
        );
    }

    private void openGalleryPicker() {
        // Forward to the standard system picker.
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            galleryLauncher.launch(pick);
        } catch (Exception e) {
            Log.e(TAG, "gallery launch failed: " + e.getMessage());
        }
    }

    // MARK: - Helpers

    private int dp(int value) {
        // Converts dp to whole pixels, truncating: dp(44) at density 2.0 gives 88 px, and dp(3) at
        // density 2.75 gives 8 px.
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDestroy() {
        if (cameraProvider != null) {
            // Unbinding releases the camera before the activity is torn down; a null provider
            // means nothing was ever bound.
            cameraProvider.unbindAll();
        }
        super.onDestroy();
    }
}
