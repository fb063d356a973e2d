/*
 * Wraps the Sendbird Chat SDK's group-channel calls for a caller that receives results as JSON
 * strings through the small handler interfaces declared at the end of the class. Each public
 * method starts an asynchronous SDK request. Its callback converts the result with ChatUtils and
 * passes it to the handler's success method, or passes the SendbirdException to onError. A
 * URL-keyed cache of GroupChannel objects is filled by list loads, create, join and
 * addPlayerChannel. Rename, member, invite, leave, hide, delete, mark-read, unban, mute and
 * operator calls look channels up there. Paging queries for members and older messages are kept
 * per channel URL, and the list loads drop results that arrive while the initialized flag is
 * false.
 */
package org.norvanex.cpp.Chat.Provider.Sendbird;

import com.sendbird.android.SendbirdChat;
import com.sendbird.android.channel.GroupChannel;
import com.sendbird.android.channel.ReportCategory;
import com.sendbird.android.channel.query.GroupChannelListQuery;
import com.sendbird.android.channel.query.GroupChannelListQueryOrder;
import com.sendbird.android.channel.query.MembershipFilter;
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

import org.norvanex.cpp.Chat.ChatApi;
import org.norvanex.cpp.Chat.ChatUtils;

/**
 * One instance holds all cache and paging state; clear() returns it to its starting state by
 * emptying the maps in place rather than replacing them.
 */
public class ChannelManager {
    /**
     * Filled only by results from the server.
     */
    private Map<String, GroupChannel>               _channelsByUrl = new TreeMap<>();
    /**
     * Holds one PreviousMessageListQuery per channel URL, created on the first
     * loadPreviousMessages call. Entries live until removeChannel or clear. loadMessages neither
     * reads nor resets them, so showing the newest page through loadMessages leaves older-history
     * paging where it was.
     */
    private Map<String, PreviousMessageListQuery>   _messageListQueryByChannelUrl = new TreeMap<>();
    /**
     * Holds the paging queries for getMembers, ordered operators first and then alphabetically.
     * updateMembers builds a throwaway query instead and never touches this map.
     */
    private Map<String, MemberListQuery>            _memberListQueryByChannelUrl  = new TreeMap<>();
    /**
     * Holds the paging queries for getMutedMembers, filtered to muted members with the SDK's
     * default order. They are kept apart from the full member list so the two page independently
     * for the same URL.
     */
    private Map<String, MemberListQuery>            _mutedMemberListQueryByChannelUrl = new TreeMap<>();

    /**
     * Set only inside selectChannel's fetch callback, so it changes some time after the call. A
     * failed fetch leaves the previous value in place. removeChannel does not touch it, so a
     * channel that was left, hidden or deleted can remain selected until clear().
     */
    private GroupChannel            selectedChannel   = null;
    /**
     * Created lazily by the first getChannelsList call and reused afterwards, so each later call
     * returns the next page of 20. clear() sets it to null, so paging restarts from the most
     * recently active channels.
     */
    private GroupChannelListQuery   channelListQuery  = null;

    /**
     * Gate checked first in the callbacks of getMainChannels, getChannelsList and
     * getLatestChannels. While it is false their results are dropped: nothing is cached and no
     * handler method runs, not even onError.
     */
    private boolean _isInitialized = false;

    /**
     * Must be set to true before the three list loads can deliver anything; clear() sets it back
     * to false.
     */
    public void setIsInitialized(boolean value)
    {
        _isInitialized = value;
    }

    /**
     * Resets all per-session state: the four maps are emptied, the selected channel and the
     * channel-list paging query are dropped, and the initialized flag goes false. List-load
     * requests already in flight then find the flag false when they complete, and are discarded.
     */
    public void clear()
    {
        _messageListQueryByChannelUrl.clear();
        _memberListQueryByChannelUrl.clear();
        _mutedMemberListQueryByChannelUrl.clear();

        selectedChannel   = null;
        channelListQuery  = null;
        _isInitialized    = false;

        if(_channelsByUrl !=null) {
            _channelsByUrl.clear();
        }
    }

    /**
     * Returns the cached channel for the URL, or null when the map is null or has no entry. It
     * never asks the server, so a channel must first arrive through a list load, create, join or
     * addPlayerChannel before the cache-based methods can act on it.
     */
    public GroupChannel getChannelByUrl(String url)
    {
        if(_channelsByUrl == null || !_channelsByUrl.containsKey(url)) return null;

        return _channelsByUrl.get(url);
    }

    /**
     * Loads up to 100 of the current user's channels of the four custom types below in one
     * request. Empty channels are included, and the order is by most recent message. A new query
     * is built on each call, so it always returns the first page. Every returned channel is cached
     * by URL, and the whole list, with no whisper filtering, goes to the handler as JSON.
     */
    public void getMainChannels(final ChannelsLoadedHandler handler) {
        List<String> types =  new ArrayList<>();
        types.add("realmGroup");
        types.add("clanGroup");
        types.add("clanLogGroup");
        types.add("privateSystemGroup");

        GroupChannelListQueryParams params = new GroupChannelListQueryParams();
        params.setIncludeEmpty(true);
        params.setCustomTypesFilter(types);
        params.setLimit(100);
        params.setOrder(GroupChannelListQueryOrder.LATEST_LAST_MESSAGE);

        // next() on a fresh query fetches its first page. The callback may run after clear(),
        // which is why it checks the flag before touching the cache.
        GroupChannel.createMyGroupChannelListQuery(params).next(new GroupChannelsCallbackHandler(){
            @Override
            public void onResult(List<GroupChannel> list, SendbirdException ex) {
                // Returning here also skips the cache writes, so a cleared manager is not refilled
                // by a response to a request made before clear().
                if(_isInitialized == false) return;

                if(ex != null) {
                    if(handler != null) {
                        handler.onError(ex);
                    }
                    return;
                }

                // Recreated if null so the puts below have a map to write into.
                if(_channelsByUrl == null) _channelsByUrl = new TreeMap<>();

                for(GroupChannel channel : list) {
                    _channelsByUrl.put(channel.getUrl(), channel);
                }

                // Serialized after caching, from the server's list in its returned order.
                String jsonStr = ChatUtils.parseChannelList(list);

                if(handler != null) {
                    handler.onChannelsLoaded(jsonStr);
                }
            }
        });
    }

