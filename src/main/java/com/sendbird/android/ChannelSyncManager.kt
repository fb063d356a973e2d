/*
 * Keeps a locally cached list of group channel URLs in sync, one set per list order. startSync
 * registers an unfiltered copy of the caller's query and an empty URL set for its order, then
 * calls syncChannels. Until sync is marked complete, syncChannels starts a full fetch for every
 * registered query on its own executor, alongside a changelog request. After completion it only
 * requests changelogs for the order stored as fastest. Changelog results update the order's URL
 * set, which is saved to LocalCachePrefs as CSV together with per-order or shared tokens.
 * startSync, dispose, syncChannels and updateSyncedChannels all lock on this object.
 */
package com.sendbird.android

import androidx.annotation.AnyThread
import androidx.annotation.VisibleForTesting
import com.sendbird.android.handlers.TokenDataSource
import com.sendbird.android.log.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

object ChannelSyncManager {
    /**
     * This object only stores the callback and hands it back through getChannelSyncCallback.
     */
    interface ChannelSyncCallback {
        fun onNext(channels: List<GroupChannel>)

        fun onError(exception: Exception)
    }

    private var channelSyncCallback: ChannelSyncCallback? = null
    /**
     * When true, syncChannels returns at once without starting any request.
     */
    @VisibleForTesting
    internal var disabled = false

    /**
     * Returns the live set held for the order, not a copy, so callers see later changes; an order
     * that was never started or loaded gives an empty set.
     */
    fun getSyncedChannelUrls(order: GroupChannelListQuery.Order): Set<String> {
        return syncedChannelUrls[order] ?: emptySet<String>()
    }

    /**
     * Lower bound on the page size of sync queries: with the default, a caller limit of 20 becomes
     * 40 and a limit of 100 stays 100.
     */
    @VisibleForTesting
    internal var channelQueryLimit = DEFAULT_CHANNEL_QUERY_LIMIT

    const val DEFAULT_CHANNEL_QUERY_LIMIT = 40

    /**
     * One sync query per order; startSync adds only when absent, so a later startSync with another
     * limit or filter for the same order keeps the first query.
     */
    private val queries: MutableMap<GroupChannelListQuery.Order, GroupChannelListQuery> = ConcurrentHashMap()
    @VisibleForTesting
    internal val syncedChannelUrls: MutableMap<GroupChannelListQuery.Order, MutableSet<String>> = ConcurrentHashMap()

    /**
     * A plain ArrayList, touched only inside synchronized code; executors are only ever added
     * until dispose clears the list.
     */
    private val syncChannelExecutors: MutableList<ExecutorService> = ArrayList()

    /**
     * This must stay below the syncedChannelUrls declaration, since object initializers run in
     * textual order. It runs on first access, so persisted URL sets are restored before any sync.
     */
    init {
        loadSyncedChannelUrls()
    }

    internal fun getChannelSyncCallback(): ChannelSyncCallback? {
        return channelSyncCallback
    }

    internal fun setChannelSyncCallback(channelSyncCallback: ChannelSyncCallback?) {
        this.channelSyncCallback = channelSyncCallback
    }

    /**
     * Stops in-flight fetches and forgets the queries and URL sets in memory; tokens, URL CSVs and
     * the completion flag stay in LocalCachePrefs.
     */
    @Synchronized
    fun dispose() {
        Logger.d(">> ChannelSyncManager::dispose()")
        queries.clear()
        syncedChannelUrls.clear()
        syncChannelExecutors.forEach { it.shutdownNow() }
        syncChannelExecutors.clear()
    }

    @Synchronized
    fun startSync(query: GroupChannelListQuery) {
        Logger.d(
            ">> ChannelSyncManager::startSync() order=${query.order}"
        )
        if (!queries.containsKey(query.order)) {
            queries[query.order] = createQuery(query)
        }
        if (!syncedChannelUrls.containsKey(query.order)) {
            syncedChannelUrls[query.order] = HashSet()
        }
        // When sync is incomplete, this fetches every registered order, not only the one just
        // added.
        syncChannels()
    }

    /**
     * This is one flag for all orders: once any order completes, every later syncChannels takes
     * the changelog-only path.
     */
    val isSyncCompleted: Boolean
        get() = LocalCachePrefs.getBoolean("KEY_CHANNEL_SYNC_COMPLETE")

    /**
     * Copies the finished order's changelog token into the shared key and records lastConnectedAt
     * as the shared fallback timestamp. The persisted URL CSVs are removed, while the in-memory
     * sets stay.
     */
    internal fun setSyncCompleted(order: GroupChannelListQuery.Order) {
        Logger.d(">> ChannelSyncManager::setSyncCompleted() order=$order")
        LocalCachePrefs.putBoolean("KEY_CHANNEL_SYNC_COMPLETE", true)
        LocalCachePrefs.putString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN", getLastChangeLogsToken(order))
        // Stored as order.value and read back through Order.from by getFastestSyncCompleteOrder.
        LocalCachePrefs.putInt("KEY_FASTEST_COMPLETED_ORDER", order.value)
        LocalCachePrefs.putLong("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TS", Connection.getConnectionConfig().lastConnectedAt)
        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")
        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")
        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")
    }

