/*
 * Models a poll and its optional details as read from server JSON, and runs the poll's server
 * operations. Every operation is queued on APITaskQueue; its call() builds the new Poll through
 * newInstance, and the matching handler receives the poll or the error. newInstance also upserts
 * the poll into PollDataSource when local caching is on, except while deserializing stored bytes.
 * toJson and Details.create use the same keys, so serialize and buildFromSerializedData round-trip
 * a poll. merge combines a cached and an incoming copy of the same poll, using firstIsNewer to
 * compare them by their latest update time.
 */
package com.sendbird.android

import android.text.TextUtils
import com.sendbird.android.handlers.PollAddOptionHandler
import com.sendbird.android.handlers.PollCloseHandler
import com.sendbird.android.handlers.PollCreateHandler
import com.sendbird.android.handlers.PollDeleteHandler
import com.sendbird.android.handlers.PollGetHandler
import com.sendbird.android.handlers.PollUpdateHandler
import com.sendbird.android.handlers.PollVoteHandler
import com.sendbird.android.log.Logger
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonNull
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive
import java.math.BigDecimal
import java.math.BigInteger
import kotlin.math.max
import kotlin.reflect.KClass

/**
 * details is null when the JSON holds none of the detail keys, for example a payload with only id
 * and title.
 */
data class Poll(val id: Long, val title: String, val details: Details?) {

    /**
     * votedOptionIds keeps null apart from empty: null means the payload did not say, and an empty
     * list means no option is voted. merge depends on this difference.
     */
    data class Details(
        val data: PollData?,
        val voterCount: Long,
        val options: List<PollOption>,
        val createdBy: String?,
        @get:JvmName("isAnonymous")
        val anonymous: Boolean,
        @get:JvmName("allowsUserSuggestion")
        val allowUserSuggestion: Boolean,
        @get:JvmName("allowsMultipleVotes")
        val allowMultipleVotes: Boolean,
        val createdAt: Long,
        val updatedAt: Long,
        val closeAt: Long,
        val status: Status,
        val votedOptionIds: List<Long>?
    ) {
        companion object {

            @JvmStatic
            internal fun create(obj: JsonObject): Details? {
                // Returning null rather than a Details full of defaults lets merge tell a poll
                // that has details from one that lacks them.
                if (obj.keySet().intersect(keys).isEmpty()) {
                    // None of keys is included.
                    return null
                }

                // Each field falls back to a fixed default when it is absent, null or unreadable,
                // because readValue yields null in all three cases. For options, entries that are
                // not objects are skipped, as are those for which PollOption.create gives null.
                // For voted_option_ids ["3", 4, {}] the result is [3, 4], since the object fails
                // the Long conversion and is dropped.
                return Details(
                    PollData.create(obj.get("data")),
                    obj.readValue("voter_count", Long::class) ?: -1L,
                    obj.readValue("options", JsonArray::class)
                        ?.filter { it.isJsonObject }
                        ?.mapNotNull { PollOption.create(it.asJsonObject) }
                        ?: emptyList(),
                    obj.readValue("created_by", String::class) ?: "POLL_DETAILS_DEFAULT_CREATED_BY",
                    obj.readValue("is_anonymous", Boolean::class) ?: false,
                    obj.readValue("allow_user_suggestion", Boolean::class) ?: false,
                    obj.readValue("allow_multiple_votes", Boolean::class) ?: false,
                    obj.readValue("created_at", Long::class) ?: POLL_DEFAULT_TS,
                    obj.readValue("updated_at", Long::class) ?: POLL_DEFAULT_TS,
                    obj.readValue("close_at", Long::class) ?: Long.MIN_VALUE,
                    Status.from(obj.readValue("status", String::class)),
                    obj.readValue("voted_option_ids", JsonArray::class)?.mapNotNull { it.convert(Long::class) }
                )
            }

            /**
             * This key set must match the names read in create, or a payload carrying only an
             * unlisted key would be treated as having no details.
             */
            private val keys = setOf(
                "data", "voter_count", "options", "created_by", "is_anonymous", "allow_user_suggestion",
                "allow_multiple_votes", "created_at", "updated_at", "close_at", "status", "voted_option_ids"
            )
        }
    }

