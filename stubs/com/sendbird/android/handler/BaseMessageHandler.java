// Stands in for the Sendbird chat SDK's BaseMessageHandler callback.
package com.sendbird.android.handler;

import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.message.BaseMessage;

public interface BaseMessageHandler {
    void onResult(BaseMessage message, SendbirdException e);
}
