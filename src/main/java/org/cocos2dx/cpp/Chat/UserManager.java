/*
 * Wraps the chat SDK's block-list calls and reports each outcome through a small handler
 * interface. getBlacklist fetches the blocked users and passes them on as a JSON string built by
 * ChatUtils.getUserList. addToBlacklist and removeFromBlacklist each block or unblock one user id
 * and echo that id back on success. Each callback checks the handler for null, so callers may pass
 * null when they don't need the result. clear has no state to reset.
 */
package org.cocos2dx.cpp.Chat;

import com.sendbird.android.SendbirdChat;
import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.handler.CompletionHandler;
import com.sendbird.android.handler.UserHandler;
import com.sendbird.android.handler.UsersHandler;
import com.sendbird.android.params.BlockedUserListQueryParams;
import com.sendbird.android.user.User;

import java.util.List;

public class UserManager {
    public void clear() {}

    public interface GetBlacklistHandler {
        void onGetBlacklist(final String userList);
        void onError(SendbirdException e);
    }

    public interface AddToBlacklistHandler {
        void onAdded(final String userId);
        void onError(SendbirdException e);
    }

    public interface RemoveFromBlacklistHandler {
        void onRemoved(final String userId);
        void onError(SendbirdException e);
    }

    public void getBlacklist(final GetBlacklistHandler handler) {
        BlockedUserListQueryParams params = new BlockedUserListQueryParams();
        // next() is called once, so only the first page is fetched, and at most 100 blocked users
        // are reported.
        params.setLimit(100);
        SendbirdChat.createBlockedUserListQuery(params).next(new UsersHandler() {
            @Override
            public void onResult(List<User> list, SendbirdException e) {
                if (e != null && handler != null) {
                    handler.onError(e);
                    return;
                }

                // The list is passed on as a JSON string shaped like {"users":[...]}.
                final String userList = ChatUtils.getUserList(list);

                if (handler != null) {
                    handler.onGetBlacklist(userList);
                }
            }
        });
    }

    public void addToBlacklist(final String userId, final AddToBlacklistHandler handler) {
        SendbirdChat.blockUser(userId, new UserHandler() {
            @Override
            public void onResult(User user, SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                    return;
                }
                if (handler != null) {
                    // The id the caller passed is echoed back, not the User object the SDK
                    // returned.
                    handler.onAdded(userId);
                }
            }
        });
    }

    public void removeFromBlacklist(final String userId, final RemoveFromBlacklistHandler handler) {
        SendbirdChat.unblockUser(userId, new CompletionHandler() {
            @Override
            public void onResult(SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                    return;
                }
                if (handler != null) {
                    // The id the caller passed is reported back once the SDK signals completion
                    // without an error.
                    handler.onRemoved(userId);
                }
            }
        });
    }
}
