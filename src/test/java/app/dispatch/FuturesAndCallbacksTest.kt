/*
 * Tests SwitchingDispatcher, built from an int kind and a target, through each callback interface
 * it is called as. The future cases go through CallbackToFutureAdapter.getFuture, which calls the
 * dispatcher's attachCompleter at once. The tag that call returns shows in the pending future's
 * toString, and the target later completes the future. The other cases call then, onComplete,
 * handle, apply, transform, run or onFrameworkResponse directly and check what reaches the target.
 * The shared tasks are stub tasks that are already finished, so those calls answer without
 * waiting.
 */
package app.dispatch

import android.widget.ImageView
import android.widget.TextView
import androidx.concurrent.futures.CallbackToFutureAdapter
import audio.AudioSourceHolder
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.inject.Provider
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent
import concurrent.FutureResult
import functions.FutureProducer
import io.flutter.embedding.android.KeyboardManager
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import scanner.ResultCallback
import surface.SettableFutureHolder
import surface.SurfaceOutputImpl
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FuturesAndCallbacksTest {
    /**
     * One instance, so assertSame can show that the very exception object reaches each callback or
     * future cause, not an equal copy.
     */
    private val boom = IllegalStateException("boom")
    private val ok = Task<Any?>("r", null)
    private val failed = Task<Any?>(null, boom)

    /**
     * getFuture calls attachCompleter on the new dispatcher before it returns, so the target is
     * already hooked to the completer when the test gets the future.
     */
    private fun future(kind: Int, target: Any?) = CallbackToFutureAdapter.getFuture(SwitchingDispatcher(kind, target))

    @Test
    fun requestListenerCompletesWhenRequestCompletes() {
        val listener = RequestCompleteListener()
        val future = future(0, listener)
        // Checked while the future is still pending, because its toString shows the attached tag
        // only until it completes.
        assertTrue(future.toString().contains("tag=[RequestCompleteListener[$listener]]"))
        listener.onRequestComplete("done")
        // get has no timeout, so if the listener never completes the future this test hangs
        // instead of failing.
        assertEquals("done", future.get())
    }

    @Test
    fun fetchCompletesInBackgroundWithValueOrException() {
        val gate = CountDownLatch(1)
        // The fetch blocks on the gate and returns the thread it ran on; the gate keeps the future
        // pending while its tag is checked.
        val fetcher = FetchTask { gate.await(); Thread.currentThread() }
        val future = future(5, fetcher)
        // \Q and \E make the fetcher's own toString match literally; the rest of the pattern
        // requires " [fetch@", digits and "]" after it.
        assertTrue(Regex("tag=\\[\\Q$fetcher\\E \\[fetch@\\d+]]").containsMatchIn(future.toString()))
        gate.countDown()
        // A thread other than the test's shows that the fetch ran in the background, not inside
        // attachCompleter.
        assertNotSame(Thread.currentThread(), future.get(5, TimeUnit.SECONDS))
        // A throwing fetch must fail the future, and get wraps the failure in an
        // ExecutionException whose cause is boom itself.
        val error = assertThrows(ExecutionException::class.java) { future(5, FetchTask { throw boom }).get(5, TimeUnit.SECONDS) }
        assertSame(boom, error.cause)
    }

    @Test
    fun holderAndSurfaceOutputCompleteTheirFutures() {
        val holder = SettableFutureHolder()
        val set = future(7, holder)
        assertTrue(set.toString().contains("tag=[SettableFuture hashCode: ${holder.hashCode()}]"))
        holder.set("v")
        assertEquals("v", set.get())
        val output = SurfaceOutputImpl()
        val closed = future(8, output)
        assertTrue(closed.toString().contains("tag=[SurfaceOutputImpl close future complete]"))
        output.close()
        assertTrue(closed.isDone)
    }

    @Test
    fun audioSourceIsReleasedOnItsExecutorThenCompletes() {
        val queued = ArrayList<Runnable>()
        var released = false
        // The executor only queues, so nothing is released until the test runs the task; single()
        // also fails unless exactly one task was posted.
        val future = future(1, AudioSourceHolder(Executor { queued += it }) { released = true })
        assertTrue(future.toString().contains("tag=[AudioSource-release]"))
        assertFalse(released)
        queued.single().run()
        assertTrue(released && future.isDone)
    }

    @Test
    fun applyGivesTheProducersFuture() {
        val producer = FutureProducer { input -> FutureResult(CallbackToFutureAdapter.getFuture<Any?> { it.set("got $input") }) }
        assertEquals("got x", SwitchingDispatcher(0, producer).apply("x").get())
    }

    @Test
    fun transformGivesTheEventAsJsonBytes() {
        // transform returns Any; for a SessionEvent it must give the logger's JSON bytes, which
        // are read back field by field below.
        val bytes = SwitchingDispatcher(0, EventGDTLogger()).transform(SessionEvent("SESSION_START", "s1", 2, 7L)) as ByteArray
        val json = JSONObject(String(bytes))
        assertEquals("SESSION_START s1 2 7", "${json["event_type"]} ${json["session_id"]} ${json["session_index"]} ${json["timestamp_us"]}")
    }

    @Test
    fun handleKeepsOrRegistersWithWhatIsProvided() {
        val proxy = CrashlyticsNativeComponentDeferredProxy()
        // Kind 17 must keep what the provider gives in the proxy; kind 18 must add the listener,
        // exactly once, to the collection the provider gives.
        SwitchingDispatcher(17, proxy).handle(Provider { "native" })
        assertEquals("native", proxy.component)
        val listener = object : CrashlyticsRemoteConfigListener {}
        val registry = ArrayList<CrashlyticsRemoteConfigListener>()
        SwitchingDispatcher(18, listener).handle(Provider { registry })
        assertEquals(listOf(listener), registry)
    }

    @Test
    fun thenFinishesReportSend() {
        val coordinator = SessionReportingCoordinator(mutableListOf("r", "s"))
        val send = SwitchingDispatcher(19, coordinator)
        // The failed send goes first: it gives false and leaves both entries pending; then ok's
        // result "r" is removed, leaving only "s".
        assertEquals(false, send.then(failed))
        assertEquals(true, send.then(ok))
        assertEquals(listOf("s"), coordinator.pending)
    }

    @Test
    fun thenCountsDownTheLatchOrRunsTheRunnable() {
        val latch = CountDownLatch(1)
        SwitchingDispatcher(20, latch).then(ok)
        assertEquals(0L, latch.count)
        var ran = false
        SwitchingDispatcher(21, Runnable { ran = true }).then(ok)
        assertTrue(ran)
    }

    @Test
    fun thenContinuesWithResultOrPassesFailureOn() {
        val next = SwitchingDispatcher(22, SuccessContinuation<Any?, Any?> { Task("$it!", null) })
        // ok's "r" is mapped to "r!"; for failed the continuation is skipped and boom is passed on
        // as the new task's exception.
        assertEquals("r!", (next.then(ok) as Task<*>).result)
        assertSame(boom, (next.then(failed) as Task<*>).exception)
    }

    @Test
    fun frameworkResponseReachesTheCallback() {
        var got: Boolean? = null
        SwitchingDispatcher(0, KeyboardManager.Responder.OnKeyEventHandledCallback { got = it }).onFrameworkResponse(true)
        assertEquals(true, got)
    }

    @Test
    fun runTellsWhetherTheViewIsOfTheClasses() {
        val view = TextView(RuntimeEnvironment.getApplication())
        // TextView matches the second listed class, so one match is enough; with only ImageView
        // listed the answer is false.
        assertTrue(SwitchingDispatcher(0, arrayOf<Class<*>>(ImageView::class.java, TextView::class.java)).run(view))
        assertFalse(SwitchingDispatcher(0, arrayOf<Class<*>>(ImageView::class.java)).run(view))
    }

    @Test
    fun onCompleteAnswersFlutterResults() {
        val got = ArrayList<Any?>()
        val voidResult = object : GeneratedAndroidFirebaseCore.VoidResult {
            override fun success() { got += "void" }
            override fun error(error: Throwable) { got += error }
        }
        val result = object : GeneratedAndroidFirebaseCore.Result<Any?> {
            override fun success(result: Any?) { got += result }
            override fun error(error: Throwable) { got += error }
        }
        for (task in listOf(ok, failed)) {
            SwitchingDispatcher(26, voidResult).onComplete(task)
            SwitchingDispatcher(27, result).onComplete(task)
        }
        // For each task voidResult is answered before result: ok gives "void" and then "r", and
        // failed gives boom to both.
        assertEquals(listOf("void", "r", boom, boom), got)
    }

    @Test
    fun onCompleteGivesTheCallbackTheResultOrNull() {
        val got = ArrayList<Any?>()
        val dispatcher = SwitchingDispatcher(28, ResultCallback { got += it })
        dispatcher.onComplete(ok)
        dispatcher.onComplete(failed)
        // A failed task gives the callback null, not its exception.
        assertEquals(listOf("r", null), got)
    }
}
