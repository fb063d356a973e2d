/*
 * Wraps the Sendbird group-channel SDK for a caller that receives every result as a string through
 * the small callback interfaces declared below. Channels come into a URL-keyed cache when a list
 * load, create or join succeeds. Most actions that need an existing channel read that cache and do
 * nothing, or only log, when the URL is missing. Message, ban, muted-info, join and select calls
 * fetch the channel from the server by URL instead. Per-channel member and message queries are
 * stored so repeated calls page forward, and removeChannel and clear drop them. Each SDK call
 * reports back in a callback that converts the result through ChatUtils and hands it to the
 * handler, or passes the SendbirdException to onError.
 */
package org.norvanex.cpp.Chat;

import com.sendbird.android.SendbirdChat;
import com.sendbird.android.channel.GroupChannel;
import com.sendbird.android.channel.ReportCategory;
import com.sendbird.android.channel.query.GroupChannelListQuery;
import com.sendbird.android.channel.query.GroupChannelListQueryOrder;
import com.sendbird.android.channel.query.MembershipFilter;
import com.sendbird.android.channel.query.PublicGroupChannelListQuery;
import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.handler.BaseMessageHandler;
import com.sendbird.android.handler.BaseMessagesHandler;
import com.sendbird.android.handler.CompletionHandler;
import com.sendbird.android.handler.GroupChannelCallbackHandler;
import com.sendbird.android.handler.GroupChannelsCallbackHandler;
import com.sendbird.android.handler.MembersHandler;
import com.sendbird.android.handler.MyMutedInfoHandler;
import com.sendbird.android.handler.UserMessageHandler;
import com.sendbird.android.message.BaseMessage;
import com.sendbird.android.message.MentionType;
import com.sendbird.android.message.PushNotificationDeliveryOption;
import com.sendbird.android.message.UserMessage;
import com.sendbird.android.message.query.PreviousMessageListQuery;
import com.sendbird.android.params.GroupChannelCreateParams;
import com.sendbird.android.params.GroupChannelListQueryParams;
import com.sendbird.android.params.GroupChannelUpdateParams;
import com.sendbird.android.params.MemberListQueryParams;
import com.sendbird.android.params.MessageRetrievalParams;
import com.sendbird.android.params.PreviousMessageListQueryParams;
import com.sendbird.android.params.PublicGroupChannelListQueryParams;
import com.sendbird.android.params.UserMessageCreateParams;
import com.sendbird.android.params.UserMessageUpdateParams;
import com.sendbird.android.user.Member;
import com.sendbird.android.user.query.MemberListQuery;
import com.sendbird.android.user.query.MutedMemberFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * All state is held in instance fields, so lookups only see channels loaded through the same
 * instance; callers must share one ChannelManager for the cache to be useful.
 */
public class ChannelManager
{
    // Interfaces: Get Channels
    public interface ChannelsLoadedHandler { void onChannelsLoaded(String channels); void onError(SendbirdException e); }

    // Interfaces: Channel Actions
    public interface ChannelCreatedHandler { void onChannelCreated(String channel); void onError(SendbirdException e); }
    public interface UpdateChannelHandler { void onChannelChanged(String channel); void onError(SendbirdException e); }
    public interface ChannelHideHandler { void onChannelHidden(String channelUrl); void onError(SendbirdException e); }
    public interface ChannelDeleteHandler { void onChannelDeleted(String channelUrl); void onError(SendbirdException e); }
    public interface ChannelLeaveHandler { void onChannelLeft(String channelUrl); void onError(SendbirdException e); }

    // Interfaces: Join Channel
    public interface JoinChannelHandler { void onJoinedToChannel(String channel); void onError(SendbirdException e); }

    // Interfaces: Members
    public interface ChannelGetMembersHandler { void onGetMembers(String members); void onError(SendbirdException e); }
    public interface KickMemberHandler { void onMemberKicked(); void onError(SendbirdException e); }
    public interface InviteMembersHandler { void onInviteMembers(String uids); void onError(SendbirdException e); }

    // Intefaces: Load Messages
    public interface MessagesLoadedHandler { void onMessagesLoaded(String messages); void onError(SendbirdException e); }
    /**
     * The filter argument passes back the search text given to findGroupChannelByName, so a
     * receiver with several searches in flight can match each result list to its query.
     */
    public interface ChannelsFoundHandler { void onChannelsFound(String filter, String channelList); void onError(SendbirdException e); }

    // Interfaces: Messages
    public interface MessageSentHandler { void onMessageSent(String message, long lastMessageTs, long createdAt); void onError(SendbirdException e); }
    public interface MessageUpdatedHandler { void onMessageUpdated(String message); void onError(SendbirdException e); }
    public interface ReportMessageHandler { void onReportSent(); void onError(SendbirdException e); }

    /**
     * Each admin callback below reports the channel URL and user ID it was called with, not values
     * read back from the server.
     */
    public interface BanUserHandler { void onUserBanned(String channelUrl, String uid); void onError(SendbirdException e); }
    public interface UnbanUserHandler { void onUserUnbanned(String channelUrl, String uid); void onError(SendbirdException e); }
    public interface ModUserHandler { void onUserModed(String channelUrl, String uid); void onError(SendbirdException e); }
    public interface UnmodUserHandler { void onUserUnmoded(String channelUrl, String uid); void onError(SendbirdException e); }
    public interface MutedInfoHandler { void onGetMutedInfo(String channelUrl, String info); void onError(SendbirdException e); }
    public interface MuteUserHandler { void onUserMuted(String channelUrl, String uid); void onError(SendbirdException e); }
    public interface UnmuteUserHandler { void onUserUnmuted(String channelUrl, String uid); void onError(SendbirdException e); }

