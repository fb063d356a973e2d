// Stand-in for the Facebook SDK's AccessToken: the logged-in user's token. The current token is kept in memory;
// changing it notifies every AccessTokenTracker on the main looper. A test builds one to let a login succeed
// (LoginManager.loginAnswer).
package com.facebook;

import java.util.Date;
import java.util.Objects;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = currentAccessToken;
        currentAccessToken = accessToken;
        // Compares by reference, as equals is not overridden here; the Facebook SDK compares a
        // token's fields.
        if (!Objects.equals(oldAccessToken, accessToken)) {
            AccessTokenTracker.notifyTrackers(oldAccessToken, accessToken);
        }
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
