/*
 * Wraps a device Image. Its size, planes and crop rectangle are read from the Image on every
 * access, and closing the frame closes that Image.
 */
package core

import android.graphics.Rect
import android.media.Image

/** A camera frame: the device's [Image] and the rotation it was captured at. */
class ImageFrame(private val image: Image, val info: FrameInfo) : AutoCloseable {
    val width: Int get() = image.width
    val height: Int get() = image.height
    val planes: Array<Image.Plane> get() = image.planes
    val cropRect: Rect get() = image.cropRect

    /**
     * Returns the same Image, so closing the frame closes it too.
     */
    fun toMediaImage(): Image? = image

    /** Releases the frame back to the device. */
    override fun close() = image.close()
}

class FrameInfo(private val rotation: Int) {
    fun rotationDegrees(): Int = rotation
}
