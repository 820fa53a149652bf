/*
 * Forwards each frame and each failure to the matching consumer unchanged; request is stored but
 * neither call reads it.
 */
package capture

import core.ImageFrame
import imaging.ImageConfig
import imaging.ImageError

/** Passes frames for the current [request], and failures to get one, to the caller's consumers. */
class CapturePipeline(
    private val images: (ImageFrame) -> Unit,
    private val errors: (ImageError) -> Unit,
) {
    var request: ImageConfig? = null

    fun onImage(image: ImageFrame) = images(image)

    fun onError(error: ImageError) = errors(error)
}
