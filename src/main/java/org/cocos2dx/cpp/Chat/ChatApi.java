/*
 * Bridges the Cocos2d-x C++ game code to the Sendbird chat SDK through static methods. C++ calls a
 * public method here, which forwards the request to one of the manager objects held by a
 * singleton. The asynchronous result is then posted with Cocos2dxHelper.runOnGLThread to a
 * matching native callback declared at the bottom. start must run before anything else, since the
 * other methods dereference mInstance without a null check. initialize sets the static
 * isInitialized flag only once the SDK reports success, and only clear, onPause, onResume and
 * onDestroy check that flag. Results cross to C++ as JSON strings or plain ids; most errors are
 * only logged, while connect and sendMessage also report an error code.
 */
package org.cocos2dx.cpp.Chat;

import android.text.TextUtils;
import android.util.Log;

import com.sendbird.android.SendbirdChat;
import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.handler.ConnectHandler;
import com.sendbird.android.handler.DisconnectHandler;
import com.sendbird.android.handler.InitResultHandler;
import com.sendbird.android.params.InitParams;
import com.sendbird.android.user.User;

import java.util.Date;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Used only through static methods; the single instance exists only to hold the managers, listener
 * and activity shared by every call.
 */
public class ChatApi {
    /**
     * Tag for android.util.Log, used here only for the repeated-start message; everything else
     * goes to the native log through log() and error().
     */
    static final String TAG = "ChatApi";

    /**
     * Created by the first start() call and never reset here, not even by clear(), so a second
     * start() cannot replace it or its managers.
     */
    private static ChatApi mInstance;

    /**
     * Managers that perform the SDK work; created once in start() and emptied by clear() without
     * being replaced.
     */
    private ConnectionManager connectionManager;
    private ChannelManager channelManager;
    private UserManager userManager;

    /**
     * Subscribed and unsubscribed by onResume and onPause, which only reach it while isInitialized
     * is true.
     */
    private ChatListener listener;

    /**
     * Activity from start(); supplies the application context to SendbirdChat.init and receives
     * callOnResume() after a successful connect.
     */
    private AppActivity mActivity;

    /**
     * Static and set to true only from the SDK's onInitSucceed callback, so it stays false while
     * init is pending or after it fails; clear() sets it back to false.
     */
    private static boolean isInitialized;

    /**
     * Retry counter for findChannelByName, shared by every search in progress and reset to 0 on
     * success or when retrying stops.
     */
    private int searchAttempts = 0;
    /**
     * Upper bound on extra tries after the first failed search, which gives at most six requests
     * per search.
     */
    private static final int maxSearchAttempts = 5;

    /**
     * Builds the singleton and its managers on the first call only; later calls keep the first
     * activity and just log. Must precede initialize and every request method, all of which read
     * mInstance without a null check.
     */
    public static void start(final AppActivity activity) {
        if (mInstance == null) {
            mInstance = new ChatApi();
            mInstance.mActivity = activity;
            mInstance.connectionManager = new ConnectionManager();
            mInstance.channelManager = new ChannelManager();
            mInstance.userManager = new UserManager();
            mInstance.listener = new ChatListener();
        } else {
            Log.d(TAG, "Error");
        }
    }

    /**
     * Starts asynchronous SDK setup and returns before the outcome is known, so isInitialized may
     * still be false right after this call. Requires start() to have run, because the context
     * comes from mInstance.mActivity.
     */
    public static void initialize(final String appId) {
        log(" ChatApi.initialize()");

        // An empty or null appId is rejected before the SDK is touched, which leaves isInitialized
        // unchanged.
        if (TextUtils.isEmpty(appId)) {
            error("ChatApi.initialize() ERROR! Empty appId");
            return;
        }

        SendbirdChat.init(new InitParams(appId, mInstance.mActivity.getApplicationContext(), false), new InitResultHandler() {
            @Override
            public void onMigrationStarted() {
            }

            @Override
            public void onInitFailed(SendbirdException e) {
            }

            @Override
            public void onInitSucceed() {
                // This is the only place the flag becomes true; until it runs, the lifecycle
                // methods below return immediately.
                isInitialized = true;
            }
        });
    }

