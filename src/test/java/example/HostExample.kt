/*
 * Runs several dispatch paths from the host's side and prints what comes back instead of
 * asserting, so it fails only if a call throws. It parses an AES-GCM key, passes an image to
 * onMessage, runs dispatcher kinds 11 and 10 over a freshly filled event store, and releases a
 * latch through kind 20.
 */
package example

import android.content.ContentValues
import app.crypto.tink.TinkKeyHandler
import app.dispatch.SwitchingDispatcher
import camera.AnalysisImageWrapper
import camera.ImageFormat
import com.google.android.gms.tasks.Task
import com.google.crypto.tink.proto.AesGcmKey
import com.google.crypto.tink.shaded.protobuf.ByteString
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.SQLiteEventStore
import proto.OutputPrefixType
import serialization.KeyData
import java.util.concurrent.CountDownLatch

/** Does the host's part: creates the two classes with a few ints, hands them input, prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val keyBytes = ByteString.copyFrom(ByteArray(16) { it.toByte() })
        val serialized = AesGcmKey.newBuilder().setVersion(0).setKeyValue(keyBytes).build().toByteString()
        val key = TinkKeyHandler(5).parseKey(
            KeyData("type.googleapis.com/google.crypto.tink.AesGcmKey", serialized, OutputPrefixType.TINK, 42)
        )
        println("parseKey(5): ${key.parameters}, id ${key.idRequirementOrNull}")

        // 8×8 RGBA_8888 pixels at 4 bytes each make 256 bytes; in every pixel bytes 1 and 2 are 0
        // and bytes 0 and 3 are -1 (0xFF), so red and alpha are full and green and blue are zero.
        val red = ByteArray(4 * 8 * 8) { i -> if (i % 4 == 1 || i % 4 == 2) 0 else -1 }
        TinkKeyHandler(26).onMessage(listOf(AnalysisImageWrapper(ImageFormat.RGBA_8888, red, 8, 8, null, 0, null), 90)) {
            val jpeg = (it as List<*>)[0] as AnalysisImageWrapper
            println("onMessage(26): ${jpeg.format}, ${jpeg.bytes.size} bytes")
        }

        // The clock always answers 1_000_000. Less the 600_000 given to Config, that is 400_000,
        // and the timestamps below are placed around it: 100_000 and 399_999 before it, 400_000 on
        // it, 900_000 after it.
        val store = SQLiteEventStore(RuntimeEnvironment.getApplication(), SQLiteEventStore.Config(600_000)) { 1_000_000 }
        // Inserted before the events, which all refer to context_id 1.
        store.database().insert("transport_contexts", null, ContentValues().apply {
            put("backend_name", "cct"); put("priority", 0)
        })
        for (time in listOf(100_000L, 399_999L, 400_000L, 900_000L)) {
            store.database().insert("events", null, ContentValues().apply {
                put("context_id", 1); put("transport_name", "logs"); put("timestamp_ms", time)
            })
        }
        println("execute(11): ${SwitchingDispatcher(11, store).execute()} events too old deleted")
        println("execute(10): ${SwitchingDispatcher(10, store).execute()}")
        // Closed only after both executes, which each reach the store's database.
        store.close()

        val latch = CountDownLatch(1)
        SwitchingDispatcher(20, latch).then(Task("done", null))
        println("then(20): latch count ${latch.count}")
    }
}
