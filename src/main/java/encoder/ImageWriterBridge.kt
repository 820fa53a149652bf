/*
 * Keeps the shared state for queuing frames to a writer: a lock, a closed flag and a timestamp
 * override.
 */
package encoder

import android.media.Image

/** Queues frames to [imageWriter], optionally with [timestamp] in place of their own (-1: keep theirs). */
class ImageWriterBridge(val imageWriter: InputImageQueue) {
    val lock = Any()
    var closed = false
    var overrideTimestamp = false
    var timestamp = -1L
}

/** Where the bridge queues images (an image writer's input surface in the app). */
fun interface InputImageQueue {
    fun queueInputImage(image: Image)
}
