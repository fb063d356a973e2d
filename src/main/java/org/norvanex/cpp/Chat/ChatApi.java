/*
 * Routes chat requests to up to two chat providers and sends log text to native code. One shared
 * instance holds the activity set by start and a two-slot provider array filled by initialize.
 * Until initialize runs, every request is silently dropped. Commands that change state, such as
 * sending, joining or moderating, go to each non-null provider in slot order, main first. Reads
 * such as channel lists, message loading and the blacklist go to the main provider only. Static
 * native methods declared at the end have their bodies in native code.
 */
package org.norvanex.cpp.Chat;

import android.util.Log;

import org.norvanex.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class ChatApi implements IChatApi {
    /**
     * Shared instance, created by getInstance on its first call and never cleared by this class.
     */
    private static ChatApi _instance = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so state set
     * through start and initialize is seen by every caller that goes through here.
     */
    public static ChatApi getInstance()
    {
        if (_instance == null)
            _instance = new ChatApi();
        return _instance;
    }

    /**
     * Writes to the Android log at once, then posts the text to the Cocos2d-x GL thread so that
     * nativeLog runs there. Only the native copy gets the prefix: log("joined") hands "[JAVA]
     * [Chat]joined" to native code. The parameter is final because the anonymous Runnable captures
     * it.
     */
    public static void log(final String logString)
    {
        Log.d(TAG, logString);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeLog("[JAVA] [Chat]" + logString);
        }});
    }

    /**
     * Same two-step path as log but ends in nativeError; the Android entry still uses debug level,
     * so errors stand apart only on the native side.
     */
    public static void error(final String logString)
    {
        Log.d(TAG, logString);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeError("[JAVA] [Chat]" + logString);
        }});
    }

    /**
     * Static final constant, so log and error above can use it although it is declared after them.
     */
    private static final String TAG = "ChatApi";

    /**
     * Returns the activity stored by start, or null if start has not run; ChatInit reads it when
     * it builds the main provider.
     */
    public AppActivity getActivity() {
        return _activity;
    }

    /**
     * Set only by start and never cleared, so it keeps the last activity passed in.
     */
    private AppActivity _activity = null;

    /**
     * Index 0 is the main provider and index 1 the sub provider, and either slot may be null. The
     * array itself stays null until initialize runs, which is why every method checks it first.
     */
    private IChatApi[] _providers = null;

    /**
     * Must run before ChatInit.execute, because the main provider is built with the activity read
     * back through getActivity at that moment; a later call does not reach providers already
     * built.
     */
    public void start(AppActivity activity) {
        _activity = activity;
    }

    /**
     * Replaces any earlier array outright without calling clear or onDestroy on the old providers.
     * Slot order matters: broadcasts visit main before sub, and reads use only slot 0.
     */
    public void initialize(IChatApi main, IChatApi sub) {
        _providers = new IChatApi[] {
            main,
            sub
        };
    }

    @Override
    public void clear() {
        // Before initialize, this method and every other broadcast return with no effect.
        if (_providers == null) {
            return;
        }

        // Visits main, then sub, skipping a null slot; since ChatInit leaves the sub slot null, in
        // practice only the main provider is cleared.
        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.clear();
        }
    }

    @Override
    public void connect(String userId, String accessToken) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.connect(userId, accessToken);
        }
    }

    @Override
    public void disconnect() {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.disconnect();
        }
    }

    @Override
    public void onPause() {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.onDestroy();
        }
    }

    @Override
    public void onResume() {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.onResume();
        }
    }

    @Override
    public void getMainChannels() {
        // A null array and a null slot 0 both end in the early return below.
        var provider = _providers != null ? _providers[0] : null;
        if (provider == null) {
            return;
        }

        provider.getMainChannels();
    }

    @Override
    public void getChannelList() {
        var provider = _providers != null ? _providers[0] : null;
        if (provider == null) {
            return;
        }

        provider.getChannelList();
    }

    @Override
    public void findChannelByName(String channelName) {
        var provider = _providers != null ? _providers[0] : null;
        if (provider == null) {
            return;
        }

        provider.findChannelByName(channelName);
    }

    @Override
    public void createPublicChannel(String channelName) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.createPublicChannel(channelName);
        }
    }

    @Override
    public void createWhisperChannel(String userId) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.createWhisperChannel(userId);
        }
    }

    @Override
    public void getMembers(String channelUrl) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.getMembers(channelUrl);
        }
    }

    @Override
    public void updateMembers(String channelUrl) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.updateMembers(channelUrl);
        }
    }

    @Override
    public void getMutedMembers(String channelUrl) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.getMutedMembers(channelUrl);
        }
    }

    @Override
    public void joinChannel(String channelUrl) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.joinChannel(channelUrl);
        }
    }

    @Override
    public void addPlayerChannel(String channelUrl) {
        var provider = _providers != null ? _providers[0] : null;
        if (provider == null) {
            return;
        }

        provider.addPlayerChannel(channelUrl);
    }

    @Override
    public void inviteMembers(String channelUrl, String[] users) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.inviteMembers(channelUrl, users);
        }
    }

    @Override
    public void leaveChannel(String channelUrl) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.leaveChannel(channelUrl);
        }
    }

    @Override
    public void hideChannel(String channelUrl) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.hideChannel(channelUrl);
        }
    }

    @Override
    public void deleteChannel(String channelUrl) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.deleteChannel(channelUrl);
        }
    }

    @Override
    public void markAsRead(String channelUrl) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.markAsRead(channelUrl);
        }
    }

    @Override
    public void renameChannel(String channelUrl, String newName) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.renameChannel(channelUrl, newName);
        }
    }

    @Override
    public void selectChannel(String channelUrl) {
        var provider = _providers != null ? _providers[0] : null;
        if (provider == null) {
            return;
        }

        provider.selectChannel(channelUrl);
    }

    @Override
    public void getMutedInfo(String channelUrl) {
        var provider = _providers != null ? _providers[0] : null;
        if (provider == null) {
            return;
        }

        provider.getMutedInfo(channelUrl);
    }

    @Override
    public void sendMessage(String channelUrl, String message, String data, String customType) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.sendMessage(channelUrl, message, data, customType);
        }
    }

    @Override
    public void hideMessage(String channelUrl, String messageId, String data) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.hideMessage(channelUrl, messageId, data);
        }
    }

    @Override
    public void unhideMessage(String channelUrl, String messageId, String data) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.unhideMessage(channelUrl, messageId, data);
        }
    }

    @Override
    public void loadMessages(String channelUrl) {
        var provider = _providers != null ? _providers[0] : null;
        if (provider == null) {
            return;
        }

        provider.loadMessages(channelUrl);
    }

    @Override
    public void loadPreviousMessages(String channelUrl) {
        var provider = _providers != null ? _providers[0] : null;
        if (provider == null) {
            return;
        }

        provider.loadPreviousMessages(channelUrl);
    }

    @Override
    public void reportMessage(String channelUrl, String messageId, String category, String description) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.reportMessage(channelUrl, messageId, category, description);
        }
    }

    @Override
    public void addToBlacklist(String userId) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.addToBlacklist(userId);
        }
    }

    @Override
    public void removeFromBlacklist(String userId) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.removeFromBlacklist(userId);
        }
    }

    @Override
    public void getBlacklist() {
        var provider = _providers != null ? _providers[0] : null;
        if (provider == null) {
            return;
        }

        provider.getBlacklist();
    }

    /**
     * The duration is passed through unchanged; the SDK takes it in seconds.
     */
    @Override
    public void muteUser(String channelUrl, String userId, String description, int duration) {
        if (_providers == null) {
            return;
        }

        // Every non-null provider gets the same duration and description.
        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.muteUser(channelUrl, userId, description, duration);
        }
    }

    @Override
    public void unmuteUser(String channelUrl, String userId) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.unmuteUser(channelUrl, userId);
        }
    }

    @Override
    public void banUser(String channelUrl, String userId) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.banUser(channelUrl, userId);
        }
    }

    @Override
    public void unbanUser(String channelUrl, String userId) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.unbanUser(channelUrl, userId);
        }
    }

    @Override
    public void addModerator(String channelUrl, String userId) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.addModerator(channelUrl, userId);
        }
    }

    @Override
    public void removeModerator(String channelUrl, String userId) {
        if (_providers == null) {
            return;
        }

        for (IChatApi provider : _providers) {
            if (provider == null) {
                continue;
            }

            provider.removeModerator(channelUrl, userId);
        }
    }

    /**
     * Implemented in native code through JNI; being static, they need no ChatApi instance. Every
     * argument is a String, so structured data such as channel or member lists travels as text,
     * and several parameters are named json.
     */
    public static native void onConnect();
    public static native void onReconnect();
    public static native void onDisconnect();
    public static native void onConnectError(String error);

    public static native void onChannelsFound(String channelName, String channels);
    public static native void onChannelCreated(String channel);
    public static native void onChannelChanged(String channel);
    public static native void onChannelHidden(String channelUrl);
    public static native void onChannelDeleted(String channelUrl);

    public static native void onGetChannelList(String channels);
    public static native void onJoinedToChannel(String channel);
    public static native void onChannelLeft(String channelUrl);

    public static native void onMessagesLoaded(String channelUrl, String messages);
    public static native void onMessageReceived(String channelUrl, String message);
    public static native void onMessageUpdated(String channelUrl, String message);
    public static native void onMessageSent(String channelUrl, String message);
    public static native void onMessageRemoved(String channelUrl, String messageId);
    public static native void onMessageShown(String channelUrl, String messageId);
    public static native void onMessageHidden(String channelUrl, String messageId);
    public static native void onReportSent(String category);
    public static native void onReportSentFailed();
    public static native void onMessageSentError(String channelUrl, String errorCode, String errorMessage);
    /**
     * Timing figures travel as strings; the parameter names mark one in seconds and one in
     * milliseconds.
     */
    public static native void messageSentTelemetry(String intervalS, String durationMs, String channelUrl);

    public static native void onAddedToBlacklist(String userId);
    public static native void onRemovedFromBlacklist(String userId);
    public static native void onGetBlacklist(String users);
    public static native void onInviteMembers(String channelUrl, String json);
    public static native void onGetMembers(String channelUrl, String json);
    public static native void onGetMutedInfo(String channelUrl, String json);

    public static native void onGetMutedMembers(String channelUrl, String json);
    public static native void onUserMuted(String channelUrl, String userId);
    public static native void onUserUnmuted(String channelUrl, String userId);
    public static native void onUserBanned(String channelUrl, String userId);
    public static native void onUserUnbanned(String channelUrl, String userId);
    public static native void onUserModed(String channelUrl, String userId);
    public static native void onUserUnmoded(String channelUrl, String userId);

    public static native void setMainUser(String user);

    public static native void onHideWhisperChannel(String channelUrl);

    /**
     * Targets of error and log above, which call them only from the GL thread.
     */
    public static native void nativeError(String logString);
    public static native void nativeLog(String logString);
}
