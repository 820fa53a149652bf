/*
 * Feeds synthetic YUV frames through SwitchingDispatcher under Robolectric; the kind number picks
 * the target. Kind 0 is an ImageCaptureHandler, 1 a nested dispatcher, 2 a capture session, 3 a
 * capture pipeline and 4 an image writer bridge. frame builds a DeviceImage with known plane
 * bytes, so the tests can predict JPEG colours and NV21 bytes. The tests also check that each path
 * closes the frames it drops or finishes.
 */
package app.dispatch

import android.graphics.BitmapFactory
import android.media.Image
import camera.device.DeviceImage
import camera.device.DeviceReader
import capture.CapturePipeline
import core.CameraCaptureSession2
import core.FrameInfo
import core.ImageFrame
import encoder.ImageWriterBridge
import imaging.ImageConfig
import imaging.ImageError
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scanner.EventSink
import scanner.ImageCaptureHandler
import scanner.ImageCaptureHandler.OutputFormat
import support.ImageReaderProxy

@RunWith(RobolectricTestRunner::class)
class CameraFramesTest {
    /** A w x h frame with timestamp 7; U and V come at pixel stride 2, as cameras deliver them. */
    private fun frame(w: Int = 4, h: Int = 2, rotation: Int = 0, yOf: (Int) -> Int = { it }, u: Int? = null, v: Int? = null): Pair<ImageFrame, DeviceImage> {
        // Y bytes equal yOf(index), with row stride w and pixel stride 1. U and V hold w/2 samples
        // per row at the even bytes, with filler at the odd ones, over h/2 rows. The default
        // chroma sample k is 100 + k for U and 50 + k for V.
        val image = DeviceImage(w, h, 7L, listOf(
            Triple(ByteArray(w * h) { yOf(it).toByte() }, w, 1),
            Triple(ByteArray(w * h / 2) { if (it % 2 == 0) (u ?: (100 + it / 2)).toByte() else -1 }, w, 2),
            Triple(ByteArray(w * h / 2) { if (it % 2 == 0) (v ?: (50 + it / 2)).toByte() else -1 }, w, 2),
        ))
        // The DeviceImage is returned as well, so tests can check whether it was closed.
        return ImageFrame(image, FrameInfo(rotation)) to image
    }

    @Test
    fun sessionCountsTheFrameWhileProcessingIt() {
        val (f, _) = frame()
        val seen = ArrayList<Pair<ImageFrame, Int>>()
        lateinit var session: CameraCaptureSession2
        // lateinit lets the callback read the session's pending count while the frame is being
        // processed.
        session = CameraCaptureSession2 { seen += it to session.pendingImages }
        SwitchingDispatcher(2, session).onImageAvailable(DeviceReader(f))
        assertEquals(listOf(f to 1), seen)
        assertEquals(0, session.pendingImages)
    }

    @Test
    fun pipelineGetsTheLatestFrameOrAnErrorForItsRequest() {
        val images = ArrayList<ImageFrame>()
        val errors = ArrayList<ImageError>()
        val pipeline = CapturePipeline({ images += it }, { errors += it })
        val (old, oldImage) = frame()
        val (latest, _) = frame()
        val dispatcher = SwitchingDispatcher(3, pipeline)
        // The reader holds two frames; only the latest must be delivered, and the older one must
        // be closed.
        dispatcher.onImageAvailable(DeviceReader(old, latest))
        assertEquals(listOf(latest), images)
        assertTrue(oldImage.closed)

        val failure = IllegalStateException("too many images")
        val throwing = object : ImageReaderProxy {
            override fun acquireLatestImage(): ImageFrame? = throw failure
            override fun acquireNextImage(): ImageFrame? = throw failure
        }
        // With no request set, an empty reader and a throwing reader both pass silently.
        dispatcher.onImageAvailable(DeviceReader())
        dispatcher.onImageAvailable(throwing)
        assertTrue(errors.isEmpty())
        pipeline.request = ImageConfig(42)
        // With request 42 set, each case yields an error for that ID: with no cause for the empty
        // reader, and with the thrown exception as cause otherwise.
        dispatcher.onImageAvailable(DeviceReader())
        dispatcher.onImageAvailable(throwing)
        assertEquals(listOf(42, 42), errors.map { it.id })
        assertNull(errors[0].exception.cause)
        assertSame(failure, errors[1].exception.cause)
    }

