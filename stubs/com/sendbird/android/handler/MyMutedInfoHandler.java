// Stands in for the Sendbird chat SDK's MyMutedInfoHandler callback.
package com.sendbird.android.handler;

import com.sendbird.android.exception.SendbirdException;

public interface MyMutedInfoHandler {
    void onResult(boolean isMuted, String description, long startAt, long endAt, long remainingDuration, SendbirdException e);
}
