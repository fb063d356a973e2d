/*
 * Wraps Sendbird group-channel calls for the chat layer and turns each SDK result into a string,
 * which it hands to one of the handler interfaces declared at the end of the class. A TreeMap
 * cache of channels keyed by URL is filled from list, create and join results. Rename, member,
 * invite, leave, hide, delete, mark-read, unban, moderator and mute calls start from that cache,
 * and they only log or return when the URL is absent. Message, ban, join and mute-info calls fetch
 * the channel from the server by URL on every call. Paging queries for channel lists, members and
 * older messages are stored so repeated calls continue from the last page, and removeChannel and
 * clear discard them. Every handler call is guarded by a null check.
 */
package org.cocos2dx.cpp.Chat;

import com.sendbird.android.SendbirdChat;
import com.sendbird.android.channel.GroupChannel;
import com.sendbird.android.channel.query.GroupChannelListQuery;
import com.sendbird.android.channel.query.GroupChannelListQueryOrder;
import com.sendbird.android.channel.query.MembershipFilter;
import com.sendbird.android.exception.SendbirdException;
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
 * All state lives in instance fields, so the same instance must be reused for paging cursors and
 * the channel cache to carry over between calls. Results come back on SDK callbacks after the
 * public method has already returned.
 */
public class ChannelManager {

    /**
     * Entries are only added by listing, creating or joining, and only removed by removeChannel or
     * clear.
     */
    private Map<String, GroupChannel> _channelsByUrl = new TreeMap<>();
    /**
     * Previous-message cursor per channel URL. It is created on the first loadPreviousMessages
     * call for that URL and reused afterwards, so each later call reads the next older page.
     * loadMessages never reads or writes it.
     */
    private Map<String, PreviousMessageListQuery> _messageListQueryByChannelUrl = new TreeMap<>();
    /**
     * Member-list cursor per channel URL. The private getMembers creates it on the first call and
     * advances it afterwards. The muted filter of that first call fixes the query for the URL, so
     * a later call with a different filter keeps advancing the stored query and builds no new one.
     */
    private Map<String, MemberListQuery> _memberListQueryByChannelUrl = new TreeMap<>();
    /**
     * Assigned only inside selectChannel's callback after a successful fetch. It is read through
     * getSelectedChannel and reset to null by clear.
     */
    private GroupChannel selectedChannel = null;
    /**
     * Paging cursor for getChannelsList. It is built on the first call and kept until clear, so
     * each call returns the next page of up to 20 channels.
     */
    private GroupChannelListQuery channelListQuery = null;

    /**
     * Resets every cache and cursor, so the next getChannelsList starts again from the newest
     * channels. Until a list, create or join call refills the cache, every cache-based method only
     * logs or does nothing.
     */
    public void clear() {
      _messageListQueryByChannelUrl.clear();
      _memberListQueryByChannelUrl.clear();
      selectedChannel = null;
      channelListQuery = null;

      if(_channelsByUrl!=null) _channelsByUrl.clear();
    }

    /**
     * Returns null for URLs never listed, created or joined.
     * Every method that starts from this lookup does nothing remote for such a URL.
     */
    public GroupChannel getChannelByUrl(String url) {
      // The null check matches the list callbacks, which re-create the map if it is null. Every
      // cache-based method in this class goes through this lookup.
      if(_channelsByUrl != null && _channelsByUrl.containsKey(url)) {
        return _channelsByUrl.get(url);
      } else {
        return null;
      }
    }

    /// ##############################################
    /// CHANNELS
    /// ##############################################

    // Fetch Main Channels
    public void getMainChannels(final ChannelsLoadedHandler handler) {
      // Only channels whose custom type is one of these three strings are listed here. The
      // publicGroup, privateGroup and whisper types are left to getChannelsList and
      // getLatestChannels.
      List<String> customTypes = new ArrayList<>();
      customTypes.add("realmGroup");
      customTypes.add("clanGroup");
      customTypes.add("clanLogGroup");

      GroupChannelListQueryParams params = new GroupChannelListQueryParams();
      params.setIncludeEmpty(true);
      params.setCustomTypesFilter(customTypes);
      // One page of at most 100 channels, ordered by most recent message. A new query is built on
      // every call, so this method always returns that first page and never a later one.
      params.setLimit(100);
      params.setOrder(GroupChannelListQueryOrder.LATEST_LAST_MESSAGE);

      // The query object is not stored. next() requests the first page, and the items arrive in
      // the callback below.
      GroupChannel.createMyGroupChannelListQuery(params)
              .next(new GroupChannelsCallbackHandler() {
                @Override
                public void onResult(List<GroupChannel> items, SendbirdException e) {
                  if(e!=null && handler!=null) { handler.onError(e); return; }

                  if(_channelsByUrl ==null) {
                    _channelsByUrl = new TreeMap<>();
                  }

                  // Every returned channel is stored under its URL. An entry that is already
                  // cached is replaced by the object from this page.
                  for(GroupChannel ch : items) {
                    _channelsByUrl.put(ch.getUrl(), ch);
                  }

                  // The full item list is serialized here. Unlike the other two list methods, no
                  // whisper filtering is applied.
                  String channels = ChatUtils.parseChannelList(items);
                  if(handler!=null) handler.onChannelsLoaded(channels);
                }
              });
    }

