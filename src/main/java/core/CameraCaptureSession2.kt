/*
 * Passes each acquired frame to the analyzer and always decrements pendingImages under lock, even
 * when no frame is ready or the analyzer throws.
 */
package core

import support.ImageReaderProxy

/** Hands each frame taken from a reader to [analyzer]; [pendingImages] counts frames in process. */
class CameraCaptureSession2(private val analyzer: (ImageFrame) -> Unit) {
    val lock = Any()
    var pendingImages = 0

    fun process(reader: ImageReaderProxy) {
        try {
            reader.acquireNextImage()?.let(analyzer)
        } finally {
            synchronized(lock) { pendingImages -= 1 }
        }
    }
}