    private fun requestMyGroupChannels(query: GroupChannelListQuery): ExecutorService? {
        Logger.d(">> ChannelSyncManager::requestMyGroupChannels()")
        // Returning null here keeps repeated syncChannels calls from stacking fetches for one
        // order.
        if (query.isLoading) {
            Logger.d("-- return (channel sync already running)")
            return null
        }
        // Each request gets its own single-thread executor, whose thread ends once the fetch is
        // done; callers keep it so dispose can stop it earlier.
        return Executors.newSingleThreadExecutor().apply {
            submit(MyGroupChannelsRequest(query))
            // Shutdown lets the submitted task run to the end but accepts no more work, so the
            // thread ends by itself.
            shutdown()
        }
    }

    @AnyThread
    internal fun syncChannels() {
        synchronized(this) {
            Logger.d(">> ChannelSyncManager::syncChannels()")

            if (!SendBird.isUsingLocalCaching() || disabled) {
                return
            }

            // An empty or absent session key means no connection has been made, so no request is
            // sent.
            if (APIClient.getInstance().sessionKey.isNullOrEmpty()) {
                Logger.d("-- return (Sendbird connection must have been made once at least)")
                return
            }

            if (SendBird.getCurrentUser() == null) {
                Logger.d("-- return (A user is not exists. Connection must be made first.)")
                return
            }

            if (!isSyncCompleted) {
                for (query in queries.values) {
                    requestMyGroupChannels(query)?.also { syncChannelExecutors.add(it) }
                    // This runs alongside the full fetch and uses this order's own changelog token
                    // and timestamp.
                    requestChangeLogs(query.order)
                }
            } else {
                requestChangeLogs(getFastestSyncCompleteOrder())
            }
        }
    }

    private fun requestChangeLogs(order: GroupChannelListQuery.Order) {
        Logger.d(">> ChannelSyncManager::requestChangeLogs()")
        // A fresh pager is made for each call, with no filter, so changes to all of the user's
        // group channels come back.
        val pager = ChannelChangeLogsPager(GroupChannelChangeLogsParams.createGroupChannelChangeLogsParamsWithoutFilter())
        pager.request(object : TokenDataSource {
            override fun getToken(): String {
                // isSyncCompleted is checked when the pager asks, so if sync completes in between,
                // the shared token is used instead of the per-order one.
                return if (isSyncCompleted)
                    getLastChannelChangeLogsSyncedToken()
                else
                    getLastChangeLogsToken(order)
            }

            override fun getDefaultTimestamp(): Long {
                return if (isSyncCompleted) lastSyncedTs else getDefaultTimestampByOrder(order)
            }
        }) { updatedChannels, deletedChannelUrls, token ->
            Logger.d("++ updatedChannels size=${updatedChannels.size}, deletedChannelUrls size=${deletedChannelUrls.size}, token=$token")
            // After completion, the changes go into the URL set of the fastest-completed order
            // only.
            if (updatedChannels.isNotEmpty() || deletedChannelUrls.isNotEmpty()) {
                updateSyncedChannels(order, updatedChannels, deletedChannelUrls)
            }

            // A null token ends the callback without saving, so the next request starts again from
            // the previous token.
            token ?: return@request

            if (isSyncCompleted) {
                setLastChannelChangeLogsSyncedToken(token)
            } else {
                setLastChangeLogsToken(order, token)
            }
        }
    }

    /**
     * Starts from Connection.getChangelogBaseTs() and returns it when no channel is cached for the
     * order. LATEST_LAST_MESSAGE takes the latest channel's last message createdAt, or the
     * channel's createdAt if there is no last message. CHRONOLOGICAL takes the channel's
     * createdAt. Other orders keep the base unless it is Long.MAX_VALUE, which becomes the current
     * time.
     */
    internal fun getDefaultTimestampByOrder(order: GroupChannelListQuery.Order): Long {
        var timestamp = Connection.getChangelogBaseTs()
        val latestChannel = DB.getDB().channelDao.getLatestChannel(order)
        if (latestChannel == null) {
            Logger.d("__ changeLogs default timestamp(firstConnectedAt)=$timestamp")
            return timestamp
        }

        when (order) {
            GroupChannelListQuery.Order.LATEST_LAST_MESSAGE ->
                timestamp = latestChannel.lastMessage?.createdAt ?: latestChannel.createdAt
            GroupChannelListQuery.Order.CHRONOLOGICAL ->
                timestamp = latestChannel.createdAt
            else ->
                if (timestamp == Long.MAX_VALUE) {
                    timestamp = System.currentTimeMillis()
                }
        }

        Logger.d("__ changeLogs default timestamp=$timestamp")
        return timestamp
    }

