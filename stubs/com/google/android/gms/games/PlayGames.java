// Stand-in for Play Games Services v2's PlayGames: no player is signed in and the game has no achievements,
// unless a test sets them with setPlayer and setAchievements.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.List;

public final class PlayGames {

    private static final int SIGN_IN_REQUIRED = 4;

    private static String sPlayerId;
    private static String sServerAuthCode;
    private static final List<Achievement> sAchievements = new ArrayList<>();

    private PlayGames() {
    }

    /**
     * For tests: signs a player in, or out with null; serverAuthCode is what server-side access gives.
     */
    public static void setPlayer(String playerId, String serverAuthCode) {
        sPlayerId = playerId;
        sServerAuthCode = serverAuthCode;
    }

    /**
     * For tests: the game's achievements with the signed-in player's progress.
     */
    public static void setAchievements(List<Achievement> achievements) {
        sAchievements.clear();
        sAchievements.addAll(achievements);
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    static String getPlayerId() {
        return sPlayerId;
    }

    static String getServerAuthCode() {
        return sServerAuthCode;
    }

    static List<Achievement> getAchievements() {
        return sAchievements;
    }

    static ApiException signInRequired() {
        return new ApiException(SIGN_IN_REQUIRED, "Sign in required");
    }
}
