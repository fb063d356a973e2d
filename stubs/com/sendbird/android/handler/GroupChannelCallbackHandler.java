// Stands in for the Sendbird chat SDK's GroupChannelCallbackHandler callback.
package com.sendbird.android.handler;

import com.sendbird.android.channel.GroupChannel;
import com.sendbird.android.exception.SendbirdException;

public interface GroupChannelCallbackHandler {
    void onResult(GroupChannel channel, SendbirdException e);
}
