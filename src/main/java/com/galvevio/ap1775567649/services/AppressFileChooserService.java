/*
 * Connects a WebView file-chooser request to Android pickers and returns the chosen URIs through
 * the WebView's callback. One shared instance holds the activity, two result launchers and the
 * pending callback, params and camera URI, so registerWith must run before launch. launch settles
 * any earlier request, asks for missing runtime permissions, then launchPickerInternal either
 * opens the camera directly for capture requests or shows a camera/gallery/file dialog. Every
 * route ends in handleResult or cancelPending, which deliver URIs or null and clear the pending
 * state. handleWebPermissionRequest separately filters WebView media requests against the app's
 * Android grants.
 */
package com.galvevio.ap1775567649.services;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.galvevio.ap1775567649.models.AppressI18n;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Bridge between the system file/camera picker and the WebView's file
 * chooser and permission requests. Handles runtime permissions, the
 * source dialog, MediaStore / document pickers and camera capture.
 */
public final class AppressFileChooserService {
    private static final String TAG = "AppressFileChooser";

    /**
     * Created lazily by getInstance; the synchronized accessor keeps concurrent first calls from
     * building two instances.
     */
    private static AppressFileChooserService instance;

    public static synchronized AppressFileChooserService getInstance() {
        if (instance == null) instance = new AppressFileChooserService();
        return instance;
    }

    private Activity activity;
    private ActivityResultLauncher<Intent> chooserLauncher;
    private ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * The callback for the single chooser request in flight; while it is non-null a result (URIs
     * or null) is still owed to the WebView.
     */
    private ValueCallback<Uri[]> pendingCallback;
    private WebChromeClient.FileChooserParams pendingParams;
    /**
     * Set only by buildSystemCameraIntent and read by handleResult when the system camera returns
     * RESULT_OK with no data.
     */
    private Uri pendingCameraUri;

    private AppressFileChooserService() {}

    /**
     * Wire to the hosting activity. Registers activity-result launchers
     * and stores the activity reference for dialogs. Must be called
     * before any launch() invocation.
     */
    public void registerWith(ComponentActivity activity) {
        this.activity = activity;

        // registerForActivityResult must be called before the activity reaches STARTED, so
        // registerWith belongs in the activity's creation path.
        this.chooserLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleResult(result.getResultCode(), result.getData())
        );

