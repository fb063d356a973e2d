/*
 * Bridges the game's chat interface to the Sendbird chat SDK. The constructor starts SDK
 * initialisation asynchronously, and only the success callback marks the provider as initialised;
 * clear, onPause, onResume and onDestroy check that flag before touching the listener. Most public
 * methods log the request, hand it to a ConnectionManager, ChannelManager or UserManager together
 * with an anonymous handler, and on success post the result (usually a JSON string) to the
 * Cocos2d-x GL thread, where the matching static ChatApi callback runs. Most failures are only
 * logged, but connect, sendMessage and reportMessage also report the failure to ChatApi. Two
 * pieces of state carry across calls: playerId, which a successful connect sets and
 * createWhisperChannel reads, and searchAttempts, which counts retries of findChannelByName.
 */
package org.norvanex.cpp.Chat.Provider;

import android.text.TextUtils;

import com.sendbird.android.SendbirdChat;
import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.handler.ConnectHandler;
import com.sendbird.android.handler.DisconnectHandler;
import com.sendbird.android.handler.InitResultHandler;
import com.sendbird.android.params.InitParams;
import com.sendbird.android.user.User;

import java.util.Date;

import org.norvanex.cpp.AppActivity;
import org.norvanex.cpp.Chat.ChatApi;
import org.norvanex.cpp.Chat.ChatInitParams;
import org.norvanex.cpp.Chat.ChatUtils;
import org.norvanex.cpp.Chat.ConnectionManager;
import org.norvanex.cpp.Chat.IChatApi;
import org.norvanex.cpp.Chat.Provider.Sendbird.ChannelManager;
import org.norvanex.cpp.Chat.Provider.Sendbird.ChatListener;
import org.norvanex.cpp.Chat.Provider.Sendbird.UserManager;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Instances are built only through create, because the constructor is private. Every SDK result
 * that reaches ChatApi is wrapped in a Runnable and passed to Cocos2dxHelper.runOnGLThread, so the
 * ChatApi callbacks run on the game thread rather than on the thread that delivered the SDK
 * callback.
 */
public class SendbirdProvider implements IChatApi {

    /**
     * Kept for the application context and the resumed state that the constructor reads while
     * building the SDK init parameters.
     */
    private AppActivity mActivity;
    /**
     * Becomes true only inside onInitSucceed, which runs some time after the constructor returns.
     * Until then, clear, onPause, onResume and onDestroy skip their work.
     */
    private boolean isInitialized = false;

    /**
     * The four helpers are created once, in the constructor. clear calls their own clear methods
     * but never replaces them, so the fields stay non-null for the lifetime of the provider.
     */
    private ConnectionManager connectionManager;
    private ChannelManager channelManager;
    private UserManager userManager;
    private ChatListener listener;

    /**
     * Set by a successful connect and reset to "" by clear. It is "" until the first connect.
     */
    private String playerId = "";

    /**
     * A single counter for every findChannelByName call. Success resets it to 0, and so does any
     * error that does not lead to a retry. Two searches that overlap therefore share one budget.
     */
    private int searchAttempts = 0;
    /**
     * The retry check is searchAttempts < maxSearchAttempts, so one search makes the first request
     * plus at most 5 retries, which is 6 requests in all.
     */
    private static final int maxSearchAttempts = 5;