    /**
     * Keyed by channel URL; entries leave only through removeChannel and clear.
     */
    private Map<String, GroupChannel> _channelsByUrl = new TreeMap<>();

    /**
     * One stored query per channel URL, used only by loadPreviousMessages so that each call
     * continues from where the last one stopped; removeChannel and clear drop entries, which
     * restarts paging at the newest page.
     */
    private Map<String, PreviousMessageListQuery> _messageListQueryByChannelUrl = new TreeMap<>();
    /**
     * One stored member query per channel URL, used by getMembers; updateMembers never reads or
     * writes this map, so it cannot disturb the stored paging position.
     */
    private Map<String, MemberListQuery> _memberListQueryByChannelUrl = new TreeMap<>();

    /**
     * Set only inside selectChannel's callback after a successful server fetch, read by
     * getSelectedChannel, and reset to null by clear.
     */
    private GroupChannel selectedChannel = null;
    /**
     * Shared cursor for getChannelsList: it is created on the first call and reused afterwards, so
     * each later call returns the following page; only clear sets it back to null.
     */
    private GroupChannelListQuery channelListQuery = null;

    public ChannelManager() {}

    /**
     * Resets the manager to its starting state; after this, the next getChannelsList,
     * loadPreviousMessages or getMembers call starts again from the first page because the stored
     * queries are gone.
     */
    public void clear()
    {
        _messageListQueryByChannelUrl.clear();
        _memberListQueryByChannelUrl.clear();
        selectedChannel = null;
        channelListQuery = null;
        // The list-load callbacks recreate the channel map when it is null, so this check lets
        // clear work whatever state the field is in.
        if (null != _channelsByUrl)
            _channelsByUrl.clear();
    }

    /**
     * Only channels already brought in by a list load, create or join are found. Anything else
     * yields null. Methods that act through this lookup do nothing for an uncached channel. A null
     * URL throws NullPointerException because TreeMap rejects null keys.
     */
    public GroupChannel getChannelByUrl(final String channelUrl)
    {
        if (_channelsByUrl != null && _channelsByUrl.containsKey(channelUrl)) {
            return _channelsByUrl.get(channelUrl);
        }
        return null;
    }

    /**
     * Loads one page of up to 100 of the user's channels with the four system-style custom types,
     * ordered by latest message. A new query is built on every call and not stored, so repeated
     * calls return the first page again rather than paging forward. Unlike the other list loads,
     * no whisper filtering is applied.
     */
    public void getMainChannels(final ChannelsLoadedHandler handler)
    {
        List<String> customTypes = new ArrayList<>();
        customTypes.add("realmGroup");
        customTypes.add("clanGroup");
        customTypes.add("clanLogGroup");
        customTypes.add("privateSystemGroup");

        // Settings
        GroupChannelListQueryParams myGroupChannelListQueryParams = new GroupChannelListQueryParams();
        myGroupChannelListQueryParams.setIncludeEmpty(true); // if true, returning list includes joined group channels without any messages(including empty channels).
        myGroupChannelListQueryParams.setCustomTypesFilter(customTypes);
        // Only a single next() call is made, so channels beyond the first 100 are not loaded by
        // this method.
        myGroupChannelListQueryParams.setLimit(100);
        myGroupChannelListQueryParams.setOrder(GroupChannelListQueryOrder.LATEST_LAST_MESSAGE);

        // Create Query
        GroupChannelListQuery myGroupChannelListQuery = GroupChannel.createMyGroupChannelListQuery(myGroupChannelListQueryParams);

        // Load Channels
        myGroupChannelListQuery.next(new GroupChannelsCallbackHandler() {
            @Override
            public void onResult(List<GroupChannel> channels, SendbirdException e) {
                // When ChatApi reports it is not initialized by the time the response arrives, the
                // result is dropped: nothing is cached and neither handler method is called.
                if (!ChatApi.IsInitialized())
                    return;

                if (e != null && handler != null) {
                    handler.onError(e);
                    return;
                }

                // Lazily restores the map so the cache writes below have a target even if the
                // field was nulled.
                if (_channelsByUrl == null)
                    _channelsByUrl = new TreeMap<>();

                // put replaces any cached object for the same URL, so after a list load the cache
                // holds the objects from this response.
                for (GroupChannel channel : channels)
                    _channelsByUrl.put(channel.getUrl(), channel);

                // The full response is converted, so the string lists every channel in the page in
                // the server's order.
                String data = ChatUtils.parseChannelList(channels);
                if (handler != null) {
                    handler.onChannelsLoaded(data);
                }
            }
        });
    }
    /**
     * Pages through the user's public, private and whisper channels 20 at a time. The first call
     * builds channelListQuery; later calls reuse it, so three calls return pages one, two and
     * three, and a call after clear returns page one again.
     */
    public void getChannelsList(final ChannelsLoadedHandler handler)
    {
        if (channelListQuery == null)
        {
            List<String> customTypes = new ArrayList<>();
            customTypes.add("publicGroup");
            customTypes.add("privateGroup");
            customTypes.add("whisper");

            GroupChannelListQueryParams params = new GroupChannelListQueryParams();
            params.setIncludeEmpty(true); // if true, returning list includes joined group channels without any messages(including empty channels).
            params.setCustomTypesFilter(customTypes);
            params.setLimit(20);
            params.setOrder(GroupChannelListQueryOrder.LATEST_LAST_MESSAGE);

            channelListQuery = GroupChannel.createMyGroupChannelListQuery(params);
        }

        channelListQuery.next(new GroupChannelsCallbackHandler() {
            @Override
            public void onResult(List<GroupChannel> channels, SendbirdException e) {
                if (!ChatApi.IsInitialized())
                    return;

                if (e != null && handler != null) {
                    handler.onError(e);
                    return;
                }

                if (_channelsByUrl == null)
                    _channelsByUrl = new TreeMap<>();

                List<GroupChannel> handledChannels = new ArrayList<>();
                // Builds a filtered list so the string sent to the handler and the cache both
                // exclude the whisper channels hidden below.
                for (GroupChannel channel : channels) {
                    // Check whisper
                    if (channel.getCustomType().equals("whisper") && channel.getMembers().size() < 2) {
                        // If user is only member in whisper - Hide channel
                        ChatApi.onHideWhisperChannel(channel.getUrl());
                        // hide(null) passes no completion handler, so the hide result is not
                        // observed; the channel is left out of the cache, which makes later
                        // cached-lookup actions on its URL do nothing.
                        channel.hide(null);
                    } else {
                        // Only channels that pass the whisper check are both returned and cached,
                        // keeping the two in step.
                        handledChannels.add(channel);
                        _channelsByUrl.put(channel.getUrl(), channel);
                    }
                }

                // The string is built from handledChannels, so a page of 20 with one lone whisper
                // channel yields 19 entries.
                String data = ChatUtils.parseChannelList(handledChannels);
                if (handler != null) {
                    handler.onChannelsLoaded(data);
                }
            }
        });
    }

