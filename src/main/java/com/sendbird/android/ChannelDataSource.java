/*
 * Keeps an in-memory map of channels by URL and mirrors group channels into the local database
 * through DAO jobs. The write paths (update, upsert, upsertAll and updateChannelsBlocking) put the
 * channel into the map first and then queue a database write, so readers of the map see a change
 * before it is stored. apply merges server JSON into the cached object in place, and the JSON
 * upsert then caches and persists the result. Deletes drop the map entry, the channel's messages
 * (through the message data source) and the database rows. The message-chunk resets clear chunk
 * state, dispose message sync and persist the channels again.
 */
package com.sendbird.android;

import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.sendbird.android.db.GroupChannelDao;
import com.sendbird.android.handlers.Predicate;
import com.sendbird.android.log.Logger;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

class ChannelDataSource extends BaseDataSource<GroupChannelDao> {
    /**
     * Holds both group and open channels under their URL. ConcurrentHashMap rejects null keys and
     * values, so every channel stored here needs a non-null URL.
     */
    private final ConcurrentHashMap<String, BaseChannel> channelCache = new ConcurrentHashMap<>();

    private ChannelDataSource() {
    }

    /**
     * Returns the one instance, created lazily when the holder class is first loaded. JVM class
     * initialization makes that creation happen exactly once, even under concurrent calls.
     */
    public static ChannelDataSource getInstance() {
        return ChannelCacheHolder.INSTANCE;
    }

    /**
     * Empties the channel table through a forced DB job whose body reports true. The memory map is
     * left untouched; clearMemoryCache handles that separately.
     */
    @Override
    @WorkerThread
    /* package */ boolean clearDb() {
        Logger.d(">> ChannelDataSource::clearAll()");
        return addDBJobForced(new DBJob<GroupChannelDao, Boolean>() {
            @Override
            public Boolean call(GroupChannelDao dao) {
                dao.clear();
                return true;
            }
        }, true, true);
    }

    /**
     * Drops every cached channel from memory only. Database rows stay, so loadAll can refill the
     * map.
     */
    @Override
    @AnyThread
    /* package */ void clearMemoryCache() {
        Logger.d(">> ChannelDataSource::clearCache()");
        channelCache.clear();
    }

    @Override
    /* package */ GroupChannelDao getDao() {
        return DB.getDB().getChannelDao();
    }

    /**
     * Queues a job that reads every stored channel and puts each one into the map. The map is not
     * cleared first, so an entry with the same URL is replaced and all other entries are kept.
     */
    @WorkerThread
    /* package */ void loadAll() {
        Logger.d(">> ChannelDataSource::loadAll()");
        addDBJob(new DBJob<GroupChannelDao, Void>() {
            @Override
            public Void call(GroupChannelDao dao) {
                for (GroupChannel channel : dao.fetchAll()) {
                    putChannelToMemoryCache(channel);
                }
                Logger.d("load all channel finished()");
                return null;
            }
        }, null);
    }

    /* package */
    @WorkerThread
    boolean updateChannelsBlocking(@NonNull final List<GroupChannel> updated) {
        // Caches every channel in memory even when local caching is off, and returns false in that
        // case. Otherwise it returns the DAO's upsertAll result for the whole list.
        Logger.d(">> ChannelDataSource::updateChannels()");
        for (BaseChannel channel : updated) {
            putChannelToMemoryCache(channel);
        }

        if (!SendBird.isUsingLocalCaching()) {
            return false;
        }

        return addDBJob(new DBJob<GroupChannelDao, Boolean>() {
            @Override
            public Boolean call(GroupChannelDao dao) {
                return dao.upsertAll(updated);
            }
        }, false);
    }

