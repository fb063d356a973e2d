/*
 * Marks a PostRequest that also carries a request identifier string.
 */
package com.sendbird.android.auth.network.commands

internal interface FileRequest : PostRequest {
    val requestId: String
}
