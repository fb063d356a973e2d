// Stands in for the Sendbird chat SDK's UserHandler callback.
package com.sendbird.android.handler;

import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.user.User;

public interface UserHandler {
    void onResult(User user, SendbirdException e);
}
