// Stand-in for Play Games Services' Achievement: one achievement with the player's state.
package com.google.android.gms.games.achievement;

/**
 * A class with a public constructor here; the real Achievement is an interface.
 */
public class Achievement {

    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String achievementId;
    private final int type;
    private final int state;

    public Achievement(String achievementId, int type, int state) {
        this.achievementId = achievementId;
        this.type = type;
        this.state = state;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }
}
