/*
 * Turns an instance into bytes by way of the subclass's toJson, and back through fromJson, passing
 * null through when the bytes or decoded JSON are null.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonObject

abstract class ByteSerializer<T> {
    abstract fun toJson(instance: T): JsonObject
    abstract fun fromJson(jsonObject: JsonObject): T?
    fun serialize(instance: T): ByteArray = com.sendbird.android.serialize(toJson(instance))
    fun deserialize(byteArray: ByteArray?): T? =
        byteArray?.run { com.sendbird.android.deserialize(this)?.run { fromJson(this) } }
}