    /**
     * Pages through the user's public, private and whisper channels 20 at a time by reusing
     * channelListQuery. For example, three calls return the 1st–20th, 21st–40th and 41st–60th
     * channels in most-recent-message order. Empty channels are included.
     */
    public void getChannelsList(final ChannelsLoadedHandler handler) {
        if(channelListQuery == null) {
            List<String> types =  new ArrayList<>();
            types.add("publicGroup");
            types.add("privateGroup");
            types.add("whisper");

            GroupChannelListQueryParams params  = new GroupChannelListQueryParams();
            params.setIncludeEmpty(true);
            params.setCustomTypesFilter(types);
            params.setLimit(20);
            params.setOrder(GroupChannelListQueryOrder.LATEST_LAST_MESSAGE);

            channelListQuery = GroupChannel.createMyGroupChannelListQuery(params);
        }

        // The handler sees only channels that pass the whisper check below. Hidden ones are
        // neither cached nor serialized, so a page of 20 from the server can reach the caller with
        // fewer entries.
        channelListQuery.next(new GroupChannelsCallbackHandler(){
            @Override
            public void onResult(List<GroupChannel> list, SendbirdException ex) {
                if(_isInitialized == false) return;

                if(ex != null) {
                    if(handler != null) {
                        handler.onError(ex);
                    }
                    return;
                }

                if(_channelsByUrl == null) _channelsByUrl = new TreeMap<>();

                List<GroupChannel> filteredList = new ArrayList<>();

                // For example, a whisper channel that one of its two members has left has one
                // member and is hidden, while a two-member whisper channel passes. Channels of the
                // other custom types are never hidden here, whatever their size.
                for(GroupChannel channel : list) {
                    // Whisper channels with fewer than two members are hidden
                    if(channel.getCustomType().equals("whisper") && channel.getMembers().size() < 2) {
                        // The ChatApi notification runs before the server-side hide is requested.
                        // The hide is given a null handler, so its outcome is not reported back,
                        // and the channel is skipped from this page whether or not the hide later
                        // succeeds.
                        ChatApi.onHideWhisperChannel(channel.getUrl());

                        channel.hide(null);
                        continue;
                    }

                    filteredList.add(channel);
                    _channelsByUrl.put(channel.getUrl(), channel);
                }

                String jsonStr = ChatUtils.parseChannelList(filteredList);

                if(handler != null) {
                    handler.onChannelsLoaded(jsonStr);
                }
            }
        });
    }

    /**
     * Fetches the 15 most recently active public, private and whisper channels with a new query on
     * each call. Unlike getChannelsList, it always returns the first page and leaves
     * channelListQuery untouched. Whisper filtering and caching work as in getChannelsList.
     */
    public void getLatestChannels(final ChannelsLoadedHandler handler) {
        List<String> types =  new ArrayList<>();
        types.add("publicGroup");
        types.add("privateGroup");
        types.add("whisper");

        GroupChannelListQueryParams params = new GroupChannelListQueryParams();
        params.setIncludeEmpty(true);
        params.setCustomTypesFilter(types);
        params.setLimit(15);
        params.setOrder(GroupChannelListQueryOrder.LATEST_LAST_MESSAGE);

        GroupChannel.createMyGroupChannelListQuery(params).next(new GroupChannelsCallbackHandler(){
            @Override
            public void onResult(List<GroupChannel> list, SendbirdException ex) {
                if(_isInitialized == false) return;

                if(ex != null) {
                    if(handler != null) {
                        handler.onError(ex);
                    }
                    return;
                }

                if(_channelsByUrl == null) _channelsByUrl = new TreeMap<>();

                List<GroupChannel> filteredList = new ArrayList<>();

                for(GroupChannel channel : list) {
                    // Whisper channels with fewer than two members are hidden
                    if(channel.getCustomType().equals("whisper") && channel.getMembers().size() < 2) {
                        ChatApi.onHideWhisperChannel(channel.getUrl());

                        channel.hide(null);
                        continue;
                    }

                    filteredList.add(channel);
                    _channelsByUrl.put(channel.getUrl(), channel);
                }

                String jsonStr = ChatUtils.parseChannelList(filteredList);

                if(handler != null) {
                    handler.onChannelsLoaded(jsonStr);
                }
            }
        });
    }

