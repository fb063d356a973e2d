/*
 * Helpers for converting between Gson JsonArray values and Kotlin collections, and for parsing a
 * string as a JSON array. The to*List functions append each element that converts to the target
 * type into a caller-supplied list and skip the rest. They return that same list, so entries
 * already in it stay in front.
 */
package com.sendbird.android.internal.utils

import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonParser

/**
 * Elements whose conversion yields null are skipped, and the order of the kept ones is preserved.
 */
internal fun <T : MutableList<Int>> JsonArray.toIntList(destination: T): T = destination.also {
    map { it.toIntOrNull() }.map { element -> element?.also { destination.add(it) } }
}

internal fun <T : MutableList<Long>> JsonArray.toLongList(destination: T): T = destination.also {
    map { it.toLongOrNull() }.map { element -> element?.also { destination.add(it) } }
}

internal fun <T : MutableList<String>> JsonArray.toStringList(destination: T): T = destination.also {
    map { it.toStringOrNull() }.map { element -> element?.also { destination.add(it) } }
}

internal fun <T : MutableList<Boolean>> JsonArray.toBooleanList(destination: T): T = destination.also {
    map { it.toBooleanOrNull() }.map { element -> element?.also { destination.add(it) } }
}

internal fun <T : MutableList<Char>> JsonArray.toCharList(destination: T): T = destination.also {
    map { it.toCharOrNull() }.map { element -> element?.also { destination.add(it) } }
}

internal fun <T : MutableList<JsonObject>> JsonArray.toJsonObjectList(destination: T): T = destination.also {
    map { it.toJsonObjectOrNull() }.map { element -> element?.also { destination.add(it) } }
}

/**
 * Only chars, strings, numbers, booleans and JsonElements are added, and anything else is skipped.
 * For example, listOf(1, "a", null, listOf(2)) becomes [1,"a"].
 */
internal fun Collection<*>.toJsonArray(): JsonArray {
    return JsonArray().also {
        forEach { elem ->
            when (elem) {
                is Char -> it.add(elem)
                is String -> it.add(elem)
                is Number -> it.add(elem)
                is Boolean -> it.add(elem)
                is JsonElement -> it.add(elem)
            }
        }
    }
}

internal inline fun JsonArray.isNotEmpty() = !isEmpty

/**
 * Returns null for invalid JSON and for valid JSON whose top level is not an array. For example,
 * "{}" gives null.
 */
internal fun String.parseAsJsonArray(): JsonArray? {
    return try {
        JsonParser.parseString(this).asJsonArray
    } catch (e: Exception) {
        null
    }
}

/**
 * Non-object elements are dropped. Primitive values use asString and others use their JSON text.
 * For example, {"a":1,"b":{"c":2}} maps a to "1" and b to {"c":2}.
 */
internal fun JsonArray.toJsonObjectMapList(): List<Map<String, String>> {
    return filterIsInstance<JsonObject>().map { obj ->
        obj.toJsonElementMap()
            .map { it.key to if (it.value.isJsonPrimitive) it.value.asString else it.value.toString() }
            .toMap()
    }
}