    // Fetch Channels
    public void getChannelsList(final ChannelsLoadedHandler handler) {
      // Reusing the stored query makes repeated calls page forward. Calling clear makes the next
      // call start again from the newest channels.
      if(channelListQuery == null) {
        List<String> customTypes = new ArrayList<>();
        customTypes.add("publicGroup");
        customTypes.add("privateGroup");
        customTypes.add("whisper");

        GroupChannelListQueryParams params = new GroupChannelListQueryParams();
        params.setIncludeEmpty(true);
        params.setCustomTypesFilter(customTypes);
        // Page size of 20. For example, the first call covers channels 1 to 20 by latest message,
        // and the second call covers 21 to 40.
        params.setLimit(20);
        params.setOrder(GroupChannelListQueryOrder.LATEST_LAST_MESSAGE);

        channelListQuery = GroupChannel.createMyGroupChannelListQuery(params);
      }

      channelListQuery.next(new GroupChannelsCallbackHandler() {
            @Override
            public void onResult(List<GroupChannel> items, SendbirdException e) {
              if(e!=null && handler!=null) { handler.onError(e); return; }

              if(_channelsByUrl ==null) {
                _channelsByUrl = new TreeMap<>();
              }

              List<GroupChannel> visibleChannels = new ArrayList<>();

              for(GroupChannel ch : items) {
                // A whisper channel with one member or none is reported to
                // ChatApi.onHideWhisperChannel and hidden for the current user, and it is neither
                // listed nor cached. For example, a whisper channel with a member count of 1 is
                // skipped, while a publicGroup channel with 1 member is kept because the type
                // check fails first.
                if(ch.getCustomType().equals("whisper") && ch.getMemberCount() <= 1) {
                  ChatApi.onHideWhisperChannel(ch.getUrl());
                  ch.hide(null); // Hide Whisper Channel, if there is no second member in it.
                  continue;
                }

                visibleChannels.add(ch);
                _channelsByUrl.put(ch.getUrl(), ch);
              }

              // Only the channels that were kept are serialized. A page can therefore hold fewer
              // than 20 entries even when more channels exist on later pages.
              String channels = ChatUtils.parseChannelList(visibleChannels);
              if(handler!=null) handler.onChannelsLoaded(channels);
            }
          });
    }

    // Fetch Latest Channels
    public void getLatestChannels(final ChannelsLoadedHandler handler) {
      // Uses the same type filter and whisper hiding as getChannelsList. It builds a new query of
      // 15 on every call, so it always returns the newest page and leaves channelListQuery where
      // it was.
      List<String> customTypes = new ArrayList<>();
      customTypes.add("publicGroup");
      customTypes.add("privateGroup");
      customTypes.add("whisper");

      GroupChannelListQueryParams params = new GroupChannelListQueryParams();
      params.setIncludeEmpty(true);
      params.setCustomTypesFilter(customTypes);
      params.setLimit(15);
      params.setOrder(GroupChannelListQueryOrder.LATEST_LAST_MESSAGE);

      GroupChannel.createMyGroupChannelListQuery(params).next(new GroupChannelsCallbackHandler() {
        @Override
        public void onResult(List<GroupChannel> items, SendbirdException e) {
          // On error the handler gets onError, and the cache is left as it was.
          if(e!=null && handler!=null) { handler.onError(e); return; }

          if(_channelsByUrl ==null) {
            _channelsByUrl = new TreeMap<>();
          }

          List<GroupChannel> visibleChannels = new ArrayList<>();

          for(GroupChannel ch : items) {
            if(ch.getCustomType().equals("whisper") && ch.getMemberCount() <= 1) {
              ChatApi.onHideWhisperChannel(ch.getUrl());
              ch.hide(null); // Hide Whisper Channel, if there is no second member in it.
              continue;
            }

            visibleChannels.add(ch);
            _channelsByUrl.put(ch.getUrl(), ch);
          }

          String channels = ChatUtils.parseChannelList(visibleChannels);
          if(handler!=null) handler.onChannelsLoaded(channels);
        }
      });
    }