    /**
     * Creates a public, non-ephemeral, non-distinct super group channel with the given name and
     * custom type, then caches it by URL and reports it as JSON. Because it is not distinct, each
     * call makes a new channel even when the name repeats.
     */
    public void createChannel(String channelName, String channelType, final ChannelCreatedHandler handler) {
        List<String>            assignOps = new ArrayList<>();
        // The creator is made an operator of the new channel. Without a logged-in user the
        // SDK refuses the request and the handler gets its error.
        if(SendbirdChat.getCurrentUser() != null) assignOps.add(SendbirdChat.getCurrentUser().getUserId());

        GroupChannelCreateParams params = new GroupChannelCreateParams();
        params.setPublic(true);
        params.setEphemeral(false);
        params.setDistinct(false);
        params.setSuper(true);
        params.setOperatorUserIds(assignOps);
        params.setName(channelName);
        params.setCustomType(channelType);

        // On error with a handler present, the callback stops after onError. Otherwise the new
        // channel is cached and serialized.
        GroupChannel.createChannel(params, new GroupChannelCallbackHandler() {
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException ex) {
                if (ex != null) {
                    if(handler != null) {
                        handler.onError(ex);
                        return;
                    }
                }

                // Add to list
                if(!_channelsByUrl.containsKey(groupChannel.getUrl())) {
                    // An instance already cached under this URL is kept, not replaced.
                    _channelsByUrl.put(groupChannel.getUrl(), groupChannel);
                }

                // The object from ChatUtils.parseChannel is turned into the JSON string through
                // toString().
                String jsonStr = ChatUtils.parseChannel(groupChannel).toString();

                if(handler != null) {
                    handler.onChannelCreated(jsonStr);
                }
            }
        });
    }

    /**
     * Creates the private whisper channel between two users. With distinct set, the server returns
     * the existing channel when one with exactly these two members already exists, instead of
     * making a second one. The custom type "whisper" is what the list loads test when hiding
     * channels with fewer than two members. The result is cached unless its URL is already cached,
     * and reported as JSON.
     */
    public void createWhisperChannel(String channelName, String userId1, String userId2, final ChannelCreatedHandler handler) {
        List<String>            userIds = new ArrayList<>();
        userIds.add(userId1);
        userIds.add(userId2);

        GroupChannelCreateParams params = new GroupChannelCreateParams();
        params.setPublic(false);
        params.setEphemeral(false);
        params.setDistinct(true);
        params.setSuper(false);
        params.setUserIds(userIds);
        params.setName(channelName);
        params.setCustomType("whisper");

        GroupChannel.createChannel(params, new GroupChannelCallbackHandler() {
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException ex) {
                if (ex != null) {
                    if(handler != null) {
                        handler.onError(ex);
                        return;
                    }
                }

                // Add to list
                if(!_channelsByUrl.containsKey(groupChannel.getUrl())) {
                    _channelsByUrl.put(groupChannel.getUrl(), groupChannel);
                }

                String jsonStr = ChatUtils.parseChannel(groupChannel).toString();

                if(handler != null) {
                    handler.onChannelCreated(jsonStr);
                }
            }
        });
    }

    /**
     * Renames a cached channel on the server. The JSON passed to onChannelChanged comes from the
     * channel object the SDK returns, and the cache entry is not replaced here. For an uncached
     * URL the call is only logged and no handler method runs.
     */
    public void renameChannel(String channelUrl, String newName, final UpdateChannelHandler handler) {
        GroupChannel channel = getChannelByUrl(channelUrl);

        if(channel != null) {
            GroupChannelUpdateParams params = new GroupChannelUpdateParams();
            params.setName(newName);

            // A failure with a handler present goes to onError; success serializes the returned
            // channel.
            channel.updateChannel(params, new GroupChannelCallbackHandler(){
                @Override
                public void onResult(GroupChannel groupChannel, SendbirdException ex) {
                    if (ex != null) {
                        if(handler != null) {
                            handler.onError(ex);
                            return;
                        }
                    } else {
                        String jsonStr = ChatUtils.parseChannel(groupChannel).toString();

                        if(handler != null) {
                            handler.onChannelChanged(jsonStr);
                        }
                    }
                }
            });
        } else {
            ChatApi.log("ChannelManager -> renameChannel() Error | Channel is null | Url: " + channelUrl);
        }
    }

    /**
     * Fetches the channel from the server, not the cache, stores it as selectedChannel, then
     * refreshes it. The refresh result is ignored. A failed fetch returns without changing the
     * selection and without reporting anything.
     */
    public void selectChannel(String channelUrl) {
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler(){
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException ex) {
                if (ex != null) { // Error.
                    return;
                }

                selectedChannel = groupChannel;
                selectedChannel.refresh(new CompletionHandler() {
                    @Override
                    public void onResult(SendbirdException ex) {

                    }
                });
            }
        });
    }

    /**
     * Returns the next page of up to 100 members, operators first and then alphabetical,
     * continuing from the previous call for the same URL.
     */
    public void getMembers(String channelUrl, final ChannelGetMembersHandler handler){
        getMembers(channelUrl, MutedMemberFilter.ALL, handler);
    }

    /**
     * Works like getMembers, but only muted members are returned, through a separate stored query
     * per URL.
     */
    public void getMutedMembers(String channelUrl, final ChannelGetMembersHandler handler){
        getMembers(channelUrl, MutedMemberFilter.MUTED, handler);
    }

    /**
     * Shared by both public member loads. The first call for a cached URL creates and stores a
     * query and loads page one. Later calls load the next page while the stored query reports more
     * pages. For an uncached URL the call is only logged.
     */
    private void getMembers(
        String channelUrl,
        MutedMemberFilter filter,
        final ChannelGetMembersHandler handler
    ) {
        GroupChannel channel = getChannelByUrl(channelUrl);

        if(channel != null) {
            MemberListQueryParams params = new MemberListQueryParams();
            params.setLimit(100);

            // Only the full list sets an explicit order; the muted list keeps the SDK's default.
            if(filter == MutedMemberFilter.ALL) {
                params.setOrder(MemberListQuery.Order.OPERATOR_THEN_MEMBER_ALPHABETICAL);
            }

            params.setMutedMemberFilter(filter);

            // Each filter keeps its own paging query per URL.
            Map<String, MemberListQuery> queries = filter == MutedMemberFilter.ALL ? _memberListQueryByChannelUrl : _mutedMemberListQueryByChannelUrl;
            if(queries.containsKey(channelUrl)) {
                MemberListQuery query = queries.get(channelUrl);

                // When getHasNext() is false, no request is made and the handler is not called.
                // Only removeChannel or clear let a later call start again from the first page.
                if(query.getHasNext()) {
                    loadMoreMembers(query, handler);
                }
            } else {
                // Built from the params above, so the stored query keeps this filter, order and
                // page size of 100 for every later page.
                MemberListQuery query = channel.createMemberListQuery(params);
                queries.put(channelUrl, query);

                loadMoreMembers(query, handler);
            }
        } else {
            ChatApi.log("ChannelManager -> getMembers() Error | Channel is null | Url: " + channelUrl);
        }
    }

    /**
     * Reloads the first page of up to 100 members, operators first, with a fresh query that is not
     * stored. It neither advances nor resets the paging state used by getMembers and
     * getMutedMembers. For an uncached URL the call is only logged.
     */
    public void updateMembers(String channelUrl, final ChannelGetMembersHandler handler){
        GroupChannel channel = getChannelByUrl(channelUrl);

        if(channel != null) {
            MemberListQueryParams params = new MemberListQueryParams();
            params.setLimit(100);
            params.setOrder(MemberListQuery.Order.OPERATOR_THEN_MEMBER_ALPHABETICAL);

            MemberListQuery query = channel.createMemberListQuery(params);

            loadMoreMembers(query, handler);
        } else {
            ChatApi.log("ChannelManager -> updateMembers() Error | Channel is null | Url: " + channelUrl);
        }
    }

    /**
     * Fetches one page from the given query and reports it as JSON. The query's own cursor moves
     * forward with each next(), which is what makes the stored queries continue on later calls.
     */
    private void loadMoreMembers(MemberListQuery query, final ChannelGetMembersHandler handler) {
        query.next(new MembersHandler() {
            @Override
            public void onResult(List<Member> list, SendbirdException ex) {
                if (ex != null) {
                    if (handler != null) {
                        handler.onError(ex);
                        return;
                    }
                } else {
                    String jsonStr = ChatUtils.getMemberList(list);

                    if(handler != null) {
                        handler.onGetMembers(jsonStr);
                    }
                }
            }
        });
    }

    /**
     * Fetches the channel from the server rather than the cache, so it works for channels not
     * loaded yet, then joins it. Only after a successful join is the channel cached and reported
     * as JSON. A failure at either step goes to onError.
     */
    public void joinChannel(String channelUrl, final JoinChannelHandler handler) {
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler(){
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException ex) {
                if (ex != null) { // Error.
                    if(handler != null) {
                        handler.onError(ex);
                    }
                    return;
                }

                // Nested so that the join starts only once the fetch has produced a channel object
                // to join.
                groupChannel.join(new CompletionHandler(){
                    @Override
                    public void onResult(SendbirdException ex) {
                        if (ex != null) {
                            if(handler != null) {
                                handler.onError(ex);
                            }
                            return;
                        }

                        // Add to list
                        if(!_channelsByUrl.containsKey(groupChannel.getUrl())) {
                            _channelsByUrl.put(groupChannel.getUrl(), groupChannel);
                        }

                        String jsonStr = ChatUtils.parseChannel(groupChannel).toString();

                        if(handler != null) {
                            handler.onJoinedToChannel(jsonStr);
                        }
                    }
                });
            }
        });
    }

    /**
     * Caches a channel fetched by URL so that later cache-based calls, such as rename, member
     * loads or moderation, can find it. Nothing is reported: a fetch error is dropped, and an
     * existing entry for the URL is kept rather than replaced.
     */
    public void addPlayerChannel(String channelUrl) {
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler(){
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException ex) {
                if (ex != null) { // Error.
                    return;
                }

                if(_channelsByUrl == null) _channelsByUrl = new TreeMap<>();

                // Add to list
                if(!_channelsByUrl.containsKey(groupChannel.getUrl())) {
                    _channelsByUrl.put(groupChannel.getUrl(), groupChannel);
                }
            }
        });
    }

    /**
     * Invites the given user ids to a cached channel. On success, the handler gets the ids as JSON
     * built from the caller's array, not from the server's reply. An uncached URL does nothing and
     * is not logged.
     */
    public void inviteMembers(String channelUrl, String[] userIds, final InviteMembersHandler handler) {
        GroupChannel channel = getChannelByUrl(channelUrl);

        if(channel != null) {
            List<String> userIdsList = new ArrayList<>();
            // Copied into an ArrayList because invite takes a List, and Arrays.asList alone is a
            // fixed-size view backed by the caller's array.
            userIdsList.addAll(Arrays.asList(userIds));

            channel.invite(userIdsList, new CompletionHandler(){
                @Override
                public void onResult(SendbirdException ex) {
                    if (ex != null) {
                        if(handler != null) {
                            handler.onError(ex);
                            return;
                        }
                    }

                    if(handler != null) {
                        String jsonStr = ChatUtils.getUidsList(userIds);
                        handler.onInviteMembers(jsonStr);
                    }
                }
            });
        }
    }

    /**
     * Leaves a cached channel. After success, removeChannel drops the channel and its paging
     * queries before the handler runs, so onChannelLeft already sees getChannelByUrl return null
     * for the URL.
     */
    public void leaveChannel(String channelUrl, final ChannelLeaveHandler handler) {
        GroupChannel channel = getChannelByUrl(channelUrl);

        if(channel != null) {
            channel.leave(new CompletionHandler(){
                @Override
                public void onResult(SendbirdException ex) {
                    if (ex != null) {
                        if(handler != null) {
                            handler.onError(ex);
                            return;
                        }
                    }

                    // channel.getUrl() equals channelUrl here, because the channel was found under
                    // that key and the cache is keyed by getUrl().
                    removeChannel(channel.getUrl());

                    if(handler != null) {
                        handler.onChannelLeft(channelUrl);
                    }
                }
            });
        } else {
            ChatApi.log("ChannelManager -> leaveChannel() Error | Channel is null | Url: " + channelUrl);
        }
    }

    /**
     * In the Sendbird SDK, hide(false, true, …) means earlier messages are not hidden and the
     * channel unhides itself when a new message arrives. The cache entry and paging queries are
     * still removed, so after an auto-unhide a list load or addPlayerChannel must bring the
     * channel back before cache-based calls find it.
     */
    public void hideChannel(String channelUrl, final ChannelHideHandler handler) {
        GroupChannel channel = getChannelByUrl(channelUrl);

        if(channel != null) {
            channel.hide(false, true, new CompletionHandler(){
                @Override
                public void onResult(SendbirdException ex) {
                    if (ex != null) {
                        if(handler != null) {
                            handler.onError(ex);
                            return;
                        }
                    }

                    removeChannel(channel.getUrl());

                    if(handler != null) {
                        handler.onChannelHidden(channelUrl);
                    }
                }
            });
        } else {
            ChatApi.log("ChannelManager -> hideChannel() Error | Channel is null | Url: " + channelUrl);
        }
    }

    /**
     * Deletes a cached channel on the server. On success it removes the channel and its paging
     * queries locally, then reports the URL. For an uncached URL the call is only logged.
     */
    public void deleteChannel(String channelUrl, final ChannelDeleteHandler handler) {
        GroupChannel channel = getChannelByUrl(channelUrl);

        if(channel != null) {
            channel.delete(new CompletionHandler() {
                @Override
                public void onResult(SendbirdException ex) {
                    if(ex != null) {
                        if(handler != null) {
                            handler.onError(ex);
                            return;
                        }
                    }

                    removeChannel(channel.getUrl());

                    if(handler != null) {
                        handler.onChannelDeleted(channelUrl);
                    }
                }
            });
        } else {
            ChatApi.log("ChannelManager -> deleteChannel() Error | Channel is null | Url: " + channelUrl);
        }
    }

    /**
     * Marks the cached channel as read for the current user. The SDK result is ignored, and an
     * uncached URL is a silent no-op.
     */
    public void markAsRead(String channelUrl) {
        GroupChannel channel = getChannelByUrl(channelUrl);

        if(channel == null) return;

        channel.markAsRead(new CompletionHandler() {
            @Override
            public void onResult(SendbirdException ex) {
                if(ex != null) return;
            }
        });
    }

    public GroupChannel getSelectedChannel() { return selectedChannel; }

    /**
     * Searches public group channels whose name contains the given text, across all membership
     * states and including empty channels, and returns the first page as JSON. The search text is
     * passed back with the results, so a caller running several searches can tell the replies
     * apart. Found channels are not cached; join or addPlayerChannel is needed before cache-based
     * calls can use them.
     */
    public void findGroupChannelByName(String name, final ChannelsFoundHandler handler) {
        PublicGroupChannelListQueryParams params = new PublicGroupChannelListQueryParams();
        params.setIncludeEmpty(true);
        params.setMembershipFilter(MembershipFilter.ALL);
        params.setChannelNameContainsFilter(name);

        GroupChannel.createPublicGroupChannelListQuery(params).next(new GroupChannelsCallbackHandler() {
            @Override
            public void onResult(List<GroupChannel> list, SendbirdException ex) {
                if(ex != null) {
                    if (handler != null) {
                        handler.onError(ex);
                        return;
                    }
                } else {
                    String jsonStr = ChatUtils.parseChannelList(list);

                    if(handler != null) {
                        handler.onChannelsFound(name, jsonStr);
                    }
                }
            }
        });
    }

    /**
     * Fetches the channel and loads its newest 30 messages with a new query on each call. With
     * reverse false they come oldest first. The query is not stored, so this always returns the
     * latest page and never moves loadPreviousMessages paging.
     */
    public void loadMessages(String channelUrl, final MessagesLoadedHandler handler) {
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler(){
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException ex) {
                if(ex != null) {
                    if(handler != null) {
                        handler.onError(ex);
                    }
                    return;
                }

                PreviousMessageListQueryParams params = new PreviousMessageListQueryParams();
                params.setLimit(30);
                params.setReverse(false);

                PreviousMessageListQuery query = groupChannel.createPreviousMessageListQuery(params);

                query.load(new BaseMessagesHandler() {
                    @Override
                    public void onResult(List<BaseMessage> list, SendbirdException ex) {
                        if (ex != null) {
                            if (handler != null) {
                                handler.onError(ex);
                                return;
                            }
                        } else {
                            String jsonStr = ChatUtils.parseMessages(list);

                            if(handler != null) {
                                handler.onMessagesLoaded(jsonStr);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Pages backwards through history 30 messages at a time. For a channel of 90 messages, three
     * calls return messages 61–90, 31–60 and 1–30, each in oldest-first order. The channel is
     * fetched on every call but only used when the query for the URL is first created.
     */
    public void loadPreviousMessages(String channelUrl, final MessagesLoadedHandler handler) {
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler(){
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException ex) {
                if(ex != null) {
                    if(handler != null) {
                        handler.onError(ex);
                    }
                    return;
                }

                PreviousMessageListQuery query = null;

                // Reuse the query per channel so each call loads the next page
                if(_messageListQueryByChannelUrl.containsKey(channelUrl)) {
                    query = _messageListQueryByChannelUrl.get(channelUrl);
                } else {
                    PreviousMessageListQueryParams params = new PreviousMessageListQueryParams();
                    params.setLimit(30);
                    params.setReverse(false);

                    query = groupChannel.createPreviousMessageListQuery(params);

                    // Kept until removeChannel or clear, so paging continues across calls for the
                    // same URL.
                    _messageListQueryByChannelUrl.put(channelUrl, query);
                }

                query.load(new BaseMessagesHandler() {
                    @Override
                    public void onResult(List<BaseMessage> list, SendbirdException ex) {
                        if (ex != null) {
                            if (handler != null) {
                                handler.onError(ex);
                                return;
                            }
                        } else {
                            String jsonStr = ChatUtils.parseMessages(list);

                            if(handler != null) {
                               handler.onMessagesLoaded(jsonStr);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a message with an empty data field by delegating to the five-argument overload.
     */
    public void sendMessage(
        String channelUrl,
        String message,
        String messageType,
        final MessageSentHandler handler
    ) {
        sendMessage(channelUrl, message, "", messageType, handler);
    }

    /**
     * Fetches the channel, notes when it was last active, then sends a user message with the given
     * text, custom type and data. The handler receives the sent message as JSON, plus that earlier
     * time and the new message's creation time, so it can compare the channel's previous activity
     * with this send.
     */
    public void sendMessage(
        String channelUrl,
        String message,
        String data,
        String messageType,
        final MessageSentHandler handler
    ) {
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException ex) {
                if (ex != null) {
                    if (handler != null) {
                        handler.onError(ex);
                    }
                    return;
                }

                // Read before sending, so it reflects the channel as it was before this message. A
                // channel with no messages yet gives its creation time instead.
                long lastMessageTs = groupChannel.getLastMessage() != null ? groupChannel.getLastMessage().getCreatedAt() : groupChannel.getCreatedAt();

                // The list is built empty and nothing adds to it, so although the mention type is
                // USERS, no user is mentioned.
                List<String> mentionUserIds = new ArrayList<>();

                UserMessageCreateParams params = new UserMessageCreateParams();
                params.setMessage(message);
                params.setCustomType(messageType);
                params.setData(data);
                params.setMentionType(MentionType.USERS);
                params.setMentionedUserIds(mentionUserIds);
                // Push delivery follows the SDK's default option rather than forcing or
                // suppressing notifications.
                params.setPushNotificationDeliveryOption(PushNotificationDeliveryOption.DEFAULT);

                groupChannel.sendUserMessage(params, new UserMessageHandler() {
                    @Override
                    public void onResult(UserMessage userMessage, SendbirdException ex) {
                        if (ex != null) {
                            if (handler != null) {
                                handler.onError(ex);
                                return;
                            }
                        } else {
                            // The server-assigned creation time of the new message becomes
                            // newLastMessageTs in the handler call.
                            long createdAt = userMessage.getCreatedAt();

                            String jsonStr = ChatUtils.parseMessage(userMessage).toString();

                            if(handler != null) {
                                handler.onMessageSent(jsonStr, lastMessageTs, createdAt);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces only the data field of an existing user message; the text and custom type are left
     * as they were. messageId arrives as a decimal string. Long.parseLong throws
     * NumberFormatException for non-numeric input inside the fetch callback, and no handler method
     * is called in that case.
     */
    public void updateMessage(
        String channelUrl,
        String messageId,
        String newData,
        final MessageUpdatedHandler handler
    ) {
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException ex) {
                if (ex != null) {
                    if (handler != null) {
                        handler.onError(ex);
                    }
                    return;
                }

                UserMessageUpdateParams params = new UserMessageUpdateParams();
                params.setData(newData);

                groupChannel.updateUserMessage(Long.parseLong(messageId), params, new UserMessageHandler() {
                    @Override
                    public void onResult(UserMessage userMessage, SendbirdException ex) {
                        if (ex != null) {
                            if (handler != null) {
                                handler.onError(ex);
                                return;
                            }
                        } else {
                            String jsonStr = ChatUtils.parseMessage(userMessage).toString();

                            if(handler != null) {
                                handler.onMessageUpdated(jsonStr);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports a message in three chained steps: fetch the channel, fetch the message by id using
     * that channel's type, then file a report with the given description. If the message lookup
     * returns null without an error, no report is filed and the handler is not called.
     */
    public void reportMessage(
        final String channelUrl,
        String messageId,
        final String description,
        final ReportMessageHandler handler
    ) {
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException ex) {
                if (ex != null) {
                    if (handler != null) {
                        handler.onError(ex);
                        return;
                    }
                } else if (groupChannel != null) {
                    // The retrieval needs the channel URL, channel type and numeric message id;
                    // the type comes from the fetched channel, so it matches the group channel.
                    MessageRetrievalParams params = new MessageRetrievalParams(channelUrl, groupChannel.getChannelType(), Long.parseLong(messageId));

                    BaseMessage.getMessage(params, new BaseMessageHandler() {
                        @Override
                        public void onResult(BaseMessage baseMessage, SendbirdException ex) {
                            if (ex != null) {
                                if (handler != null) {
                                    handler.onError(ex);
                                    return;
                                }
                            } else {
                                if (baseMessage != null) {
                                    // The category is fixed to SUSPICIOUS; the caller only
                                    // supplies the description text.
                                    groupChannel.reportMessage(baseMessage, ReportCategory.SUSPICIOUS, description, new CompletionHandler() {
                                        @Override
                                        public void onResult(SendbirdException ex) {
                                            // The null handler is checked once here, since both
                                            // outcomes below need it.
                                            if (handler == null) return;

                                            if (ex != null) {
                                                handler.onError(ex);
                                                return;
                                            }

                                            handler.onReportSent();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Bans a user from a channel fetched by URL, so no cache entry is needed. The ban lasts 24 *
     * 3600 = 86400 seconds, one day, and has an empty description. On success, the channel URL and
     * user id are reported.
     */
    public void banUser(String channelUrl, final String userId, final BanUserHandler handler) {
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException ex) {
                if (ex != null) {
                    if (handler != null) {
                        handler.onError(ex);
                    }

                    return;
                }

                groupChannel.banUser(userId, "", 24 * 3600, new CompletionHandler() {
                    @Override
                    public void onResult(SendbirdException ex) {
                        if (ex != null) {
                            if (handler != null) {
                                handler.onError(ex);
                                return;
                            }
                        } else {
                            if(handler != null) {
                                handler.onUserBanned(channelUrl, userId);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Lifts a ban on a cached channel. Unlike banUser, it depends on the cache, so a URL not
     * loaded yet does nothing and reports nothing.
     */
    public void unbanUser(String channelUrl, final String userId, final UnbanUserHandler handler) {
        GroupChannel channel = getChannelByUrl(channelUrl);

        if(channel != null) {
            channel.unbanUser(userId, new CompletionHandler() {
                @Override
                public void onResult(SendbirdException ex) {
                    if(ex != null) {
                        if(handler != null) {
                            handler.onError(ex);
                            return;
                        }
                    } else {
                        if(handler != null) {
                            handler.onUserUnbanned(channelUrl, userId);
                        }
                    }
                }
            });
        }
    }

    /**
     * Makes the user an operator of the cached channel. A one-element list is built because
     * addOperators takes a list. The call returns silently when the channel is not cached.
     */
    public void makeModerator(String channelUrl, final String userId, final ModUserHandler handler) {
        GroupChannel channel = getChannelByUrl(channelUrl);

        if(channel == null) return;

        List<String> userIds = new ArrayList<>();
        userIds.add(userId);

        channel.addOperators(userIds, new CompletionHandler() {
            @Override
            public void onResult(SendbirdException ex) {
                if(ex != null) {
                    if(handler != null) {
                        handler.onError(ex);
                        return;
                    }
                } else {
                    if(handler != null) {
                        handler.onUserModed(channelUrl, userId);
                    }
                }
            }
        });
    }

    /**
     * Mirror of makeModerator: removeOperators takes the same one-element list, and an uncached
     * URL returns silently.
     */
    public void revokeModerator(String channelUrl, final String userId, final UnmodUserHandler handler) {
        GroupChannel channel = getChannelByUrl(channelUrl);

        if(channel == null) return;

        List<String> userIds = new ArrayList<>();
        userIds.add(userId);

        channel.removeOperators(userIds, new CompletionHandler() {
            @Override
            public void onResult(SendbirdException ex) {
                if(ex != null) {
                    if(handler != null) {
                        handler.onError(ex);
                        return;
                    }
                } else {
                    if(handler != null) {
                        handler.onUserUnmoded(channelUrl, userId);
                    }
                }
            }
        });
    }

    /**
     * Asks the server whether the current user is muted in the channel fetched by URL. The mute
     * flag, description, start and end times, and remaining duration are passed as JSON, together
     * with the channel URL.
     */
    public void getMutedInfo(String channelUrl, final MutedInfoHandler handler) {
        GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
            @Override
            public void onResult(GroupChannel groupChannel, SendbirdException ex) {
                if (ex != null) {
                    if (handler != null) {
                        handler.onError(ex);
                    }

                    return;
                }

                groupChannel.getMyMutedInfo(new MyMutedInfoHandler() {
                    @Override
                    public void onResult(boolean isMuted, String description, long startAt, long endAt, long remainingDuration, SendbirdException ex) {
                        if (ex != null) {
                            if (handler != null) {
                                handler.onError(ex);
                                return;
                            }
                        } else {
                            // All five SDK values go to ChatUtils.parseMuteInfo unchanged and are
                            // serialized with toString().
                            String jsonStr = ChatUtils.parseMuteInfo(isMuted, description, startAt, endAt, remainingDuration).toString();

                            if(handler != null) {
                                handler.onGetMutedInfo(channelUrl, jsonStr);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Mutes a user in a cached channel with the given reason. duration goes unchanged to the SDK's
     * muteUser as its seconds argument. An uncached URL does nothing and reports nothing.
     */
    public void muteUser(String channelUrl, final String userId, String reason, final int duration, final MuteUserHandler handler) {
        final GroupChannel channel = getChannelByUrl(channelUrl);

        if(channel != null) {
            channel.muteUser(userId, reason, duration, new CompletionHandler() {
                @Override
                public void onResult(SendbirdException ex) {
                    if(ex != null) {
                        if(handler != null) {
                            handler.onError(ex);
                            return;
                        }
                    } else {
                        if(handler != null) {
                            handler.onUserMuted(channelUrl, userId);
                        }
                    }
                }
            });
        }
    }

    /**
     * Unmutes a user in a cached channel; for an uncached URL no request is made and no handler
     * method runs.
     */
    public void unmuteUser(String channelUrl, final String userId, final UnmuteUserHandler handler) {
        GroupChannel channel = getChannelByUrl(channelUrl);

        if(channel != null) {
            channel.unmuteUser(userId, new CompletionHandler() {
                @Override
                public void onResult(SendbirdException ex) {
                    if(ex != null) {
                        if(handler != null) {
                            handler.onError(ex);
                            return;
                        }
                    } else {
                        if(handler != null) {
                            handler.onUserUnmuted(channelUrl, userId);
                        }
                    }
                }
            });
        }
    }

    /**
     * Drops everything kept for the URL: the cached channel and its message, member and
     * muted-member paging queries. A later load for the same URL therefore starts again from the
     * first page. The selected channel and the channel-list query are not changed.
     */
    private void removeChannel(String channelUrl) {
        if(_channelsByUrl.containsKey(channelUrl)) _channelsByUrl.remove(channelUrl);

        if(_messageListQueryByChannelUrl.containsKey(channelUrl)) _messageListQueryByChannelUrl.remove(channelUrl);

        if(_memberListQueryByChannelUrl.containsKey(channelUrl)) _memberListQueryByChannelUrl.remove(channelUrl);

        _mutedMemberListQueryByChannelUrl.remove(channelUrl);
    }

    /**
     * Receives a JSON channel list. The list loads call neither method when their result arrives
     * while the manager is uninitialized.
     */
    public interface ChannelsLoadedHandler
    {
        void onChannelsLoaded(String channelsJsonStr);
        void onError(SendbirdException ex);
    }

    public interface ChannelCreatedHandler
    {
        /**
         * Receives the created or reused channel as JSON, from both createChannel and
         * createWhisperChannel.
         */
        void onChannelCreated(String channelJsonStr);
        void onError(SendbirdException ex);
    }

    public interface UpdateChannelHandler
    {
        void onChannelChanged(String channelJsonStr);
        void onError(SendbirdException ex);
    }

    public interface ChannelGetMembersHandler
    {
        /**
         * Receives one page of members as JSON; when a stored query has no further page,
         * getMembers calls nothing at all.
         */
        void onGetMembers(String membersJsonStr);
        void onError(SendbirdException ex);
    }

    public interface JoinChannelHandler
    {
        void onJoinedToChannel(String channelJsonStr);
        void onError(SendbirdException ex);
    }

   public interface InviteMembersHandler
   {
       /**
        * Receives the invited ids serialized from the caller's array, not from the server's reply.
        */
       void onInviteMembers(String userIdsStr);
       void onError(SendbirdException ex);
   }

   public interface ChannelLeaveHandler
   {
       /**
        * Receives the same URL string the caller passed to leaveChannel.
        */
       void onChannelLeft(String channelUrl);
       void onError(SendbirdException ex);
   }

   public interface ChannelHideHandler
   {
        /**
         * Receives the caller's URL once the hide succeeds and the local state has been removed.
         */
        void onChannelHidden(String channelUrl);
        void onError(SendbirdException ex);
   }

   public interface ChannelDeleteHandler
   {
       /**
        * Receives the caller's URL once the delete succeeds and the local state has been removed.
        */
       void onChannelDeleted(String channelUrl);
       void onError(SendbirdException ex);
   }

   public interface KickMemberHandler
   {
       void onMemberKicked();
       void onError(SendbirdException ex);
   }

    public interface ChannelsFoundHandler
    {
        /**
         * name echoes the search text passed to findGroupChannelByName.
         */
        void onChannelsFound(String name, String channelsJsonStr);
        void onError(SendbirdException ex);
    }

    public interface MessagesLoadedHandler
    {
        /**
         * Used by both loadMessages and loadPreviousMessages; each call delivers one page of up to
         * 30 messages, oldest first.
         */
        void onMessagesLoaded(String messagesJsonStr);
        void onError(SendbirdException ex);
    }

    public interface MessageSentHandler
    {
        /**
         * currLastMessageTs is the channel's last-message time, or its creation time, from before
         * the send. newLastMessageTs is the sent message's creation time. Both come straight from
         * the SDK's getCreatedAt values.
         */
        void onMessageSent(String jsonStr, long currLastMessageTs, long newLastMessageTs);
        void onError(SendbirdException ex);
    }

    public interface MessageUpdatedHandler
    {
        void onMessageUpdated(String jsonStr);
        void onError(SendbirdException ex);
    }

    public interface ReportMessageHandler
    {
        /**
         * Called only after the server accepts the report, never when the message lookup returns
         * null.
         */
        void onReportSent();
        void onError(SendbirdException ex);
    }

    public interface BanUserHandler
    {
        /**
         * Receives the channel URL and user id given to banUser.
         */
        void onUserBanned(String channelUrl, String userId);
        void onError(SendbirdException ex);
    }

    public interface UnbanUserHandler
    {
        void onUserUnbanned(String channelUrl, String userId);
        void onError(SendbirdException ex);
    }

    public interface ModUserHandler
    {
        void onUserModed(String channelUrl, String userId);
        void onError(SendbirdException ex);
    }

    public interface UnmodUserHandler
    {
        void onUserUnmoded(String channelUrl, String userId);
        void onError(SendbirdException ex);
    }

    public interface MutedInfoHandler
    {
        /**
         * mutedInfoJsonStr is the JSON built by ChatUtils.parseMuteInfo from the SDK's muted-info
         * values for the current user.
         */
        void onGetMutedInfo(String channelUrl, String mutedInfoJsonStr);
        void onError(SendbirdException ex);
    }

    public interface MuteUserHandler
    {
        /**
         * Receives the channel URL and user id given to muteUser once the server accepts the mute.
         */
        void onUserMuted(String channelUrl, String userId);
        void onError(SendbirdException ex);
    }

    public interface UnmuteUserHandler
    {
        void onUserUnmuted(String channelUrl, String userId);
        void onError(SendbirdException ex);
    }
}
