/*
 * Converts push token types both ways between the public enum and the auth module's enum, pairing
 * each constant with the one of the same name.
 */
package com.sendbird.android.push

import com.sendbird.android.auth.push.AuthPushTokenType

internal fun PushTokenType.toAuthPushTokenType(): AuthPushTokenType =
    when (this) {
        PushTokenType.GCM -> AuthPushTokenType.GCM
        PushTokenType.APNS -> AuthPushTokenType.APNS
        PushTokenType.APNS_VOIP -> AuthPushTokenType.APNS_VOIP
        PushTokenType.HMS -> AuthPushTokenType.HMS
    }
/**
 * Inverse of `toAuthPushTokenType`, so converting a type there and back returns the same constant.
 */
internal fun AuthPushTokenType.toPushTokenType(): PushTokenType =
    when (this) {
        AuthPushTokenType.GCM -> PushTokenType.GCM
        AuthPushTokenType.APNS -> PushTokenType.APNS
        AuthPushTokenType.APNS_VOIP -> PushTokenType.APNS_VOIP
        AuthPushTokenType.HMS -> PushTokenType.HMS
    }