    // Create New Channel
    public void createChannel(final String channelName, final String channelType, final ChannelCreatedHandler handler) {
      List<String> operatorIds = new ArrayList<>();
      // The current user becomes the only operator of the new channel. getCurrentUser() is
      // dereferenced here, so this must run while a user is connected.
      operatorIds.add(SendbirdChat.getCurrentUser().getUserId());

      GroupChannelCreateParams params = new GroupChannelCreateParams();
      // A public, non-distinct super channel, so every call creates a new channel even when the
      // name and type repeat. channelType becomes the custom type, and getChannelsList or
      // getMainChannels list the channel only if that type is in their filters.
      params.setPublic(true);
      params.setEphemeral(false);
      params.setDistinct(false);
      params.setSuper(true);
      params.setOperatorUserIds(operatorIds);
      params.setName(channelName);
      params.setCustomType(channelType);

      GroupChannel.createChannel(params, new GroupChannelCallbackHandler() {
        @Override public void onResult(GroupChannel channel, SendbirdException e) {
          if(e!=null && handler!=null) { handler.onError(e); return; }

          // The channel is stored only when its URL is not cached yet. An existing entry keeps its
          // object.
          if(!_channelsByUrl.containsKey(channel.getUrl())) {
            _channelsByUrl.put(channel.getUrl(), channel); // Save created Channel.
          }

          // Return parsed channel
          String response = ChatUtils.parseChannel(channel).toString();
          if(handler!=null) handler.onChannelCreated(response);
        }
      });
    }

    // Create New Whisper Channel
    public void createWhisperChannel(final String channelName, final String myId, final String userId, final ChannelCreatedHandler handler) {
      // myId must be the caller's own user id. Both ids become members when the channel is
      // created.
      List<String> userIds = new ArrayList<>();
      userIds.add(myId);
      userIds.add(userId);


      GroupChannelCreateParams params = new GroupChannelCreateParams();
      params.setPublic(false);
      params.setEphemeral(false);
      // Distinct means that creating a channel with the same two users returns the existing
      // channel instead of a new one. That is why the put below is guarded: the returned channel
      // may already be cached.
      params.setDistinct(true);
      params.setSuper(false);
      params.setName(channelName);
      // The whisper custom type puts this channel under the single-member hiding rule in
      // getChannelsList and getLatestChannels once the other user leaves.
      params.setCustomType("whisper");
      params.setUserIds(userIds);

      GroupChannel.createChannel(params, new GroupChannelCallbackHandler() {
        @Override public void onResult(GroupChannel channel, SendbirdException e) {
          if(e!=null && handler!=null) { handler.onError(e); return; }

          if(!_channelsByUrl.containsKey(channel.getUrl())) {
            _channelsByUrl.put(channel.getUrl(), channel); // Save created Channel.
          }

          // Return parsed channel
          String response = ChatUtils.parseChannel(channel).toString();
          if(handler!=null) handler.onChannelCreated(response);
        }
      });

    }

    // Update Channel Name
    public void renameChannel(final String channelUrl, final String channelName, final UpdateChannelHandler handler) {
      // The channel must already be in the cache. If it is not, this method only writes a log line
      // and the handler is never called.
      GroupChannel channel = getChannelByUrl(channelUrl);
      if(channel != null) {
        GroupChannelUpdateParams params = new GroupChannelUpdateParams();
        params.setName(channelName);

        // The callback's channel parameter shadows the outer variable. The response is built from
        // the updated channel that the server returns.
        channel.updateChannel(params, new GroupChannelCallbackHandler() {
          @Override
          public void onResult(GroupChannel channel, SendbirdException e) {
            if(e!=null) {
              // The return runs whether or not a handler is set, so nothing is parsed after a
              // failure.
              if(handler!=null) handler.onError(e); return;
            }

            String response = ChatUtils.parseChannel(channel).toString();
            if(handler!=null) handler.onChannelChanged(response);
          }
        });

      } else {
        ChatApi.log(
            "ChannelManager -> renameChannel() Error "
                + "| Channel is null "
                + "| Url: " +  channelUrl
        );
      }
    }

    /**
     * Fetches the channel from the server. It neither reads nor writes the cache and has no
     * handler, so a failed fetch leaves the previous selection unchanged without any report.
     */
    public void selectChannel(String url) {
      GroupChannel.getChannel(url, new GroupChannelCallbackHandler() {
        @Override
        public void onResult(GroupChannel channel, SendbirdException e) {
          if(e!= null) return;

          // selectedChannel is assigned before refresh completes. getSelectedChannel can therefore
          // return the fetched object while its refresh is still running.
          selectedChannel = channel;
          // The refresh result, including any error, is ignored.
          selectedChannel.refresh(new CompletionHandler() {
            @Override
            public void onResult(SendbirdException e) {

            }
          });
        }
      });
    }
    /// ##############################################
    /// END CHANNELS
    /// ##############################################

    /// #############################################
    /// .::CHANNEL MEMBERS::.
    /// #############################################

    public void getMembers(final String channelUrl, final ChannelGetMembersHandler handler) {
      // Members of every mute state, with operators listed first.
      getMembers(channelUrl, MutedMemberFilter.ALL, handler);
    }

    public void getMutedMembers(final String channelUrl, final ChannelGetMembersHandler handler) {
      // Only muted members, in the SDK's default order.
      getMembers(channelUrl, MutedMemberFilter.MUTED, handler);
    }
    
