package com.galvevio.ap1775567649.services;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers a page's geolocation prompt with the app's location permission, asking the user for it
 * when the app does not hold it yet.
 */
public final class AppressGeolocationService {

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static final AtomicInteger requestSeq = new AtomicInteger();

    private AppressGeolocationService() {}

    /**
     * A null activity or a refusal denies the origin; the grant is not retained, so the page
     * asks again on its next request.
     */
    public static void handlePermissionRequest(Activity activity, String origin, GeolocationPermissions.Callback cb) {
        if (cb == null) return;
        if (activity == null || activity.isDestroyed()) {
            cb.invoke(origin, false, false);
            return;
        }
        if (hasLocationPermission(activity)) {
            cb.invoke(origin, true, false);
            return;
        }
        if (!(activity instanceof ComponentActivity)) {
            cb.invoke(origin, false, false);
            return;
        }
        // MainActivity forwards only request 101, so the answer comes back through a launcher
        // registered on the activity's result registry for this one request.
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "appress_geolocation_" + requestSeq.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    boolean granted = Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION))
                            || Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION));
                    cb.invoke(origin, granted, false);
                    launcher[0].unregister();
                });
        launcher[0].launch(LOCATION_PERMISSIONS);
    }

    private static boolean hasLocationPermission(Activity activity) {
        for (String permission : LOCATION_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true;
        }
        return false;
    }
}
