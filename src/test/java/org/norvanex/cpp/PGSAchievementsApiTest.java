/*
 * Checks how PGSAchievementsApi lists locked achievements and unlocks them for the signed-in Play
 * Games player. Before each test a player with four achievements is set: one unlocked, two
 * revealed and one hidden, and one of the revealed ones is incremental. The shadow records the
 * native callbacks as strings, and the request's generation number is echoed back so a test can
 * tell which request an answer belongs to.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = PGSAchievementsApiTest.ShadowPGSAchievementsApi.class)
public class PGSAchievementsApiTest extends AppActivityTestCase {

    @Implements(PGSAchievementsApi.class)
    public static class ShadowPGSAchievementsApi {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void onLockedAchievementsReceived(int generation, String[] achievementIds) {
            calls.add("locked " + generation + " " + String.join(",", achievementIds));
        }

        @Implementation
        protected static void onLockedAchievementsRequestFailed(int generation) {
            calls.add("failed " + generation);
        }

        @Implementation
        protected static void onUnlockAchievement(String achievementId) {
            calls.add("unlocked " + achievementId);
        }
    }

    @Before
    public void signInPlayerWithAchievements() {
        ShadowPGSAchievementsApi.calls.clear();
        // The player is set before launch so the sign-in check made at start finds it.
        PlayGames.setPlayer("player-1", "server-code");
        PlayGames.setAchievements(List.of(
                new Achievement("first-battle", Achievement.TYPE_STANDARD, Achievement.STATE_UNLOCKED),
                new Achievement("build-castle", Achievement.TYPE_STANDARD, Achievement.STATE_REVEALED),
                new Achievement("win-100", Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED),
                new Achievement("secret", Achievement.TYPE_STANDARD, Achievement.STATE_HIDDEN)));
    }

    @Test
    public void lockedAchievementsListsOnlyLockedStandardOnes() {
        launch();

        assertTrue(PGSAchievementsApi.requestLockedAchievements(1));
        idle();

        // Only standard achievements that aren't unlocked count: the incremental one is left out
        // even though it is revealed, and the hidden one is included.
        assertEquals(List.of("locked 1 build-castle,secret"), ShadowPGSAchievementsApi.calls);
    }

    @Test
    public void lockedAchievementsFailWhenSignedOut() {
        PlayGames.setPlayer(null, null);
        launch();

        // While signed out the request is refused at once and nothing is reported.
        assertFalse(PGSAchievementsApi.requestLockedAchievements(1));

        // While a check is running the request waits for it, then fails.
        controller.pause().resume();
        assertTrue(PGSAchievementsApi.requestLockedAchievements(2));
        idle();
        assertEquals(List.of("failed 2"), ShadowPGSAchievementsApi.calls);
    }

    @Test
    public void unlockReportsEachKnownAchievement() {
        launch();

        PGSAchievementsApi.unlock("build-castle");
        // Unknown ids are skipped without a callback, and the others report in the order given.
        PGSAchievementsApi.unlock(new String[]{"secret", "no-such-achievement", "win-100"});
        idle();

        assertEquals(List.of("unlocked build-castle", "unlocked secret", "unlocked win-100"),
                ShadowPGSAchievementsApi.calls);
        assertTrue(PGSAchievementsApi.requestLockedAchievements(3));
        idle();
        // After the unlocks no standard achievement is left locked; joining an empty array gives
        // "", so the entry ends in a space. Index 3 comes right after the three unlock entries.
        assertEquals("locked 3 ", ShadowPGSAchievementsApi.calls.get(3));
    }
}
