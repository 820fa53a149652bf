/*
 * Passes a completed request's result to a future's completer.
 */
package app.dispatch

import androidx.concurrent.futures.CallbackToFutureAdapter

/** Completes the future of [completer] when the request completes. */
class RequestCompleteListener {
    /**
     * Must be set before onRequestComplete, or that call throws.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Any?>

    fun onRequestComplete(result: Any?) {
        completer.set(result)
    }
}
