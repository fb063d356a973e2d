// Stand-in for Play Games Services' AchievementBuffer: a list of loaded achievements.
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer {

    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int position) {
        return achievements.get(position);
    }

    public void release() {
        achievements.clear();
    }
}
