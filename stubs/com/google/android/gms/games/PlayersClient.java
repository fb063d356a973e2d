// Stand-in for Play Games Services v2's PlayersClient.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {

    PlayersClient() {
    }

    public Task<String> getCurrentPlayerId() {
        if (PlayGames.getPlayerId() == null) {
            return Tasks.forException(PlayGames.signInRequired());
        }
        return Tasks.forResult(PlayGames.getPlayerId());
    }
}
