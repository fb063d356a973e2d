// Stands in for the Sendbird chat SDK's BaseMessagesHandler callback.
package com.sendbird.android.handler;

import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.message.BaseMessage;

import java.util.List;

public interface BaseMessagesHandler {
    void onResult(List<BaseMessage> messages, SendbirdException e);
}
