// Stands in for the Sendbird chat SDK's UserEventHandler: hears the connected user's unread totals.
package com.sendbird.android.handler;

import com.sendbird.android.user.User;

import java.util.List;
import java.util.Map;

public abstract class UserEventHandler {
    public void onFriendsDiscovered(List<User> users) {
    }

    public void onTotalUnreadMessageCountChanged(int totalCount, Map<String, Integer> totalCountByCustomType) {
    }
}
