/*
 * Hands a provided surface to the consumer and, on release, posts the provider's listener to its
 * executor.
 */
package common

import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor

/**
 * A consumer's request for a Surface of [resolution]: [consumer] gets the provided surface, and
 * once the consumer is done with it, [release] runs the provider's listener on its executor.
 */
class SurfaceRequest(val resolution: Size, private val consumer: (Surface) -> Unit) {
    private var done: Runnable? = null

    fun provideSurface(surface: Surface, executor: Executor, listener: Runnable) {
        // Stored before the consumer runs, so a release from inside the consumer still reaches the
        // listener.
        done = Runnable { executor.execute(listener) }
        consumer(surface)
    }

    fun release() {
        done?.run()
        // Cleared so that a second release doesn't run the listener again.
        done = null
    }
}