    /**
     * This is the token saved by setLastQuerySyncedToken; createQuery passes it to the new list
     * query.
     */
    private fun getLastSyncedToken(order: GroupChannelListQuery.Order): String? {
        return LocalCachePrefs.getString(order.toLastChannelSyncedTokenKey())
    }

    internal fun setLastQuerySyncedToken(order: GroupChannelListQuery.Order, token: String) {
        LocalCachePrefs.putString(order.toLastChannelSyncedTokenKey(), token)
    }

    /**
     * Each order keeps its own changelog position until setSyncCompleted copies one into the
     * shared key.
     */
    internal fun getLastChangeLogsToken(order: GroupChannelListQuery.Order): String =
        LocalCachePrefs.getString(order.toLastChannelChangeLogsSyncTokenKey())

    internal fun setLastChangeLogsToken(order: GroupChannelListQuery.Order, token: String) =
        LocalCachePrefs.putString(order.toLastChannelChangeLogsSyncTokenKey(), token)

    /**
     * Builds a separate unfiltered query instead of reusing the caller's. It copies only the
     * order, the limit and, for METADATA_VALUE_ALPHABETICAL, the metadata key, so the caller's
     * other filters do not narrow the sync.
     */
    private fun createQuery(query: GroupChannelListQuery): GroupChannelListQuery {
        val syncedToken = getLastSyncedToken(query.order)
        val newQuery = GroupChannel.createMyGroupChannelListQueryWithoutFilter(syncedToken)
        newQuery.order = query.order
        newQuery.limit = max(query.limit, channelQueryLimit)
        if (query.order == GroupChannelListQuery.Order.METADATA_VALUE_ALPHABETICAL)
            newQuery.metaDataOrderKeyFilter = query.metaDataOrderKeyFilter
        return newQuery
    }

    private fun getFastestSyncCompleteOrder(): GroupChannelListQuery.Order {
        return GroupChannelListQuery.Order.from(LocalCachePrefs.getInt("KEY_FASTEST_COMPLETED_ORDER"))
    }

    /**
     * This is the shared token used once sync is complete, replacing the per-order ones.
     */
    internal fun setLastChannelChangeLogsSyncedToken(lastChangeLogsToken: String) {
        LocalCachePrefs.putString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN", lastChangeLogsToken)
    }

    internal fun getLastChannelChangeLogsSyncedToken(): String =
        LocalCachePrefs.getString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN")

    /**
     * This is the lastConnectedAt stored by setSyncCompleted, used as the default changelog
     * timestamp after completion.
     */
    internal val lastSyncedTs: Long
        get() = LocalCachePrefs.getLong("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TS")

    /**
     * Does nothing for an order without a set. Additions go in before removals, so a URL in both
     * lists ends up removed: set {a}, added [b], deleted [b] leaves {a}. The whole set is then
     * rewritten to prefs as CSV.
     */
    internal fun updateSyncedChannels(
        order: GroupChannelListQuery.Order,
        addedChannelList: List<GroupChannel>,
        deletedChannelUrlList: List<String>?
    ) {
        synchronized(this) {
            Logger.d("order : $order, added : ${addedChannelList.size}, deleted : ${deletedChannelUrlList?.size ?: -1}")
            val syncedUrls = syncedChannelUrls[order] ?: return
            with(syncedUrls) {
                addAll(addedChannelList.map { it.url })

                if (deletedChannelUrlList != null && deletedChannelUrlList.isNotEmpty()) {
                    removeAll(deletedChannelUrlList)
                }

                LocalCachePrefs.putString(order.toSyncedChannelUrlsKey(), CollectionUtils.toCSV(this))
            }
        }
    }

    /**
     * Reads the three persisted CSV lists. Empty strings are skipped because splitting one would
     * yield a single empty URL. METADATA_VALUE_ALPHABETICAL has no key here, so its set is never
     * restored.
     */
    private fun loadSyncedChannelUrls() {
        LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")
            .takeIf(String::isNotEmpty)?.split(",")?.let {
                Logger.d("last message : ${it.joinToString(prefix = "[", postfix = "]")}")
                syncedChannelUrls[GroupChannelListQuery.Order.LATEST_LAST_MESSAGE] = it.toHashSet()
            }

        LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")
            .takeIf(String::isNotEmpty)?.split(",")?.let {
                Logger.d("chronological : ${it.joinToString(prefix = "[", postfix = "]")}")
                syncedChannelUrls[GroupChannelListQuery.Order.CHRONOLOGICAL] = it.toHashSet()
            }

        LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")
            .takeIf(String::isNotEmpty)?.split(",")?.let {
                Logger.d("alpha: ${it.joinToString(prefix = "[", postfix = "]")}")
                syncedChannelUrls[GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL] = it.toHashSet()
            }
    }
}