    enum class Status(internal val key: String) {
        OPEN("open"),
        CLOSED("closed"),
        REMOVED("removed");

        companion object {
            // Unknown keys fall back to REMOVED
            @JvmStatic
            internal fun from(key: String?): Status = values().find { it.key.equals(key, true) } ?: REMOVED

            /**
             * This uses the same case-insensitive comparison as from but has no fallback, so null
             * or an unknown key gives false.
             */
            internal fun isValidKey(key: String?): Boolean = values().any { it.key.equals(key, true) }
        }
    }

    /**
     * Detail fields are written only when details exist. A poll without details therefore reads
     * back with details null. A null createdBy is written as JSON null, which readValue turns into
     * the default creator string when read back.
     */
    internal fun toJson(): JsonObject {
        return JsonObject().apply {
            addProperty("id", id)
            addProperty("title", title)

            details?.let { d ->
                add("data", d.data?.toJson())
                addProperty("voter_count", d.voterCount)
                add("options", JsonArray().apply { d.options.forEach { add(it.toJson()); } })
                addProperty("created_by", d.createdBy)
                addProperty("is_anonymous", d.anonymous)
                addProperty("allow_user_suggestion", d.allowUserSuggestion)
                addProperty("allow_multiple_votes", d.allowMultipleVotes)
                addProperty("created_at", d.createdAt)
                addProperty("updated_at", d.updatedAt)
                addProperty("close_at", d.closeAt)
                addProperty("status", d.status.key)
                // The key is omitted when the list is null, so the null-versus-empty difference
                // survives serialization.
                d.votedOptionIds?.let {
                    add("voted_option_ids", JsonArray().apply { it.forEach { optionId -> add(optionId) } })
                }
            }
        }
    }

    /**
     * Returns a copy of this poll with "removed" set as its status.
     */
    internal fun removedInstance(): Poll = copy(details = details?.copy(status = Status.REMOVED))

    /**
     * The bytes come from toJson; buildFromSerializedData reverses them without touching the local
     * cache.
     */
    fun serialize(): ByteArray = serializer.serialize(this)

    /**
     * Update this poll with payload
     *
     * @param pollParams: Update payload
     * @param updateHandler: Handler for the update
     */
    fun update(pollParams: PollParams, updateHandler: PollUpdateHandler) {
        // call() runs inside the queued task and goes through newInstance, so the updated poll is
        // also upserted into the cache when local caching is on.
        APITaskQueue.addTask(object : JobResultTask<Poll>() {
            override fun call(): Poll {
                return APIClient.getInstance().updatePoll(id, pollParams).asJsonObject.let {
                    newInstance(it)
                }
            }

            // The handler gets the rebuilt poll on success or the exception on failure.
            override fun onResultForUiThread(result: Poll?, e: SendBirdException?) {
                updateHandler.onResult(result, e)
            }
        })
    }

    /**
     * Closes this poll
     *
     * @param closeHandler: Handler for the close
     */
    fun close(closeHandler: PollCloseHandler) {
        APITaskQueue.addTask(object : JobResultTask<Poll>() {
            override fun call(): Poll {
                // The server's returned poll replaces this one; the caller keeps the old immutable
                // instance unless it uses the handler's result.
                return APIClient.getInstance().closePoll(id).asJsonObject.let {
                    newInstance(it)
                }
            }

            override fun onResultForUiThread(result: Poll?, e: SendBirdException?) {
                closeHandler.onResult(result, e)
            }
        })
    }

