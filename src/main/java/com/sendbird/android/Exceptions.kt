/*
 * Builds SendBirdException instances with fixed error codes for malformed data, invalid or null
 * parameters, and a query still in progress.
 */
package com.sendbird.android

object Exceptions {
    fun malformedData(msg: String): SendBirdException =
        SendBirdException(msg, 800130)

    fun invalidParams(msg: String): SendBirdException =
        SendBirdException(msg, 800110)

    fun paramIsNull(paramName: String): SendBirdException =
        invalidParams("parameter $paramName should not be null")

    fun queryInProgress(): SendBirdException =
        SendBirdException("Query in progress.", 800170)
}
