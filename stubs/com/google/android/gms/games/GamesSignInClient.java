// Stand-in for Play Games Services v2's GamesSignInClient: answers from the player PlayGames holds.
package com.google.android.gms.games;

import com.google.android.gms.games.gamessignin.AuthResponse;
import com.google.android.gms.games.gamessignin.AuthScope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class GamesSignInClient {

    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.getPlayerId() != null));
    }

    /**
     * The sign-in screen ends cancelled when no player is set.
     */
    public Task<AuthenticationResult> signIn() {
        return isAuthenticated();
    }

    /**
     * serverClientId, forceRefreshToken and scopes are ignored; the code is whatever setPlayer
     * gave.
     */
    public Task<AuthResponse> requestServerSideAccess(String serverClientId, boolean forceRefreshToken, List<AuthScope> scopes) {
        if (PlayGames.getPlayerId() == null) {
            return Tasks.forException(PlayGames.signInRequired());
        }
        return Tasks.forResult(new AuthResponse(PlayGames.getServerAuthCode()));
    }
}
