/*
 * A Runnable that closes the holder's source before completing the future with null, so waiters
 * resume only after the close; if close throws, the future is left incomplete.
 */
package tasks

import audio.AudioSourceHolder
import androidx.concurrent.futures.CallbackToFutureAdapter

/** Releases the holder's source, then completes (kind 7, the only one). */
class TaskRunnable(
    kind: Int,
    private val holder: AudioSourceHolder,
    private val completer: CallbackToFutureAdapter.Completer<Any?>,
) : Runnable {
    override fun run() {
        holder.source.close()
        completer.set(null)
    }
}
