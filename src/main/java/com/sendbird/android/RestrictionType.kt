/*
 * Maps restriction type names to constants; from matches the exact string and returns null for
 * anything else.
 */
package com.sendbird.android

/**
 * Represents mute or ban types.
 */
enum class RestrictionType(val value: String) {
    MUTED("muted"),

    BANNED("banned");

    companion object {
        @JvmStatic
        fun from(value: String): RestrictionType? = values().find { it.value == value }
    }
}
