/*
 * Wraps Sendbird's block list operations: fetching blocked users as a JSON string, blocking a user
 * and unblocking one. Each method starts an asynchronous SDK call and reports through its own
 * callback interface. The SDK exception goes to onError, and a success result goes to the success
 * method.
 */
package org.norvanex.cpp.Chat;

import com.sendbird.android.SendbirdChat;
import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.handler.CompletionHandler;
import com.sendbird.android.handler.UserHandler;
import com.sendbird.android.handler.UsersHandler;
import com.sendbird.android.params.BlockedUserListQueryParams;
import com.sendbird.android.user.User;

import java.util.List;

public class UserManager {

    /**
     * Each interface pairs one success method with onError. When a handler is given, exactly one
     * of the two is called per request once the SDK reports back.
     */
    public interface GetBlacklistHandler {
        void onGetBlacklist(String json);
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

    public void getBlacklist( GetBlacklistHandler handler ) {
        BlockedUserListQueryParams params = new BlockedUserListQueryParams( );
        // A single next() call fetches one page of at most 100 blocked users. With 250 blocked
        // users, for example, only the first page reaches the handler, because no further next()
        // calls are made.
        params.setLimit( 100 );

        SendbirdChat.createBlockedUserListQuery( params ).next( new UsersHandler( ) {
            @Override
            public void onResult( List<User> list, SendbirdException e ) {
                if ( e != null && handler != null ) {
                    handler.onError( e );
                    return;
                }
                // ChatUtils.getUserList turns the fetched page into the JSON string passed to
                // onGetBlacklist.
                String json = ChatUtils.getUserList( list );
                if ( handler != null ) {
                    handler.onGetBlacklist( json );
                }
            }
        } );
    }
    /**
     * The User returned by blockUser is not used. On success the handler gets back the same userId
     * string the caller passed in.
     */
    public void addToBlacklist( final String userId, AddToBlacklistHandler handler ) {
        SendbirdChat.blockUser(userId, new UserHandler() {
            @Override
            public void onResult( User user, SendbirdException e ) {
                if ( e != null && handler != null ) {
                    handler.onError( e );
                    return;
                }
                if ( handler != null ) {
                    handler.onAdded( userId );
                }
            }
        } );
    }
    /**
     * unblockUser reports only an exception, so on success the caller's own userId is echoed back.
     */
    public void removeFromBlacklist( final String userId, RemoveFromBlacklistHandler handler ) {
        SendbirdChat.unblockUser(userId, new CompletionHandler() {
            @Override
            public void onResult( SendbirdException e ) {
                if ( e != null && handler != null ) {
                    handler.onError( e );
                    return;
                }
                if ( handler != null ) {
                    handler.onRemoved( userId );
                }
            }
        } );
    }


    public void clear() {

    }

}