    /**
     * Only create calls this, after it has checked appId. The managers and the listener are
     * assigned before SDK init starts, so the init callbacks always find channelManager set.
     */
    private SendbirdProvider(final AppActivity activity, final ChatInitParams.Sendbird params) {
        mActivity = activity;

        connectionManager = new ConnectionManager();
        channelManager = new ChannelManager();
        userManager = new UserManager();
        listener = new ChatListener();

        // The SDK receives the application context rather than the activity itself, together with
        // the appId that create has already checked.
        InitParams initParams = new InitParams(params.appId, mActivity.getApplicationContext(), false);

        // The SDK is told whether the app is in the foreground at the moment of construction.
        // Later changes in foreground state reach this class only through onPause and onResume.
        boolean isForeground = mActivity.isAppResumed();
        initParams.setForeground(isForeground);
        ChatApi.log("[Sendbird] init, isForeground=" + isForeground);

        // The call returns at once, and the outcome arrives through this handler. Any method
        // called before onInitSucceed runs still sees isInitialized as false.
        SendbirdChat.init(initParams, new InitResultHandler() {
            @Override
            public void onInitSucceed() {
                // ChannelManager keeps its own initialised flag, so the success is passed on to it
                // as well as recorded here.
                isInitialized = true;
                if (channelManager != null) {
                    channelManager.setIsInitialized(true);
                }
            }

            @Override
            public void onInitFailed(SendbirdException e) {
                // After a failure isInitialized stays false, so the lifecycle methods keep doing
                // nothing. ChatApi receives no callback for this failure.
                ChatApi.error("[Sendbird] init failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onMigrationStarted() {
            }
        });

    }

    /**
     * Returns null when appId is null or empty, because TextUtils.isEmpty treats both the same
     * way, so callers must check for null. The params argument itself is dereferenced, so it must
     * not be null.
     */
    public static SendbirdProvider create(final AppActivity activity, final ChatInitParams.Sendbird params) {
        if (TextUtils.isEmpty(params.appId)) {
            ChatApi.error("Sendbird ERROR! Empty appId");
            return null;
        }
        return new SendbirdProvider(activity, params);
    }

    @Override
    public void clear() {
        ChatApi.log("Sendbird clear();");
        // The listener is unsubscribed before it is cleared, and the managers are cleared after
        // it. All of this is skipped when init never succeeded.
        if (isInitialized) {
            listener.unsubscribe();
            listener.clear();
            userManager.clear();
            channelManager.clear();
            connectionManager.clear();
            // The empty string replaces the connected id. createWhisperChannel would then build
            // its name from "" instead of a user id.
            playerId = "";
        }
        // The flag is reset even when the guarded block did not run. If init is still pending, a
        // later onInitSucceed can set the flag back to true.
        isInitialized = false;
    }

    /**
     * An empty or null userId is only logged, and ChatApi.onConnectError is not called in that
     * case. Unlike the lifecycle methods, connect does not check isInitialized.
     */
    @Override
    public void connect(
            final String userId,
            final String accessToken) {
        ChatApi.log("[Sendbird] --- connect ---");

        if (TextUtils.isEmpty(userId)) {
            ChatApi.error("[Sendbird] Connect error: Invalid userId");
            return;
        }

        // The accessToken is passed to the manager exactly as received, with no check on it.
        connectionManager.connect(userId, accessToken, new ConnectHandler() {
            @Override
            public void onConnected(User user, SendbirdException e) {
                // The SDK reports failure through a non-null exception. The numeric code is turned
                // into a string here, so the Runnable needs only that string and not the
                // exception.
                if (e != null) {
                    ChatApi.error("[Sendbird] Failed to connect |" + e.getCode() + ": " + e.getMessage());
                    final String errorCode = String.valueOf(e.getCode());
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            ChatApi.onConnectError(errorCode);
                        }
                    });
                    return;
                }

                // This runs on the SDK callback thread, before the GL-thread notification is
                // posted. The shared ChatApi instance therefore resumes before ChatApi.onConnect
                // runs.
                ChatApi.getInstance().onResume();

                // playerId changes only on a successful connect, so a failed connect keeps
                // whatever id was there before.
                playerId = userId;

                // The user is turned into JSON on the callback thread, so only an immutable string
                // crosses to the GL thread.
                final String json = ChatUtils.parseUser(user).toString();

                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.log("[Sendbird] onConnect");
                        // setMainUser runs before onConnect inside the same Runnable, so the main
                        // user is already set when the connect callback runs.
                        ChatApi.setMainUser(json);
                        ChatApi.onConnect();
                    }
                });
            }
        });
    }

    /**
     * Not guarded by isInitialized. ChatApi.onDisconnect runs only when the manager invokes
     * onDisconnected.
     */
    @Override
    public void disconnect() {
        ChatApi.log("[Sendbird] --- disconnect ---");

        connectionManager.disconnect(new DisconnectHandler() {
            @Override
            public void onDisconnected() {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onDisconnect();
                    }
                });
            }
        });
    }

    /**
     * Removes only the event subscription. The connection itself is left open.
     */
    @Override
    public void onPause() {
        ChatApi.log("Sendbird onPause();");
        if (isInitialized) {
            listener.unsubscribe();
        }
    }

    /**
     * The disconnect result arrives later through its own handler, while onPause unsubscribes the
     * listener straight away. So the listener is already gone by the time ChatApi.onDisconnect
     * runs.
     */
    @Override
    public void onDestroy() {
        ChatApi.log("Sendbird onDestroy();");
        if (isInitialized) {
            disconnect();
            onPause();
        }
    }

    /**
     * Subscribes the listener again after onPause, as long as init has succeeded and clear has not
     * reset the flag.
     */
    @Override
    public void onResume() {
        ChatApi.log("Sendbird onResume();");
        if (isInitialized) {
            listener.subscribe();
        }
    }

    /**
     * One successful call feeds ChatApi.onGetChannelList twice: first with the main channels, then
     * with the result of the getLatestChannels request that follows. After an error neither result
     * is posted, and getLatestChannels is not called.
     */
    @Override
    public void getMainChannels() {
        ChatApi.log("[Sendbird] --- getMainChannels ---");

        channelManager.getMainChannels(new ChannelManager.ChannelsLoadedHandler() {

            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] getMainChannels() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onChannelsLoaded(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onGetChannelList(resultJson);
                    }
                });

                // The follow-up request starts only after the main list has been queued for the GL
                // thread, so on the game thread the main list arrives first.
                getLatestChannels();
            }
        });
    }

    /**
     * Sends its result to the same ChatApi.onGetChannelList callback as getMainChannels, but makes
     * only one request and nothing follows it.
     */
    @Override
    public void getChannelList() {
        ChatApi.log("[Sendbird] --- getChannelList ---");

        channelManager.getChannelsList(new ChannelManager.ChannelsLoadedHandler() {

            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] getChannelList() failed! " + e.getCode() + ": " + e.getMessage());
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
     * On success the count is reset and ChatApi.onChannelsFound receives the result. On a failure
     * that is not retried, ChatApi is not told.
     */
    @Override
    public void findChannelByName(final String channelName) {
        ChatApi.log(" Sendbird.findChannelByName(" + channelName + ")");

        channelManager.findGroupChannelByName(channelName, new ChannelManager.ChannelsFoundHandler() {

            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] findChannelByName() failed! " + e.getCode() + ": " + e.getMessage());
                // Retry a limited number of times on error 500901
                if (e.getCode() == 500901 && searchAttempts < maxSearchAttempts) {
                    // A worked case: five 500901 errors in a row raise the count from 0 to 5 and
                    // trigger five retries. A sixth error fails the check 5 < 5, so the else
                    // branch resets the count.
                    searchAttempts++;
                    // The retry goes back through the public method at once, with no delay, so
                    // each attempt logs its own request line and sends a new request with the same
                    // name.
                    findChannelByName(channelName);
                }
                else {
                    // Reached both when the retries run out and on any error code other than
                    // 500901, so the next search starts again with the full budget.
                    searchAttempts = 0;
                }
            }

            @Override
            public void onChannelsFound(final String channelName, final String resultJson) {
                searchAttempts = 0;
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onChannelsFound(channelName, resultJson);
                    }
                });
            }
        });
    }

    @Override
    public void createPublicChannel(String channelName) {
        ChatApi.log("[Sendbird] --- createPublicChannel ---");

        // "publicGroup" is passed to createChannel as the channel type. The name comes from the
        // caller.
        channelManager.createChannel(channelName, "publicGroup", new ChannelManager.ChannelCreatedHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] createChannel() failed! " + e.getCode() + ": " + e.getMessage());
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

    @Override
    public void createWhisperChannel(String otherUserId) {
        ChatApi.log("[Sendbird] --- createWhisperChannel ---");
        // Both ids in sorted order, so either side builds the same name
        String channelName = playerId.compareTo(otherUserId) > 0 ? (otherUserId + "_" + playerId) : (playerId + "_" + otherUserId);

        // Worked case: with playerId "bob" and otherUserId "alice", "bob".compareTo("alice") is
        // positive, so the name is "alice_bob". The comparison is case-sensitive, so "Zed" sorts
        // before "amy". Equal ids give "amy_amy". A null otherUserId makes compareTo throw before
        // any request is made.
        channelManager.createWhisperChannel(channelName, playerId, otherUserId, new ChannelManager.ChannelCreatedHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] createWhisperChannel() failed! " + e.getCode() + ": " + e.getMessage());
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
     * getMembers and updateMembers both report through ChatApi.onGetMembers, using the channelId
     * the caller passed in. The two methods differ only in which manager call they make.
     */
    @Override
    public void getMembers(final String channelId) {
        ChatApi.log("[Sendbird] --- getMembers ---");

        channelManager.getMembers(channelId, new ChannelManager.ChannelGetMembersHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] getMembers() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onGetMembers(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onGetMembers(channelId, resultJson);
                    }
                });
            }
        });
    }


    /**
     * Takes the same handler type as getMembers and delivers its result to the same callback. On
     * the ChatApi side, an update looks exactly like a plain member fetch.
     */
    @Override
    public void updateMembers(final String channelId) {
        ChatApi.log("[Sendbird] --- updateMembers ---");

        channelManager.updateMembers(channelId, new ChannelManager.ChannelGetMembersHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] updateMembers() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onGetMembers(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onGetMembers(channelId, resultJson);
                    }
                });
            }
        });
    }

    /**
     * Uses the members handler type, but sends its result to ChatApi.onGetMutedMembers instead of
     * onGetMembers.
     */
    @Override
    public void getMutedMembers(final String channelId) {
        ChatApi.log("[Sendbird] --- getMutedMembers ---");

        channelManager.getMutedMembers(channelId, new ChannelManager.ChannelGetMembersHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] getMutedMembers() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onGetMembers(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onGetMutedMembers(channelId, resultJson);
                    }
                });
            }
        });
    }

    /**
     * A failure is only logged. A success passes the manager's JSON on to
     * ChatApi.onJoinedToChannel.
     */
    @Override
    public void joinChannel(String channelId) {
        ChatApi.log("[Sendbird] joinChannel(" + channelId + ")");

        channelManager.joinChannel(channelId, new ChannelManager.JoinChannelHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] joinChannel() failed! "+ e.getCode() + ": " + e.getMessage());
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
     * Only tells ChannelManager about the channel. No request handler is involved and no ChatApi
     * callback follows.
     */
    @Override
    public void addPlayerChannel(String channelId) {
        ChatApi.log("[Sendbird] addPlayerChannel(" + channelId + ")");
        channelManager.addPlayerChannel(channelId);
    }

    /**
     * The playerIds array goes to the manager unchanged. The outer channelId is reported back
     * together with the manager's result.
     */
    @Override
    public void inviteMembers(final String channelId, String[] playerIds) {
        ChatApi.log("[Sendbird] inviteMembers()");

        channelManager.inviteMembers(channelId, playerIds, new ChannelManager.InviteMembersHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] inviteMembers() failed! " + e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onInviteMembers(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onInviteMembers(channelId, resultJson);
                    }
                });
            }
        });
    }

    /**
     * The handler's channelId parameter hides the method's own, so the id reported to
     * ChatApi.onChannelLeft comes from the manager.
     */
    @Override
    public void leaveChannel(String channelId) {
        ChatApi.log("[Sendbird] leaveChannel(" + channelId + ")");

        channelManager.leaveChannel(channelId, new ChannelManager.ChannelLeaveHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[ChatApi] leaveChannel() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onChannelLeft(final String channelId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onChannelLeft(channelId);
                    }
                });
            }
        });
    }

    /**
     * Works like leaveChannel: the channel id comes from the handler, and ChatApi.onChannelHidden
     * is called only on success.
     */
    @Override
    public void hideChannel(String channelId) {
        ChatApi.log("[Sendbird] hideChannel(" + channelId + ")");

        channelManager.hideChannel(channelId, new ChannelManager.ChannelHideHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[ChatApi] hideChannel() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onChannelHidden(final String channelId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onChannelHidden(channelId);
                    }
                });
            }
        });
    }

    /**
     * On success ChatApi.onChannelDeleted receives the id that the manager returns. A failure is
     * only logged.
     */
    @Override
    public void deleteChannel(String channelId) {
        ChatApi.log("[Sendbird] deleteChannel(" + channelId + ")");

        channelManager.deleteChannel(channelId, new ChannelManager.ChannelDeleteHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] deleteChannel() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onChannelDeleted(final String channelId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onChannelDeleted(channelId);
                    }
                });
            }
        });
    }

    /**
     * Passed straight to ChannelManager. No request handler is involved and no ChatApi callback
     * follows.
     */
    @Override
    public void markAsRead(String channelId) {
        ChatApi.log("[Sendbird] markAsRead(" + channelId + ")");
        channelManager.markAsRead(channelId);
    }

    /**
     * A successful rename is reported through ChatApi.onChannelChanged with the channel JSON from
     * the manager.
     */
    @Override
    public void renameChannel(String channelId, String channelName) {
        ChatApi.log("[Sendbird] renameChannel(" + channelId + ", " + channelName + ")");

        channelManager.renameChannel(channelId, channelName, new ChannelManager.UpdateChannelHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] renameChannel() failed! " + e.getCode() + ": " + e.getMessage());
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

    /**
     * Only forwards the id to ChannelManager, without logging and without any callback.
     */
    @Override
    public void selectChannel(String channelId) {
        channelManager.selectChannel(channelId);
    }

    /**
     * The id reported to ChatApi.onGetMutedInfo comes from the handler, which hides the method's
     * own parameter.
     */
    @Override
    public void getMutedInfo(final String channelId) {
        ChatApi.log("[Sendbird] getMutedInfo(" + channelId + ")");

        channelManager.getMutedInfo(channelId, new ChannelManager.MutedInfoHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[ChatApi] getMutedInfo() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onGetMutedInfo(final String channelId, final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onGetMutedInfo(channelId, resultJson);
                    }
                });
            }
        });
    }

    /**
     * The message, data and customType strings go to the manager unchanged. The outer channelId is
     * what both the success and the failure callbacks report.
     */
    @Override
    public void sendMessage(final String channelId, String message, String data, String customType) {
        ChatApi.log("[Sendbird] sendMessage(" + channelId + ", " + message + ", " + data + ", " + customType + ")");

        // This is taken before the request starts, so durationMs covers the whole round trip,
        // including any time spent inside channelManager.
        final long startTs = new Date().getTime();
        channelManager.sendMessage(channelId, message, data, customType, new ChannelManager.MessageSentHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] sendMessage() failed! "+ e.getCode() + ": " + e.getMessage());
                final String errorCode = String.valueOf(e.getCode());
                // Throwable.getMessage can return null, and that null is passed to
                // ChatApi.onMessageSentError as it is.
                final String errorMsg = e.getMessage();
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onMessageSentError(channelId, errorCode, errorMsg);
                    }
                });
            }

            @Override
            public void onMessageSent(final String resultJson, long lastMessageTs, long createdAt) {
                // Worked example: createdAt 5000 and lastMessageTs 2000 give
                // (5000 - 2000) / 1000 = 3. The result is reported as the first telemetry value.
                final long intervalS = (createdAt - lastMessageTs) / 1000;
                // This uses the same subtraction as above but against startTs, with no division.
                // For example, createdAt 5000 and startTs 1200 give 3800.
                final long durationMs = createdAt - startTs;
                // Both calls run inside one Runnable, so ChatApi.onMessageSent always runs before
                // the telemetry call for the same message.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onMessageSent(channelId, resultJson);
                        ChatApi.messageSentTelemetry(String.valueOf(intervalS), String.valueOf(durationMs), channelId);
                    }
                });
            }
        });
    }

    /**
     * Message updates go through updateMessage, with data first passed through
     * ChatUtils.addHiddenFlag. A failure is logged under the name updateMessage, which is the same
     * text unhideMessage logs.
     */
    @Override
    public void hideMessage(final String channelId, String messageId, String data) {
        ChatApi.log("[Sendbird] hideMessage(" + channelId + ", " + messageId + ", " + data + ")");
        channelManager.updateMessage(channelId, messageId, ChatUtils.addHiddenFlag(data), new ChannelManager.MessageUpdatedHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] updateMessage() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onMessageUpdated(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onMessageUpdated(channelId, resultJson);
                    }
                });
            }
        });
    }

    @Override
    public void unhideMessage(final String channelId, String messageId, String data) {
        ChatApi.log("[Sendbird] unhideMessage(" + channelId + ", " + messageId + ", " + data + ")");
        // The mirror of hideMessage: ChatUtils.removeHiddenFlag is applied instead, and the result
        // goes to the same ChatApi.onMessageUpdated callback.
        channelManager.updateMessage(channelId, messageId, ChatUtils.removeHiddenFlag(data), new ChannelManager.MessageUpdatedHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] updateMessage() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onMessageUpdated(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onMessageUpdated(channelId, resultJson);
                    }
                });
            }
        });
    }

    /**
     * Both loadMessages and loadPreviousMessages deliver their results to
     * ChatApi.onMessagesLoaded, together with the caller's channelId.
     */
    @Override
    public void loadMessages(final String channelId) {
        ChatApi.log("[Sendbird] loadMessages(" + channelId + ")");
        channelManager.loadMessages(channelId, new ChannelManager.MessagesLoadedHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] loadMessages() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onMessagesLoaded(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onMessagesLoaded(channelId, resultJson);
                    }
                });
            }
        });
    }

    /**
     * Differs from loadMessages only in the manager call, so on the ChatApi side both kinds of
     * load arrive through the same callback.
     */
    @Override
    public void loadPreviousMessages(final String channelId) {
        ChatApi.log("[Sendbird] loadPreviousMessages(" + channelId + ")");
        channelManager.loadPreviousMessages(channelId, new ChannelManager.MessagesLoadedHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] loadPreviousMessages() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onMessagesLoaded(final String resultJson) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onMessagesLoaded(channelId, resultJson);
                    }
                });
            }
        });
    }


    @Override
    public void reportMessage(String channelId, String messageId, final String category, String description) {
        ChatApi.log("[Sendbird] reportMessage(" + channelId + ", " + messageId + ", " + category + ", " + description + ")");
        // category is not passed to the manager. It is kept only to be echoed back in onReportSent.
        channelManager.reportMessage(channelId, messageId, description, new ChannelManager.ReportMessageHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] reportMessage() failed! "+ e.getCode() + ": " + e.getMessage());
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The failure callback carries no channel, message or error code, only the
                        // fact that the report did not go through.
                        ChatApi.onReportSentFailed();
                    }
                });
            }

            @Override
            public void onReportSent() {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onReportSent(category);
                    }
                });
            }
        });
    }

    /**
     * The userId that reaches ChatApi.onAddedToBlacklist comes from the handler, which hides the
     * method's own parameter.
     */
    @Override
    public void addToBlacklist(String userId) {
        ChatApi.log("[Sendbird] addToBlacklist(" + userId + ")");
        userManager.addToBlacklist(userId, new UserManager.AddToBlacklistHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] addToBlacklist() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onAdded(final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onAddedToBlacklist(userId);
                    }
                });
            }
        });
    }

    /**
     * Works like addToBlacklist: the manager reports the user id, and
     * ChatApi.onRemovedFromBlacklist receives it.
     */
    @Override
    public void removeFromBlacklist(String userId) {
        ChatApi.log("[Sendbird] removeFromBlacklist(" + userId + ")");
        userManager.removeFromBlacklist(userId, new UserManager.RemoveFromBlacklistHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] removeFromBlacklist() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onRemoved(final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onRemovedFromBlacklist(userId);
                    }
                });
            }
        });
    }


    /**
     * Takes no arguments. The whole list arrives as one JSON string and goes to
     * ChatApi.onGetBlacklist.
     */
    @Override
    public void getBlacklist() {
        ChatApi.log("[Sendbird] getBlacklist()");
        userManager.getBlacklist(new UserManager.GetBlacklistHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] getBlacklist() failed! "+ e.getCode() + ": " + e.getMessage());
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
     * description and duration are passed on unchanged. The ids that ChatApi.onUserMuted receives
     * come from the handler, not from this method's parameters.
     */
    @Override
    public void muteUser(final String channelId, final String userId, String description, int duration) {
        ChatApi.log("[Sendbird] muteUser(" + channelId + ", " + userId + ", " + description + ", " + duration + ")");

        channelManager.muteUser(channelId, userId, description, duration, new ChannelManager.MuteUserHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] muteUser() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onUserMuted(final String channelId, final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onUserMuted(channelId, userId);
                    }
                });
            }
        });
    }

    /**
     * On success ChatApi.onUserUnmuted receives the channel and user ids that the handler reports.
     */
    @Override
    public void unmuteUser(final String channelId, final String userId) {
        ChatApi.log("[Sendbird] unmuteUser(" + channelId + ", " + userId + ")");

        channelManager.unmuteUser(channelId, userId, new ChannelManager.UnmuteUserHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] unmuteUser() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onUserUnmuted(final String channelId, final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onUserUnmuted(channelId, userId);
                    }
                });
            }
        });
    }

    /**
     * On success ChatApi.onUserBanned receives the ids that the handler reports. A failure is only
     * logged.
     */
    @Override
    public void banUser(final String channelId, final String userId) {
        ChatApi.log("[Sendbird] banUser(" + channelId + "," + userId + ")");

        channelManager.banUser(channelId, userId, new ChannelManager.BanUserHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] banUser() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onUserBanned(final String channelId, final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onUserBanned(channelId, userId);
                    }
                });
            }
        });
    }

    /**
     * On failure a line goes to ChatApi.log and nothing is posted to the GL thread.
     */
    @Override
    public void unbanUser(final String channelId, final String userId) {
        ChatApi.log("[Sendbird] unbanUser(" + channelId + "," + userId + ")");

        channelManager.unbanUser(channelId, userId, new ChannelManager.UnbanUserHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.log("[Sendbird] unbanUser() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onUserUnbanned(final String channelId, final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onUserUnbanned(channelId, userId);
                    }
                });
            }
        });
    }

    /**
     * Maps to ChannelManager.makeModerator. A failure is only written to ChatApi.log, and success
     * calls ChatApi.onUserModed.
     */
    @Override
    public void addModerator(final String channelId, final String userId) {
        ChatApi.log("[Sendbird] addModerator(" + channelId + "," + userId + ")");

        channelManager.makeModerator(channelId, userId, new ChannelManager.ModUserHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.log("[Sendbird] addModerator() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onUserModed(final String channelId, final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onUserModed(channelId, userId);
                    }
                });
            }
        });
    }

    /**
     * Maps to ChannelManager.revokeModerator and reports the result through ChatApi.onUserUnmoded
     * when it succeeds.
     */
    @Override
    public void removeModerator(final String channelId, final String userId) {
        ChatApi.log("[Sendbird] removeModerator(" + channelId + "," + userId + ")");

        channelManager.revokeModerator(channelId, userId, new ChannelManager.UnmodUserHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.log("[Sendbird] removeModerator() failed! "+ e.getCode() + ": " + e.getMessage());
            }

            @Override
            public void onUserUnmoded(final String channelId, final String userId) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.onUserUnmoded(channelId, userId);
                    }
                });
            }
        });
    }

    /**
     * Called only from the success handler of getMainChannels. Its result goes to the same
     * ChatApi.onGetChannelList callback, so it arrives there after the main list.
     */
    private void getLatestChannels() {
        ChatApi.log("[Sendbird] --- getLatestChannels ---");

        channelManager.getLatestChannels(new ChannelManager.ChannelsLoadedHandler() {
            @Override
            public void onError(SendbirdException e) {
                ChatApi.error("[Sendbird] getLatestChannels() failed! "+ e.getCode() + ": " + e.getMessage());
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
}