    /**
     * Tears down all four helpers and drops the flag, so onPause, onResume and onDestroy do
     * nothing until initialize succeeds again. If init never succeeded, the method does nothing at
     * all.
     */
    public static void clear() {
        log("ChatApi clear();");
        if (!isInitialized) return;

        mInstance.connectionManager.clear();
        mInstance.channelManager.clear();
        mInstance.userManager.clear();
        mInstance.listener.clear();

        isInitialized = false;
    }

    /**
     * Unsubscribes the listener while the activity is paused; paired with onResume.
     */
    public static void onPause() {
        log("ChatApi onPause();");
        if (!isInitialized) return;
        mInstance.listener.unsubscribe();
    }

    /**
     * Disconnects first and then unsubscribes. The disconnect result arrives later through
     * onDisconnect on the GL thread, while the unsubscribe happens right away.
     */
    public static void onDestroy() {
        log("ChatApi onDestroy();");
        if (!isInitialized) return;
        disconnect();
        onPause();
    }

    /**
     * Re-subscribes the listener; like onPause, it is silently skipped before a successful init.
     */
    public static void onResume() {
        log("ChatApi onResume();");
        if (!isInitialized) return;
        mInstance.listener.subscribe();
    }

    /**
     * Only userId is validated; accessToken is passed through as given, empty or null included.
     * Results arrive through the handler and are then posted to the GL thread.
     */
    public static void connect(final String userId, final String accessToken) {
        log("[ChatApi] --- connect ---");

        if (TextUtils.isEmpty(userId)) {
            error("[ChatApi] Connect error: Invalid userId");
            return;
        }

        mInstance.connectionManager.connect(userId, accessToken, new ConnectHandler() {
            @Override
            public void onConnected(User user, SendbirdException e) {
                // On failure, the numeric code becomes a string before posting because the
                // Runnable can only capture effectively final locals. C++ receives it through
                // onConnectError, and onConnect is not called.
                if (e != null) {
                    error("[ChatApi] Connect to SendBird failed |" + e.getCode() + ": " + e.getMessage());
                    final String errorCode = String.valueOf(e.getCode());

                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onConnectError(errorCode);
                        }
                    });

                    return;
                }

                // Runs directly in the handler, before anything is posted to the GL thread.
                mInstance.mActivity.callOnResume();

                // The user is converted to JSON here, outside the posted Runnable, so only the
                // string is captured.
                final String userJson = ChatUtils.parseUser(user).toString();

                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        log("[ChatApi] onConnect");

                        // setMainUser runs before onConnect inside the same Runnable, so the
                        // native side already holds the user JSON when it handles the connect.
                        setMainUser(userJson);
                        onConnect();
                    }
                });
            }
        });
    }

    /**
     * Asks the connection manager to reconnect. Success is reported through onConnect, the same
     * native callback as a fresh connect. Failure is only logged, with no native error callback.
     */
    public static void reconnect() {
        mInstance.connectionManager.reconnect(new ConnectHandler() {
            @Override
            public void onConnected(User user, SendbirdException e) {
                if (e != null) {
                    error("Reconnect to SendBird failed |" + e.getCode() + ": " + e.getMessage());
                    return;
                }

                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        log("[ChatApi] onReconnect");
                        onConnect();
                    }
                });
            }
        });
    }

    /**
     * The result reaches C++ through onDisconnect once the handler fires; there is no error path
     * because DisconnectHandler here only implements onDisconnected.
     */
    public static void disconnect() {
        log("[ChatApi] --- disconnect ---");

        mInstance.connectionManager.disconnect(new DisconnectHandler() {
            @Override
            public void onDisconnected() {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onDisconnect();
                    }
                });
            }
        });
    }

    /**
     * Searches group channels by name and retries on one specific failure code; a result goes to
     * onChannelsFound on the GL thread.
     */
    public static void findChannelByName(final String channelName) {
        ChatApi.log(" ChatApi.findChannelByName(" + channelName + ")");

        mInstance.channelManager.findGroupChannelByName(channelName, new ChannelManager.ChannelsFoundHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[ChatApi] findChannelByName() failed! " + e.getCode() + ": " + e.getMessage());

                // Try repeat again
                if (e.getCode() == 500901 && mInstance.searchAttempts < maxSearchAttempts) {
                    // Reached only for error code 500901 while fewer than five retries have been
                    // made. Trace: the counter goes 0→1→…→5 over five retries; a sixth consecutive
                    // failure with that code finds 5 < 5 false and resets the counter to 0. One
                    // search therefore makes at most six requests, and each retry is immediate,
                    // with no delay.
                    mInstance.searchAttempts++;
                    findChannelByName(channelName);
                } else {
                    // Any other error code, or running out of retries, ends the search with only
                    // the log line above; C++ gets no callback in that case.
                    mInstance.searchAttempts = 0;
                }
            }

            @Override
            public void onChannelsFound(final String channelName, final String resultJson) {
                // Success also clears the counter, so the next search starts with every retry
                // available. The channelName handed to C++ is the one reported by the handler,
                // whose parameter shadows the argument.
                mInstance.searchAttempts = 0;

                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onChannelsFound(channelName, resultJson);
                    }
                });
            }
        });
    }

    /**
     * Creates a channel of the given type; the resulting JSON goes to onChannelCreated, while
     * errors are only logged.
     */
    public static void createChannel(final String channelName, final String channelType) {
        log("[ChatApi] --- createChannel ---");

        mInstance.channelManager.createChannel(channelName, channelType, new ChannelManager.ChannelCreatedHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[ChatApi] createChannel() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onChannelCreated(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onChannelCreated(resultJson);
                    }
                });
            }
        });
    }

    /**
     * Shares onChannelCreated with createChannel, so C++ cannot tell from the callback which of
     * the two produced the channel JSON.
     */
    public static void createWhisperChannel(final String channelName, final String playerId, final String userId) {
        log("[ChatApi] --- createWhisperChannel ---");

        mInstance.channelManager.createWhisperChannel(channelName, playerId, userId, new ChannelManager.ChannelCreatedHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[ChatApi] createWhisperChannel() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onChannelCreated(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onChannelCreated(resultJson);
                    }
                });
            }
        });
    }

    /**
     * Loads the main channel list and chains getLatestChannels, but only after that load succeeds.
     */
    public static void getMainChannels() {
        log("[ChatApi] --- getMainChannels ---");

        mInstance.channelManager.getMainChannels(new ChannelManager.ChannelsLoadedHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] getMainChannels() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onChannelsLoaded(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onGetChannelList(resultJson);
                    }
                });
                // Called from the handler after the Runnable is posted. C++ therefore receives two
                // onGetChannelList calls: first the main list, then the latest list once it loads.
                // If the main load fails, the latest list is never requested.
                getLatestChannels();
            }
        });
    }

    /**
     * Also callable on its own; its JSON goes into the same onGetChannelList callback as the main
     * list.
     */
    public static void getLatestChannels() {
        log("[ChatApi] --- getLatestChannels ---");

        mInstance.channelManager.getLatestChannels(new ChannelManager.ChannelsLoadedHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] getLatestChannels() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onChannelsLoaded(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onGetChannelList(resultJson);
                    }
                });
            }
        });
    }

    /**
     * A third source for onGetChannelList; C++ gets just the JSON, with no marker of which query
     * filled it.
     */
    public static void getChannelList() {
        log("[ChatApi] --- getChannelList ---");

        mInstance.channelManager.getChannelsList(new ChannelManager.ChannelsLoadedHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] getChannelList() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onChannelsLoaded(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onGetChannelList(resultJson);
                    }
                });
            }
        });
    }

    /**
     * Loads the member list for one channel. The captured channelUrl argument is returned
     * alongside the JSON, since the handler reports only the JSON.
     */
    public static void getMembers(final String channelUrl) {
        log("[ChatApi] --- getMembers ---");

        mInstance.channelManager.getMembers(channelUrl, new ChannelManager.ChannelGetMembersHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] getMembers() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onGetMembers(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onGetMembers(channelUrl, resultJson);
                    }
                });
            }
        });
    }

    /**
     * Uses the same handler type as getMembers but routes the JSON to onGetMutedMembers instead.
     */
    public static void getMutedMembers(final String channelUrl) {
        log("[ChatApi] --- getMutedMembers ---");

        mInstance.channelManager.getMutedMembers(channelUrl, new ChannelManager.ChannelGetMembersHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] getMutedMembers() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onGetMembers(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onGetMutedMembers(channelUrl, resultJson);
                    }
                });
            }
        });
    }

    /**
     * Delivers through onGetMembers exactly like getMembers, so C++ handles an update and a fresh
     * load the same way.
     */
    public static void updateMembers(final String channelUrl) {
        log("[ChatApi] --- updateMembers ---");

        mInstance.channelManager.updateMembers(channelUrl, new ChannelManager.ChannelGetMembersHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] updateMembers() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onGetMembers(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onGetMembers(channelUrl, resultJson);
                    }
                });
            }
        });
    }

    /**
     * Joins the channel; the native callback carries only the result JSON, not the URL.
     */
    public static void joinChannel(final String channelUrl) {
        log("[ChatApi] joinChannel(" + channelUrl + ")");

        mInstance.channelManager.joinChannel(channelUrl, new ChannelManager.JoinChannelHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] joinChannel() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onJoinedToChannel(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onJoinedToChannel(resultJson);
                    }
                });
            }
        });
    }

    /**
     * Passes the id array to the channel manager as given; the resulting JSON is paired with the
     * caller's channelUrl on the way to C++.
     */
    public static void inviteMembers(final String channelUrl, final String[] uids) {
        log("[ChatApi] inviteMembers()");

        mInstance.channelManager.inviteMembers(channelUrl, uids, new ChannelManager.InviteMembersHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] inviteMembers() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onInviteMembers(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onInviteMembers(channelUrl, resultJson);
                    }
                });
            }
        });
    }

    /**
     * On success, C++ receives the URL reported by the handler, whose parameter shadows the
     * argument of the same name.
     */
    public static void leaveChannel(final String channelUrl) {
        log("[ChatApi] leaveChannel(" + channelUrl + ")");

        mInstance.channelManager.leaveChannel(channelUrl, new ChannelManager.ChannelLeaveHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] leaveChannel() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onChannelLeft(final String channelUrl) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onChannelLeft(channelUrl);
                    }
                });
            }
        });
    }

    /**
     * The changed channel's JSON from the handler is handed to onChannelChanged as its single
     * argument.
     */
    public static void renameChannel(final String channelUrl, final String channelName) {
        log("[ChatApi] renameChannel(" + channelUrl + ", " + channelName + ")");

        mInstance.channelManager.renameChannel(channelUrl, channelName, new ChannelManager.UpdateChannelHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] renameChannel() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onChannelChanged(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onChannelChanged(resultJson);
                    }
                });
            }
        });
    }

    public static void removeMessage(final String channelUrl, final String messageId) {
    }

    /**
     * Synchronous and without a callback; it only tells the channel manager which channel is
     * current.
     */
    public static void selectChannel(final String channelUrl) {
        mInstance.channelManager.selectChannel(channelUrl);
    }

    /**
     * As with leaveChannel, the URL passed on comes from the handler rather than from the caller.
     */
    public static void hideChannel(final String channelUrl) {
        log("[ChatApi] hideChannel(" + channelUrl + ")");

        mInstance.channelManager.hideChannel(channelUrl, new ChannelManager.ChannelHideHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] hideChannel() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onChannelHidden(final String channelUrl) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onChannelHidden(channelUrl);
                    }
                });
            }
        });
    }

    /**
     * Errors are only logged; C++ hears about a deletion solely through onChannelDeleted.
     */
    public static void deleteChannel(final String channelUrl) {
        log("[ChatApi] deleteChannel(" + channelUrl + ")");

        mInstance.channelManager.deleteChannel(channelUrl, new ChannelManager.ChannelDeleteHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] deleteChannel() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onChannelDeleted(final String channelUrl) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onChannelDeleted(channelUrl);
                    }
                });
            }
        });
    }

    /**
     * Fire-and-forget: no handler is supplied, so neither success nor failure reaches C++.
     */
    public static void markAsRead(final String channelUrl) {
        log("[ChatApi] markAsRead(" + channelUrl + ")");

        mInstance.channelManager.markAsRead(channelUrl);
    }

    /**
     * Sends a message and reports both the result and two timing values for telemetry. Errors go
     * to onMessageSentError as a string code.
     */
    public static void sendMessage(final String channelUrl, final String message, final String messageData, final String type) {
        log("[ChatApi] sendMessage(" + channelUrl + ", " + message + ", " + messageData + ", " + type + ")");

        // Wall-clock time taken on the calling thread before the send starts, so durationMs
        // measures from this moment to the messageTs the handler reports.
        final long startTs = (new Date()).getTime();

        mInstance.channelManager.sendMessage(channelUrl, message, messageData, type, new ChannelManager.MessageSentHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] sendMessage() failed! " + e.getCode() + ": " + e.getMessage());
                // Converted before posting because the Runnable can only capture effectively final
                // locals.
                final String errorCode = String.valueOf(e.getCode());
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onMessageSentError(errorCode);
                    }
                });
            }

            @Override
            public void onMessageSent(final String resultJson, final long lastMessageTs, final long messageTs) {
                // Integer division drops the remainder: with lastMessageTs 10000 and messageTs
                // 12500, the difference of 2500 becomes 2. This is the gap between this message
                // and the previous one, not the send time.
                final long intervalS = (messageTs - lastMessageTs) / 1000;
                // Mixes this device's clock at call time with messageTs from the handler; for
                // example, startTs 50000 and messageTs 50320 give 320.
                final long durationMs = messageTs - startTs;

                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The message callback runs before the telemetry call in the same
                        // Runnable, and both numbers cross to C++ as decimal strings.
                        ChatApi.onMessageSent(channelUrl, resultJson);
                        messageSentTelemetry(String.valueOf(intervalS), String.valueOf(durationMs), channelUrl);
                    }
                });
            }
        });
    }

    /**
     * Unlike the other requests, nothing is logged before the call. On success, the JSON is paired
     * with the caller's channelUrl.
     */
    public static void updateMessage(final String channelUrl, final String messageId, final String type, final String text, final String data) {
        mInstance.channelManager.updateMessage(channelUrl, messageId, type, text, data, new ChannelManager.MessageUpdatedHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] updateMessage() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onMessageUpdated(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onMessageUpdated(channelUrl, resultJson);
                    }
                });
            }
        });
    }

    /**
     * Initial load; both this and loadPreviousMessages deliver through onMessagesLoaded, so C++
     * gets the same callback for the first page and for older ones.
     */
    public static void loadMessages(final String channelUrl) {
        log("[ChatApi] loadMessages(" + channelUrl + ")");

        mInstance.channelManager.loadMessages(channelUrl, new ChannelManager.MessagesLoadedHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] loadPreviousMessages() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onMessagesLoaded(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onMessagesLoaded(channelUrl, resultJson);
                    }
                });
            }
        });
    }

    /**
     * Each call goes to the channel manager's previous-page request for the same channel; the JSON
     * is paired with the caller's channelUrl.
     */
    public static void loadPreviousMessages(final String channelUrl) {
        log("[ChatApi] loadPreviousMessages(" + channelUrl + ")");

        mInstance.channelManager.loadPreviousMessages(channelUrl, new ChannelManager.MessagesLoadedHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] loadPreviousMessages() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onMessagesLoaded(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onMessagesLoaded(channelUrl, resultJson);
                    }
                });
            }
        });
    }

    /**
     * The blacklist calls go through userManager instead of channelManager, and they are the only
     * ones here that do.
     */
    public static void getBlacklist() {
        log("[ChatApi] getBlacklist()");

        mInstance.userManager.getBlacklist(new UserManager.GetBlacklistHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] getBlacklist() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onGetBlacklist(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onGetBlacklist(resultJson);
                    }
                });
            }
        });
    }

    /**
     * The id passed to C++ on success is the one the handler reports back, not the captured
     * argument.
     */
    public static void addToBlacklist(final String userId) {
        log("[ChatApi] addToBlacklist(" + userId + ")");

        mInstance.userManager.addToBlacklist(userId, new UserManager.AddToBlacklistHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] addToBlacklist() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onAdded(final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onAddedToBlacklist(userId);
                    }
                });
            }
        });
    }

    /**
     * Mirrors addToBlacklist and reports through onRemovedFromBlacklist with the handler's id.
     */
    public static void removeFromBlacklist(final String userId) {
        log("[ChatApi] removeFromBlacklist(" + userId + ")");

        mInstance.userManager.removeFromBlacklist(userId, new UserManager.RemoveFromBlacklistHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] removeFromBlacklist() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onRemoved(final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onRemovedFromBlacklist(userId);
                    }
                });
            }
        });
    }

    /**
     * Both values sent to C++ come from the handler's parameters, which shadow the captured
     * argument.
     */
    public static void getMutedInfo(final String channelUrl) {
        log("[ChatApi] getMutedInfo(" + channelUrl + ")");

        mInstance.channelManager.getMutedInfo(channelUrl, new ChannelManager.MutedInfoHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] getMutedInfo() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onGetMutedInfo(final String channelUrl, final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onGetMutedInfo(channelUrl, resultJson);
                    }
                });
            }
        });
    }

    /**
     * duration is forwarded unchanged as an int with no range check here. On success, C++ gets the
     * channel and user reported by the handler.
     */
    public static void muteUser(final String channelUrl, final String userId, final String reason, int duration) {
        log("[ChatApi] muteUser(" + channelUrl + ", " + userId + ", " + reason + ", " + duration + ")");

        mInstance.channelManager.muteUser(channelUrl, userId, reason, duration, new ChannelManager.MuteUserHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] muteUser() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onUserMuted(final String channelUrl, final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onUserMuted(channelUrl, userId);
                    }
                });
            }
        });
    }

    /**
     * Inverse of muteUser; takes no reason or duration and reports through onUserUnmuted.
     */
    public static void unmuteUser(final String channelUrl, final String userId) {
        log("[ChatApi] unmuteUser(" + channelUrl + ", " + userId + ")");

        mInstance.channelManager.unmuteUser(channelUrl, userId, new ChannelManager.UnmuteUserHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] unmuteUser() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onUserUnmuted(final String channelUrl, final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onUserUnmuted(channelUrl, userId);
                    }
                });
            }
        });
    }

    /**
     * The moderation calls share one shape: forward the request, log any error, and on success
     * post the handler's channelUrl and userId to the matching native callback.
     */
    public static void banUser(final String channelUrl, final String userId) {
        log("[ChatApi] banUser(" + channelUrl + "," + userId + ")");
        mInstance.channelManager.banUser(channelUrl, userId, new ChannelManager.BanUserHandler() {
            @Override
            public void onError(SendbirdException e) {
                error("[ChatApi] banUser() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onUserBanned(final String channelUrl, final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onUserBanned(channelUrl, userId);
                    }
                });
            }
        });
    }

    /**
     * Inverse of banUser; success reaches C++ through onUserUnbanned.
     */
    public static void unbanUser(final String channelUrl, final String userId) {
        log("[ChatApi] unbanUser(" + channelUrl + "," + userId + ")");
        mInstance.channelManager.unbanUser(channelUrl, userId, new ChannelManager.UnbanUserHandler() {
            @Override
            public void onError(SendbirdException e) {
                log("[ChatApi] unbanUser() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onUserUnbanned(final String channelUrl, final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onUserUnbanned(channelUrl, userId);
                    }
                });
            }
        });
    }

    /**
     * Grants moderator rights; success reaches C++ through onUserModed.
     */
    public static void makeModerator(final String channelUrl, final String userId) {
        log("[ChatApi] makeModerator(" + channelUrl + "," + userId + ")");
        mInstance.channelManager.makeModerator(channelUrl, userId, new ChannelManager.ModUserHandler() {
            @Override
            public void onError(SendbirdException e) {
                log("[ChatApi] makeModerator() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onUserModed(final String channelUrl, final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onUserModed(channelUrl, userId);
                    }
                });
            }
        });
    }

    /**
     * Inverse of makeModerator; success goes to onUserUnmoded.
     */
    public static void revokeModerator(final String channelUrl, final String userId) {
        log("[ChatApi] revokeModerator(" + channelUrl + "," + userId + ")");
        mInstance.channelManager.revokeModerator(channelUrl, userId, new ChannelManager.UnmodUserHandler() {
            @Override
            public void onError(SendbirdException e) {
                log("[ChatApi] revokeModerator() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onUserUnmoded(final String channelUrl, final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onUserUnmoded(channelUrl, userId);
                    }
                });
            }
        });
    }

    /**
     * Even logging is posted to the GL thread, so a line reaches nativeLog only when that thread
     * runs the queued Runnable, not at the moment of the call. Each line gets a [JAVA] prefix.
     */
    public static void log(final String logString) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeLog("[JAVA] " + logString);
            }
        });
    }

    /**
     * Same as log but routed to nativeError, again through the GL thread.
     */
    public static void error(final String logString) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeError("[JAVA] " + logString);
            }
        });
    }

    // C++ Callbacks:
    public static native void onConnect();

    /**
     * Implemented in the native library; called here only from Runnables posted to the GL thread,
     * and always before onConnect on a fresh connect.
     */
    public static native void setMainUser(final String userJson);

    public static native void onReconnect();

    public static native void onDisconnect();

    /**
     * Receives the SDK's numeric error code as a decimal string.
     */
    public static native void onConnectError(final String errorCode);

    public static native void onUserMuted(final String channelUrl, final String userId);

    public static native void onUserBanned(final String channelUrl, final String userId);

    public static native void onUserUnmuted(final String channelUrl, final String userId);

    public static native void onUserUnbanned(final String channelUrl, final String userId);

    public static native void onUserUnmoded(final String channelUrl, final String userId);

    public static native void onUserModed(final String channelUrl, final String userId);

    /**
     * Both arguments come from the mute-info handler rather than from the caller of getMutedInfo.
     */
    public static native void onGetMutedInfo(final String channelUrl, final String resultJson);

    public static native void onAddedToBlacklist(final String userId);

    public static native void onRemovedFromBlacklist(final String userId);

    public static native void onGetBlacklist(final String resultJson);

    public static native void onMessagesLoaded(final String channelUrl, final String resultJson);

    public static native void onMessageUpdated(final String channelUrl, final String resultJson);

    public static native void onMessageReceived(final String channelUrl, final String resultJson);

    public static native void onMessageRemoved(final String channelUrl, final String messageId);

    public static native void onMessageSent(final String channelUrl, final String resultJson);

    /**
     * Receives the send failure's numeric code as a decimal string, mirroring onConnectError.
     */
    public static native void onMessageSentError(final String errorCode);

    public static native void onHideWhisperChannel(final String channelUrl);

    public static native void onChannelHidden(final String channelUrl);

    public static native void onChannelDeleted(final String channelUrl);

    public static native void onChannelLeft(final String channelUrl);

    public static native void onChannelChanged(final String channelUrl);

    public static native void onInviteMembers(final String channelUrl, final String resultJson);

    public static native void onJoinedToChannel(final String resultJson);

    /**
     * Fed by both getMembers and updateMembers with the caller's channel URL.
     */
    public static native void onGetMembers(final String channelUrl, final String resultJson);

    /**
     * Fed only by getMutedMembers.
     */
    public static native void onGetMutedMembers(final String channelUrl, final String resultJson);

    /**
     * Fed by both createChannel and createWhisperChannel.
     */
    public static native void onChannelCreated(final String resultJson);

    /**
     * channelName here is the one reported back by the search handler.
     */
    public static native void onChannelsFound(final String channelName, final String resultJson);

    /**
     * Fed by getMainChannels, getLatestChannels and getChannelList.
     */
    public static native void onGetChannelList(final String resultJson);

    /**
     * Target of log(); receives the text with its [JAVA] prefix already added.
     */
    public static native void nativeLog(final String logString);

    /**
     * Target of error(); receives the text with its [JAVA] prefix already added.
     */
    public static native void nativeError(final String logString);

    /**
     * All three values arrive as strings: whole seconds since the previous message, milliseconds
     * since the send started, and the channel URL.
     */
    public static native void messageSentTelemetry(final String intervalS, final String durationMs, final String channelUrl);
}
