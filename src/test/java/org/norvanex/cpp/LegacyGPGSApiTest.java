/*
 * Tests LegacyGPGSApi's sign-in flow the same way: login starts an intent for a result, and the
 * test answers it through the activity. A successful answer sends the chosen account's id token to
 * onLogin, while a cancel shows an error dialog. The shadow records onLogin tokens in a list
 * cleared before each test. Further tests check that the dialog lands in a recreated activity, and
 * that the alert helpers show their text or, given a null activity, nothing.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(shadows = LegacyGPGSApiTest.ShadowLegacyGPGSApi.class)
public class LegacyGPGSApiTest extends AppActivityTestCase {

    @Implements(LegacyGPGSApi.class)
    public static class ShadowLegacyGPGSApi {
        /**
         * Tokens passed to onLogin, in call order.
         */
        static final List<String> logins = new ArrayList<>();

        @Implementation
        protected static void onLogin(String accessToken) {
            logins.add(accessToken);
        }
    }

    @Before
    public void clearCalls() {
        ShadowLegacyGPGSApi.logins.clear();
    }

    /** Starts the sign-in intent as the C++ side asks and answers it through AppActivity. */
    private void signInAnswers(int resultCode) {
        LegacyGPGSApi.login();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // This flow must start its intent with request code 9001; any other code fails here.
        assertEquals(9001, started.requestCode);
        // Answering the same intent sends the result through the activity's result path, which is
        // the route under test.
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
        idle();
    }

    @Test
    public void loginWithChosenAccountSendsIdTokenAndLogoutSignsOut() {
        launch();
        assertFalse(LegacyGPGSApi.isLoggedIn());
        // Chosen before login; onLogin gets this account's id token, not its auth code.
        GoogleSignIn.setAccountToChoose(new GoogleSignInAccount("player@example.com", "id-token", "auth-code"));

        signInAnswers(Activity.RESULT_OK);

        assertEquals(List.of("id-token"), ShadowLegacyGPGSApi.logins);
        assertTrue(LegacyGPGSApi.isLoggedIn());
        LegacyGPGSApi.logout();
        assertFalse(LegacyGPGSApi.isLoggedIn());
    }

    @Test
    public void afterTheActivityIsRecreatedTheSignInErrorShowsInTheNewOne() {
        launch();
        controller.recreate();
        // Later steps use the recreated activity, so the dialog check compares against it.
        activity = controller.get();

        signInAnswers(Activity.RESULT_CANCELED);

        // The dialog context wraps the activity, so its base context is compared by identity.
        assertSame(activity, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
    }

    @Test
    public void cancelledSignInShowsErrorDialog() {
        launch();

        signInAnswers(Activity.RESULT_CANCELED);

        assertTrue(ShadowLegacyGPGSApi.logins.isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Google Play Services SignIn Error", shadowOf(dialog).getMessage().toString());
        assertFalse(LegacyGPGSApi.isLoggedIn());
    }

    @Test
    public void alertHelpersShowTheirMessages() {
        launch();

        LegacyGPGSApi.showAlert(activity, "Server unreachable");
        assertEquals("Server unreachable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Result code 10003 for request 9001 gives the GPGS-prefixed text; the last argument is
        // not shown.
        LegacyGPGSApi.showActivityResultError(activity, 9001, 10003, "unused");
        assertEquals("GPGS: License failed",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowAlertDialog.reset();
        // A null activity makes the helper show nothing and return without throwing.
        LegacyGPGSApi.showActivityResultError(null, 9001, 10003, "unused");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
