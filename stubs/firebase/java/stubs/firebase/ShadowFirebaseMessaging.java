package stubs.firebase;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google's push service (Firebase Cloud Messaging's token issuing through Google
 * Play services), which can't be had on this machine. Under Robolectric, the Android host here, it
 * answers FirebaseMessaging.getToken() as the service does: a registration token of its own for
 * this app install, kept until the app's data goes. Registered in robolectric.properties.
 */
@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {

    private static final String PREFS = "stand_in_fcm";

    @Implementation
    protected Task<String> getToken() {
        Context context = RuntimeEnvironment.getApplication();
        String token = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder("standin-fcm:");
            for (byte b : bytes) hex.append(String.format("%02x", b));
            token = hex.toString();
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
