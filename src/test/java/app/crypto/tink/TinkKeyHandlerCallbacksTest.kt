/*
 * Runs TinkKeyHandler's non-key entry points under Robolectric, where the variant number picks the
 * behaviour. The entry points covered are onMessage replies, surface provision, provider and
 * controller factories, context facts, report encoding, failure logging and focus checks. send
 * captures the handler's reply through its callback. The surface test registers its own texture
 * shadow.
 */
package app.crypto.tink

import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.View
import camera.AnalysisImageWrapper
import camera.ImageFormat
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport
import common.KeyBuilder
import common.SurfaceRequest
import keystore.CameraConfig
import keystore.CameraController
import keystore.CameraProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSurface
import java.nio.ByteBuffer
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class TinkKeyHandlerCallbacksTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Relies on the handler answering synchronously; with no answer, casting null throws.
     */
    private fun send(variant: Int, message: Any?): List<*> {
        var answer: Any? = null
        TinkKeyHandler(variant).onMessage(message) { answer = it }
        return answer as List<*>
    }

    @Test
    fun rgbaFrameIsAnsweredAsJpegOrAsAnErrorWhenBytesAreShort() {
        // 48 bytes of 4x3 RGBA pixels, each with R 200, G 40, B 10 and alpha 255 (the -1 byte).
        val rgba = ByteArray(4 * 4 * 3) { i -> byteArrayOf(200.toByte(), 40, 10, -1)[i % 4] }
        // One byte is enough, because the buffer is only checked to pass through by identity.
        val buffer = ByteBuffer.allocate(1)
        val frame = AnalysisImageWrapper(ImageFormat.RGBA_8888, rgba, 4, 3, null, 90, buffer)

        // Variant 26 is expected to answer a frame and a rotation with one JPEG frame that keeps
        // the size, rotation and buffer.
        val jpeg = send(26, listOf(frame, 90)).single() as AnalysisImageWrapper
        assertEquals(ImageFormat.JPEG, jpeg.format)
        assertEquals(listOf(4L, 3L, 90L), listOf(jpeg.width, jpeg.height, jpeg.rotation))
        assertSame(buffer, jpeg.imageBuffer)
        val bitmap = BitmapFactory.decodeByteArray(jpeg.bytes, 0, jpeg.bytes.size)
        assertEquals(Size(4, 3), Size(bitmap.width, bitmap.height))
        val pixel = bitmap.getPixel(1, 1)
        // A tolerance of 8 per channel absorbs JPEG loss.
        assertTrue(abs(Color.red(pixel) - 200) < 8 && abs(Color.green(pixel) - 40) < 8 && abs(Color.blue(pixel) - 10) < 8)

        // A 2x2 RGBA frame needs 16 bytes but gets 5; the rotation is a Long here and an Int in
        // the first call, so both types must be accepted.
        val short = AnalysisImageWrapper(ImageFormat.RGBA_8888, ByteArray(5), 2, 2, null, 0, null)
        assertEquals("BufferUnderflowException", send(26, listOf(short, 90L))[0])
    }

    @Test
    fun otherMessagesGetTheirFixedReplies() {
        // Only the first two elements of each reply are pinned.
        assertEquals(listOf("Exception", "Not implemented on Android"), send(27, listOf(listOf("f"))).take(2))
        assertEquals(listOf(null), send(28, null))
        assertEquals(
            listOf("NotImplementedError", "An operation is not implemented: Not yet implemented"),
            send(1, null).take(2)
        )
    }

    /** Records what the handler does to its texture, which Robolectric's SurfaceTexture does not keep. */
    @Implements(SurfaceTexture::class)
    class TextureShadow {
        /**
         * The last size passed to setDefaultBufferSize; null until that call.
         */
        var size: Size? = null
        var released = false

        @Implementation
        fun setDefaultBufferSize(width: Int, height: Int) {
            size = Size(width, height)
        }

        @Implementation
        fun release() {
            released = true
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    @Config(shadows = [TextureShadow::class])
    fun providedSurfaceHasTheResolutionAndIsReleasedWhenTheRequestIsDone() {
        var surface: Surface? = null
        val request = SurfaceRequest(Size(64, 48)) { surface = it }
        TinkKeyHandler(0).provideSurface(request)
        // ShadowSurface exposes the texture the Surface was built on, and a second extract reaches
        // the recording shadow.
        val texture = Shadow.extract<TextureShadow>(Shadow.extract<ShadowSurface>(surface).surfaceTexture)
        assertTrue(surface!!.isValid)
        assertEquals(Size(64, 48), texture.size)

        // Releasing the request must release both the surface and its texture.
        request.release()
        assertFalse(surface!!.isValid)
        assertTrue(texture.released)
    }

    @Test
    fun providersAndControllersFollowTheVariant() {
        // Expects variant 22 to give a CameraConfig and others a CameraProvider holding the
        // context; for controllers, 24 gives a KeyBuilder and others a CameraController.
        assertEquals(CameraConfig::class.java, TinkKeyHandler(22).newProvider(context).javaClass)
        assertSame(context, (TinkKeyHandler(1).newProvider(context) as CameraProvider).context)
        assertEquals(KeyBuilder::class.java, TinkKeyHandler(24).newController(context, null).javaClass)
        assertTrue(TinkKeyHandler(1).newController(context, CameraConfig(context)) is CameraController)
    }

    @Test
    fun extractReadsEachFactFromTheContext() {
        // Each fact is seeded with a distinct value, so every variant's answer can be told apart.
        context.applicationInfo.targetSdkVersion = 34
        context.applicationInfo.minSdkVersion = 21
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_WATCH, true)
        context.packageManager.setInstallerPackageName(context.packageName, "com.android.vending")

        // Variants 11, 12, 13 and 1 read the watch feature, minimum SDK, installer and target SDK,
        // in that order.
        val facts = listOf(11, 12, 13, 1).map { TinkKeyHandler(it).extract(context) }
        assertEquals(listOf("watch", "21", "com.android.vending", "34"), facts)
    }

    @Test
    fun applySendsTheReportAsJson() {
        // The report's three fields must appear in the JSON under sdkVersion, gmpAppId and
        // platform.
        val bytes = TinkKeyHandler(0).apply(CrashlyticsReport("18.6.0", "1:123:android:abc", 4)) as ByteArray
        val json = JSONObject(String(bytes))
        assertEquals(listOf<Any>("18.6.0", "1:123:android:abc", 4), listOf(json.get("sdkVersion"), json.get("gmpAppId"), json.get("platform")))
    }

    @Test
    fun onFailureLogsTheFailure() {
        val failure = IllegalStateException("boom")
        TinkKeyHandler(0).onFailure(failure)
        // ShadowLog keeps every log call; the very same exception must be logged at ERROR.
        assertTrue(ShadowLog.getLogs().any { it.type == Log.ERROR && it.throwable === failure })
    }

    @Test
    fun runTellsWhetherTheViewHasFocus() {
        // Making the view focusable lets requestFocus succeed, so run's answer flips from false to
        // true.
        val view = View(context).apply { isFocusableInTouchMode = true }
        assertFalse(TinkKeyHandler(0).run(view))
        view.requestFocus()
        assertTrue(TinkKeyHandler(0).run(view))
    }
}
