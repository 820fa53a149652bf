/*
 * Reads the Y, U and V planes through their row and pixel strides, so padded and interleaved
 * layouts are read the same way. toJpeg converts a crop rectangle to RGB pixel by pixel, then
 * rotates and compresses it. toNv21 copies the whole frame into NV21 byte order.
 */
package yuv

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import core.ImageFrame
import java.io.ByteArrayOutputStream

/** Converts YUV_420_888 frames (planes Y, U, V; chroma at half size). */
object YuvImageEncoder {
    /** JPEG of [rect] in [frame], turned clockwise by [rotation] degrees. */
    fun toJpeg(frame: ImageFrame, rect: Rect, quality: Int, rotation: Int): ByteArray {
        val (y, u, v) = frame.planes
        val width = rect.width()
        val height = rect.height()
        // Index i maps to column i % width and row i / width, offset by the rect's corner; the
        // rect must lie inside the frame, or the buffer read throws.
        val pixels = IntArray(width * height) { i ->
            val px = rect.left + i % width
            val py = rect.top + i / width
            val luma = at(y, px, py)
            // Each chroma sample covers a 2x2 block, so halved coordinates pick it, and
            // subtracting 128 centres it on zero.
            val cb = at(u, px / 2, py / 2) - 128
            val cr = at(v, px / 2, py / 2) - 128
            // Uses full-range BT.601 coefficients: Y 76, U 85, V 255 gives cb -43 and cr 127, and
            // after clamping R 254, G 0, B 0.
            Color.rgb(clamp(luma + 1.402 * cr), clamp(luma - 0.344 * cb - 0.714 * cr), clamp(luma + 1.772 * cb))
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        // A 90 or 270 degree turn swaps the sides, so an 8x4 crop comes out 4x8.
        val turned = Bitmap.createBitmap(
            bitmap, 0, 0, width, height, Matrix().apply { postRotate(rotation.toFloat()) }, false
        )
        return ByteArrayOutputStream().also { turned.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            .toByteArray()
    }

    /** NV21 of the whole frame: all Y rows, then V and U interleaved. */
    fun toNv21(frame: ImageFrame): ByteArray {
        val (y, u, v) = frame.planes
        val out = ByteArrayOutputStream()
        for (py in 0 until frame.height) for (px in 0 until frame.width) out.write(at(y, px, py))
        // Halves round down, so an odd last row or column gets no chroma; a 4x2 frame yields 8 Y
        // bytes and then two V,U pairs, 12 bytes in all.
        for (py in 0 until frame.height / 2) for (px in 0 until frame.width / 2) {
            out.write(at(v, px, py))
            out.write(at(u, px, py))
        }
        return out.toByteArray()
    }

    /**
     * With pixel stride 2, chroma column 1 reads byte 2 of its row; the mask turns the signed byte
     * into 0..255.
     */
    private fun at(plane: Image.Plane, x: Int, y: Int): Int =
        plane.buffer.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xff

    /**
     * toInt truncates toward zero, so 254.05 becomes 254 and -0.2 becomes 0 before the range is
     * enforced.
     */
    private fun clamp(value: Double): Int = value.toInt().coerceIn(0, 255)
}