    private void getMembers(final String channelUrl, final MutedMemberFilter mutedMemberFilter, final ChannelGetMembersHandler handler) {
      // The channel must be cached. If it is not, this method only writes a log line and the
      // handler is never called.
      GroupChannel channel = getChannelByUrl(channelUrl);
      if(channel != null) {
        MemberListQueryParams params = new MemberListQueryParams();
        params.setLimit(100);

        // The operator-first ordering is set only for the full member list. The muted-only list
        // keeps the default order.
        if(mutedMemberFilter == MutedMemberFilter.ALL) {
          params.setOrder(MemberListQuery.Order.OPERATOR_THEN_MEMBER_ALPHABETICAL); // Order Set by Operators first, than - Members.
        }

        params.setMutedMemberFilter(mutedMemberFilter);

        // Once a query is stored for this URL, the params built above are ignored. When the stored
        // query has no further pages, nothing is requested and the handler gets no callback. For
        // example, with 250 members the calls return 100, 100 and 50 members, and after that they
        // return nothing.
        if(_memberListQueryByChannelUrl.containsKey(channelUrl)) {
          MemberListQuery memberListQuery = _memberListQueryByChannelUrl.get(channelUrl);

          if(memberListQuery.getHasNext()) {
            loadMoreMembers(memberListQuery, handler);
          }
        } else {
          MemberListQuery memberListQuery = channel.createMemberListQuery(params);

          // The query is stored before its first page is loaded, so the next call reuses it as the
          // cursor.
          _memberListQueryByChannelUrl.put(channelUrl, memberListQuery);
          loadMoreMembers(memberListQuery, handler);
        }
      } else {
        ChatApi.log(
            "ChannelManager -> getMembers() Error "
                + "| Channel is null "
                + "| Url: " +  channelUrl
        );
      }
    }

    /**
     * Always builds a new query and returns the first 100 members, operators first. It leaves the
     * stored cursor alone, so it can re-read the list after changes without disturbing getMembers
     * paging.
     */
    public void updateMembers(final String channelUrl, final ChannelGetMembersHandler handler) {
      GroupChannel channel = getChannelByUrl(channelUrl);
      if(channel != null) {
        MemberListQueryParams params = new MemberListQueryParams();
        params.setLimit(100);
        params.setOrder(MemberListQuery.Order.OPERATOR_THEN_MEMBER_ALPHABETICAL); // Order Set by Operators first, than - Members.

        MemberListQuery memberListQuery = channel.createMemberListQuery(params); // Getting all Members.
        loadMoreMembers(memberListQuery, handler);
      } else {
        ChatApi.log(
            "ChannelManager -> updateMembers() Error "
                + "| Channel is null "
                + "| Url: " +  channelUrl
        );
      }
    }

    /**
     * Requests one page from the given query and serializes it with ChatUtils.getMemberList. Each
     * call advances the query by one page.
     */
    private void loadMoreMembers(MemberListQuery listQuery, final ChannelGetMembersHandler handler) {
      listQuery.next(new MembersHandler() {
        @Override
        public void onResult(List<Member> members, SendbirdException e) {
          if(e != null) {
            if(handler!=null) handler.onError(e);
            return;
          }

          String response = ChatUtils.getMemberList(members);
          if(handler!=null) handler.onGetMembers(response);
        }
      });
    }

