/*
 * Keeps a sorted, live list of group channels that match a query. loadMore pages channels from a
 * ChannelRepository on one background worker, stores them in a shared set and reports each result
 * on the UI thread. Channel events and change-log results pass through upsertChannelsToCache,
 * which uses calculateUpdateAction to add, update or remove each channel relative to the oldest
 * cached one. notifyCacheApplyResults then posts the grouped changes to the handler. The
 * change-log token and default timestamp are shared by loadMore and requestChangeLogs, a reconnect
 * retries a pending load and asks for change logs, and dispose stops the worker and drops the
 * handler.
 */
package com.sendbird.android;

import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;

import com.sendbird.android.handlers.ChannelChangeLogsHandler;
import com.sendbird.android.handlers.CollectionEventSource;
import com.sendbird.android.handlers.GroupChannelCollectionHandler;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.handlers.OnChannelLoadResultHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;
import com.sendbird.android.utils.AtomicLongEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class GroupChannelCollection extends BaseCollection {
    @NonNull
    private final GroupChannelListQuery query;
    @NonNull
    private final ChannelRepository repository;
    /**
     * Single-thread executor, so queued loadMore tasks run one at a time in the order they were
     * submitted; dispose cancels and shuts it down.
     */
    @NonNull
    private final CancelableExecutorService worker = CancelableExecutorService.Companion.newSingleThreadExecutor();
    /**
     * Starts true so the first loadMore reaches the repository; after that each page sets it from
     * the repository's result, and dispose sets it to false.
     */
    @NonNull
    private final AtomicBoolean hasMore = new AtomicBoolean(true);
    /**
     * The token stays empty until a change-log result arrives; loadMore starts a change-log
     * request while it is still empty.
     */
    @NonNull
    @VisibleForTesting
    final AtomicReference<String> changeLogsToken = new AtomicReference<>("");
    /**
     * Fallback timestamp handed to change-log requests through getDefaultTimestamp; it starts at 0
     * and only setDefaultChangeLogsTimestamp changes it.
     */
    @NonNull
    private final AtomicLongEx defaultTs = new AtomicLongEx(0L);
    /**
     * Unordered set of every loaded channel. Writers synchronize on the set itself, and readers
     * that need order take a copy and sort it.
     */
    @NonNull
    private final HashSet<GroupChannel> channelListCache = new HashSet<>();
    /**
     * Marks a load that still has to run; checkChanges reads and clears it in one getAndSet on
     * reconnect, so the retry runs at most once per flag.
     */
    @NonNull
    private final AtomicBoolean needMoreData = new AtomicBoolean();
    @NonNull
    private final Comparator<GroupChannel> groupChannelComparator;

    @Nullable
    private GroupChannelCollectionHandler handler;

    private GroupChannelCollection(@NonNull GroupChannelListQuery query) {
        // Reads the query order on every comparison, giving the same ordering as
        // getGroupChannelComparator(query.getOrder()).
        groupChannelComparator = new Comparator<GroupChannel>() {
            @Override
            public int compare(GroupChannel o1, GroupChannel o2) {
                return GroupChannel.compareTo(o1, o2, query.getOrder(), query.getOrder().getChannelSortOrder());
            }
        };
        this.query = query;
        this.repository = new ChannelRepository(query);
        this.registerEventHandler();
        this.setCollectionLifecycle(CollectionLifecycle.INITIALIZED);
    }

    /**
     * Returns a new sorted list. It copies the set under its lock and sorts outside it, so event
     * handlers are not blocked during the sort; once the collection is no longer live it returns
     * an empty list.
     */
    public List<GroupChannel> getChannelList() {
        if (!isLive()) return Collections.emptyList();
        List<GroupChannel> result;
        synchronized (this.channelListCache) {
            result = new ArrayList<>(this.channelListCache);
        }
        Collections.sort(result, this.groupChannelComparator);
        return result;
    }

    public boolean hasMore() {
        if (!isLive()) return false;
        return this.hasMore.get();
    }

    /**
     * Decides what one incoming channel does to the cache. A channel that matches the query and
     * falls inside the loaded window becomes UPDATE if already cached, otherwise ADD. Any other
     * channel becomes DELETE if cached, otherwise NONE. Example: 20 channels are cached and more
     * pages remain. A cached channel that now sorts after the oldest one becomes DELETE, because
     * it would show up again only when paging reaches it.
     */
    @NonNull
    private UpdateAction calculateUpdateAction(@NonNull GroupChannel channel, @Nullable GroupChannel oldestChannel) {
        boolean belongsTo = query.belongsTo(channel);
        // With nothing cached there is no window edge to compare against, so every channel that
        // matches the query is added.
        if (this.channelListCache.isEmpty() || oldestChannel == null) {
            return belongsTo ? UpdateAction.ADD : UpdateAction.NONE;
        }
        boolean found = this.channelListCache.contains(channel);
        Logger.d("++ contains = %s, belongsTo = %s", found, belongsTo);
        if (belongsTo && this.shouldAddChannelToView(channel, oldestChannel)) {
            return found ? UpdateAction.UPDATE : UpdateAction.ADD;
        } else {
            return found ? UpdateAction.DELETE : UpdateAction.NONE;
        }
    }

    /**
     * Runs under lifecycleLock. Cancelling with true lets running loads be interrupted; clearing
     * hasMore makes hasMore() report false; clearing handler makes pending UI posts return without
     * calling out.
     */
    @Override
    public void dispose() {
        synchronized (this.lifecycleLock) {
            Logger.i(">> GroupChannelCollection::dispose()");
            super.dispose();
            this.worker.cancelAll(true);
            this.worker.shutdown();
            this.repository.dispose();
            this.hasMore.set(false);
            this.handler = null;
        }
    }

    @Override
    protected void onReconnected() {
        this.checkChanges();
    }

    /**
     * Starts any pending reload first and reports its channels as CHANNEL_CHANGELOG additions.
     * Because loadMore is asynchronous, the change-log request below is issued before that load
     * finishes.
     */
    private void checkChanges() {
        if (this.needMoreData.getAndSet(false)) {
            this.loadMore(new OnChannelLoadResultHandler() {
                @UiThread
                @Override
                public void onResult(@Nullable List<GroupChannel> channelList, @Nullable SendBirdException e) {
                    // A null list means the load failed; the error is dropped here.
                    if (channelList == null) return;
                    if (GroupChannelCollection.this.handler != null) {
                        GroupChannelCollection.this.handler.onChannelsAdded(new GroupChannelContext(CollectionEventSource.CHANNEL_CHANGELOG), channelList);
                    }
                }
            });
        }
        this.requestChangeLogs();
    }

    /**
     * Only these four sources remove a channel; other sources are ignored. Listeners hear about it
     * only when the channel was actually in the cache.
     */
    @UiThread
    @Override
    protected void onChannelDeleted(@NonNull CollectionEventSource source, @NonNull GroupChannel channel) {
        Logger.i(">> GroupChannelCollection::onChannelDeleted() source : %s", source);
        switch (source) {
            case EVENT_CHANNEL_DELETED:
            case EVENT_USER_BANNED:
            case EVENT_USER_LEFT:
            case EVENT_USER_DECLINED_INVITATION:
                if (this.deleteChannelsFromCache(Collections.singletonList(channel))) {
                    this.notifyChannelsDeleted(new GroupChannelContext(source), Collections.singletonList(channel.getUrl()));
                    this.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Looks the URL up with a linear scan under the lock and calls the channel overload outside
     * it; a URL that is not cached is ignored.
     */
    @UiThread
    @Override
    protected void onChannelDeleted(@NonNull CollectionEventSource source, @NonNull String channelUrl) {
        GroupChannel target = null;
        synchronized (this.channelListCache) {
            for (GroupChannel channel : this.channelListCache) {
                if (channel.getUrl().equals(channelUrl)) {
                    target = channel;
                    break;
                }
            }
        }
        if (target != null) {
            this.onChannelDeleted(source, target);
        }
    }

    /**
     * Each listed source runs the channel through calculateUpdateAction. A user-left or banned
     * event can therefore delete the channel if it no longer matches the query; sources not listed
     * are ignored.
     */
    @Override
    protected void onChannelUpdated(@NonNull CollectionEventSource source, @NonNull GroupChannel channel) {
        Logger.i(">> GroupChannelCollection::onChannelUpdated() source : %s", source);
        switch (source) {
            case EVENT_READ_RECEIPT_UPDATED:
            case EVENT_DELIVERY_RECEIPT_UPDATED:
            case EVENT_TYPING_STATUS_UPDATED:
            case EVENT_CHANNEL_CHANGED:
            case EVENT_MENTION:
            case EVENT_CHANNEL_HIDDEN:
            case EVENT_CHANNEL_FROZEN:
            case EVENT_CHANNEL_UNFROZEN:
            case EVENT_USER_JOINED:
            case EVENT_USER_LEFT:
            case EVENT_USER_BANNED:
            case EVENT_USER_UNBANNED:
            case EVENT_USER_MUTED:
            case EVENT_USER_UNMUTED:
            case EVENT_OPERATOR_UPDATED:
            case EVENT_CHANNEL_METADATA_CREATED:
            case EVENT_CHANNEL_METADATA_UPDATED:
            case EVENT_CHANNEL_METADATA_DELETED:
            case EVENT_CHANNEL_METACOUNTER_CREATED:
            case EVENT_CHANNEL_METACOUNTER_UPDATED:
            case EVENT_CHANNEL_METACOUNTER_DELETED:
            case EVENT_USER_DECLINED_INVITATION:
            case EVENT_USER_RECEIVED_INVITATION:
                this.notifyCacheApplyResults(this.upsertChannelsToCache(source, Collections.singletonList(channel)));
        }
    }

    /**
     * Of the multi-channel events, only member-count changes reach the cache.
     */
    @UiThread
    @Override
    protected void onChannelsUpdated(@NonNull CollectionEventSource source, @NonNull List<GroupChannel> channels) {
        Logger.i(">> GroupChannelCollection::onChannelsUpdated() source : %s", source);
        if (source == CollectionEventSource.EVENT_CHANNEL_MEMBER_COUNT_CHANGED) {
            this.notifyCacheApplyResults(upsertChannelsToCache(source, channels));
        }
    }

    /**
     * Classifies the whole batch against one oldest channel, taken before any change, so the
     * window edge stays fixed for every channel in the batch. An empty batch gives an empty result
     * that still carries the source.
     */
    @NonNull
    private GroupChannelCacheUpsertResults upsertChannelsToCache(@NonNull CollectionEventSource source, @NonNull List<GroupChannel> channels) {
        Logger.d("source: %s, channels: %s", source, channels.size());
        List<GroupChannel> adds = new ArrayList<>(), updates = new ArrayList<>(), dels = new ArrayList<>();
        if (channels.size() > 0) {
            GroupChannel oldestChannel = GroupChannelCollection.this.getOldestChannel();
            for (GroupChannel channel : channels) {
                switch (calculateUpdateAction(channel, oldestChannel)) {
                    case ADD:
                        adds.add(channel);
                        break;
                    case UPDATE:
                        updates.add(channel);
                        break;
                    case DELETE:
                        dels.add(channel);
                        break;
                }
            }
            // Adds, updates and deletes are applied as three groups after classification; each
            // helper returns early on an empty list.
            addChannelToCache(adds);
            updateChannelToCache(updates);
            deleteChannelsFromCache(dels);
            return new GroupChannelCacheUpsertResults(source, adds, updates, dels);
        }
        return new GroupChannelCacheUpsertResults(source);
    }

    /**
     * Picks a fallback change-log timestamp from a page. For an empty page it uses the stored
     * KEY_CHANGELOG_BASE_TS value, skipped when 0. Otherwise it uses only the page's first
     * channel: with LATEST_LAST_MESSAGE order that channel's last-message createdAt, or the
     * channel's own createdAt when the order differs or there is no last message.
     */
    private void setDefaultChangeLogsTimestamp(@NonNull List<GroupChannel> channelList) {
        if (channelList.isEmpty()) {
            long changelogBaseTs = LocalCachePrefs.getLong("KEY_CHANGELOG_BASE_TS");
            Logger.d("changelogBaseTs=%s", changelogBaseTs);
            if (changelogBaseTs != 0) {
                this.defaultTs.setIfSmallerOrHasInitialValue(changelogBaseTs);
            }
        } else {
            GroupChannel channel = channelList.get(0);
            if (query.getOrder() == GroupChannelListQuery.Order.LATEST_LAST_MESSAGE) {
                BaseMessage lastMessage = channel.getLastMessage();
                if (lastMessage != null) {
                    Logger.d("===== last message=%s, createdAt=%s", lastMessage.getMessage(), lastMessage.getCreatedAt());
                    this.defaultTs.setIfSmallerOrHasInitialValue(lastMessage.getCreatedAt());
                    return;
                }
            }
            this.defaultTs.setIfSmallerOrHasInitialValue(channel.getCreatedAt());
        }
    }

    /**
     * The result always reaches the handler on the UI thread. A disposed collection gets error
     * 800600, an exhausted one gets an empty list, and otherwise the page is fetched on the
     * worker.
     */
    public void loadMore(@Nullable final OnChannelLoadResultHandler handler) {
        Logger.d(">> GroupChannelCollection::loadMore()");
        if (!this.hasMore() || !this.isLive()) {
            SendBird.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        if (!isLive()) {
                            handler.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                            return;
                        }
                        handler.onResult(new ArrayList<GroupChannel>(), null);
                    }
                }
            });
            return;
        }
        this.worker.submit(new Runnable() {
            @Override
            public void run() {
                List<GroupChannel> channelList = new ArrayList<>();
                SendBirdException error = null;
                try {
                    throwIfNotLive();
                    // Checked again on the worker because an earlier queued load may have used up
                    // the pages. The return still runs the finally block, so the handler gets an
                    // empty list.
                    if (!hasMore.get()) {
                        channelList = Collections.emptyList();
                        return;
                    }
                    Logger.d(">> GroupChannelCollection::loadMore() hasMore=%s", hasMore.get());
                    // keep loading until at least one channel not already cached arrives or there is nothing left
                    do {
                        // The number of cached channels is passed as the offset; for example, with
                        // 20 cached the call is load(20).
                        Pair<Boolean, List<GroupChannel>> result = repository.load(channelListCache.size());
                        hasMore.set(result.first);
                        List<GroupChannel> resultChannelList = result.second;
                        // Only channels not yet cached are returned to the caller, so a channel
                        // that moved between pages is not reported twice.
                        for (GroupChannel channel : resultChannelList) {
                            if (!channelListCache.contains(channel)) {
                                channelList.add(channel);
                            }
                        }
                        GroupChannelCollection.this.setDefaultChangeLogsTimestamp(resultChannelList);

                        if (!resultChannelList.isEmpty()) {
                            // The whole page is written to the cache, including channels already
                            // cached, so their stored copies are replaced by the newer ones.
                            addChannelToCache(resultChannelList);
                        }
                        Logger.d("++ load next result hasMore=%s, result size=%s, filteredSize=%s, limit=%s", hasMore, resultChannelList.size(), channelList.size(), query.getLimit());
                        // Reflects only the latest page. After the loop it can still be true only
                        // when a load that follows an empty page throws, which leaves checkChanges
                        // to retry on reconnect.
                        needMoreData.set(hasMore.get() && resultChannelList.isEmpty());
                    } while (hasMore.get() && channelList.isEmpty());

                    // Only the first successful load, while no token is held yet, starts
                    // change-log syncing.
                    if (changeLogsToken.get().isEmpty()) {
                        GroupChannelCollection.this.requestChangeLogs();
                    }
                } catch (Exception e) {
                    error = new SendBirdException(e);
                } finally {
                    // Runs on success, on the early return and on failure, so the handler is
                    // called exactly once on the UI thread with either channels or an error.
                    final List<GroupChannel> finalChannels = channelList;
                    final SendBirdException finalError = error;
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (handler != null) {
                                if (finalError != null) {
                                    handler.onResult(null, finalError);
                                } else {
                                    handler.onResult(finalChannels, null);
                                }
                            }

                            if (finalError == null) {
                                GroupChannelCollection.this.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Registers the sorted cached channels with MessageSyncManager, then asks the repository for
     * change logs. Token and timestamp are read through TokenDataSource when the repository asks
     * for them, not when this method is called.
     */
    @VisibleForTesting
    void requestChangeLogs() {
        List<GroupChannel> channels;
        synchronized (channelListCache) {
            channels = new ArrayList<>(channelListCache);
        }
        if (!channels.isEmpty()) {
            Collections.sort(channels, groupChannelComparator);
            MessageSyncManager.INSTANCE.add(channels);
        }
        Logger.d(">> GroupChannelCollection::requestChangeLogs()");
        repository.requestChangeLogs(new TokenDataSource() {
            @Override
            public String getToken() {
                return changeLogsToken.get();
            }

            @Override
            public long getDefaultTimestamp() {
                long ts = defaultTs.get();
                Logger.d(">> GroupChannelCollection::getDefaultTimestamp() ts=%s", ts);
                return ts;
            }
        }, new ChannelChangeLogsHandler() {
            @Override
            public void onResult(@NonNull List<GroupChannel> updatedChannels, @NonNull List<String> deletedChannelUrls, @Nullable String token) {
                Logger.d("++ updatedChannels size=%s, deletedChannelUrls size=%s, token=%s", updatedChannels.size(), deletedChannelUrls.size(), token);
                // A null token is stored as empty, which makes the next loadMore request change
                // logs again.
                changeLogsToken.set(token != null ? token : "");
                GroupChannelCacheUpsertResults cacheApplyResults = upsertChannelsToCache(CollectionEventSource.CHANNEL_CHANGELOG, updatedChannels);
                // Updated and deleted channels from one change-log result go out as a single
                // notification tagged CHANNEL_CHANGELOG.
                cacheApplyResults.addDeletedChannels(deleteChannelUrlsFromCache(deletedChannelUrls));
                notifyCacheApplyResults(cacheApplyResults);
            }
        });
    }

    /**
     * The oldest channel is the last one in sort order, the edge of the loaded window; null when
     * nothing is cached.
     */
    @Nullable
    private GroupChannel getOldestChannel() {
        if (this.channelListCache.isEmpty()) return null;
        List<GroupChannel> channelList;
        synchronized (this.channelListCache) {
            channelList = new ArrayList<>(this.channelListCache);
        }
        return getOldestChannel(channelList);
    }

    @Nullable
    private GroupChannel getOldestChannel(@NonNull List<GroupChannel> channels) {
        if (channels.isEmpty()) return null;
        Collections.sort(channels, this.groupChannelComparator);
        return channels.get(channels.size() - 1);
    }

    /**
     * True when there is no window edge, when every page has been loaded, or when the new channel
     * sorts at or before the oldest cached one (compareTo <= 0). Example: once hasMore is false
     * the whole list is loaded, so every matching channel is shown.
     */
    private boolean shouldAddChannelToView(@NonNull GroupChannel newChannel, @Nullable GroupChannel oldestChannel) {
        Logger.d("baseChannel=%s,\nhasMore=%s,\ncompareTo=%s,\norder=%s",
                oldestChannel,
                hasMore(),
                GroupChannel.compareTo(newChannel, oldestChannel, query.getOrder(), query.getOrder().getChannelSortOrder()),
                query.getOrder());
        return oldestChannel == null || !this.hasMore() || GroupChannel.compareTo(newChannel, oldestChannel, this.query.getOrder(), this.query.getOrder().getChannelSortOrder()) <= 0;
    }

    /**
     * HashSet.addAll keeps an existing equal element, so removeAll runs first to make the set hold
     * the newly passed instances. The channels are also registered with MessageSyncManager.
     */
    private void addChannelToCache(@NonNull List<GroupChannel> channels) {
        Logger.d("adding channels: %s", channels.size());
        if (channels.isEmpty()) return;

        synchronized (this.channelListCache) {
            this.channelListCache.removeAll(channels);
            this.channelListCache.addAll(channels);
        }
        MessageSyncManager.INSTANCE.add(channels);
    }

    /**
     * Re-adds only when at least one channel was present. Callers pass only channels classified
     * UPDATE, which were already cached.
     */
    private void updateChannelToCache(@NonNull List<GroupChannel> channels) {
        Logger.d("updating channels: %s", channels.size());
        if (channels.isEmpty()) return;

        synchronized (this.channelListCache) {
            if (this.channelListCache.removeAll(channels)) {
                this.channelListCache.addAll(channels);
            }
        }
    }

    /**
     * Tells MessageSyncManager about every URL, cached or not. Returns true only when the cache
     * changed, which onChannelDeleted uses to decide whether to notify.
     */
    private boolean deleteChannelsFromCache(@NonNull List<GroupChannel> channels) {
        Logger.d("deleting channels: %s", channels.size());
        if (channels.isEmpty()) return false;
        for (GroupChannel channel : channels) {
            MessageSyncManager.INSTANCE.delete(channel.getUrl());
        }
        synchronized (this.channelListCache) {
            return this.channelListCache.removeAll(channels);
        }
    }

    /**
     * Matches by URL and returns the removed cached instances, so callers can report the channel
     * objects rather than just URLs.
     */
    private List<GroupChannel> deleteChannelUrlsFromCache(@NonNull List<String> channelUrlList) {
        Logger.d("deleting channels: %s", channelUrlList.size());
        if (channelUrlList.isEmpty()) return Collections.emptyList();
        MessageSyncManager.INSTANCE.delete(channelUrlList);
        synchronized (this.channelListCache) {
            List<GroupChannel> deletedChannels = new ArrayList<>();
            for (GroupChannel channel : this.channelListCache) {
                if (channelUrlList.contains(channel.getUrl())) {
                    deletedChannels.add(channel);
                }
            }
            if (!deletedChannels.isEmpty()) {
                this.channelListCache.removeAll(deletedChannels);
                return deletedChannels;
            }
            return Collections.emptyList();
        }
    }

    /**
     * Can be called from any thread. Handlers run on the UI thread in a fixed order: added, then
     * updated, then deleted (reported as URLs through notifyChannelsDeleted, which checks liveness
     * again).
     */
    @AnyThread
    private void notifyCacheApplyResults(@NonNull final GroupChannelCacheUpsertResults cacheApplyResults) {
        if (!this.isLive() || this.handler == null) return;
        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The collection may have been disposed since this was posted, so the handler is
                // read once here.
                final GroupChannelCollectionHandler handler = GroupChannelCollection.this.handler;
                if (handler == null) return;
                if (cacheApplyResults.getAddedChannels().size() > 0) {
                    Logger.i("notify added: %s", cacheApplyResults.getAddedChannels().size());
                    handler.onChannelsAdded(cacheApplyResults.getContext(), cacheApplyResults.getAddedChannels());
                }
                if (cacheApplyResults.getUpdatedChannels().size() > 0) {
                    Logger.i("notify updated: %s", cacheApplyResults.getUpdatedChannels().size());
                    handler.onChannelsUpdated(cacheApplyResults.getContext(), cacheApplyResults.getUpdatedChannels());
                }
                if (cacheApplyResults.getDeletedChannels().size() > 0) {
                    // Logs the number of URLs, which equals the number of deleted channels.
                    Logger.i("notify deleted: %s", cacheApplyResults.getDeletedChannelUrls().size());
                    GroupChannelCollection.this.notifyChannelsDeleted(cacheApplyResults.getContext(), cacheApplyResults.getDeletedChannelUrls());
                }
                if (cacheApplyResults.hasChanges()) {
                    GroupChannelCollection.this.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Checks liveness and reads handler once before calling it, since dispose can clear the field.
     */
    @UiThread
    private void notifyChannelsDeleted(@NonNull GroupChannelContext context, @NonNull List<String> deletedChannelUrls) {
        if (this.isLive()) {
            GroupChannelCollectionHandler handler = this.handler;
            if (handler != null)
                handler.onChannelsDeleted(context, deletedChannelUrls);
        }
    }

    @AnyThread
    private void notifyDataSetChanged() {
    }

    @Nullable
    static BaseChannel getChannelFromCache(@NonNull String url) {
        return ChannelRepository.getChannelFromCache(url);
    }

    /**
     * Ignored after dispose, so a disposed collection never gets a handler back.
     */
    public void setGroupChannelCollectionHandler(@Nullable GroupChannelCollectionHandler handler) {
        if (isDisposed()) {
            Logger.w("GroupChannelCollectionHandler is not set because collection has been disposed");
            return;
        }

        this.handler = handler;
    }

    /**
     * Returns a new comparator on each call, ordered like the one used by getChannelList.
     */
    public Comparator<GroupChannel> getComparator() {
        return getGroupChannelComparator(query.getOrder());
    }

    public static Comparator<GroupChannel> getGroupChannelComparator(@NonNull final GroupChannelListQuery.Order groupChannelListQueryOrder) {
        return new Comparator<GroupChannel>() {
            @Override
            public int compare(GroupChannel c1, GroupChannel c2) {
                return GroupChannel.compareTo(c1, c2, groupChannelListQueryOrder, groupChannelListQueryOrder.getChannelSortOrder());
            }
        };
    }

    /**
     * Holds the adds, updates and deletes from one batch, together with the context built from the
     * event source, for one notification pass.
     */
    private static class GroupChannelCacheUpsertResults {
        @NonNull
        private final GroupChannelContext context;
        @NonNull
        private final List<GroupChannel> addedChannels;
        @NonNull
        private final List<GroupChannel> updatedChannels;
        /**
         * Not final because addDeletedChannels replaces the list.
         */
        @NonNull
        private List<GroupChannel> deletedChannels;

        private GroupChannelCacheUpsertResults(@NonNull CollectionEventSource source) {
            this.context = new GroupChannelContext(source);
            this.addedChannels = new ArrayList<>();
            this.updatedChannels = new ArrayList<>();
            this.deletedChannels = new ArrayList<>();
        }

        /**
         * Keeps the given lists as they are.
         */
        private GroupChannelCacheUpsertResults(@NonNull CollectionEventSource source, @NonNull List<GroupChannel> addedChannels, @NonNull List<GroupChannel> updatedChannels, @NonNull List<GroupChannel> deletedChannels) {
            this.context = new GroupChannelContext(source);
            this.addedChannels = addedChannels;
            this.updatedChannels = updatedChannels;
            this.deletedChannels = deletedChannels;
        }

        @NonNull
        private List<String> getDeletedChannelUrls() {
            List<String> deletedChannelUrls = new ArrayList<>();
            for (GroupChannel channel : this.deletedChannels) {
                deletedChannelUrls.add(channel.getUrl());
            }
            return deletedChannelUrls;
        }

        @NonNull
        private GroupChannelContext getContext() {
            return context;
        }

        @NonNull
        private List<GroupChannel> getAddedChannels() {
            return addedChannels;
        }

        @NonNull
        private List<GroupChannel> getUpdatedChannels() {
            return updatedChannels;
        }

        @NonNull
        private List<GroupChannel> getDeletedChannels() {
            return deletedChannels;
        }

        private boolean hasChanges() {
            return !this.addedChannels.isEmpty() || !this.updatedChannels.isEmpty() || !this.deletedChannels.isEmpty();
        }

        /**
         * Merges through a HashSet so an equal channel is listed only once; the order of the
         * merged list is not kept.
         */
        private void addDeletedChannels(@NonNull List<GroupChannel> deleted) {
            if (deleted.isEmpty()) return;
            Set<GroupChannel> set = new HashSet<>(this.deletedChannels);
            set.addAll(deleted);
            this.deletedChannels = new ArrayList<>(set);
        }
    }

    /**
     * Builds a collection from a query and an optional handler.
     */
    public static class Builder {
        @NonNull
        private final GroupChannelListQuery query;
        @Nullable
        private GroupChannelCollectionHandler handler;

        /**
         * With no query given, uses the one from GroupChannel.createMyGroupChannelListQuery().
         */
        public Builder() {
            this(GroupChannel.createMyGroupChannelListQuery());
        }

        public Builder(@NonNull GroupChannelListQuery query) {
            this.query = query;
        }

        @NonNull
        public Builder setGroupChannelCollectionHandler(@Nullable GroupChannelCollectionHandler handler) {
            this.handler = handler;
            return this;
        }

        @NonNull
        public GroupChannelCollection build() {
            // The collection gets query.copy() rather than the builder's query instance. The
            // handler goes through the public setter, which ignores it only once the collection is
            // disposed.
            GroupChannelCollection collection = new GroupChannelCollection(this.query.copy());
            collection.setGroupChannelCollectionHandler(this.handler);
            return collection;
        }
    }
}
