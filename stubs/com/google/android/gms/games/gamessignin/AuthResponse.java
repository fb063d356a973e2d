// Stand-in for Play Games Services v2's AuthResponse.
package com.google.android.gms.games.gamessignin;

public class AuthResponse {

    private final String authCode;

    public AuthResponse(String authCode) {
        this.authCode = authCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