    public void joinChannel(final String channelUrl, final JoinChannelHandler handler) {
      // The channel is fetched from the server and not from the cache. This works for URLs that
      // were never listed, such as search results, and join then caches them.
      GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
        @Override
        public void onResult(GroupChannel channel, SendbirdException e) {
          if(e!=null) {
            if(handler != null) handler.onError(e);
            return;
          }

          // The channel is cached only after the join succeeds, so a failed join leaves the cache
          // unchanged.
          channel.join(new CompletionHandler() {
            @Override
            public void onResult(SendbirdException e) {
              if(e!=null) {
                if(handler != null) handler.onError(e);
                return;
              }

              if(!_channelsByUrl.containsKey(channel.getUrl())) {
                _channelsByUrl.put(channel.getUrl(), channel);
              }

              String response = ChatUtils.parseChannel(channel).toString();
              if(handler != null) {
                handler.onJoinedToChannel(response);
              }
            }
          });
        }
      });
    }

    public void inviteMembers(final String channelUrl, final String[] userIds, final InviteMembersHandler handler) {
      // The channel must be cached. If it is not, nothing is logged and the handler gets no
      // callback.
      GroupChannel channel = getChannelByUrl(channelUrl);
      if(channel != null) {
        List<String> userList = new ArrayList<>();
        // The array is copied into an ArrayList because invite takes a List.
        userList.addAll(Arrays.asList(userIds));

        channel.invite(userList, new CompletionHandler() {
          @Override
          public void onResult(SendbirdException e) {
            if(e!= null && handler!= null)  {
              handler.onError(e); return;
            }

            if(handler!=null) {
              // The response is built from the ids that were requested. It is not a list the
              // server returned.
              String response = ChatUtils.getUidsList(userIds);
              handler.onInviteMembers(response);
            }

          }
        });
      }
    }

    public void leaveChannel(final String channelUrl, final ChannelLeaveHandler handler) {
      // Cache lookup. An unknown URL only writes a log line.
      final GroupChannel channel = getChannelByUrl(channelUrl);
      if(channel != null) {
        channel.leave(new CompletionHandler() {
          @Override
          public void onResult(SendbirdException e) {
            if(e!= null && handler!=null) {
              handler.onError(e);
              return;
            }

            // A successful leave removes the channel and both of its paging cursors. A later join
            // therefore starts member and message paging again from the beginning.
            removeChannel(channel.getUrl());
            if(handler!=null) {
              // The handler receives the URL the caller passed in.
              handler.onChannelLeft(channelUrl);
            }
          }
        });
      } else {
        ChatApi.log("ChannelManager -> leaveChannel() Error "
            + "| Channel is null "
            + "| Url: " +  channelUrl);
      }
    }

    public void hideChannel(final String channelUrl, final ChannelHideHandler handler) {
      final GroupChannel channel = getChannelByUrl(channelUrl);
      if(channel != null) {
        // The false and true flags keep earlier messages and let the channel come back for this
        // user when a new message arrives.
        channel.hide(false, true,  new CompletionHandler() {
          @Override
          public void onResult(SendbirdException e) {
            if(e!= null && handler!=null) {
              handler.onError(e);
              return;
            }

            // The channel is dropped from the local cache even though the server only hid it. A
            // later list call can return it again if it becomes unhidden.
            removeChannel(channel.getUrl());
            if(handler!=null) {
              handler.onChannelHidden(channelUrl);
            }
          }
        });
      } else {
        ChatApi.log("ChannelManager -> hideChannel() Error "
            + "| Channel is null "
            + "| Url: " +  channelUrl);
      }
    }

    public void deleteChannel(final String channelUrl, final ChannelDeleteHandler handler) {
      // Cache lookup. An unknown URL only writes a log line, and the handler is not called.
      final GroupChannel channel = getChannelByUrl(channelUrl);
      if(channel != null) {
        channel.delete(new CompletionHandler() {
          @Override
          public void onResult(SendbirdException e) {
            if(e!= null && handler!=null) {
              handler.onError(e);
              return;
            }

            // After the server deletes the channel, the local entry and its cursors are removed in
            // the same way as after leaving.
            removeChannel(channel.getUrl());
            if(handler!=null) {
              handler.onChannelDeleted(channelUrl);
            }
          }
        });
      } else {
        ChatApi.log(
            "ChannelManager -> deleteChannel() Error "
                + "| Channel is null "
                + "| Url: " +  channelUrl
        );
      }
    }

    public void markAsRead(final String channelUrl) {
      // Cache lookup. An unknown URL is skipped without a log line.
      final GroupChannel channel = getChannelByUrl(channelUrl);
      if(channel != null) {
           // The result, including any error, is ignored.
           channel.markAsRead(new CompletionHandler() {
             @Override
             public void onResult(SendbirdException e) {

            }
          });
      }
    }

    /**
     * Returns null until the fetch in selectChannel has finished, and again after clear.
     */
    public GroupChannel getSelectedChannel() { return selectedChannel; }

    /// #############################################
    /// .::END CHANNEL MEMBERS::.
    /// #############################################

    /// #############################################
    /// .::CHANNEL SEARCH::.
    /// #############################################

    public void findGroupChannelByName(final String channelName, final ChannelsFoundHandler handler) {
      // Searches public channels whose name contains channelName, whatever the user's membership.
      // A new query is built on every call, so only its first page is returned. The results are
      // not cached; joinChannel fetches by URL and can be used with them.
      PublicGroupChannelListQueryParams params = new PublicGroupChannelListQueryParams();
      params.setIncludeEmpty(true);
      params.setMembershipFilter(MembershipFilter.ALL);
      params.setChannelNameContainsFilter(channelName);

      GroupChannel.createPublicGroupChannelListQuery(params)
              .next(new GroupChannelsCallbackHandler() {
                @Override
                public void onResult(List<GroupChannel> items, SendbirdException e) {
                  if(e!=null) {
                    if(handler!=null) handler.onError(e);
                    return;
                  }

                  String response = ChatUtils.parseChannelList(items);
                  // The search text is passed back with the results so the caller can match each
                  // reply to its search.
                  if(handler!=null) handler.onChannelsFound(channelName, response);
                }
              });
    }

    /// #############################################
    /// .::END CHANNEL SEARCH::.
    /// #############################################

    /// #############################################
    /// .::CHANNEL MESSAGES::.
    /// #############################################

    public void loadMessages(final String channelUrl, final MessagesLoadedHandler handler) {
      // The channel is fetched by URL on every call, and a new query is built each time. The
      // result is always the newest 30 messages, and the stored cursor used by
      // loadPreviousMessages stays where it was.
      GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
        @Override
        public void onResult(GroupChannel channel, SendbirdException e) {
          if(e != null) {
            if(handler!=null) handler.onError(e);
            return;
          }

          PreviousMessageListQueryParams params = new PreviousMessageListQueryParams();
          params.setLimit(30); // 30 latest messages.
          // With reverse set to false, the page comes back in ascending order, oldest message
          // first.
          params.setReverse(false);

          channel.createPreviousMessageListQuery(params).load(new BaseMessagesHandler() {
            @Override
            public void onResult(List<BaseMessage> messages, SendbirdException e) {
              if(e != null) {
                if(handler!=null) handler.onError(e);
                return;
              }

              String response = ChatUtils.parseMessages(messages);
              if(handler!=null) handler.onMessagesLoaded(response);
            }
          });
        }
      });
    }

    public void loadPreviousMessages(final String channelUrl, final MessagesLoadedHandler handler) {
      // The channel is fetched by URL on every call, but the cursor is kept per URL in
      // _messageListQueryByChannelUrl. Each call moves it 30 messages further back.
      GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
        @Override
        public void onResult(GroupChannel channel, SendbirdException e) {
          if(e != null) {
            if(handler!=null) handler.onError(e);
            return;
          }

          PreviousMessageListQuery previousMessageListQuery;
          if(_messageListQueryByChannelUrl.containsKey(channelUrl)) {
            previousMessageListQuery = _messageListQueryByChannelUrl.get(channelUrl);
          } else{
            PreviousMessageListQueryParams params = new PreviousMessageListQueryParams();
            params.setLimit(30); // 30 previous messages.
            params.setReverse(false);
            previousMessageListQuery = channel.createPreviousMessageListQuery(params);

            // The query is stored before its first load, so the next call continues from where
            // this one ends.
            _messageListQueryByChannelUrl.put(channelUrl, previousMessageListQuery); // Save.
          }

          previousMessageListQuery.load(new BaseMessagesHandler() {
            @Override
            public void onResult(List<BaseMessage> messages, SendbirdException e) {
              if(e != null) {
                if(handler!=null) handler.onError(e);
                return;
              }

              String response = ChatUtils.parseMessages(messages);
              if(handler!=null) handler.onMessagesLoaded(response);
            }
          });
        }
      });
    }

    public void sendMessage(final String channelUrl, final String text, final String messageType, final MessageSentHandler handler) {
      // Sends with an empty data string.
      sendMessage(channelUrl, text, "", messageType, handler);
    }

    public void sendMessage(final String channelUrl, final String text, final String data, final String messageType, final MessageSentHandler handler) {
      // The channel is fetched from the server and not from the cache, so its last message is
      // current when the timestamp below is read.
      GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
        @Override
        public void onResult(GroupChannel channel, SendbirdException e) {
          if(e != null) {
            if(handler!=null) handler.onError(e);
            return;
          }

          // Timestamp of the channel's most recent activity before this send: the last message's
          // creation time, or the channel's creation time if it has no messages.
          long lastMessageTs = channel.getCreatedAt();

          if(channel.getLastMessage() != null) {
            // For example, with a last message at 1000 and a new message created at 1500, the
            // handler receives the parsed message together with 1000 and 1500.
            lastMessageTs = channel.getLastMessage().getCreatedAt();
          }

          // An empty mention list combined with the USERS mention type means the message mentions
          // no one.
          ArrayList<String> mentionList = new ArrayList<>();

          UserMessageCreateParams params = new UserMessageCreateParams();
          params.setMessage(text);
          params.setCustomType(messageType);
          params.setData(data);
          params.setMentionType(MentionType.USERS);
          params.setMentionedUserIds(mentionList);
          params.setPushNotificationDeliveryOption(PushNotificationDeliveryOption.DEFAULT);

          // Copied into a final local because lastMessageTs may be reassigned above, and the
          // anonymous handler can only capture an effectively final variable.
          final long receivedTs = lastMessageTs;

          channel.sendUserMessage(params, new UserMessageHandler() {
            @Override
            public void onResult(UserMessage message, SendbirdException e) {
              if(e != null) {
                if(handler!=null) handler.onError(e);
                return;
              }

              long createdAt = message.getCreatedAt();
              String response = ChatUtils.parseMessage(message).toString();
              // receivedTs and createdAt let the caller compare the new message with the activity
              // that came before it.
              if(handler!=null) handler.onMessageSent(response, receivedTs, createdAt);
            }
          });
        }
      });
    }
    public void updateMessage(final String channelUrl, final String messageId, final String messageType, final String text, final String data, final MessageUpdatedHandler handler) {
      // The channel is fetched from the server, so this works for channels that are not in the
      // cache.
      GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
        @Override
        public void onResult(GroupChannel channel, SendbirdException e) {
          if(e != null) {
            if(handler!=null) handler.onError(e);
            return;
          }

          // Text, custom type and data are all sent together in the update.
          UserMessageUpdateParams params = new UserMessageUpdateParams();
          params.setMessage(text);
          params.setCustomType(messageType);
          params.setData(data);

          // messageId must be a decimal message ID; Long.parseLong throws NumberFormatException for
          // anything else.
          channel.updateUserMessage(Long.parseLong(messageId), params, new UserMessageHandler() {
            @Override
            public void onResult(UserMessage message, SendbirdException e) {
              if(e != null) {
                if(handler!=null) handler.onError(e);
                return;
              }

              String response = ChatUtils.parseMessage(message).toString();
              if(handler!=null) handler.onMessageUpdated(response);
            }
          });
        }
      });
    }
    /// #############################################
    /// .::END CHANNEL MESSAGES::.
    /// #############################################

    /// #############################################
    /// .::CHANNEL OTHER::.
    /// #############################################
    public void banUser(final String channelUrl, final String userId, final BanUserHandler handler) {
      // Unlike unbanUser, this fetches the channel by URL, so it works for channels that are not
      // in the cache.
      GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
        @Override
        public void onResult(GroupChannel channel, SendbirdException e) {
          if(e != null) {
            if(handler!=null) handler.onError(e);
            return;
          }

          int secondsUntilUnbanned = 1;
          channel.banUser(userId, "", secondsUntilUnbanned, new CompletionHandler() {
            @Override
            public void onResult(SendbirdException e) {
              if(e != null) {
                if(handler!=null) handler.onError(e);
                return;
              }

              // The handler gets back the channel URL and user id that were passed in.
              if(handler!=null) handler.onUserBanned(channelUrl, userId);
            }
          });
        }
      });
    }

    public void unbanUser(final String channelUrl, final String userId, final UnbanUserHandler handler) {
      // Cache lookup. An unknown URL gets no log line and no callback.
      GroupChannel channel = getChannelByUrl(channelUrl);
      if(channel != null) {
        channel.unbanUser(userId, new CompletionHandler() {
          @Override
          public void onResult(SendbirdException e) {
            if(e != null) {
              if(handler!=null) handler.onError(e);
              return;
            }

            if(handler!=null) handler.onUserUnbanned(channelUrl, userId);
          }
        });
      }
    }

    public void makeModerator(final String channelUrl, final String userId, final ModUserHandler handler) {
      GroupChannel channel = getChannelByUrl(channelUrl);
      // An uncached URL returns at once, with no log line and no callback.
      if(channel == null) return;

      List<String> list = new ArrayList<>();
      // addOperators takes a list, so the single id is wrapped in a one-element list.
      list.add(userId);
      channel.addOperators(list, new CompletionHandler() {
        @Override
        public void onResult(SendbirdException e) {
          if(e != null) {
            if(handler!=null) handler.onError(e);
            return;
          }

          if(handler!=null) handler.onUserModed(channelUrl, userId);
        }
      });
    }

    public void revokeModerator(final String channelUrl, final String userId, final UnmodUserHandler handler) {
      GroupChannel channel = getChannelByUrl(channelUrl);
      // An uncached URL returns at once, with no log line and no callback.
      if(channel == null) return;

      List<String> list = new ArrayList<>();
      list.add(userId);

      // Removes only the given user from the operators. Other operators stay.
      channel.removeOperators(list, new CompletionHandler() {
        @Override
        public void onResult(SendbirdException e) {
          if(e != null) {
            if(handler!=null) handler.onError(e);
            return;
          }

          if(handler!=null) handler.onUserUnmoded(channelUrl, userId);
        }
      });
    }

    public void getMutedInfo(final String channelUrl, final MutedInfoHandler handler) {
      // The channel is fetched by URL, and getMyMutedInfo reports the current user's own mute
      // state in it.
      GroupChannel.getChannel(channelUrl, new GroupChannelCallbackHandler() {
        @Override
        public void onResult(GroupChannel channel, SendbirdException e) {
          if(e != null) {
            if(handler!=null) handler.onError(e);
            return;
          }

          channel.getMyMutedInfo(new MyMutedInfoHandler() {
            @Override
            public void onResult(boolean isMuted, String description, long startAt, long endAt, long remainingDuration, SendbirdException e) {
              if(e != null) {
                if(handler!=null) handler.onError(e);
                return;
              }

              // ChatUtils.parseMuteInfo combines the mute flag, description, start, end and
              // remaining duration into a single value. The URL is passed back with it.
              String info = ChatUtils.parseMuteInfo(isMuted, description, startAt, endAt, remainingDuration).toString();
              if(handler!=null) handler.onGetMutedInfo(channelUrl, info);
            }
          });
        }
      });
    }

    public void muteUser(final String channelUrl, final String userId, final String reason, int duration, final MuteUserHandler handler) {
      // Cache lookup. An unknown URL gets no log line and no callback.
      GroupChannel channel = getChannelByUrl(channelUrl);
      if(channel != null) {
        // duration and reason are passed to the SDK as given.
        channel.muteUser(userId, reason, duration, new CompletionHandler() {
          @Override
          public void onResult(SendbirdException e) {
            if(e != null) {
              if(handler!=null) handler.onError(e);
              return;
            }

            if(handler!=null) handler.onUserMuted(channelUrl, userId);
          }
        });
      }
    }

    public void unmuteUser(final String channelUrl, final String userId, final UnmuteUserHandler handler) {
      // Cache lookup. An unknown URL gets no log line and no callback.
      GroupChannel channel = getChannelByUrl(channelUrl);
      if(channel != null) {
        channel.unmuteUser(userId, new CompletionHandler() {
          @Override
          public void onResult(SendbirdException e) {
            if(e != null) {
              if(handler!=null) handler.onError(e);
              return;
            }

            if(handler!=null) handler.onUserUnmuted(channelUrl, userId);
          }
        });
      }
    }
    /// #############################################
    /// .::END CHANNEL OTHER::.
    /// #############################################

    // Utils

    private void removeChannel(final String url) {
      // Drops the channel together with its message and member cursors. channelListQuery and
      // selectedChannel are not touched. Called only after a successful leave, hide or delete.
      if(_channelsByUrl.containsKey(url)) {
        _channelsByUrl.remove(url);
      }

      if(_messageListQueryByChannelUrl.containsKey(url)) {
        _messageListQueryByChannelUrl.remove(url);
      }

      if(_memberListQueryByChannelUrl.containsKey(url)) {
        _memberListQueryByChannelUrl.remove(url);
      }
    }

    /// ##############################################
    /// .::INTERFACES::.
    /// ##############################################

    public interface ChannelCreatedHandler {
      /**
       * Receives the created or joined channel as serialized by ChatUtils.parseChannel.
       */
      void onChannelCreated(final String channel);
      void onError(SendbirdException e);
    }

    public interface UpdateChannelHandler {
      /**
       * Receives the updated channel returned by the server after a rename.
       */
      void onChannelChanged(final String channel);
      void onError(SendbirdException e);
    }

    public interface ChannelHideHandler {
      /**
       * Receives the URL the caller passed to hideChannel.
       */
      void onChannelHidden(final String channelUrl);
      void onError(SendbirdException e);
    }

    public interface ChannelDeleteHandler {
      void onChannelDeleted(final String channelUrl);
      void onError(SendbirdException e);
    }

    public interface ChannelLeaveHandler {
      /**
       * Receives the URL the caller passed to leaveChannel.
       */
      void onChannelLeft(final String channelUrl);
      void onError(SendbirdException e);
    }

    public interface KickMemberHandler {
      void onMemberKicked();
      void onError(SendbirdException e);
    }

    public interface JoinChannelHandler {
      /**
       * Receives the joined channel, serialized after it has been added to the cache.
       */
      void onJoinedToChannel(final String channel);
      void onError(SendbirdException e);
    }

    public interface ChannelsLoadedHandler {
      /**
       * Receives the serialized page. For getChannelsList and getLatestChannels, hidden whisper
       * channels are left out.
       */
      void onChannelsLoaded(final String channels);
      void onError(SendbirdException e);
    }

    public interface ChannelGetMembersHandler {
      /**
       * Receives one page of members serialized by ChatUtils.getMemberList.
       */
      void onGetMembers(final String members);
      void onError(SendbirdException e);
    }

    public interface InviteMembersHandler {
      /**
       * Receives the requested ids as built by ChatUtils.getUidsList.
       */
      void onInviteMembers(final String uids);
      void onError(SendbirdException e);
    }

    public interface ChannelsFoundHandler {
      /**
       * name is the search text the caller passed in.
       */
      void onChannelsFound(final String name, final String channels);
      void onError(SendbirdException e);
    }

    public interface MessagesLoadedHandler {
      /**
       * Receives one page of messages in ascending order.
       */
      void onMessagesLoaded(final String messages);
      void onError(SendbirdException e);
    }

    public interface MessageSentHandler {
      /**
       * receivedTs is the channel's last activity time before the send, and createdAt is the new
       * message's creation time.
       */
      void onMessageSent(final String message, final long receivedTs, final long createdAt);
      void onError(SendbirdException e);
    }

    public interface MessageUpdatedHandler {
      /**
       * Receives the message as the server returned it after the update.
       */
      void onMessageUpdated(final String message);
      void onError(SendbirdException e);
    }

    public interface BanUserHandler {
      void onUserBanned(final String channelUrl, final String userId);
      void onError(SendbirdException e);
    }

    public interface UnbanUserHandler {
      void onUserUnbanned(final String channelUrl, final String userId);
      void onError(SendbirdException e);
    }

    public interface ModUserHandler {
      void onUserModed(final String channelUrl, final String userId);
      void onError(SendbirdException e);
    }

    public interface UnmodUserHandler {
      void onUserUnmoded(final String channelUrl, final String userId);
      void onError(SendbirdException e);
    }

    public interface MuteUserHandler {
      void onUserMuted(final String channelUrl, final String userId);
      void onError(SendbirdException e);
    }

    public interface UnmuteUserHandler {
      void onUserUnmuted(final String channelUrl, final String userId);
      void onError(SendbirdException e);
    }

    public interface MutedInfoHandler {
      /**
       * info is the serialized mute state of the current user in the given channel.
       */
      void onGetMutedInfo(final String channelUrl, final String info);
      void onError(SendbirdException e);
    }
}