    /**
     * Deletes this poll and removes it from the local cache
     *
     * @param deleteHandler: Handler for the deletion
     */
    fun delete(deleteHandler: PollDeleteHandler) {
        APITaskQueue.addTask(object : JobResultTask<JsonElement>() {
            override fun call(): JsonElement {
                // The cached copy is removed only after deletePoll returns, so a request that
                // throws leaves the cache unchanged.
                return APIClient.getInstance().deletePoll(id).also {
                    PollDataSource.delete(id)
                }
            }

            @Suppress("UnusedPrivateMember")
            override fun onResultForUiThread(ignore: JsonElement?, e: SendBirdException?) {
                // The response body is discarded, and the handler is told only whether an error
                // occurred.
                deleteHandler.onResult(e)
            }
        })
    }

    /**
     * Adds an option to this poll
     *
     * @param optionText: text of option which casing is the same as entered
     * @param channelUrl: channel url where this poll resides
     * @param addOptionHandler: Handler for the Adding option
     */
    fun addOption(optionText: String, channelUrl: String, addOptionHandler: PollAddOptionHandler) {
        // The client instance is taken when addOption is called, not when the task runs.
        val api = APIClient.getInstance()
        APITaskQueue.addTask(object : JobResultTask<Poll>() {
            override fun call(): Poll {
                return api.addPollOption(id, channelUrl, optionText).asJsonObject.let {
                    newInstance(it)
                }
            }

            override fun onResultForUiThread(result: Poll?, e: SendBirdException?) {
                addOptionHandler.onResult(result, e)
            }
        })
    }

    /**
     * Votes to options of this poll
     *
     * @param options: Options which are voted to
     * @param channelUrl: channel url where this poll resides
     * @param voteHandler: Handler for the voting
     */
    fun vote(options: Iterable<Long>, channelUrl: String, voteHandler: PollVoteHandler) {
        val api = APIClient.getInstance()
        APITaskQueue.addTask(object : JobResultTask<Poll>() {
            override fun call(): Poll {
                // The server response reflects the new votes, so votedOptionIds in the result
                // comes from that response.
                return api.votePoll(id, options, channelUrl).asJsonObject.let {
                    newInstance(it)
                }
            }

            override fun onResultForUiThread(result: Poll?, e: SendBirdException?) {
                voteHandler.onResult(result, e)
            }
        })
    }

