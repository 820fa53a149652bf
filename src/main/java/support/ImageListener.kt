/*
 * The listener receives the reader itself and must acquire any frame from it.
 */
package support

/** Told when a reader has a new frame. */
interface ImageListener {
    fun onImageAvailable(image: ImageReaderProxy)
}
