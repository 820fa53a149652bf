/*
 * Completes its close future with null; closeCompleter must be assigned before close, or lateinit
 * access throws.
 */
package surface

import androidx.concurrent.futures.CallbackToFutureAdapter

/** A surface output whose close future completes on [close]. */
class SurfaceOutputImpl {
    lateinit var closeCompleter: CallbackToFutureAdapter.Completer<Any?>

    fun close() {
        closeCompleter.set(null)
    }
}