        this.permissionLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::handlePermissionResult
        );
    }

    /**
     * Entry point the WebView's onShowFileChooser delegates to. The
     * callback delivers zero, one, or N URIs back to the WebView
     * via callback.onReceiveValue.
     *
     * @return false if the chooser could not be started;
     *         true if we own this chooser invocation.
     */
    public boolean launch(ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams params) {
        if (activity == null || chooserLauncher == null) {
            Log.w(TAG, "launch called before registerWith \u2014 cancelling");
            if (cb != null) cb.onReceiveValue(null);
            return false;
        }
        // Always resolve any previous in-flight chooser before adopting a
        // new one, so a stuck earlier picker can't block the web side.
        if (pendingCallback != null) {
            // Answering the older callback with null releases that request; any exception it
            // throws is swallowed so the new request still proceeds.
            try { pendingCallback.onReceiveValue(null); } catch (Exception ignored) {}
        }
        this.pendingCallback = cb;
        this.pendingParams = params;
        this.pendingCameraUri = null;

        List<String> missing = new ArrayList<>();
        // True even with no accept filter, because acceptsImageOrVideo treats null or empty params
        // as media.
        boolean wantsCamera = acceptsImageOrVideo(params)
                || (params != null && params.isCaptureEnabled());
        if (wantsCamera && !hasPermission(android.Manifest.permission.CAMERA)) {
            missing.add(android.Manifest.permission.CAMERA);
        }
        // From API 33 the storage permission is READ_MEDIA_IMAGES; older versions ask for
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!hasPermission(android.Manifest.permission.READ_MEDIA_IMAGES)) {
                missing.add(android.Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else if (!hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            missing.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!missing.isEmpty()) {
            try {
                // Returns true while the permission dialog is up; the pending callback is kept and
                // the picker opens later from handlePermissionResult.
                permissionLauncher.launch(missing.toArray(new String[0]));
                return true;
            } catch (Exception e) {
                Log.e(TAG, "permission launch failed: " + e.getMessage());
                cancelPending();
                return false;
            }
        }
        return launchPickerInternal();
    }

    private boolean launchPickerInternal() {
        if (activity == null || pendingCallback == null) return false;
        // The camera opens directly only when the page asked for capture and CAMERA is already
        // granted; otherwise, or when no camera intent can be built, the source dialog is shown.
        boolean capture = pendingParams != null && pendingParams.isCaptureEnabled()
                && hasPermission(android.Manifest.permission.CAMERA);
        if (capture) {
            Intent camera = buildCameraCaptureIntent();
            if (camera != null) {
                try {
                    chooserLauncher.launch(camera);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "capture launch failed: " + e.getMessage());
                    cancelPending();
                    return false;
                }
            }
        }
        try {
            showSourceDialog();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "showSourceDialog failed: " + e.getMessage());
            cancelPending();
            return false;
        }
    }

    private void showSourceDialog() {
        String title   = AppressI18n.get("FILE_PICKER_TITLE");
        String camera  = AppressI18n.get("FILE_PICKER_CAMERA");
        String gallery = AppressI18n.get("FILE_PICKER_GALLERY");
        String file    = AppressI18n.get("FILE_PICKER_FILE");

        // The click handler below maps indexes 0, 1 and 2 to this order, so the array and the
        // switch must change together.
        String[] items = new String[]{ camera, gallery, file };

        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(items, (dialog, which) -> {
                switch (which) {
                    case 0: launchCameraSource(); break;
                    case 1: launchGallerySource(); break;
                    case 2: launchFileSource(); break;
                    default: cancelPending(); break;
                }
            })
            .setOnCancelListener(d -> cancelPending())
            .show();
    }

    private void launchCameraSource() {
        Intent intent = buildCameraCaptureIntent();
        if (intent == null) { cancelPending(); return; }
        try { chooserLauncher.launch(intent); }
        catch (Exception e) {
            Log.e(TAG, "camera launch failed: " + e.getMessage());
            cancelPending();
        }
    }

    private void launchGallerySource() {
        try {
            String mime = resolveMimeFilter(pendingParams);
            // Allow only image/ or video/ for gallery; fall back to image/*
            // for non-media accept filters.
            if (!mime.startsWith("image/") && !mime.startsWith("video/")) mime = "image/*";
            android.net.Uri store = mime.startsWith("video/")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(store, mime);
            applyAcceptAndMultiple(intent);
            chooserLauncher.launch(intent);
        } catch (Exception e) {
            Log.e(TAG, "gallery launch failed: " + e.getMessage());
            cancelPending();
        }
    }

    private void launchFileSource() {
        try {
            android.content.Intent intent = new android.content.Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(resolveMimeFilter(pendingParams));
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            applyAcceptAndMultiple(intent);
            chooserLauncher.launch(intent);
        } catch (Exception e) {
            Log.e(TAG, "file launch failed: " + e.getMessage());
            cancelPending();
        }
    }

    /**
     * Example: accept [".PDF", "image/png"] lowercases "PDF", maps it to its MIME type through
     * MimeTypeMap, keeps "image/png", and puts both in EXTRA_MIME_TYPES; an extension with no
     * mapping becomes empty and is dropped.
     */
    private void applyAcceptAndMultiple(android.content.Intent intent) {
        String[] accept = pendingParams != null ? pendingParams.getAcceptTypes() : null;
        if (accept != null && accept.length > 0) {
            // EXTRA_MIME_TYPES carries the exact accept list so a picker
            // can honor a specific type without falling back to the
            // broader filter set via setType.
            ArrayList<String> list = new ArrayList<>();
            for (String t : accept) {
                if (t == null) continue;
                String trimmed = t.trim();
                // A file extension, e.g. ".pdf", goes to the picker as its MIME type; an unknown
                // one is left out.
                if (trimmed.startsWith(".")) {
                    String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(trimmed.substring(1).toLowerCase(java.util.Locale.US));
                    trimmed = mime != null ? mime : "";
                }
                if (!trimmed.isEmpty()) list.add(trimmed);
            }
            if (!list.isEmpty()) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, list.toArray(new String[0]));
            }
        }
        if (pendingParams != null && pendingParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
    }

    /**
     * The in-app camera class is looked up by name under the app's package, so it is used only
     * when packaged; on that path pendingCameraUri stays null and handleResult relies on the
     * returned Intent's data.
     */
    private Intent buildCameraCaptureIntent() {
        try {
            // Prefer the in-app camera activity when it is packaged with the app.
            Class<?> in = Class.forName(
                    activity.getPackageName() + ".views.AppressInAppCameraActivity");
            Intent intent = new Intent(activity, in);
            this.pendingCameraUri = null;  // not used for the in-app path
            return intent;
        } catch (ClassNotFoundException notApplied) {
            // No in-app camera: fall back to the system camera.
            Log.w(TAG, "in-app camera activity not found: " + notApplied.getMessage());
            return buildSystemCameraIntent();
        } catch (Exception e) {
            Log.w(TAG, "buildCameraCaptureIntent failed: " + e.getMessage());
            return null;
        }
    }

    private Intent buildSystemCameraIntent() {
        try {
            // The timestamp prefixes the temp file name and createTempFile adds its own unique
            // part, so repeated captures do not collide in the cache directory.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File dir = activity.getCacheDir();
            if (dir == null) return null;
            File tmp  = File.createTempFile("APPRESS_" + stamp + "_", ".jpg", dir);
            // The authority must match a FileProvider declared as package name plus
            // ".fileprovider", or getUriForFile throws and the catch returns null.
            Uri uri   = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", tmp);
            Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            in.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // These grants let the external camera app write the photo into the app-owned URI.
            in.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.pendingCameraUri = uri;
            return in;
        } catch (Exception e) {
            Log.w(TAG, "buildSystemCameraIntent failed: " + e.getMessage());
            this.pendingCameraUri = null;
            return null;
        }
    }

    /**
     * The grant map is ignored; launchPickerInternal rechecks CAMERA itself, so a denied camera
     * leads to the source dialog rather than direct capture.
     */
    private void handlePermissionResult(Map<String, Boolean> results) {
        // Launch the picker regardless of the grant outcome so the
        // gallery / file sources stay available to the user.
        launchPickerInternal();
    }

    private void handleResult(int resultCode, Intent data) {
        // A result arriving after cancelPending has already cleared the callback is dropped here.
        if (pendingCallback == null) return;
        Uri[] uris = null;
        // Any non-OK result leaves uris null, which the WebView receives as a cancelled choice.
        if (resultCode == android.app.Activity.RESULT_OK) {
            if (data != null && (data.getData() != null || data.getClipData() != null)) {
                ClipData clip = data.getClipData();
                // ClipData wins over getData because multi-select pickers return every item there;
                // a single pick may use only getData.
                if (clip != null && clip.getItemCount() > 0) {
                    uris = new Uri[clip.getItemCount()];
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        uris[i] = clip.getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    uris = new Uri[]{ data.getData() };
                }
            } else if (pendingCameraUri != null) {
                uris = new Uri[]{ pendingCameraUri };
            }
        }
        try { pendingCallback.onReceiveValue(uris); } catch (Exception ignored) {}
        // Clearing all pending state after delivery keeps a later cancelPending or launch from
        // calling this callback a second time.
        pendingCallback = null;
        pendingParams = null;
        pendingCameraUri = null;
    }

    /**
     * Decide whether to grant a PermissionRequest from WebView.onPermissionRequest.
     *
     * Grants video / audio capture only if the user has already granted
     * the underlying Android runtime permission; other resources are
     * granted as-is. If nothing remains, the request is denied.
     */
    public void handleWebPermissionRequest(final PermissionRequest request) {
        if (activity == null || request == null) {
            if (request != null) request.deny();
            return;
        }
        // The grant or deny decision runs on the UI thread, and every path ends in exactly one
        // grant or deny call.
        activity.runOnUiThread(() -> {
            ArrayList<String> toGrant = new ArrayList<>();
            // Example: resources [VIDEO_CAPTURE, AUDIO_CAPTURE] with only CAMERA granted yields a
            // grant of VIDEO_CAPTURE alone; with neither granted the request is denied.
            for (String res : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
                    if (hasPermission(android.Manifest.permission.CAMERA)) {
                        toGrant.add(res);
                    }
                } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
                    if (hasPermission(android.Manifest.permission.RECORD_AUDIO)) {
                        toGrant.add(res);
                    }
                } else {
                    // Any other resource — grant as-is.
                    toGrant.add(res);
                }
            }
            if (toGrant.isEmpty()) {
                request.deny();
            } else {
                request.grant(toGrant.toArray(new String[0]));
            }
        });
    }

    private boolean acceptsImageOrVideo(WebChromeClient.FileChooserParams p) {
        // A null or empty filter counts as media, so unfiltered choosers still request the camera
        // permission.
        if (p == null) return true;   // No filter — assume image intent
        String[] types = p.getAcceptTypes();
        if (types == null || types.length == 0) return true;
        for (String t : types) {
            if (t == null) continue;
            String lower = t.toLowerCase(java.util.Locale.US);
            if (lower.startsWith("image/") || lower.startsWith("video/")) return true;
            // Extension prefixes are matched loosely: ".jp" covers both ".jpg" and ".jpeg".
            if (lower.startsWith(".jp") || lower.startsWith(".png")
                    || lower.startsWith(".gif") || lower.startsWith(".webp")
                    || lower.startsWith(".heic") || lower.startsWith(".mp4")
                    || lower.startsWith(".mov")) return true;
        }
        return false;
    }

    private String resolveMimeFilter(WebChromeClient.FileChooserParams p) {
        if (p == null) return "*/*";
        String[] types = p.getAcceptTypes();
        if (types == null || types.length == 0) return "*/*";
        // All image/* → gallery-friendly. All video/* → video gallery.
        boolean allImages = true, allVideos = true;
        for (String t : types) {
            t = t == null ? "" : t.toLowerCase(java.util.Locale.US);
            if (!t.startsWith("image/")) allImages = false;
            if (!t.startsWith("video/")) allVideos = false;
        }
        if (allImages) return "image/*";
        if (allVideos) return "video/*";
        return "*/*";
    }

    private boolean hasPermission(String p) {
        if (activity == null) return false;
        return ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * May run with no callback pending, as from the dialog after a result; params and camera URI
     * are cleared either way.
     */
    private void cancelPending() {
        if (pendingCallback != null) {
            try { pendingCallback.onReceiveValue(null); } catch (Exception ignored) {}
            pendingCallback = null;
        }
        pendingParams = null;
        pendingCameraUri = null;
    }
}