    @Test
    fun bridgeQueuesNextFrameWithOverriddenTimestampUnlessClosed() {
        val queued = ArrayList<Image>()
        val bridge = ImageWriterBridge { queued += it }
        val dispatcher = SwitchingDispatcher(4, bridge)
        // While overriding, timestamp 99 replaces the frame's own 7; once timestamp is -1 the
        // frame keeps 7, and once the bridge is closed nothing is queued.
        bridge.overrideTimestamp = true
        bridge.timestamp = 99L
        dispatcher.onImageAvailable(DeviceReader(frame().first))
        bridge.timestamp = -1L
        dispatcher.onImageAvailable(DeviceReader(frame().first))
        bridge.closed = true
        dispatcher.onImageAvailable(DeviceReader(frame().first))
        assertEquals(listOf(99L, 7L), queued.map { it.timestamp })
    }

    /**
     * Work runs on the calling thread; kind 1 wraps a kind-0 dispatcher, and exactly one event
     * must reach the sink.
     */
    private fun handle(kind: Int, format: OutputFormat, f: ImageFrame): Pair<ImageCaptureHandler, Map<*, *>> {
        val events = ArrayList<Any?>()
        val handler = ImageCaptureHandler(EventSink { events += it }, { it.run() }, format)
        SwitchingDispatcher(kind, if (kind == 1) SwitchingDispatcher(0, handler) else handler).handleImage(f)
        return handler to events.single() as Map<*, *>
    }

    @Test
    fun forwardsTheFrameToTheNestedDispatcher() {
        // Width 4 from the default frame shows that the nested dispatcher passed the frame on.
        assertEquals(4, handle(1, OutputFormat.PLANES_ONLY, frame().first).second["width"])
    }

    @Test
    fun handlerSendsEachFormatReleasesTheFrameAndStampsTime() {
        // Every format sends width, height and rotation, and each one adds the keys in its set.
        val base = setOf("width", "height", "rotation")
        val keys = mapOf(
            OutputFormat.JPEG to setOf("jpegImage", "cropRect"),
            OutputFormat.YUV_420 to setOf("planes", "cropRect"),
            OutputFormat.NV21 to setOf("nv21Image", "planes", "cropRect"),
            OutputFormat.PLANES_ONLY to setOf("planes"),
        )
        for ((format, written) in keys) {
            // For JPEG the values convert to R 254, G 0, B 0, so the decoded pixel must stay
            // clearly red despite compression.
            val start = System.currentTimeMillis()
            // 8x4, pure red (Y 76, U 85, V 255), turned 90 degrees
            val (f, image) = if (format == OutputFormat.JPEG) frame(8, 4, 90, { 76 }, 85, 255) else frame()
            val (handler, result) = handle(0, format, f)
            assertEquals(format.name, base + written, result.keys)
            assertTrue(handler.lastFrameTime >= start)
            // Closing may finish on another thread, so this polls up to 100 times at 20 ms, two
            // seconds in all.
            for (i in 0 until 100) if (!image.closed) Thread.sleep(20)
            assertTrue(image.closed)
            when (format) {
                OutputFormat.JPEG -> {
                    val bytes = result["jpegImage"] as ByteArray
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    // The 90-degree turn makes the 8x4 frame 4 wide and 8 high.
                    assertEquals(4 to 8, bitmap.width to bitmap.height)
                    // Shifts of 16, 8 and 0 pull red, green and blue out of the ARGB pixel at the
                    // centre.
                    val (r, g, b) = listOf(16, 8, 0).map { bitmap.getPixel(2, 4) shr it and 0xff }
                    assertTrue("$r $g $b", r > 230 && g < 30 && b < 30)
                }
                // Y bytes 0 to 7, then the V,U pairs (50,100) and (51,101) from chroma columns 0
                // and 1 of the one chroma row.
                OutputFormat.NV21 -> assertArrayEquals(
                    byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 50, 100, 51, 101), result["nv21Image"] as ByteArray
                )
                else -> {}
            }
        }
    }

    @Test
    fun handlerWithoutEventSinkIgnoresTheFrame() {
        val used = ArrayList<Runnable>()
        // A null sink makes the handler skip the frame entirely.
        val handler = ImageCaptureHandler(null, { used += it }, OutputFormat.JPEG)
        val (f, image) = frame()
        SwitchingDispatcher(0, handler).handleImage(f)
        assertTrue(used.isEmpty())
        assertEquals(0L, handler.lastFrameTime)
        assertTrue(!image.closed)
    }
}
