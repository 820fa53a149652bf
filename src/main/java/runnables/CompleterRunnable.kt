/*
 * Runs the fetch when executed and settles the completer once, either with the fetched value (null
 * included) or with any Exception the fetch throws; Errors are not caught.
 */
package runnables

import app.dispatch.FetchTask
import androidx.concurrent.futures.CallbackToFutureAdapter

/** Completes with what [fetcher] fetches, or with its exception (kind 19, the only one). */
class CompleterRunnable(
    kind: Int,
    private val fetcher: FetchTask,
    private val completer: CallbackToFutureAdapter.Completer<Any?>,
) : Runnable {
    override fun run() {
        try {
            completer.set(fetcher.fetch())
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
