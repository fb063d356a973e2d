// Stands in for the Sendbird chat SDK's GroupChannelsCallbackHandler callback.
package com.sendbird.android.handler;

import com.sendbird.android.channel.GroupChannel;
import com.sendbird.android.exception.SendbirdException;

import java.util.List;

public interface GroupChannelsCallbackHandler {
    void onResult(List<GroupChannel> channels, SendbirdException e);
}