    /**
     * Same channel types and whisper handling as getChannelsList, but with a fresh query of 15
     * each call. It therefore always starts at the newest channels and leaves getChannelsList's
     * stored cursor untouched.
     */
    public void getLatestChannels(final ChannelsLoadedHandler handler)
    {
        List<String> customTypes = new ArrayList<>();
        customTypes.add("publicGroup");
        customTypes.add("privateGroup");
        customTypes.add("whisper");

        // Settings
        GroupChannelListQueryParams myGroupChannelListQueryParams = new GroupChannelListQueryParams();
        myGroupChannelListQueryParams.setIncludeEmpty(true); // if true, returning list includes joined group channels without any messages(including empty channels).
        myGroupChannelListQueryParams.setCustomTypesFilter(customTypes);
        // A single page of 15 is all this method loads.
        myGroupChannelListQueryParams.setLimit(15);
        myGroupChannelListQueryParams.setOrder(GroupChannelListQueryOrder.LATEST_LAST_MESSAGE);

        // Create Query
        GroupChannelListQuery myGroupChannelListQuery =
                GroupChannel.createMyGroupChannelListQuery(myGroupChannelListQueryParams);

        // Load Channels
        myGroupChannelListQuery.next(new GroupChannelsCallbackHandler() {
            @Override
            public void onResult(List<GroupChannel> channels, SendbirdException e) {
                if (!ChatApi.IsInitialized())
                    return;

                if (e != null && handler != null) {
                    handler.onError(e);
                    return;
                }

                if (_channelsByUrl == null)
                    _channelsByUrl = new TreeMap<>();

                List<GroupChannel> handledChannels = new ArrayList<>();
                for (GroupChannel channel : channels) {
                    // Check whisper
                    if (channel.getCustomType().equals("whisper") && channel.getMembers().size() < 2) {
                        // If user is only member in whisper - Hide channel
                        ChatApi.onHideWhisperChannel(channel.getUrl());
                        channel.hide(null);
                    } else {
                        handledChannels.add(channel);
                        _channelsByUrl.put(channel.getUrl(), channel);
                    }
                }

                String data = ChatUtils.parseChannelList(handledChannels);
                if (handler != null) {
                    handler.onChannelsLoaded(data);
                }
            }
        });
    }

