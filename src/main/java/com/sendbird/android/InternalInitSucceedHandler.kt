/*
 * A function object that, when invoked, reports successful initialization to the given handler.
 */
package com.sendbird.android

import com.sendbird.android.handler.InitResultHandler

internal object InternalInitSucceedHandler : (InitResultHandler) -> Unit {
    override fun invoke(handler: InitResultHandler) {
        handler.onInitSucceed()
    }
}
