/*
 * A Runnable that frees the Surface first and then the SurfaceTexture passed with it, so both are
 * released in one run.
 */
package surface

import android.graphics.SurfaceTexture
import android.view.Surface

/** Releases [surface] and its [texture] once the request is done with them (kind 0, the only one). */
class SurfaceResultListener(
    @Suppress("UNUSED_PARAMETER") kind: Int,
    private val surface: Surface,
    private val texture: SurfaceTexture
) : Runnable {
    override fun run() {
        surface.release()
        texture.release()
    }
}
