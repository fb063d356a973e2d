/*
 * Extends ApiRequest with parameters; params defaults to null, list-valued ones to empty.
 */
package com.sendbird.android.auth.network.commands

internal interface GetRequest : ApiRequest {
    val params: Map<String, String>?
        get() = null

    val paramsWithListValue: Map<String, Collection<String>>
        get() = mapOf()
}