    /**
     * Creates a public super channel, with the current user as its only operator and the given
     * name and custom type. The current user's ID is read synchronously before the request, so a
     * user must already be set in SendbirdChat.
     */
    public void createChannel(final String channelName,
                              final String customType,
                              final ChannelCreatedHandler handler)
    {
        List<String> operators = new ArrayList<>();
        operators.add(SendbirdChat.getCurrentUser().getUserId());

        // Create Params
        GroupChannelCreateParams params = new GroupChannelCreateParams();
        params.setPublic(true);
        params.setEphemeral(false);
        // Non-distinct, so calling twice with the same name creates two separate channels with
        // different URLs.
        params.setDistinct(false);
        params.setSuper(true);
        params.setOperatorUserIds(operators);
        params.setName(channelName);
        params.setCustomType(customType);

        // Create Channel
        GroupChannel.createChannel(params, new GroupChannelCallbackHandler() {
            @Override
            public void onResult(GroupChannel channel, SendbirdException e) {
                if (e != null && handler != null) {
                    handler.onError(e);
                    return;
                }

                // An object already cached under this URL is kept; the new one is only stored when
                // the URL is absent.
                if (!_channelsByUrl.containsKey(channel.getUrl()))
                    _channelsByUrl.put(channel.getUrl(), channel);

                // parseChannel returns an object whose toString form is what the handler receives.
                String data = ChatUtils.parseChannel(channel).toString();
                if (handler != null) {
                    handler.onChannelCreated(data);
                }
            }
        });
    }
    /**
     * Creates a private channel whose members are exactly uid1 and uid2, typed "whisper". That
     * custom type makes it subject to the member-count check in getChannelsList and
     * getLatestChannels, which hide it once fewer than two members remain.
     */
    public void createWhisperChannel(final String channelName,
                                     final String uid1,
                                     final String uid2,
                                     final ChannelCreatedHandler handler)
    {
        List<String> userIds = new ArrayList<>();
        userIds.add(uid1);
        userIds.add(uid2);

        GroupChannelCreateParams groupChannelCreateParams = new GroupChannelCreateParams();
        groupChannelCreateParams.setPublic(false); // If set True, this group channel can be found through createPublicGroupChannelListQuery().
        groupChannelCreateParams.setEphemeral(false);
        groupChannelCreateParams.setDistinct(true); // If set True, you can reuse the previous group channel as long as the member of the previous group channel matches yours.
        groupChannelCreateParams.setSuper(false); // If set True, you intend to create a super group channel.
        groupChannelCreateParams.setUserIds(userIds);
        groupChannelCreateParams.setName(channelName);
        groupChannelCreateParams.setCustomType("whisper");

        // Create Channel
        GroupChannel.createChannel(groupChannelCreateParams, new GroupChannelCallbackHandler() {
            @Override
            public void onResult(GroupChannel channel, SendbirdException e) {
                if (e != null && handler != null) {
                    handler.onError(e);
                    return;
                }

                // Same keep-existing rule as createChannel; with a distinct channel the server may
                // return one already cached, and the cached object is then left in place.
                if (!_channelsByUrl.containsKey(channel.getUrl()))
                    _channelsByUrl.put(channel.getUrl(), channel);

                String data = ChatUtils.parseChannel(channel).toString();
                if (handler != null) {
                    handler.onChannelCreated(data);
                }
            }
        });
    }

    /**
     * Works only on a cached channel; an uncached URL is logged and the handler is never called.
     */
    public void renameChannel(final String channelUrl, final String newName, final UpdateChannelHandler handler)
    {
        final GroupChannel channel = getChannelByUrl(channelUrl);
        if (channel != null)
        {
            // Params
            GroupChannelUpdateParams params = new GroupChannelUpdateParams();
            params.setName(newName);

            // Rename
            channel.updateChannel(params, new GroupChannelCallbackHandler() {
                // The callback's channel parameter shadows the local above, so the string sent to
                // the handler is built from the server's returned channel, not the cached object.
                @Override
                public void onResult(GroupChannel channel, SendbirdException e) {
                    if (e != null) {
                        if (handler != null) {
                            handler.onError(e);
                        }
                        return;
                    }

                    String data = ChatUtils.parseChannel(channel).toString();
                    if (handler != null) {
                        handler.onChannelChanged(data);
                    }
                }
            });
        }
        else
            ChatApi.log("ChannelManager -> renameChannel() Error | Channel is null | Url: " + channelUrl);
    }

    /**
     * Fetches the channel from the server rather than the cache, stores it as selected, then
     * refreshes it. No handler exists, so failures are not reported to the caller.
     */
    public void selectChannel(String url)
    {
        GroupChannel.getChannel(url, new GroupChannelCallbackHandler()
        {
            @Override
            public void onResult(GroupChannel channel, SendbirdException e)
            {
                if (e != null)
                {
                    // On a fetch error the previous selection is left unchanged.
                    return;
                }

                // The field is assigned before the refresh completes, so getSelectedChannel can
                // return this object while its refresh is still in flight.
                selectedChannel = channel;
                selectedChannel.refresh(new CompletionHandler() {
                    @Override
                    public void onResult(SendbirdException e) {
                    }
                });
            }
        });
    }

