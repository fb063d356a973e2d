// Stands in for the Sendbird chat SDK's UsersHandler callback.
package com.sendbird.android.handler;

import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.user.User;

import java.util.List;

public interface UsersHandler {
    void onResult(List<User> users, SendbirdException e);
}
