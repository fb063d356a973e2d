/*
 * Serves pages of group channels for one GroupChannelListQuery, either from the in-memory cache
 * filled by channel sync or straight from the API. Creating it starts sync for the query and
 * builds a change-log pager from the same query; dispose releases that pager. With local caching
 * on, load polls loadFromCache until sync supplies channels, sync completes or the network drops.
 * With local caching off, load pulls the next API page and caches it.
 */
package com.sendbird.android;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.handlers.ChannelChangeLogsHandler;
import com.sendbird.android.handlers.Predicate;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

class ChannelRepository {
    private final GroupChannelListQuery query;
    private final ChannelChangeLogsPager changeLogsPager;

    ChannelRepository(@NonNull GroupChannelListQuery query) {
        this.query = query;
        changeLogsPager = new ChannelChangeLogsPager(GroupChannelChangeLogsParams.from(query));
        ChannelSyncManager.INSTANCE.startSync(query);
    }

    void dispose() {
        Logger.d(">> ChannelRepository::dispose()");
        changeLogsPager.dispose();
    }

    /**
     * Returns whether more pages exist, paired with the channels at the given offset. The calling
     * thread blocks for 500 ms on each retry, and an interrupt during that sleep propagates as the
     * thrown exception.
     */
    @NonNull Pair<Boolean, List<GroupChannel>> load(int offset) throws Exception {
        boolean hasMore = true;
        List<GroupChannel> channels;
        if (SendBird.isUsingLocalCaching()) {
            Logger.d(">> ChannelRepository::load() from cache");
            boolean isSyncCompleted, shouldLoadNext, isConnected;
            int count = 1;
            do {
                isSyncCompleted = ChannelSyncManager.INSTANCE.isSyncCompleted();
                Pair<Boolean, List<GroupChannel>> result = loadFromCache(offset, isSyncCompleted);
                hasMore = result.first;
                channels = result.second;
                isConnected = SendBird.getInstance().networkReceiver.isConnected();
                // Retry only while sync is still running, the page came back empty and the network
                // is up. Example: at offset 0, with sync running, nothing synced yet and a
                // connection, the method sleeps and retries. Once sync completes or a channel
                // appears, the loop ends.
                shouldLoadNext = !isSyncCompleted && channels.isEmpty() && isConnected;
                Logger.d("++ loop count=%s, hasMore=%s, channelsSize=%s, isSyncCompleted=%s, networkConnected=%s, shouldLoadNext=%s", count++, hasMore, channels.size(), isSyncCompleted, isConnected, shouldLoadNext);

                // Give the running sync time to bring in channels before retrying.
                if (shouldLoadNext) {
                    Thread.sleep(500);
                }
            } while (shouldLoadNext);
            // When offline, hasMore is reported as true whatever the cache returned.
            hasMore = isConnected ? hasMore : true;
        } else {
            Logger.d(">> ChannelRepository::load() from API");
            channels = query.nextBlocking();
            // API results go through upsertAll, so they are cached in memory and persisted where
            // supported before being returned.
            ChannelDataSource.getInstance().upsertAll(channels);
            hasMore = query.hasNext();
        }
        return new Pair<>(hasMore, channels);
    }

    @NonNull
    private Pair<Boolean, List<GroupChannel>> loadFromCache(int offset, boolean isSyncCompleted) {
        Logger.d(">> ChannelRepository::loadFromCache()");

        List<GroupChannel> syncedChannels;
        if (isSyncCompleted) {
            syncedChannels = ChannelDataSource.getInstance().getAllCachedGroupChannels(new Predicate<GroupChannel>() {
                @Override
                public boolean predicate(GroupChannel channel) {
                    return !query.belongsTo(channel);
                }
            });
        } else {
            Set<String> syncedChannelUrls = ChannelSyncManager.INSTANCE.getSyncedChannelUrls(query.getOrder());
            Logger.d(">> syncedChannels : %s", syncedChannelUrls);
            syncedChannels = ChannelDataSource.getInstance().getCachedChannels(syncedChannelUrls, new Predicate<GroupChannel>() {
                @Override
                public boolean predicate(GroupChannel channel) {
                    return !query.belongsTo(channel);
                }
            });
        }

        Logger.d("++ syncedChannels size: %s", syncedChannels.size());
        // An offset past the end yields an empty page with hasMore true. An offset equal to the
        // size skips the loop, giving an empty page whose hasMore is true only while sync is
        // incomplete.
        if (offset > syncedChannels.size()) {
            return new Pair<>(true, Collections.emptyList());
        }

        Collections.sort(syncedChannels, new Comparator<GroupChannel>() {
            @Override
            public int compare(GroupChannel o1, GroupChannel o2) {
                return GroupChannel.compareTo(o1, o2, query.getOrder(), query.getOrder().getChannelSortOrder());
            }
        });

        int matchCount = 0, currentOffset = offset;
        List<GroupChannel> results = new ArrayList<>();
        int limit = query.getLimit();

        Logger.d("++ current offset=%s, limit=%s", offset, limit);
        // Walks the sorted list from offset and stops after limit matches. currentOffset counts
        // scanned entries and is used only for logging.
        for (; offset < syncedChannels.size(); offset++) {
            GroupChannel channel = syncedChannels.get(offset);
            if (query.belongsTo(channel)) {
                results.add(channel);
                matchCount++;
            } else {
                BaseMessage lastMessage = channel.getLastMessage();
                String loggingMessage = lastMessage != null ? lastMessage.getMessage() : "last message is null";
                Logger.d("__ skip lastMessage=%s", loggingMessage);
            }

            currentOffset++;
            if (matchCount >= limit) {
                break;
            }
        }

        // A full page, or an unfinished sync, means more may follow. Example: with 25 candidates,
        // offset 20, limit 10 and sync complete, there are 5 results and hasMore is false. With
        // exactly 10 candidates and offset 0, hasMore is true, and the next call at offset 10
        // returns an empty page.
        boolean hasMore = results.size() >= limit || !isSyncCompleted;
        Logger.d("++ offset=%s, results.size=%s, isSyncCompleted=%s, hasMore=%s", currentOffset, results.size(), isSyncCompleted, results.size() >= limit);
        return new Pair<>(hasMore, results);
    }

    /* package */
    @Nullable
    static BaseChannel getChannelFromCache(@NonNull String channelUrl) {
        return ChannelDataSource.getInstance().getChannelFromCache(channelUrl);
    }

    /* package */
    void requestChangeLogs(@NonNull TokenDataSource tokenDataSource, @NonNull ChannelChangeLogsHandler handler) {
        Logger.d(">> ChannelRepository::requestChangeLogs()");
        changeLogsPager.request(tokenDataSource, handler);
    }
}