    /**
     * Replaces the cached entry, then writes only group channels to the database with the DAO
     * update. An open channel lives in memory only and is returned as given.
     */
    @WorkerThread
    /* package */ @NonNull BaseChannel update(@NonNull final BaseChannel channel) {
        Logger.d(">> ChannelDataSource::update() [%s]", channel.getUrl());
        putChannelToMemoryCache(channel);

        if (channel instanceof GroupChannel) {
            return addDBJob(new DBJob<GroupChannelDao, BaseChannel>() {
                @Override
                public BaseChannel call(GroupChannelDao dao) {
                    dao.update((GroupChannel) channel);
                    return channel;
                }
            }, channel);
        }

        return channel;
    }

    /**
     * Caches the channel, then persists it with the DAO upsert only when it supports local
     * caching. Either way, the same object is returned.
     */
    @WorkerThread
    /* package */ @NonNull BaseChannel upsert(@NonNull final BaseChannel channel) {
        Logger.d(">> ChannelDataSource::upsert() [%s]", channel.getUrl());
        putChannelToMemoryCache(channel);

        // The cast below assumes that any channel reporting local caching support is a
        // GroupChannel. Any other type would throw ClassCastException inside the job.
        if (channel.isLocalCachingSupported()) {
            return addDBJob(new DBJob<GroupChannelDao, BaseChannel>() {
                @Override
                public BaseChannel call(GroupChannelDao dao) {
                    dao.upsert((GroupChannel) channel);
                    return channel;
                }
            }, channel);
        }

        return channel;
    }

    /**
     * Last write wins: a second channel with the same URL replaces the first in the map.
     */
    @AnyThread
    /* package */ void putChannelToMemoryCache(@NonNull BaseChannel channel) {
        channelCache.put(channel.getUrl(), channel);
    }

    /**
     * Caches every channel, but collects only those that support local caching for one batched DB
     * upsert. The input list itself is returned, not the filtered one.
     */
    @WorkerThread
    /* package */ List<? extends BaseChannel> upsertAll(@NonNull List<? extends BaseChannel> channels) {
        final List<GroupChannel> groupChannelList = new ArrayList<>();
        for (BaseChannel channel : channels) {
            if (channel.isLocalCachingSupported())
                groupChannelList.add((GroupChannel) channel);
            putChannelToMemoryCache(channel);
        }

        // An empty batch queues no DB job, so a list made only of open channels touches memory
        // alone.
        if (groupChannelList.size() > 0) {
            addDBJob(new DBJob<GroupChannelDao, Boolean>() {
                @Override
                public Boolean call(GroupChannelDao dao) {
                    return dao.upsertAll(groupChannelList);
                }
            }, true);
        }

        return channels;
    }

    /**
     * Merges the JSON into the cached channel via apply, then caches and persists the result
     * through upsert(BaseChannel). The JSON must carry a channel_url string, or getAsString fails
     * before anything is merged.
     */
    @WorkerThread
    /* package */ @NonNull BaseChannel upsert(@NonNull BaseChannel.ChannelType channelType, @NonNull JsonElement channelJson, boolean isDirty) {
        Logger.d(">> ChannelDataSource::upsert() channel url=%s, dirty=%s", channelJson.getAsJsonObject().get("channel_url").getAsString(), isDirty);
        return upsert(apply(channelType, channelJson, isDirty));
    }

