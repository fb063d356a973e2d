/*
 * Declares the chat operations the game side can request: connection, app lifecycle, channel
 * management and messaging, moderation, member lists and the user blacklist. Every method returns
 * void, so any result has to arrive by some route other than a return value.
 */
package org.norvanex.cpp.Chat;

public interface IChatApi {

    //<editor-fold desc="CONNECTIONS">
    void clear();
    void connect(String userId, String token);
    void disconnect();
    //</editor-fold>

    //<editor-fold desc="UTILS">
    void onResume();
    void onPause();
    void onDestroy();
    //</editor-fold>

    //<editor-fold desc="CHANNELS">
    void createPublicChannel(String name);
    void createWhisperChannel(String userId);
    void leaveChannel(String channelUrl);
    void joinChannel(String channelUrl);
    void inviteMembers(String channelUrl, String[] uids);
    void renameChannel(String channelUrl, String name);
    void deleteChannel(String channelUrl);
    /**
     * ChatUtils.addHiddenFlag and removeHiddenFlag turn a message data string into one with or
     * without a "hidden" key.
     */
    void hideMessage(String channelUrl, String messageId, String data);
    void unhideMessage(String channelUrl, String messageId, String data);

    void selectChannel(String channelUrl);
    void hideChannel(String channelUrl);
    void findChannelByName(String channelName);
    void loadMessages(String channelUrl);
    /**
     * ChatUtils writes each channel's URL under "channelId", so an id read from that JSON is a
     * channel URL.
     */
    void sendMessage(String channelId, String message, String data, String customType);
    void loadPreviousMessages(String channelId);
    void getChannelList();
    void getMainChannels();
    void markAsRead(String channelId);
    void addPlayerChannel(String channelUrl);
    //</editor-fold>

    //<editor-fold desc="MODERATION">
    void addModerator(String channelId, String uid);
    void removeModerator(String channelId, String uid);
    void muteUser(String channelUrl, String uid, String description, int duration);
    void unmuteUser(String channelUrl, String uid);
    void getMutedInfo(String channelUrl);
    void getMutedMembers(String channelUrl);
    void banUser(String channelUrl, String uid);
    void unbanUser(String channelUrl, String uid);
    /**
     * Message ids appear in ChatUtils JSON as decimal strings, which fits the String messageId
     * taken here.
     */
    void reportMessage(String channelUrl, String messageId, String reportCategory, String reportDescription);
    //</editor-fold>

    //<editor-fold desc="MEMBERS">
    void updateMembers(String channelUrl);
    void getMembers(String channelUrl);
    //</editor-fold>

    //<editor-fold desc="BLACKLIST">
    void getBlacklist();
    void addToBlacklist(String uid);
    void removeFromBlacklist(String uid);
    //</editor-fold>
}
