/*
 * Drives SwitchingDispatcher jobs against a real SQLiteEventStore and a local HTTP server under
 * Robolectric. The store is seeded while the clock reads 500_000 and then moved to 1_000_000,
 * which fixes its last upload time, event ages and drop counts. Kind 10 reads drop counts, 11
 * deletes old events, 9 resets the counts, 12 schedules uploads and 0 posts requests. Each test
 * gets a fresh store and server, and the server is stopped after every test.
 */
package app.dispatch

import android.content.ContentValues
import android.util.Base64
import cct.TransportConfig
import cct.TransportRequest
import com.sun.net.httpserver.HttpServer
import encoding.Priority
import json.JsonDataEncoder
import metrics.DropReason.CACHE_FULL
import metrics.DropReason.MAX_RETRIES_REACHED
import metrics.DropReason.MESSAGE_TOO_OLD
import metrics.DroppedCount
import metrics.LogEventDroppedCounts
import metrics.TimeWindow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.SQLiteEventStore
import scheduling.EventStoreHolder
import scheduling.TransportContextHolder
import support.TransportResponse
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class EventStoreJobsTest {
    /**
     * The store reads this clock, and tests move it to age events and end time windows.
     */
    private var nowMs = 500_000L
    // Max age 600_000: at 1_000_000 the cut-off is 400_000.
    private val store = SQLiteEventStore(
        RuntimeEnvironment.getApplication(), SQLiteEventStore.Config(600_000), { nowMs },
    ).apply {
        val db = database() // created at 500_000: the last upload time
        // Puts strings as text and every other value, null included, as a Long.
        fun row(table: String, vararg kv: Pair<String, Any?>) = db.insert(table, null, ContentValues().apply {
            kv.forEach { (k, v) -> if (v is String) put(k, v) else put(k, v as Long?) }
        })
        // Priorities 0 and 2 come back as DEFAULT and HIGHEST in the scheduling test; context 3
        // gets no events.
        row("transport_contexts", "_id" to 1L, "backend_name" to "cct", "priority" to 0L, "extras" to null)
        // Flag 0 is Base64.DEFAULT, and these extras decode back to bytes 7 and 8.
        row("transport_contexts", "_id" to 2L, "backend_name" to "fcm", "priority" to 2L, "extras" to Base64.encodeToString(byteArrayOf(7, 8), 0))
        row("transport_contexts", "_id" to 3L, "backend_name" to "idle", "priority" to 1L, "extras" to null)
        // Against the 400_000 cut-off, the rows at 100_000 and 399_999 (t1) and at 200_000 (t2)
        // are older; the row at exactly 400_000 is kept.
        for ((ctx, transport, at) in listOf(Triple(1L, "t1", 100_000L), Triple(1L, "t1", 399_999L),
            Triple(1L, "t1", 400_000L), Triple(2L, "t2", 200_000L), Triple(2L, "t2", 900_000L), Triple(1L, "t3", 950_000L))) {
            row("events", "context_id" to ctx, "transport_name" to transport, "timestamp_ms" to at)
        }
        // src1 sums to 5 CACHE_FULL and 4 MAX_RETRIES_REACHED, and src2 to 1 MESSAGE_TOO_OLD: 10
        // drops in all.
        recordDropped(3, CACHE_FULL, "src1")
        recordDropped(2, CACHE_FULL, "src1")
        recordDropped(4, MAX_RETRIES_REACHED, "src1")
        recordDropped(1, MESSAGE_TOO_OLD, "src2")
        // Moved only after the database exists, so the stored last upload time stays 500_000.
        nowMs = 1_000_000L
    }

    private fun counts() = SwitchingDispatcher(10, store).execute() as LogEventDroppedCounts

    /**
     * Sets make the comparison independent of row order.
     */
    private fun LogEventDroppedCounts.bySource() = entries.associate { it.logSource to it.drops.toSet() }

    @Test
    fun kind10ReadsDroppedCountsPerSourceSinceLastUpload() {
        val counts = counts()
        assertEquals(mapOf("src1" to setOf(DroppedCount(CACHE_FULL, 5), DroppedCount(MAX_RETRIES_REACHED, 4)),
            "src2" to setOf(DroppedCount(MESSAGE_TOO_OLD, 1))), counts.bySource())
        assertEquals(TimeWindow(500_000, 1_000_000), counts.window)
        assertEquals(10L, counts.summary)
    }

    @Test
    fun kind11DeletesOldEventsKeepsTheCutOffAndRecordsThemPerTransport() {
        assertEquals(3, SwitchingDispatcher(11, store).execute())
        val left = store.database().rawQuery("SELECT timestamp_ms FROM events ORDER BY 1", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }
        assertEquals(listOf(400_000L, 900_000L, 950_000L), left)
        val bySource = counts().bySource()
        // Deletions are counted with the transport name as the source; t3 had no old events.
        assertEquals(setOf(DroppedCount(MESSAGE_TOO_OLD, 2)), bySource["t1"])
        assertEquals(setOf(DroppedCount(MESSAGE_TOO_OLD, 1)), bySource["t2"])
        assertEquals(null, bySource["t3"])
    }

    @Test
    fun kind9ClearsDropsAndStampsTheUpload() {
        // After the reset the counts are empty and the window starts at the reset time, 1_000_000.
        SwitchingDispatcher(9, EventStoreHolder(store)).execute()
        nowMs = 1_100_000L
        assertEquals(LogEventDroppedCounts(TimeWindow(1_000_000, 1_100_000), emptyList(), 0, ""), counts())
    }

    @Test
    fun otherKindSchedulesEachContextWithEventsOnce() {
        val calls = ArrayList<String>()
        // Only contexts 1 and 2 have events, so context 3 must never be scheduled; each call is
        // expected with attempt 1 and force false.
        SwitchingDispatcher(12, TransportContextHolder(store) { ctx, attempt, force ->
            calls += "${ctx.backendName} ${ctx.priority} ${ctx.extras?.toList()} $attempt $force"
        }).execute()
        // Sorted, because the order of contexts is not pinned.
        assertEquals(listOf("cct DEFAULT null 1 false", "fcm HIGHEST [7, 8] 1 false"), calls.sorted())
    }

    private val received = ArrayList<String>()
    /**
     * Port 0 lets the system pick a free port; each path below answers with a fixed status, body
     * and headers.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        fun reply(path: String, code: Int, body: ByteArray, vararg headers: Pair<String, String>) = createContext(path) { ex ->
            val h = ex.requestHeaders
            // The server handles exchanges on its own thread, so appends are synchronized.
            synchronized(received) {
                // The request body is gunzipped here, so a body sent without gzip would fail in
                // this handler.
                received += "${ex.requestMethod} ${h.getFirst("Content-Type")} ${h.getFirst("Content-Encoding")} " +
                    "${h.getFirst("Accept-Encoding")} ${h.getFirst("User-Agent")} ${h.getFirst("X-Goog-Api-Key")} " +
                    GZIPInputStream(ex.requestBody).readBytes().decodeToString()
            }
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            // A length of -1 tells HttpServer that there is no response body.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // The gzipped reply carries an extra field, so the reader must skip unknown keys.
        val gzipped = ByteArrayOutputStream().also { o ->
            GZIPOutputStream(o).use { it.write("""{"other":[1],"nextRequestWaitMillis":1234}""".toByteArray()) }
        }.toByteArray()
        reply("/gzip", 200, gzipped, "Content-Encoding" to "gzip")
        reply("/plain", 200, """{"nextRequestWaitMillis":56}""".toByteArray())
        reply("/moved", 302, ByteArray(0), "Location" to "http://127.0.0.1:9/new")
        reply("/busy", 503, ByteArray(0))
        start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Kind 0 posts through the JSON encoder; the default body mixes numbers, strings, booleans and
     * null.
     */
    private fun post(path: String, body: Any = mapOf("a" to 1, "b" to listOf("x", true, null)), apiKey: String? = "key",
        port: Int = server.address.port) = SwitchingDispatcher(0, TransportConfig(5_000, JsonDataEncoder()))
        .postRequest(TransportRequest(URL("http://127.0.0.1:$port$path"), apiKey, body))

    @Test
    fun postRequestSendsGzipJsonAndReadsTheWaitFrom200Replies() {
        // A 200 reply's nextRequestWaitMillis must be read whether or not the reply is gzipped.
        assertEquals(TransportResponse(200, null, 1234), post("/gzip"))
        assertEquals(TransportResponse(200, null, 56), post("/plain", apiKey = null))
        // Holds, in order, the content type, content and accept encodings, and user agent; the API
        // key, or null, and the body follow.
        val sent = "application/json gzip gzip datatransport/3.3.0 android/"
        assertEquals(listOf("""POST $sent key {"a":1,"b":["x",true,null]}""",
            """POST $sent null {"a":1,"b":["x",true,null]}"""), received)
    }

    @Test
    fun postRequestReturnsRedirectsAndOtherStatusesAsTheyAre() {
        // Non-200 replies come back with a wait of 0, and the redirect carries its Location.
        assertEquals(TransportResponse(302, URL("http://127.0.0.1:9/new"), 0), post("/moved"))
        assertEquals(TransportResponse(503, null, 0), post("/busy"))
    }

    @Test
    fun postRequestAnswers500ForAClosedPortAnd400ForABodyItCannotEncode() {
        // Binding port 0 and then closing the socket leaves a port with no listener, and the
        // failed connection must be answered as 500.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(TransportResponse(500, null, 0), post("/", port = closed))
        // A plain Any cannot be JSON-encoded, which must be answered as 400.
        assertEquals(TransportResponse(400, null, 0), post("/plain", body = Any()))
    }
}
