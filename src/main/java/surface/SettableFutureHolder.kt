/*
 * Keeps a future's completer for a later set; completer must be assigned first, or set throws.
 */
package surface

import androidx.concurrent.futures.CallbackToFutureAdapter

/** A future completed by [set]. */
class SettableFutureHolder {
    lateinit var completer: CallbackToFutureAdapter.Completer<Any?>

    fun set(value: Any?) {
        completer.set(value)
    }
}
