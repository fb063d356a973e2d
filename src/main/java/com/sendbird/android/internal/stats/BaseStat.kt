/*
 * Turns stored JSON strings and raw key-value maps into typed stat objects. Each string converter
 * first reads the "type" field through StatType.from. It then deserializes with the shared Gson
 * instance only for the types in its own category, and every other type yields null.
 * Deserialization exceptions are logged at debug level and also turn into null, so callers get no
 * exception. The map converter handles only types that report themselves as external, and it
 * builds a NotificationStat key by key.
 */
package com.sendbird.android.internal.stats

import com.sendbird.android.internal.GsonHolder
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.utils.getStringOrNull
import com.sendbird.android.internal.utils.parseAsJsonObject

internal fun String.toDefaultStat(): DefaultStat? {
    // Returns null before any Gson call when the string is not a JSON object or its "type" is
    // missing or unrecognized.
    val type = (this.parseAsJsonObject() ?: return null).getStringOrNull("type").let { StatType.from(it) } ?: return null
    return try {
        when (type) {
            StatType.WS_CONNECT -> GsonHolder.gson.fromJson(this, WebSocketConnectionStat::class.java)
            StatType.API_RESULT -> GsonHolder.gson.fromJson(this, ApiResultStat::class.java)
            // These two types are read by toRealtimeStat and toDailyRecordStat instead.
            StatType.NOTIFICATION_STATS -> null
            StatType.FEATURE_LOCAL_CACHE -> null
            StatType.FEATURE_LOCAL_CACHE_EVENT -> GsonHolder.gson.fromJson(this, LocalCacheEventStat::class.java)
        }
    } catch (e: Exception) {
        Logger.d(e)
        null
    }
}

internal fun String.toDailyRecordStat(): DailyRecordStat? {
    val type = (this.parseAsJsonObject() ?: return null).getStringOrNull("type").let { StatType.from(it) } ?: return null
    return try {
        when (type) {
            StatType.WS_CONNECT -> null
            StatType.API_RESULT -> null
            StatType.NOTIFICATION_STATS -> null
            StatType.FEATURE_LOCAL_CACHE -> GsonHolder.gson.fromJson(this, LocalCacheStat::class.java)
            StatType.FEATURE_LOCAL_CACHE_EVENT -> null
        }
    } catch (e: Exception) {
        Logger.d(e)
        null
    }
}

internal fun String.toRealtimeStat(): RealtimeStat? {
    val type = (this.parseAsJsonObject() ?: return null).getStringOrNull("type").let { StatType.from(it) } ?: return null
    return try {
        when (type) {
            StatType.WS_CONNECT -> null
            StatType.API_RESULT -> null
            StatType.NOTIFICATION_STATS -> GsonHolder.gson.fromJson(this, NotificationStat::class.java)
            StatType.FEATURE_LOCAL_CACHE -> null
            StatType.FEATURE_LOCAL_CACHE_EVENT -> null
        }
    } catch (e: Exception) {
        Logger.d(e)
        null
    }
}

internal fun Map<String, Any>.toBaseStat(type: StatType): BaseStat? {
    // Types that are not external return null here, before the when is reached.
    if (!type.isExternal()) return null

    return when (type) {
        StatType.NOTIFICATION_STATS -> toNotificationStat()
        StatType.WS_CONNECT -> null
        StatType.API_RESULT -> null
        StatType.FEATURE_LOCAL_CACHE -> null
        StatType.FEATURE_LOCAL_CACHE_EVENT -> null
    }
}

private fun Map<String, Any>.toNotificationStat(): NotificationStat? {
    // A required key that is missing or holds another runtime type makes the whole result null,
    // and only notificationEventDeadline may be absent. For example, a message_id stored as the
    // Int 5 fails the Long cast, so null is returned.
    return NotificationStat(
        action = get("action") as? String ?: return null,
        templateKey = get("template_key") as? String ?: return null,
        channelUrl = get("channel_url") as? String ?: return null,
        tags = get("tags") as? List<String> ?: return null,
        messageId = get("message_id") as? Long ?: return null,
        source = get("source") as? String ?: return null,
        messageTs = get("message_ts") as? Long ?: return null,
        notificationEventDeadline = get("notification_event_deadline") as? Long,
    )
}
