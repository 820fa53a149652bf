/*
 * Turns camera frames into maps for the event sink. createResultMap starts a map with size and
 * rotation, and the companion functions build the crop-rectangle and plane entries. With a null
 * sink, nothing reaches the host.
 */
package scanner

import core.ImageFrame
import java.util.concurrent.Executor

/** Streams camera frames to [eventSink] (none: frames are ignored) as [outputFormat], posting on [executor]. */
class ImageCaptureHandler(
    var eventSink: EventSink?,
    val executor: Executor,
    val outputFormat: OutputFormat,
) {
    /** Wall-clock ms when the last frame was handled. */
    var lastFrameTime = 0L

    fun createResultMap(frame: ImageFrame): MutableMap<String, Any?> = mutableMapOf(
        "width" to frame.width,
        "height" to frame.height,
        "rotation" to frame.info.rotationDegrees(),
    )

    /** In the order the frame handler's branches take them. */
    enum class OutputFormat { JPEG, YUV_420, NV21, PLANES_ONLY }

    companion object {
        /**
         * Width and height come from the rectangle, so a rect from 10,20 to 110,70 gives width 100
         * and height 50.
         */
        fun cropRectOf(frame: ImageFrame): Map<String, Int> = frame.cropRect.let {
            mapOf("left" to it.left, "top" to it.top, "width" to it.width(), "height" to it.height())
        }

        /** Each plane's bytes, row stride and pixel stride. */
        fun planesOf(frame: ImageFrame): List<Map<String, Any>> = frame.planes.map { plane ->
            val buffer = plane.buffer.duplicate()
            // duplicate has its own position, so draining it into the array leaves the plane's
            // buffer position unmoved; only the remaining bytes are copied.
            mapOf(
                "bytes" to ByteArray(buffer.remaining()).also { buffer.get(it) },
                "rowStride" to plane.rowStride,
                "pixelStride" to plane.pixelStride,
            )
        }
    }
}

/** Where results go (the host's event stream). */
fun interface EventSink {
    fun success(event: Any?)
}
