// Stands in for the Sendbird chat SDK's UserMessageHandler callback.
package com.sendbird.android.handler;

import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.message.UserMessage;

public interface UserMessageHandler {
    void onResult(UserMessage message, SendbirdException e);
}
