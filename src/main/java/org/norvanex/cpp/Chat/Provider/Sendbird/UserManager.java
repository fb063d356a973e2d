/*
 * Wraps Sendbird's blocked-user calls (fetch, block, unblock) and reports each result through its
 * own two-method handler interface, where onError receives the SDK exception. Any handler may be
 * null. A successful fetch gives a JSON string, while block and unblock give the affected user id.
 * The class keeps no state, so clear does nothing.
 */
package org.norvanex.cpp.Chat.Provider.Sendbird;

import com.sendbird.android.SendbirdChat;
import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.handler.CompletionHandler;
import com.sendbird.android.handler.UserHandler;
import com.sendbird.android.handler.UsersHandler;
import com.sendbird.android.params.BlockedUserListQueryParams;
import com.sendbird.android.user.User;

import java.util.List;

import org.norvanex.cpp.Chat.ChatUtils;

public class UserManager {

    /**
     * onGetBlacklist receives the {"users":[...]} string built by ChatUtils.getUserList.
     */
    public interface GetBlacklistHandler {
        void onGetBlacklist(String blacklist);
        void onError(SendbirdException e);
    }
    public interface AddToBlacklistHandler {
        void onAdded(String userId);
        void onError(SendbirdException e);
    }
    public interface RemoveFromBlacklistHandler {
        void onRemoved(String userId);
        void onError(SendbirdException e);
    }

    public UserManager() {
    }

    public void clear() {
    }

    public void getBlacklist(GetBlacklistHandler handler) {
        BlockedUserListQueryParams params = new BlockedUserListQueryParams();
        // next is called once on a new query, so only the first page comes back, holding at most
        // 100 blocked users.
        params.setLimit(100);
        SendbirdChat.createBlockedUserListQuery(params).next(new UsersHandler() {
            @Override
            public void onResult(List<User> list, SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                        return;
                    }
                }

                String blacklist = ChatUtils.getUserList(list);
                if (handler != null) {
                    handler.onGetBlacklist(blacklist);
                }
            }
        });
    }

    public void addToBlacklist(String userId, AddToBlacklistHandler handler) {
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
                    // Reports the id passed in, not the User returned by the SDK.
                    handler.onAdded(userId);
                }
            }
        });
    }

    public void removeFromBlacklist(String userId, RemoveFromBlacklistHandler handler) {
        SendbirdChat.unblockUser(userId, new CompletionHandler() {
            @Override
            public void onResult(SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                    return;
                }
                // The handler receives the userId that was passed in.
                if (handler != null) {
                    handler.onRemoved(userId);
                }
            }
        });
    }

}
