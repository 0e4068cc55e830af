package stubs.google;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for Google's sign-in service (the account picker that Google Play services shows for
 * the sign-in intent), which can't be had on this machine. It answers a sign-in intent as the
 * service would: with the account the user picked, carrying an id token it issues, or with the
 * user closing the picker. The app reads the answer through Google's own client library
 * (GoogleSignIn.getSignedInAccountFromIntent).
 */
public final class GoogleSignInStandIn {

    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStandIn() {}

    /** The result intent for the account the user picked. */
    public static Intent pickAccount(String email, String givenName, String familyName) {
        String id = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        String claims = "{\"sub\":\"" + id + "\",\"email\":\"" + email + "\",\"iat\":" + System.currentTimeMillis() / 1000 + "}";
        String idToken = "standin." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, idToken, email, givenName + " " + familyName,
                givenName, familyName, null, System.currentTimeMillis() / 1000 + 3600, id, Collections.emptySet());
        return new Intent()
                .putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", new Status(0));
    }

    /** The result intent when the user closes the picker. */
    public static Intent cancel() {
        return new Intent().putExtra("googleSignInStatus", new Status(SIGN_IN_CANCELLED));
    }
}
