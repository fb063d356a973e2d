/*
 * Tests FBApi's login flow with its natives onLogin and onLogout replaced by a shadow that appends
 * one string per call to a static list, which is emptied before each test. A test sets
 * LoginManager.loginAnswer to the token a login should yield, calls login or logout, idles, and
 * checks both the recorded calls and isLoggedIn.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = FBApiTest.ShadowFBApi.class)
public class FBApiTest extends AppActivityTestCase {

    /**
     * One hour in milliseconds, 3600 × 1000, used to put a token's expiry an hour ahead or an hour
     * behind.
     */
    private static final long HOUR = 3600_000L;

    @Implements(FBApi.class)
    public static class ShadowFBApi {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void onLogin(String userId, String token) {
            calls.add("login " + userId + " " + token);
        }

        @Implementation
        protected static void onLogout() {
            calls.add("logout");
        }
    }

    @Before
    public void clearCalls() {
        ShadowFBApi.calls.clear();
    }

    @Test
    public void loginSendsUserAndTokenAndLogoutEndsIt() {
        launch();
        FBApi.initialize("1234567890", "client-token");
        assertFalse(FBApi.isLoggedIn());
        // The token expires an hour from now, so it is valid, and login is expected to report
        // "login user-42 fb-token".
        LoginManager.loginAnswer = new AccessToken("fb-token", "user-42", new Date(System.currentTimeMillis() + HOUR));

        FBApi.login();
        idle();
        assertEquals(List.of("login user-42 fb-token"), ShadowFBApi.calls);
        assertTrue(FBApi.isLoggedIn());

        FBApi.logout();
        idle();
        assertEquals(List.of("login user-42 fb-token", "logout"), ShadowFBApi.calls);
        assertFalse(FBApi.isLoggedIn());
    }

    @Test
    public void cancelledLoginLeavesUserLoggedOut() {
        launch();
        FBApi.initialize("1234567890", "client-token");

        // This test sets no answer and expects no native call at all, so a cancelled login reports
        // neither onLogin nor onLogout.
        FBApi.login();
        idle();

        assertTrue(ShadowFBApi.calls.isEmpty());
        assertFalse(FBApi.isLoggedIn());
    }

    @Test
    public void emptyAppIdLeavesLoginUnanswered() {
        launch();
        // With an empty app id, the login stays unanswered even though an answer is set.
        FBApi.initialize("", "client-token");
        LoginManager.loginAnswer = new AccessToken("fb-token", "user-42", new Date(System.currentTimeMillis() + HOUR));

        FBApi.login();
        idle();

        assertTrue(ShadowFBApi.calls.isEmpty());
    }

    @Test
    public void expiredStoredTokenIsLoggedOutOnInitialize() {
        // The stored token expired an hour ago and is set before launch. initialize is then
        // expected to report exactly one logout and leave the user logged out.
        AccessToken.setCurrentAccessToken(new AccessToken("old-token", "user-42", new Date(System.currentTimeMillis() - HOUR)));
        launch();

        FBApi.initialize("1234567890", "client-token");
        idle();

        assertEquals(List.of("logout"), ShadowFBApi.calls);
        assertFalse(FBApi.isLoggedIn());
    }
}
