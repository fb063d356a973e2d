// Stand-in for Google Sign-In's GoogleSignIn: no Google account is on this machine, so a sign-in flow ends cancelled
// unless a test has chosen an account with setAccountToChoose.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount sAccountToChoose;
    private static GoogleSignInAccount sLastSignedInAccount;

    private GoogleSignIn() {
    }

    /**
     * For tests: the account the user picks in the next sign-in flows; null makes them end cancelled.
     */
    public static void setAccountToChoose(GoogleSignInAccount account) {
        sAccountToChoose = account;
    }

    /**
     * The real client applies options; here they are dropped.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastSignedInAccount;
    }

    /**
     * Ignores data; the real method reads the account from that result intent.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (sAccountToChoose == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        }
        sLastSignedInAccount = sAccountToChoose;
        return Tasks.forResult(sLastSignedInAccount);
    }

    static void signOut() {
        sLastSignedInAccount = null;
    }
}
