/*
 * Exercises GPGSApi's sign-in state and callbacks: the auth checks at start and on resume,
 * interactive login and logout, and silent requests for an auth code or player id answered by
 * request id. A Robolectric shadow records the seven callbacks as lines in one static list. The
 * list is cleared before each test and, where startup reports would get in the way, again after
 * launch. PlayGames.setPlayer decides whether a player with a server code is signed in, and idle()
 * runs the pending results before assertions.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.games.PlayGames;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(shadows = GPGSApiTest.ShadowGPGSApi.class)
public class GPGSApiTest extends AppActivityTestCase {

    @Implements(GPGSApi.class)
    public static class ShadowGPGSApi {
        /**
         * Static because the shadow methods are static; entries keep their call order, which the
         * assertions compare exactly.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void onAuthStateResolved(boolean isLoggedIn) {
            calls.add("authState " + isLoggedIn);
        }

        @Implementation
        protected static void onStartupSignInResult(boolean success, String failReason, int msToResult) {
            // msToResult is left out, so the record does not depend on elapsed time.
            calls.add("startup " + success + " " + failReason);
        }

        @Implementation
        protected static void onLogin(String authCode) {
            calls.add("login " + authCode);
        }

        @Implementation
        protected static void onSilentAuthCode(int requestId, String authCode, String playerId) {
            calls.add("authCode " + requestId + " " + authCode + " " + playerId);
        }

        @Implementation
        protected static void onSilentAuthCodeFailed(int requestId, String reason) {
            calls.add("authCodeFailed " + requestId + " " + reason);
        }

        @Implementation
        protected static void onSilentPlayerId(int requestId, String playerId) {
            calls.add("playerId " + requestId + " " + playerId);
        }

        @Implementation
        protected static void onSilentPlayerIdFailed(int requestId, String reason) {
            calls.add("playerIdFailed " + requestId + " " + reason);
        }
    }

    @Before
    public void clearCalls() {
        ShadowGPGSApi.calls.clear();
    }

    @Test
    public void startReportsSignedOutOnceAndResumeSeesPlayerWhoSignedInMeanwhile() {
        launch();
        // Start without a player gives exactly one startup failure with reason no_session and one
        // signed-out auth state.
        assertEquals(List.of("startup false no_session", "authState false"), ShadowGPGSApi.calls);
        assertFalse(GPGSApi.isLoggedIn());

        // A player who appears while paused is only seen after resume runs a new check, which
        // reports authState true once idle() finishes it.
        PlayGames.setPlayer("player-1", "server-code");
        controller.pause().resume();
        idle();

        assertEquals(List.of("startup false no_session", "authState false", "authState true"), ShadowGPGSApi.calls);
        assertTrue(GPGSApi.isLoggedIn());
    }

    @Test
    public void authCompleteListenerWaitsForTheRunningCheck() {
        launch();
        PlayGames.setPlayer("player-1", "server-code");
        controller.pause().resume();
        List<Boolean> seen = new ArrayList<>();

        // Registered while the resume check is still pending, so the listener is held until that
        // check ends rather than run at once with the old state; it then sees true.
        GPGSApi.addOnAuthCompleteListener(() -> seen.add(GPGSApi.isLoggedIn()));
        assertTrue(seen.isEmpty());
        idle();

        assertEquals(List.of(true), seen);
    }

    @Test
    public void loginSignsInAndSendsAuthCodeWhileLogoutKeepsThePlayer() {
        launch();
        PlayGames.setPlayer("player-1", "server-code");
        ShadowGPGSApi.calls.clear();

        GPGSApi.login();
        idle();

        // login reports the auth state first and then hands the player's server code to onLogin.
        assertEquals(List.of("authState true", "login server-code"), ShadowGPGSApi.calls);
        // logout does not clear the signed-in player, so isLoggedIn stays true afterwards.
        GPGSApi.logout();
        assertTrue(GPGSApi.isLoggedIn());
    }

    @Test
    public void loginWithoutPlayerShowsErrorDialog() {
        launch();
        ShadowGPGSApi.calls.clear();

        GPGSApi.login();
        idle();

        // Without a player, login reports signed out and shows an error dialog with this text.
        assertEquals(List.of("authState false"), ShadowGPGSApi.calls);
        assertEquals("Unable to select login via Play Games.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void silentRequestsAnswerWithAuthCodeAndPlayerId() {
        // The player is set before launch, so the startup check already finds them when the silent
        // requests run.
        PlayGames.setPlayer("player-1", "server-code");
        launch();
        ShadowGPGSApi.calls.clear();

        GPGSApi.requestAuthCodeSilently(7, 5000);
        GPGSApi.requestPlayerIdSilently(8, 5000);
        idle();

        // Answers carry the caller's request id; request 8 answers before request 7 though made
        // second, and the auth code answer also carries the player id.
        assertEquals(List.of("playerId 8 player-1", "authCode 7 server-code player-1"), ShadowGPGSApi.calls);
    }

    @Test
    public void silentRequestsFailWhenSignedOut() {
        launch();
        ShadowGPGSApi.calls.clear();

        GPGSApi.requestAuthCodeSilently(7, 5000);
        GPGSApi.requestPlayerIdSilently(8, 5000);
        idle();

        assertEquals(List.of("authCodeFailed 7 signed_out", "playerIdFailed 8 signed_out"), ShadowGPGSApi.calls);
    }

    @Test
    public void silentAuthCodeAnswersOnceWhenTimeoutComesFirst() {
        PlayGames.setPlayer("player-1", "server-code");
        launch();
        ShadowGPGSApi.calls.clear();

        // A timeout of 0 ms fires before the auth code arrives, so the later code must be dropped
        // and id 9 gets a single timeout failure.
        GPGSApi.requestAuthCodeSilently(9, 0);
        idle();

        assertEquals(List.of("authCodeFailed 9 timeout"), ShadowGPGSApi.calls);
    }
}