    /**
     * Synchronized so that two merges cannot interleave their cache read with their in-place
     * update. The cached object is updated rather than replaced, so anything holding a reference
     * to it sees the new state. A channel not yet cached is built from the JSON and is not put
     * into the map here; upsert does that. For a GROUP payload, the cached entry must be a
     * GroupChannel, or the cast fails.
     */
    @AnyThread
    /* package */ @NonNull synchronized BaseChannel apply(@NonNull BaseChannel.ChannelType channelType, @NonNull JsonElement channelJson, boolean isDirty) {
        String channelUrl = channelJson.getAsJsonObject().get("channel_url").getAsString();
        Logger.d(">> ChannelDataSource::apply() channel url=%s, dirty=%s", channelUrl, isDirty);

        BaseChannel channel = getChannelFromCache(channelUrl);
        if (channelType == BaseChannel.ChannelType.GROUP) {
            GroupChannel groupChannel = (GroupChannel) channel;

            if (groupChannel != null) {
                // Dirty rule: a clean payload always overwrites, but a dirty payload only
                // overwrites a channel that is itself dirty. Example: if the cached channel is
                // clean and the payload is dirty, nothing changes and the cached channel is
                // returned. If the cached channel is dirty and the payload is clean, the channel
                // is updated and its dirty flag is cleared.
                if (!isDirty || groupChannel.isDirty()) {
                    JsonObject channelJsonObject = channelJson.getAsJsonObject();
                    boolean isEphemeral = (channelJsonObject.has("is_ephemeral") && channelJsonObject.get("is_ephemeral").getAsBoolean());
                    // For an ephemeral channel with a clean payload, the cached last message and
                    // unread counts are first written into the incoming JSON, so those local
                    // values survive the update. This mutates the caller's JSON object.
                    if (isEphemeral && !isDirty) {
                        if (groupChannel.getLastMessage() != null) {
                            channelJsonObject.add("last_message", groupChannel.getLastMessage().toJson());
                        }
                        channelJsonObject.addProperty("unread_message_count", groupChannel.getUnreadMessageCount());
                        channelJsonObject.addProperty("unread_mention_count", groupChannel.getUnreadMentionCount());
                    }

                    groupChannel.update(channelJsonObject);
                    groupChannel.setDirty(isDirty);
                }
            } else {
                groupChannel = new GroupChannel(channelJson);
            }

            return groupChannel;
        } else {
            if (channel != null) {
                if (!isDirty || channel.isDirty()) {
                    channel.update(channelJson);
                    channel.setDirty(isDirty);
                }
            } else {
                channel = new OpenChannel(channelJson);
            }
        }

        return channel;
    }

    /**
     * Removes the channel from memory and deletes its messages before touching the database row.
     * The row is deleted only when the removed map entry was a GroupChannel, in which case the
     * DAO's delete count is returned. With no cached entry, nothing is deleted from the channel
     * table and 0 is returned.
     */
    @WorkerThread
    /* package */ @NonNull Integer delete(@NonNull final String channelUrl) {
        Logger.d(">> ChannelDataSource::delete() channel url=%s", channelUrl);

        final BaseChannel channel = channelCache.remove(channelUrl);

        MessageDataSource.getInstance().deleteAll(channelUrl);

        if (channel instanceof GroupChannel) {
            return addDBJobForced(new DBJob<GroupChannelDao, Integer>() {
                @Override
                public Integer call(GroupChannelDao dao) {
                    return dao.delete(channelUrl);
                }
            }, 0, false);
        }

        return 0;
    }

    /**
     * Unlike delete, this DB delete does not depend on what was in memory. Every listed URL is
     * removed from the map and its messages are deleted. A forced DB job then deletes the rows
     * whenever the list is non-empty; an empty list returns 0 without a job.
     */
    @WorkerThread
    /* package */ @NonNull Integer deleteAll(@NonNull final List<String> channelUrls) {
        Logger.d(">> ChannelDataSource::deleteAll() channel urls=%s", channelUrls);

        for (String channelUrl : channelUrls) {
            channelCache.remove(channelUrl);
        }

        MessageDataSource.getInstance().deleteAll(channelUrls);

        if (!channelUrls.isEmpty()) {
            return addDBJobForced(new DBJob<GroupChannelDao, Integer>() {
                @Override
                public Integer call(GroupChannelDao dao) {
                    return dao.deleteAll(channelUrls);
                }
            }, 0, false);
        }

        return 0;
    }

    /* package */
    @WorkerThread
    void resetAllMessageChunk() {
        // Resets the message chunk of every cached group channel, disposes message sync for them,
        // then persists them through upsertAll. upsertAll writes only the channels that support
        // local caching. Open channels in the map are skipped.
        final List<GroupChannel> groupChannels = new ArrayList<>();
        for (BaseChannel channel : channelCache.values()) {
            if (!(channel instanceof GroupChannel)) {
                continue;
            }

            GroupChannel groupChannel = (GroupChannel) channel;
            groupChannel.resetMessageChunk();
            groupChannels.add(groupChannel);
        }

        MessageSyncManager.INSTANCE.dispose(groupChannels);

        upsertAll(groupChannels);
    }

