/*
 * Fetches a poll: call requests it from APIClient with params and builds a Poll from the JSON
 * object, and onResultForUiThread hands the Poll or exception to getHandler.
 */
package com.sendbird.android

import com.sendbird.android.handlers.PollGetHandler

internal class GetPollTask(
    private val params: PollRetrievalParams,
    private val getHandler: PollGetHandler
) : JobResultTask<Poll>() {
    override fun call(): Poll {
        val json = APIClient.getInstance().getPoll(params)
        return Poll.newInstance(json.asJsonObject)
    }

    override fun onResultForUiThread(result: Poll?, e: SendBirdException?) {
        getHandler.onResult(result, e)
    }
}
