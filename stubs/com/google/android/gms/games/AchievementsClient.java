// Stand-in for Play Games Services v2's AchievementsClient: loads and unlocks the achievements PlayGames holds.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class AchievementsClient {

    private static final int ACHIEVEMENT_UNKNOWN = 3001;

    AchievementsClient() {
    }

    /**
     * These tasks come back already finished, with no call to Play services as Play Games makes.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (PlayGames.getPlayerId() == null) {
            return Tasks.forException(PlayGames.signInRequired());
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(PlayGames.getAchievements()))));
    }

    public Task<Void> unlockImmediate(String id) {
        if (PlayGames.getPlayerId() == null) {
            return Tasks.forException(PlayGames.signInRequired());
        }
        List<Achievement> achievements = PlayGames.getAchievements();
        for (int i = 0; i < achievements.size(); i++) {
            Achievement achievement = achievements.get(i);
            if (achievement.getAchievementId().equals(id)) {
                achievements.set(i, new Achievement(id, achievement.getType(), Achievement.STATE_UNLOCKED));
                return Tasks.forResult(null);
            }
        }
        return Tasks.forException(new ApiException(ACHIEVEMENT_UNKNOWN, "Unknown achievement " + id));
    }
}
