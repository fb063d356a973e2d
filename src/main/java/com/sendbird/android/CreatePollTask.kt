/*
 * Creates a poll: call sends pollParams through APIClient and builds a Poll from the returned JSON
 * object, and onResultForUiThread hands the Poll or exception to createHandler.
 */
package com.sendbird.android

import com.sendbird.android.handlers.PollCreateHandler

internal class CreatePollTask(
    private val pollParams: PollParams,
    private val createHandler: PollCreateHandler
) : JobResultTask<Poll>() {
    override fun call(): Poll {
        val json = APIClient.getInstance().createPoll(pollParams)
        return Poll.newInstance(json.asJsonObject)
    }

    override fun onResultForUiThread(result: Poll?, e: SendBirdException?) {
        createHandler.onResult(result, e)
    }
}