    /**
     * Lists all members, operators first and then alphabetically, through the shared paging logic
     * below.
     */
    public void getMembers(final String channelUrl, final ChannelGetMembersHandler handler) {
        getMembers(channelUrl, MutedMemberFilter.ALL, handler);
    }
    /**
     * Lists only muted members; differs from getMembers only in the filter passed.
     */
    public void getMutedMembers(final String channelUrl, final ChannelGetMembersHandler handler) {
        getMembers(channelUrl, MutedMemberFilter.MUTED, handler);
    }
    /**
     * The first call for a URL builds a query with a page size of 100, stores it, and loads page
     * one. Each later call loads the next page from the stored query. For a channel of 250
     * members, calls return 100, 100 and 50. A fourth call finds getHasNext false and calls
     * neither handler method.
     */
    private void getMembers(final String channelUrl, final MutedMemberFilter filter, final ChannelGetMembersHandler handler)
    {
        final GroupChannel channel = getChannelByUrl(channelUrl);
        if (channel != null) {
            MemberListQueryParams memberListQueryParams = new MemberListQueryParams();
            memberListQueryParams.setLimit(100);
            // The operator-first ordering is only requested for the full list; the muted list uses
            // the SDK's default order.
            if (filter == MutedMemberFilter.ALL)
                memberListQueryParams.setOrder(MemberListQuery.Order.OPERATOR_THEN_MEMBER_ALPHABETICAL);
            memberListQueryParams.setMutedMemberFilter(filter);

            // When a stored query exists, the params built above are not used; they only matter
            // when a new query is created.
            if (_memberListQueryByChannelUrl.containsKey(channelUrl))
            {
                MemberListQuery memberListQuery = _memberListQueryByChannelUrl.get(channelUrl);
                if (memberListQuery.getHasNext())
                    loadMoreMembers(memberListQuery, handler);
            }
            else {
                MemberListQuery memberListQuery = channel.createMemberListQuery(memberListQueryParams);
                _memberListQueryByChannelUrl.put(channelUrl, memberListQuery);
                loadMoreMembers(memberListQuery, handler);
            }
        }
        else
            ChatApi.log("ChannelManager -> getMembers() Error | Channel is null | Url: " + channelUrl);
    }
    /**
     * Re-reads the first page of up to 100 members with a brand-new query that is not stored. It
     * lets a caller refresh the list without moving getMembers' paging position. No muted filter
     * is set, so the SDK default applies.
     */
    public void updateMembers(final String channelUrl, final ChannelGetMembersHandler handler) {
        final GroupChannel channel = getChannelByUrl(channelUrl);
        if (channel != null)
        {
            MemberListQueryParams memberListQueryParams = new MemberListQueryParams();
            memberListQueryParams.setLimit(100);
            memberListQueryParams.setOrder(MemberListQuery.Order.OPERATOR_THEN_MEMBER_ALPHABETICAL);

            MemberListQuery memberListQuery = channel.createMemberListQuery(memberListQueryParams);
            loadMoreMembers(memberListQuery, handler);
        }
        else
            ChatApi.log("ChannelManager -> updateMembers() Error | Channel is null | Url: " + channelUrl);
    }

