/*
 * Works as a function object that, when invoked with a count callback, builds an invalid-arguments
 * error and logs it as a warning before delivering it.
 */
package com.sendbird.android

import com.sendbird.android.channel.SuperChannelFilter
import com.sendbird.android.channel.supportedSuperChannelFilterInParams
import com.sendbird.android.exception.SendbirdInvalidArgumentsException
import com.sendbird.android.handler.CountHandler
import com.sendbird.android.internal.log.Logger

// Reports an unsupported super channel filter to the handler with a zero count.
internal class UnsupportedSuperChannelFilterHandler(
    private val superChannelFilter: SuperChannelFilter,
) : (CountHandler) -> Unit {
    override fun invoke(handler: CountHandler) {
        // The message names both the rejected filter and the supported list, so the caller sees
        // what is accepted.
        val e = SendbirdInvalidArgumentsException("SuperChannelFilter ($superChannelFilter) is not supported. " +
                "Only supports $supportedSuperChannelFilterInParams")
        Logger.w(e.message)
        // Callers should check the exception, because the 0 comes with it.
        handler.onResult(0, e)
    }
}