    companion object {

        // Used when the poll id is missing
        internal const val POLL_DEFAULT_ID: Long = -1L
        /**
         * This is the default for created_at and updated_at; firstIsNewer also uses -1 when a poll
         * has no options.
         */
        internal const val POLL_DEFAULT_TS: Long = -1L

        private val serializer = object : ByteSerializer<Poll>() {
            override fun toJson(instance: Poll): JsonObject {
                return instance.toJson()
            }

            override fun fromJson(jsonObject: JsonObject): Poll {
                // Deserialized polls skip the database write, so restoring bytes never changes the
                // cache.
                return newInstance(jsonObject, saveToDb = false)
            }
        }

        /**
         * Creates a new poll.
         *
         * @param pollParams: PollParams to create
         * @param createHandler: Handler for create
         */
        @JvmStatic
        fun create(pollParams: PollParams, createHandler: PollCreateHandler) {
            // Both checks run before anything is queued. A failing check posts the
            // ERR_INVALID_PARAMETER result through runOnUIThread and returns, so no request is
            // sent.
            if (TextUtils.isEmpty(pollParams.title)) {
                val errorString = "title should not be empty in pollParams=$pollParams"
                SendBird.runOnUIThread {
                    createHandler.onResult(null, SendBirdException(errorString, SendBirdError.ERR_INVALID_PARAMETER))
                }
                return
            }

            if (CollectionUtils.isNullOrEmpty(pollParams.options)) {
                val errorString = "options should be non-empty in pollParams=$pollParams"
                SendBird.runOnUIThread {
                    createHandler.onResult(null, SendBirdException(errorString, SendBirdError.ERR_INVALID_PARAMETER))
                }
                return
            }

            APITaskQueue.addTask(object : JobResultTask<Poll>() {
                override fun call(): Poll {
                    return APIClient.getInstance().createPoll(pollParams).asJsonObject.let {
                        newInstance(it)
                    }
                }

                override fun onResultForUiThread(result: Poll?, e: SendBirdException?) {
                    createHandler.onResult(result, e)
                }
            })
        }

        /**
         * Gets a poll by pollId.
         *
         * @param params: PollRetrievalParams to get
         * @param getHandler: Handler for the retrieval
         */
        @JvmStatic
        fun get(params: PollRetrievalParams, getHandler: PollGetHandler) {
            // Only negative ids are rejected here, so a pollId of 0 still goes to the server.
            if (params.pollId < 0L) {
                SendBird.runOnUIThread {
                    getHandler.onResult(
                        null,
                        SendBirdException(
                            "pollId should be non-negative in params=$params",
                            SendBirdError.ERR_INVALID_PARAMETER
                        )
                    )
                }
                return
            }

            if (TextUtils.isEmpty(params.channelUrl)) {
                val errorString = "channelUrl should be non-empty"
                SendBird.runOnUIThread {
                    getHandler.onResult(null, SendBirdException(errorString, SendBirdError.ERR_INVALID_PARAMETER))
                }
                return
            }

            APITaskQueue.addTask(object : JobResultTask<Poll>() {
                override fun call(): Poll {
                    return APIClient.getInstance().getPoll(params).asJsonObject.let {
                        newInstance(it)
                    }
                }

                override fun onResultForUiThread(result: Poll?, e: SendBirdException?) {
                    getHandler.onResult(result, e)
                }
            })
        }

        @JvmStatic
        fun buildFromSerializedData(data: ByteArray?): Poll? = serializer.deserialize(data)

        /**
         * Merges pollToApply onto basePoll.
         *
         * Returns basePoll when it is newer than pollToApply. Otherwise pollToApply's details are used,
         * taking missing partial voters and voted option ids from basePoll.
         */
        @JvmStatic
        internal fun merge(pollToApply: Poll, basePoll: Poll): Poll {
            // Polls with different ids are not merged; the incoming one wins whole.
            if (basePoll.id != pollToApply.id) {
                return pollToApply
            }

            // pollToApply is older than basePoll
            if (firstIsNewer(basePoll, pollToApply) == true) {
                return basePoll
            }

            val title = pollToApply.title
            // When only one side has details, that side is used as it is. When both have them, the
            // incoming fields win, and only partial voters and voted option ids may be taken from
            // the base.
            var details = basePoll.details.let { baseD ->
                when {
                    baseD == null -> pollToApply.details
                    pollToApply.details == null -> baseD
                    else -> {
                        Logger.d("pollToApply: $pollToApply\nbasePoll: $basePoll")

                        // The result keeps exactly the incoming option list, so options that exist
                        // only in basePoll are dropped.
                        val options = pollToApply.details.options.map { applyO ->
                            // Find matched option data in existing poll
                            val matchedO = baseD.options.firstOrNull { baseO -> baseO.id == applyO.id } ?: applyO

                            // Voter data is taken from the base when the incoming value is null,
                            // or when it is empty while the base has a list. For example, incoming
                            // [] and base [u1] gives [u1], but incoming [u2] is kept as it is.
                            if (applyO.partialVoters == null) {
                                // No voters info in the new option, keep the previous voters info
                                applyO.copy(partialVoters = matchedO.partialVoters)
                            } else {
                                if (applyO.partialVoters?.isEmpty() == true && matchedO.partialVoters != null) {
                                    // No new voters, but prev voters info exists, we also apply prev voters info to new
                                    applyO.copy(partialVoters = matchedO.partialVoters)
                                } else {
                                    applyO
                                }
                            }
                        }

                        // Fall back to the base voted option ids only when none are given; an
                        // empty list means every vote was withdrawn
                        val votedOptionIds = when (pollToApply.details.votedOptionIds == null) {
                            true -> baseD.votedOptionIds
                            false -> pollToApply.details.votedOptionIds
                        }

                        Details(
                            pollToApply.details.data,
                            pollToApply.details.voterCount,
                            options,
                            pollToApply.details.createdBy,
                            pollToApply.details.anonymous,
                            pollToApply.details.allowUserSuggestion,
                            pollToApply.details.allowMultipleVotes,
                            pollToApply.details.createdAt,
                            pollToApply.details.updatedAt,
                            pollToApply.details.closeAt,
                            pollToApply.details.status,
                            votedOptionIds
                        )
                    }
                }
            }

            // The id comes from basePoll, which equals pollToApply.id once the check above has
            // passed.
            return Poll(basePoll.id, title, details)
        }

        /**
         * Checks if first poll update time is newer than the second one. If it is not, return false, otherwise return true.
         * Returns null if either poll has no details.
         *
         * Poll details's updatedAt and options' updatedAt is considered at the same time.
         */
        @JvmStatic
        internal fun firstIsNewer(first: Poll?, second: Poll?): Boolean? {
            // Each side's time is the larger of details.updatedAt and the newest option's
            // updatedAt, with -1 when there are no options. For example, first has 100 with
            // options at 50 and 120, giving 120, and second has 110 with no options, giving 110,
            // so the result is true.
            val firstMaxUpdatedAt = first?.details?.let { fD ->
                max(fD.updatedAt, fD.options.maxByOrNull { fO -> fO.updatedAt }?.updatedAt ?: -1L)
            } ?: return null

            val secondMaxUpdatedAt = second?.details?.let { sD ->
                max(sD.updatedAt, sD.options.maxByOrNull { sO -> sO.updatedAt }?.updatedAt ?: -1L)
            } ?: return null

            // The comparison is strict, so equal times give false.
            return firstMaxUpdatedAt > secondMaxUpdatedAt
        }

        @JvmStatic
        @JvmOverloads
        internal fun newInstance(obj: JsonObject, saveToDb: Boolean = true): Poll {
            // Missing id and title get fixed defaults instead of failing, so a poll is always
            // built even from a sparse object.
            val thisPoll = Poll(
                obj.readValue("id", Long::class) ?: POLL_DEFAULT_ID,
                obj.readValue("title", String::class) ?: "DEFAULT_POLL_TITLE",
                Details.create(obj)
            )

            // When caching applies, the value that upsert returns is handed back instead of
            // thisPoll.
            return if (saveToDb && SendBird.isUsingLocalCaching()) PollDataSource.upsert(thisPoll) else thisPoll
        }
    }
}

