/*
 * Connects the Capacitor bridge activity to the app's controllers and services by forwarding
 * lifecycle callbacks. Creation initializes the app controller, and new intents go to notification
 * handling. Pause and resume are reported to the ads service. Activity results are passed to the
 * QR login controller, and a granted permission 101 triggers a push token re-sync.
 */
package com.galvevio.ap1775567649;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressQrLoginController;
import com.galvevio.ap1775567649.services.AppressAdsService;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppressAppController.initialize(this);
    }

    /**
     * Handles notification taps delivered to an already-running task.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see this notification intent
        // instead of the one that launched the activity.
        setIntent(intent);
        AppressAppController.handleNotificationIntent(intent, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume: every pause is reported before the matching resume asks whether to
        // show an app-open ad.
        AppressAdsService.getInstance().markBackgrounded();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppressAdsService.getInstance().maybeShowAppOpen();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its request code. The controller returns false and
        // does nothing unless the code is its scanner code.
        AppressQrLoginController.handleActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission request 101 granted: re-sync the push token.
        if (requestCode == 101
                && grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            AppressAppController.syncFcmToken(this);
        }
    }
}