    /* package */
    @WorkerThread
    void resetMessageChunk(@NonNull final List<String> channelUrls) {
        // Same steps as resetAllMessageChunk, but only for the given URLs. A URL that is not
        // cached, or that maps to a non-group channel, is skipped.
        final List<GroupChannel> groupChannels = new ArrayList<>();
        for (String channelUrl : channelUrls) {
            BaseChannel channel = channelCache.get(channelUrl);
            if (!(channel instanceof GroupChannel)) {
                continue;
            }

            GroupChannel groupChannel = (GroupChannel) channel;
            groupChannel.resetMessageChunk();
            groupChannels.add(groupChannel);
        }

        MessageSyncManager.INSTANCE.dispose(groupChannels);

        upsertAll(groupChannels);
    }

    /* package */
    boolean hasCachedChannel(@Nullable String channelUrl) {
        // Null or empty URLs return false up front, which also keeps a null key away from
        // ConcurrentHashMap.containsKey, which would throw.
        if (TextUtils.isEmpty(channelUrl)) return false;
        return channelCache.containsKey(channelUrl);
    }

    /* package */
    @AnyThread
    @Nullable
    BaseChannel getChannelFromCache(@NonNull String channelUrl) {
        // Returns null when the URL is not cached. A null URL would make ConcurrentHashMap.get
        // throw, hence the NonNull contract.
        return channelCache.get(channelUrl);
    }

    @AnyThread
    /* package */ @NonNull
    List<GroupChannel> getAllCachedGroupChannels() {
        // Builds a new list on each call from a weakly consistent view of the map. It never throws
        // ConcurrentModificationException but may miss concurrent changes, and its order is
        // unspecified.
        List<GroupChannel> groupChannels = new ArrayList<>();
        for (BaseChannel channel : channelCache.values()) {
            if (channel instanceof GroupChannel) {
                groupChannels.add((GroupChannel) channel);
            }
        }

        return groupChannels;
    }

    @AnyThread
    /* package */ @NonNull
    List<GroupChannel> getAllCachedGroupChannels(@NonNull Predicate<GroupChannel> noneMatches) {
        List<GroupChannel> groupChannels = new ArrayList<>();
        for (BaseChannel channel : channelCache.values()) {
            if (!(channel instanceof GroupChannel)) {
                continue;
            }

            GroupChannel groupChannel = (GroupChannel) channel;
            // The predicate excludes: a channel is kept only when the predicate returns false.
            // ChannelRepository passes a predicate that is true for channels outside its query, so
            // the result is the query's matching channels.
            if (!noneMatches.predicate(groupChannel)) {
                groupChannels.add(groupChannel);
            }
        }

        return groupChannels;
    }

    /* package */
    @AnyThread
    @NonNull
    List<GroupChannel> getCachedChannels(@NonNull Collection<String> urls, @NonNull Predicate<GroupChannel> noneMatches) {
        // Looks up each URL in iteration order; missing or non-group entries are skipped. A URL
        // repeated in a non-set collection yields its channel twice.
        List<GroupChannel> groupChannels = new ArrayList<>();
        for (String url : urls) {
            BaseChannel channel = channelCache.get(url);
            if (!(channel instanceof GroupChannel)) {
                continue;
            }

            GroupChannel groupChannel = (GroupChannel) channel;
            if (!noneMatches.predicate(groupChannel)) {
                groupChannels.add(groupChannel);
            }
        }

        return groupChannels;
    }

    /**
     * Holder for the lazily created singleton returned by getInstance.
     */
    private static class ChannelCacheHolder {
        private static final ChannelDataSource INSTANCE = new ChannelDataSource();
    }
}
