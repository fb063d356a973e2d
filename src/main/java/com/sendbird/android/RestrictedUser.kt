/*
 * Wraps a user's JSON together with its mute or ban restriction details, and converts it to and
 * from bytes. The constructor builds restrictionInfo from the same JSON plus the given type.
 * toJson merges that info back into the user's JSON, and the private serializer writes that JSON.
 * Reading restores the type from the restriction_type key.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject

class RestrictedUser(
    el: JsonElement,
    restrictionType: RestrictionType,
) : User(el) {

    companion object {
        @JvmStatic
        fun buildFromSerializedData(data: ByteArray?): RestrictedUser? = serializer.deserialize(data)

        /**
         * @suppress
         */
        fun newInstance(obj: JsonObject, restrictionType: RestrictionType): RestrictedUser {
            return RestrictedUser(obj, restrictionType)
        }

        private val serializer = object : ByteSerializer<RestrictedUser>() {
            override fun toJson(instance: RestrictedUser): JsonObject = instance.toJson().asJsonObject
            // A missing or null restriction_type falls back to MUTED, so bytes without that key
            // still deserialize.
            override fun fromJson(jsonObject: JsonObject): RestrictedUser = newInstance(
                jsonObject,
                jsonObject.getOrNull("restriction_type") ?: RestrictionType.MUTED
            )
        }
    }

    val restrictionInfo: RestrictionInfo = RestrictionInfo.newInstance(el.asJsonObject, restrictionType)

    /**
     * @suppress
     */
    override fun toJson(): JsonObject = super.toJson().asJsonObject.apply {
        restrictionInfo.applyJson(this)
    }

    override fun serialize(): ByteArray = serializer.serialize(this)

    override fun toString(): String {
        return "RestrictedUser(" +
            "restrictionInfo=$restrictionInfo" +
            ") " + super.toString()
    }
}