/**
 * A missing key, a JSON null, or a value that cannot be converted all give null. Objects and
 * arrays are returned only if they are instances of the requested type, and a failed cast is
 * logged and also gives null.
 */
private fun <T : Any> JsonObject.readValue(key: String, type: KClass<T>): T? {
    if (!has(key)) {
        return null
    }

    return try {
        // Primitives go through convert, so a string "12" read as Long gives 12, while "abc" gives
        // null.
        when (val jsonElement = get(key)) {
            is JsonPrimitive -> jsonElement.convert(type)
            is JsonObject, is JsonArray -> type.javaObjectType.cast(jsonElement)
            else -> null
        }
    } catch (e: Exception) {
        Logger.e(e)
        null
    }
}

/**
 * Gson's accessors throw on a wrong kind or a bad number. These exceptions are swallowed here
 * without logging, and types not listed give null as well.
 */
private fun <T : Any> JsonElement.convert(type: KClass<T>): T? {
    return try {
        @Suppress("UNCHECKED_CAST")
        when (type) {
            // Number
            Byte::class -> asByte as T?
            Short::class -> asShort as T?
            Int::class -> asInt as T?
            Long::class -> asLong as T?
            Float::class -> asFloat as T?
            Double::class -> asDouble as T?
            BigDecimal::class -> asBigDecimal as T?
            BigInteger::class -> asBigInteger as T?
            // Others
            Char::class -> asCharacter as T?
            String::class -> asString as T?
            Boolean::class -> asBoolean as T?
            // Json Related
            JsonObject::class -> asJsonObject as T?
            JsonPrimitive::class -> asJsonPrimitive as T?
            JsonArray::class -> asJsonArray as T?
            JsonNull::class -> asJsonNull as T?
            else -> null
        }
    } catch (e: Exception) {
        null
    }
}
