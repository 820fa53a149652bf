/* Stand-in for the app's shared executors (their holder class is not in this project). */
package android.support.v4.media.session

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object SharedExecutors {
    private val background: Executor by lazy { Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } } }

    /** An executor that runs each task on the calling thread. */
    @JvmStatic
    fun directExecutor(): Executor = Executor { it.run() }

    /** The shared background executor. */
    @JvmStatic
    fun backgroundExecutor(): Executor = background
}