    /**
     * Each call issues one next() on the given query, so it returns exactly one page and advances
     * that query's own cursor.
     */
    private void loadMoreMembers(final MemberListQuery memberListQuery, final ChannelGetMembersHandler handler)
    {
        memberListQuery.next(new MembersHandler() {
            @Override
            public void onResult(List<Member> list, SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                    return;
                }

                String data = ChatUtils.getMemberList(list);
                if (handler != null) {
                    handler.onGetMembers(data);
                }
            }
        });
    }

    /**
     * Fetches the channel from the server by URL, so it works for channels not yet cached, then
     * joins it. The channel is cached and reported only after both steps succeed; an error in
     * either step goes to onError.
     */
    public void joinChannel(final String channelUrl, final JoinChannelHandler handler) {
        // Get Channel
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
            @Override
            public void onResult(final GroupChannel channel, SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                    return;
                }

                // Join
                channel.join(new CompletionHandler() {
                    @Override
                    public void onResult(SendbirdException e) {
                        if (e != null) {
                            if (handler != null)
                                handler.onError(e);
                            return;
                        }

                        // Add channel to the collection
                        if (!_channelsByUrl.containsKey(channel.getUrl()))
                            _channelsByUrl.put(channel.getUrl(), channel);

                        // Handle response
                        String data = ChatUtils.parseChannel(channel).toString();
                        if (handler != null) {
                            handler.onJoinedToChannel(data);
                        }
                    }
                });
            }
        });
    }

    /**
     * Works only on a cached channel; an uncached URL returns without logging or calling the
     * handler.
     */
    public void inviteMembers(final String channelUrl, final String[] uids, final InviteMembersHandler handler) {
        final GroupChannel channel = getChannelByUrl(channelUrl);
        if (channel != null)
        {
            // Create list
            List<String> inUids = new ArrayList<>();
            // Arrays.asList gives a fixed-size view over the array, so its elements are copied
            // into a growable ArrayList for the SDK call.
            inUids.addAll(Arrays.asList(uids));

            // Invite
            channel.invite(inUids, new CompletionHandler()
            {
                @Override
                public void onResult(SendbirdException e)
                {
                    if (e != null && handler != null) {
                        handler.onError(e);
                        return;
                    }

                    if (handler != null) {
                        // The reported string is built from the ids that were requested, not from
                        // a membership list read back from the server.
                        String data = ChatUtils.getUidsList(uids);
                        handler.onInviteMembers(data);
                    }
                }
            });
        }
    }

    /**
     * Leaves a cached channel. On success removeChannel drops the channel and its stored queries,
     * so cached-lookup actions on this URL do nothing until a list load or join caches it again.
     */
    public void leaveChannel(final String channelUrl, final ChannelLeaveHandler handler)
    {
        final GroupChannel channel = getChannelByUrl(channelUrl);
        if (channel != null)
        {
            channel.leave(new CompletionHandler() {
                @Override
                public void onResult(SendbirdException e) {
                    if (e != null && handler != null) {
                        handler.onError(e);
                        return;
                    }

                    // channel.getUrl() matches channelUrl here because the channel was found under
                    // that key.
                    removeChannel(channel.getUrl());

                    if (handler != null) {
                        handler.onChannelLeft(channelUrl);
                    }
                }
            });
        }
        else
            ChatApi.log("ChannelManager -> leaveChannel() Error | Channel is null | Url: " + channelUrl);
    }

    /**
     * Hides a cached channel and, on success, removes it and its stored queries from the local
     * maps, the same cleanup as leave and delete.
     */
    public void hideChannel(final String channelUrl, final ChannelHideHandler handler)
    {
        final GroupChannel channel = getChannelByUrl(channelUrl);
        if (channel != null)
        {
            channel.hide(false, true, new CompletionHandler() {
                @Override
                public void onResult(SendbirdException e) {
                    if (e != null && handler != null) {
                        handler.onError(e);
                        return;
                    }

                    removeChannel(channel.getUrl());

                    if (handler != null) {
                        handler.onChannelHidden(channelUrl);
                    }
                }
            });
        }
        else
            ChatApi.log("ChannelManager -> hideChannel() Error | Channel is null | Url: " + channelUrl);
    }

    /**
     * Deletes a cached channel on the server; local cleanup runs only after the SDK reports
     * success.
     */
    public void deleteChannel(final String channelUrl, final ChannelDeleteHandler handler)
    {
        final GroupChannel channel = getChannelByUrl(channelUrl);
        if (channel != null)
        {
            channel.delete(new CompletionHandler() {
                @Override
                public void onResult(SendbirdException e) {
                    if (e != null && handler != null) {
                        handler.onError(e);
                        return;
                    }

                    removeChannel(channel.getUrl());

                    if (handler != null) {
                        handler.onChannelDeleted(channelUrl);
                    }
                }
            });

        }
        else
            ChatApi.log("ChannelManager -> deleteChannel() Error | Channel is null | Url: " + channelUrl);


    }

    /**
     * Cached channels only; the completion result is ignored, and no handler exists to report it.
     */
    public void markAsRead(final String channelUrl) {
        GroupChannel channel = getChannelByUrl(channelUrl);
        if (channel != null) {
            channel.markAsRead(new CompletionHandler() {
                @Override
                public void onResult(SendbirdException e) {
                }
            });
        }
    }

    /**
     * Returns null until a selectChannel fetch succeeds, and again after clear.
     */
    public GroupChannel getSelectedChannel() { return selectedChannel; }

    /* Search */
    public void findGroupChannelByName(final String channelName, final ChannelsFoundHandler handler) {
        // Searches public group channels whose name contains the given text, including ones the
        // user has not joined because of the ALL membership filter. Results are not cached, so
        // cached-lookup actions on them do nothing until the user joins. Only the first page at
        // the SDK's default size is loaded.
        PublicGroupChannelListQueryParams params = new PublicGroupChannelListQueryParams();
        params.setIncludeEmpty(true); // if true, returning list includes joined group channels without any messages(including empty channels).
        params.setMembershipFilter(MembershipFilter.ALL);
        params.setChannelNameContainsFilter(channelName);
        PublicGroupChannelListQuery query = GroupChannel.createPublicGroupChannelListQuery(params);
        query.next(new GroupChannelsCallbackHandler() {
            @Override
            public void onResult(List<GroupChannel> channels, SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                    return;
                }
                String data = ChatUtils.parseChannelList(channels);
                if (handler != null) {
                    handler.onChannelsFound(channelName, data);
                }
            }
        });
    }

    /* Messages */

    public void loadMessages(final String channelUrl, final MessagesLoadedHandler handler)
    {
        // Fetches the channel and builds a new 30-message query on every call without storing it.
        // Each call therefore loads the same most recent page, independent of
        // loadPreviousMessages' stored position.
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
            @Override
            public void onResult(GroupChannel channel, SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                    return;
                }

                PreviousMessageListQueryParams params = new PreviousMessageListQueryParams();
                params.setLimit(30);
                params.setReverse(false);

                PreviousMessageListQuery query = channel.createPreviousMessageListQuery(params);
                query.load(new BaseMessagesHandler() {
                    @Override
                    public void onResult(List<BaseMessage> messages, SendbirdException e) {
                        if (e != null) {
                            if (handler != null) {
                                handler.onError(e);
                            }
                            return;
                        }

                        String data = ChatUtils.parseMessages(messages);
                        if (handler != null) {
                            handler.onMessagesLoaded(data);
                        }
                    }
                });
            }
        });
    }

    /**
     * Pages backwards through a channel's history 30 messages at a time. The first call for a URL
     * creates and stores the query and returns the latest 30. The next call returns the 30 before
     * those, and so on, until removeChannel or clear drops the stored query.
     */
    public void loadPreviousMessages(final String channelUrl, final MessagesLoadedHandler handler) {
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler()
        {
            @Override
            public void onResult(GroupChannel channel, SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                    return;
                }

                // Query
                PreviousMessageListQuery query;
                // When a stored query is found, the channel just fetched is used only to confirm
                // the URL resolves; the query keeps its own channel and paging position.
                if (_messageListQueryByChannelUrl.containsKey(channelUrl)) {
                    query = _messageListQueryByChannelUrl.get(channelUrl);
                } else {
                    PreviousMessageListQueryParams params = new PreviousMessageListQueryParams();
                    params.setLimit(30);
                    params.setReverse(false);

                    query = channel.createPreviousMessageListQuery(params);
                    _messageListQueryByChannelUrl.put(channelUrl, query);
                }

                // Load messages
                query.load(new BaseMessagesHandler() {
                    @Override
                    public void onResult(List<BaseMessage> messages, SendbirdException e) {
                        if (e != null) {
                            if (handler != null) {
                                handler.onError(e);
                            }
                            return;
                        }

                        String data = ChatUtils.parseMessages(messages);
                        if (handler != null) {
                            handler.onMessagesLoaded(data);
                        }
                    }
                });
            }
        });
    }

    public void sendMessage(final String channelUrl, final String content, final String customType, final MessageSentHandler handler) {
        // Convenience overload that sends an empty string as the message's data field.
        sendMessage(channelUrl, content, "", customType, handler); // Empty data
    }
    /**
     * Fetches the channel by URL, records the last-message time before sending, then sends a user
     * message with the given text, data and custom type. Both timestamps are passed to
     * onMessageSent once the server confirms the send.
     */
    public void sendMessage(final String channelUrl, final String content, final String data, final String customType, final MessageSentHandler handler)
    {
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                    return;
                }

                // Captured before sending, so it describes the channel as it was. For example, a
                // channel created at 1000 with no messages yields 1000, while one whose last
                // message was at 5000 yields 5000.
                final long lastMessageTs = (groupChannel.getLastMessage() != null)
                        ? groupChannel.getLastMessage().getCreatedAt()
                        : groupChannel.getCreatedAt();

                UserMessageCreateParams params = new UserMessageCreateParams();
                params.setMessage(content);
                params.setCustomType(customType);
                params.setData(data);
                params.setMentionType(MentionType.USERS);
                // The mention list is empty, so although mention type is USERS, no user is
                // mentioned by this send.
                ArrayList<String> mentionedUserIds = new ArrayList<>();
                params.setMentionedUserIds(mentionedUserIds);
                params.setPushNotificationDeliveryOption(PushNotificationDeliveryOption.DEFAULT);

                groupChannel.sendUserMessage(params, new UserMessageHandler() {
                    @Override
                    public void onResult(UserMessage userMessage, SendbirdException e) {
                        if (e != null) {
                            if (handler != null) {
                                handler.onError(e);
                            }
                            return;
                        }

                        // The server-assigned creation time of the sent message, passed alongside
                        // lastMessageTs so the receiver can compare the two.
                        long createdAt = userMessage.getCreatedAt();
                        String messageData = ChatUtils.parseMessage(userMessage).toString();
                        if (handler != null) {
                            handler.onMessageSent(messageData, lastMessageTs, createdAt);
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces the text, custom type and data of an existing user message. The ID is given as a
     * decimal string and parsed with Long.parseLong inside the channel callback. A non-numeric ID
     * throws NumberFormatException there instead of reaching onError.
     */
    public void updateMessage(final String channelUrl, final String messageId, final String customType, final String text, final String data, final MessageUpdatedHandler handler)
    {
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                    return;
                }

                UserMessageUpdateParams params = new UserMessageUpdateParams();
                params.setMessage(text);
                params.setCustomType(customType);
                params.setData(data);

                groupChannel.updateUserMessage(Long.parseLong(messageId), params, new UserMessageHandler() {
                    @Override
                    public void onResult(UserMessage message, SendbirdException e) {
                        if (e != null) {
                            if (handler != null) {
                                handler.onError(e);
                            }
                            return;
                        }

                        String messageData = ChatUtils.parseMessage(message).toString();
                        if (handler != null) {
                            handler.onMessageUpdated(messageData);
                        }
                    }
                });
            }
        });
    }

    public void reportMessage(final String channelUrl, final String messageId, final String description, final ReportMessageHandler handler) {
        // Three chained calls: fetch the channel, fetch the message by its parsed ID, then report
        // it under the SUSPICIOUS category with the caller's description. A null channel or null
        // message ends the chain without calling the handler.
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
            @Override
            public void onResult(final GroupChannel groupChannel, SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                    return;
                }
                if (groupChannel == null) {
                    return;
                }
                // Builds the lookup from the channel URL, the fetched channel's type and the
                // numeric message ID; the ID string must parse as a long.
                MessageRetrievalParams messageRetrievalParams = new MessageRetrievalParams(channelUrl, groupChannel.getChannelType(), Long.parseLong(messageId));
                BaseMessage.getMessage(messageRetrievalParams, new BaseMessageHandler() {
                    @Override
                    public void onResult(BaseMessage message, SendbirdException e) {
                        if (e != null) {
                            if (handler != null) {
                                handler.onError(e);
                            }
                            return;
                        }
                        if (message == null) {
                            return;
                        }

                        groupChannel.reportMessage(message, ReportCategory.SUSPICIOUS, description, new CompletionHandler() {
                            @Override
                            public void onResult(SendbirdException e) {
                                // With no handler there is nobody to tell, so the report outcome
                                // is discarded either way.
                                if (handler == null) {
                                    return;
                                }
                                if (e != null) {
                                    handler.onError(e);
                                } else {
                                    handler.onReportSent();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /* Admin */
    public void banUser(final String channelUrl, final String userId, final BanUserHandler handler) {
        // Fetches the channel from the server rather than the cache, so a ban works even on a
        // channel this instance has not loaded. The ban uses an empty description and a fixed
        // length.
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                    return;
                }

                String description = "";
                int seconds = 24 * 60 * 60; // Seconds to ban. 86,400 secs = 24 hours
                groupChannel.banUser(userId, description, seconds, new CompletionHandler() {
                    @Override
                    public void onResult(SendbirdException e) {
                        if (e != null) {
                            if (handler != null) {
                                handler.onError(e);
                            }
                            return;
                        }
                        if (handler != null) {
                            handler.onUserBanned(channelUrl, userId);
                        }
                    }
                });
            }
        });
    }

    /**
     * Cached channels only; an uncached URL returns silently without calling the handler.
     */
    public void unbanUser(String channelUrl, final String userId, final UnbanUserHandler handler) {
        GroupChannel channel = getChannelByUrl(channelUrl);
        if (channel != null) {
            channel.unbanUser(userId, new CompletionHandler() {
                @Override
                public void onResult(SendbirdException e) {
                    if (e != null) {
                        if (handler != null) {
                            handler.onError(e);
                        }
                        return;
                    }

                    if (handler != null) {
                        handler.onUserUnbanned(channelUrl, userId);
                    }
                }
            });
        }
    }

    /**
     * Adds the user as a channel operator through a one-element ID list; an uncached channel
     * returns silently.
     */
    public void makeModerator(String channelUrl, final String userId, final ModUserHandler handler) {
        final GroupChannel channel = getChannelByUrl(channelUrl);
        if (channel == null)
            return;

        List<String> userIds = new ArrayList<>();
        userIds.add(userId);

        channel.addOperators(userIds, new CompletionHandler() {
            @Override
            public void onResult(SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                    return;
                }

                if (handler != null) {
                    handler.onUserModed(channelUrl, userId);
                }
            }
        });
    }

    /**
     * Removes the user's operator role through a one-element ID list; cached channels only, with a
     * silent return otherwise.
     */
    public void revokeModerator(String channelUrl, final String userId, final UnmodUserHandler handler) {
        final GroupChannel channel = getChannelByUrl(channelUrl);
        if (channel == null)
            return;

        List<String> userIds = new ArrayList<>();
        userIds.add(userId);

        channel.removeOperators(userIds, new CompletionHandler() {
            @Override
            public void onResult(SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                    return;
                }

                if (handler != null) {
                    handler.onUserUnmoded(channelUrl, userId);
                }
            }
        });
    }

    /**
     * Reports the current user's own mute state in the channel, not that of another member. The
     * channel is fetched from the server, and the five mute values are combined by ChatUtils into
     * the string passed back.
     */
    public void getMutedInfo(String channelUrl, final MutedInfoHandler handler)
    {
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler()
        {
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onError(e);
                    }
                    return;
                }

                groupChannel.getMyMutedInfo(new MyMutedInfoHandler() {
                    @Override
                    public void onResult(boolean isMuted, String description, long startedAt, long endAt, long remainingDuration, SendbirdException e) {
                        if (e != null) {
                            if (handler != null) {
                                handler.onError(e);
                            }
                            return;
                        }

                        String mutedInfo = ChatUtils.parseMuteInfo(isMuted, description, startedAt, endAt, remainingDuration).toString();
                        if (handler != null) {
                            handler.onGetMutedInfo(channelUrl, mutedInfo);
                        }
                    }
                });
            }
        });
    }

    /**
     * Mutes a member of a cached channel for the given number of seconds with the caller's
     * description; an uncached URL returns without calling the handler.
     */
    public void muteUser(String channelUrl, final String userId, final String description, final int seconds, final MuteUserHandler handler)
    {
        final GroupChannel channel = getChannelByUrl(channelUrl);
        if (channel != null) {
            channel.muteUser(userId, description, seconds, new CompletionHandler() {
                @Override
                public void onResult(SendbirdException e) {
                    if (e != null) {
                        if (handler != null) {
                            handler.onError(e);
                        }
                        return;
                    }

                    if (handler != null) {
                        handler.onUserMuted(channelUrl, userId);
                    }
                }
            });
        }
    }

    /**
     * Lifts a mute on a cached channel; an uncached URL returns silently.
     */
    public void unmuteUser(String channelUrl, final String userId, final UnmuteUserHandler handler)
    {
        final GroupChannel channel = getChannelByUrl(channelUrl);
        if (channel != null) {
            channel.unmuteUser(userId, new CompletionHandler() {
                @Override
                public void onResult(SendbirdException e) {
                    if (e != null) {
                        if (handler != null) {
                            handler.onError(e);
                        }
                        return;
                    }

                    if (handler != null) {
                        handler.onUserUnmuted(channelUrl, userId);
                    }
                }
            });
        }
    }


    /* Utils */

    private void removeChannel(String channelUrl) {
        // Runs after a successful leave, hide or delete. It drops the cached channel and both
        // stored paging queries, so if the channel is loaded again later, member and message
        // paging restart from the first page.
        if (_channelsByUrl.containsKey(channelUrl)) {
            _channelsByUrl.remove(channelUrl);
        }
        if (_messageListQueryByChannelUrl.containsKey(channelUrl)) {
            _messageListQueryByChannelUrl.remove(channelUrl);
        }
        if (_memberListQueryByChannelUrl.containsKey(channelUrl)) {
            _memberListQueryByChannelUrl.remove(channelUrl);
        }
    }
}
