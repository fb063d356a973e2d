/*
 * Requires ApiRequest implementers to supply a non-null body.
 */
package com.sendbird.android.auth.network.commands

import com.sendbird.android.exception.SendbirdException
import okhttp3.RequestBody

internal interface PostRequest : ApiRequest {
    /**
     * Building the body may throw SendbirdException, which is declared for Java callers.
     */
    @get:Throws(SendbirdException::class)
    val requestBody: RequestBody
}
