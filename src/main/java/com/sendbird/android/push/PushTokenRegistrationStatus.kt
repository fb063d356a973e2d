/*
 * Maps each auth-module push token registration status to the public status constant of the same
 * name.
 */
package com.sendbird.android.push

import com.sendbird.android.auth.push.AuthPushTokenRegistrationStatus

internal fun AuthPushTokenRegistrationStatus.toPushTokenRegistrationStatus(): PushTokenRegistrationStatus =
    when(this){
        AuthPushTokenRegistrationStatus.SUCCESS -> PushTokenRegistrationStatus.SUCCESS
        AuthPushTokenRegistrationStatus.PENDING -> PushTokenRegistrationStatus.PENDING
        AuthPushTokenRegistrationStatus.ERROR -> PushTokenRegistrationStatus.ERROR
    }
