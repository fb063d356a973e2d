/*
 * Extends ApiRequest with parameters and a body, all optional by default.
 */
package com.sendbird.android.auth.network.commands

import okhttp3.RequestBody

internal interface DeleteRequest : ApiRequest {
    val params: Map<String, String>?
        get() = null

    /**
     * Defaults to an empty map, not null, unlike params.
     */
    val paramsWithListValue: Map<String, Collection<String>>
        get() = mapOf()

    val requestBody: RequestBody?
        get() = null
}
