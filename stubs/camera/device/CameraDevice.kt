/* Stand-in for the camera device: its YUV_420_888 media images and image reader, over plain byte arrays. */
package camera.device

import android.graphics.ImageFormat
import android.media.Image
import core.ImageFrame
import java.nio.ByteBuffer
import support.ImageReaderProxy

/** An image of [planes] (bytes, row stride, pixel stride: Y, U, V). */
class DeviceImage(
    private val width: Int,
    private val height: Int,
    private var timestamp: Long,
    planes: List<Triple<ByteArray, Int, Int>>,
) : Image() {
    private val planeArray: Array<Plane> = planes.map { (bytes, row, pixel) -> DevicePlane(bytes, row, pixel) }
        .toTypedArray()
    val closed get() = !mIsImageValid

    init {
        mIsImageValid = true
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = timestamp
    override fun setTimestamp(timestamp: Long) {
        this.timestamp = timestamp
    }
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planeArray
    /**
     * This only clears the valid flag, so planes, size and timestamp stay readable afterwards,
     * whereas an Android Image from an ImageReader throws IllegalStateException once closed.
     */
    override fun close() {
        mIsImageValid = false
    }

    private class DevicePlane(private val bytes: ByteArray, private val row: Int, private val pixel: Int) : Plane() {
        override fun getRowStride() = row
        override fun getPixelStride() = pixel
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }
}

/** The device's reader: frames waiting, oldest first. */
class DeviceReader(vararg frames: ImageFrame) : ImageReaderProxy {
    private val waiting = ArrayDeque(frames.toList())

    override fun acquireLatestImage(): ImageFrame? {
        while (waiting.size > 1) waiting.removeFirst().close()
        return waiting.removeFirstOrNull()
    }

    override fun acquireNextImage() = waiting.removeFirstOrNull()
}
