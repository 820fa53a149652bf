/*
 * Routes many unrelated callback interfaces through one class, picking the behaviour from the
 * constructor's kind and casting the stored target to the type that behaviour needs. Both values
 * are fixed at construction, so a target of the wrong type for its kind fails with
 * ClassCastException on first use, not when the dispatcher is built. Image callbacks hand frames
 * to capture sessions, pipelines, writers or result handlers. The execute branches run SQLite
 * maintenance and reads inside transactions. postRequest sends one gzip-compressed JSON POST and
 * turns every outcome into a TransportResponse. The Task and Provider callbacks forward to helpers
 * keyed by kind.
 */
package app.dispatch

import functions.FutureProducer

import core.CameraCaptureSession2
import core.ImageException
import core.ImageFrame

import imaging.ImageError

import support.CursorReader
import support.ImageListener
import support.ImageReaderProxy
import support.TransportResponse

import yuv.YuvImageEncoder

import logging.TransportLog

import cct.TransportConfig
import cct.TransportRequest

import json.JsonTimestampParser

import handlers.KeyEventHandler

import transport.TransportContext

import metrics.DropReason

import surface.SettableFutureHolder
import surface.SurfaceOutputImpl

import scheduling.EventStoreHolder
import scheduling.TransportContextHolder

import persistence.SQLiteEventStore

import encoding.Priority

import concurrent.FutureResult

import capture.CapturePipeline

import encoder.ImageWriterBridge

import retry.RetryFunction

import runnables.CompleterRunnable

import sync.LockedTask

import tasks.TaskRunnable

import clientmetrics.KeyBuilderCtr

import audio.AudioSourceHolder

import coroutines.CoroutineLauncher
import coroutines.CoroutineScopes

import scanner.CaptureCallbackRunnable
import scanner.CaptureCoroutine
import scanner.ImageCaptureHandler
import scanner.ResultCallback

import android.graphics.Rect
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.View

import androidx.concurrent.futures.CallbackToFutureAdapter

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.crashlytics.internal.common.Utils
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorker
import com.google.firebase.encoders.EncodingException
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent

import io.flutter.embedding.android.KeyChannelResponder
import io.flutter.embedding.android.KeyboardManager
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.flutter.util.ViewUtils

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Serves several single-method callback interfaces at once; [kind] selects
 * the behaviour and [target] is the object it acts on.
 */
class SwitchingDispatcher(
    val kind: Int,
    val target: Any?,
) : CallbackToFutureAdapter.Resolver<Any?>, ImageListener, ViewUtils.ViewVisitor, LockedTask,
    KeyEventHandler, Deferred.DeferredHandler<Any?>, Continuation<Any?, Any?>,
    RetryFunction, KeyEventChannel.EventResponseHandler, OnCompleteListener<Any?> {

    /**
     * The object returned here serves only as a readable label for the future built by
     * CallbackToFutureAdapter. Each branch first hands the completer to the target and then
     * returns the label.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? =
        when (kind) {
            // The completer is stored on the listener, so the future stays pending until that
            // listener completes it.
            0 -> {
                val listener = target as RequestCompleteListener
                listener.completer = completer
                "RequestCompleteListener[$listener]"
            }
            5 -> {
                val fetcher = target as FetchTask
                // Completion happens on the shared background executor, not on the caller's
                // thread. The label includes the uptime in milliseconds at attach time, which
                // tells apart labels for the same fetcher.
                android.support.v4.media.session.SharedExecutors.backgroundExecutor().execute(CompleterRunnable(19, fetcher, completer))
                "$fetcher [fetch@${SystemClock.uptimeMillis()}]"
            }
            7 -> {
                val holder = target as SettableFutureHolder
                holder.completer = completer
                "SettableFuture hashCode: ${holder.hashCode()}"
            }
            // Only the completer is saved here. The close future completes whenever the surface
            // output uses it later.
            8 -> {
                (target as SurfaceOutputImpl).closeCompleter = completer
                "SurfaceOutputImpl close future complete"
            }
            else -> {
                // Every kind not matched above lands here, including unexpected values. Those
                // values then fail on the cast unless the target is an AudioSourceHolder.
                val source = target as AudioSourceHolder
                // Release work runs on the audio source's own executor. The completer travels with
                // the runnable so that the future completes there.
                source.executor.execute(TaskRunnable(7, source, completer))
                "AudioSource-release"
            }
        }

    /**
     * Delegates straight to the producer. A result that is not a FutureResult throws
     * ClassCastException.
     */
    override fun apply(input: Any?): FutureResult =
        (target as FutureProducer).invoke(input) as FutureResult

    fun transform(event: Any?): Any? =
        EventGDTLogger.a(target as EventGDTLogger, event as SessionEvent)

    /**
     * Each branch consumes the frame in a different way. Kind 2 counts and processes it, kind 3
     * takes only the latest frame, and the rest copy the next frame into an image writer.
     */
    override fun onImageAvailable(image: ImageReaderProxy) {
        when (kind) {
            2 -> {
                val session = target as CameraCaptureSession2
                // The counter is raised under the session lock before process runs, so the count
                // already includes this image while it is being processed.
                synchronized(session.lock) { session.pendingImages += 1 }
                session.process(image)
            }
            3 -> {
                val source = target as CapturePipeline
                try {
                    // A null frame and an IllegalStateException are reported in the same way. Only
                    // the exception case attaches a cause to the ImageException.
                    val acquired = image.acquireLatestImage()
                    if (acquired != null) {
                        source.onImage(acquired)
                    } else {
                        // An error is reported only while a request is set. With no request, the
                        // failed acquisition is silently ignored.
                        val config = source.request
                        if (config != null) {
                            source.onError(ImageError(
                                config.id, ImageException("Failed to acquire latest image", null)
                            ))
                        }
                    }
                } catch (e: IllegalStateException) {
                    val config = source.request
                    if (config != null) {
                        source.onError(ImageError(
                            config.id, ImageException("Failed to acquire latest image", e)
                        ))
                    }
                }
            }
            else -> {
                val bridge = target as ImageWriterBridge
                // The lock covers the closed check, the acquisition and the queueing together. A
                // close on another thread therefore cannot slip in between them.
                synchronized(bridge.lock) {
                    if (!bridge.closed) {
                        val frame = image.acquireNextImage()
                        if (frame != null) {
                            val mediaImage = frame.toMediaImage()
                            if (mediaImage != null) {
                                // Overriding applies only when it is enabled and the stored
                                // timestamp is not -1. Otherwise the image keeps its own
                                // timestamp.
                                if (bridge.overrideTimestamp) {
                                    val timestamp = bridge.timestamp
                                    if (timestamp != -1L) {
                                        mediaImage.timestamp = timestamp
                                    }
                                }
                                bridge.imageWriter.queueInputImage(mediaImage)
                            }
                        }
                    }
                }
            }
        }
    }

    fun handleImage(image: ImageFrame) {
        when (kind) {
            // Kind 1 forwards to another dispatcher held as target. Chains keep forwarding until a
            // dispatcher with a different kind handles the frame.
            1 -> {
                (target as SwitchingDispatcher).handleImage(image)
            }
            else -> {
                val handler = target as ImageCaptureHandler
                // Without an event sink the frame is dropped entirely, and lastFrameTime is not
                // updated either.
                if (handler.eventSink != null) {
                    val executor = handler.executor
                    // Each branch builds the base result map and adds entries for its format. The
                    // integer passed to CaptureCallbackRunnable equals the ordinal that was
                    // matched.
                    when (handler.outputFormat.ordinal) {
                        0 -> {
                            // The crop rectangle covers the whole frame. For example, a 640×480
                            // image gives Rect(0, 0, 640, 480), and the frame's rotation goes to
                            // the encoder.
                            val rect = Rect(0, 0, image.width, image.height)
                            val jpegImage = YuvImageEncoder.toJpeg(
                                image, rect, 80, image.info.rotationDegrees()
                            )
                            val result = handler.createResultMap(image)
                            result["jpegImage"] = jpegImage
                            result["cropRect"] = ImageCaptureHandler.cropRectOf(image)
                            executor.execute(CaptureCallbackRunnable(handler, result, 0))
                        }
                        1 -> {
                            val planes = ImageCaptureHandler.planesOf(image)
                            val result = handler.createResultMap(image)
                            result["planes"] = planes
                            result["cropRect"] = ImageCaptureHandler.cropRectOf(image)
                            executor.execute(CaptureCallbackRunnable(handler, result, 1))
                        }
                        // This branch sends both the NV21 bytes and the raw planes, so it does the
                        // most copying per frame.
                        2 -> {
                            val nv21Image = YuvImageEncoder.toNv21(image)
                            val planes = ImageCaptureHandler.planesOf(image)
                            val result = handler.createResultMap(image)
                            result["nv21Image"] = nv21Image
                            result["planes"] = planes
                            result["cropRect"] = ImageCaptureHandler.cropRectOf(image)
                            executor.execute(CaptureCallbackRunnable(handler, result, 2))
                        }
                        // Unlike the other branches, this one adds no cropRect entry.
                        3 -> {
                            val planes = ImageCaptureHandler.planesOf(image)
                            val result = handler.createResultMap(image)
                            result["planes"] = planes
                            executor.execute(CaptureCallbackRunnable(handler, result, 3))
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                    // The coroutine is launched after the callback has been queued, and the two
                    // run independently. Neither is guaranteed to finish before the other.
                    CoroutineLauncher.launch(
                        CoroutineLauncher.scopeOf(CoroutineScopes.background),
                        null, CaptureCoroutine(handler, image, null), 3,
                    )
                    // The wall-clock time is recorded once both pieces of work have been
                    // scheduled, not when they finish.
                    handler.lastFrameTime = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * Each database branch follows the same pattern: begin a transaction, set it successful only
     * at the end of the try block, and end it in finally. Any exception therefore rolls back every
     * statement in that branch.
     */
    override fun execute(): Any? =
        when (kind) {
            9 -> {
                val wrapper = target as EventStoreHolder
                val sqLiteEventStore = wrapper.eventStore as SQLiteEventStore
                val sqLiteDatabase = sqLiteEventStore.database()
                sqLiteDatabase.beginTransaction()
                try {
                    // The delete and the timestamp update share one transaction, so either both
                    // apply or neither does.
                    sqLiteDatabase.compileStatement("DELETE FROM log_event_dropped")
                        .execute()
                    // The current clock value is appended to the SQL as a numeric literal, not
                    // bound as a parameter.
                    sqLiteDatabase.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + sqLiteEventStore.clock.now())
                        .execute()
                    sqLiteDatabase.setTransactionSuccessful()
                } finally {
                    sqLiteDatabase.endTransaction()
                }
                null
            }
            10 -> {
                val sqLiteEventStore = target as SQLiteEventStore
                // A fresh builder starts with no window or summary, an empty entry list and an
                // empty namespace. The CursorReader then fills it and countsBySource from the
                // rows.
                val keyBuilder = KeyBuilderCtr()
                keyBuilder.window = null
                keyBuilder.entries = ArrayList()
                keyBuilder.summary = null
                keyBuilder.namespace = ""
                val countsBySource = HashMap<Any?, Any?>()
                val sqLiteDatabase = sqLiteEventStore.database()
                sqLiteDatabase.beginTransaction()
                try {
                    val counts = SQLiteEventStore.readCursor(
                        sqLiteDatabase.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOfNulls<String>(0),
                        ), CursorReader(sqLiteEventStore, countsBySource, keyBuilder, 6)
                    )
                    sqLiteDatabase.setTransactionSuccessful()
                    // The value returned is whatever readCursor produced, and it is returned only
                    // after a successful commit.
                    counts
                } finally {
                    sqLiteDatabase.endTransaction()
                }
            }
            11 -> {
                val sqLiteEventStore = target as SQLiteEventStore
                // Worked example: with now at 1,000,000 and a maximum age of 600,000, the cutoff
                // is 400,000. Events stamped below 400,000 are then counted and deleted.
                val cutoff: Long = sqLiteEventStore.clock.now() - sqLiteEventStore.config.maxEventAgeMillis
                val sqLiteDatabase = sqLiteEventStore.database()
                sqLiteDatabase.beginTransaction()
                try {
                    val cutoffArgs = arrayOf(cutoff.toString())
                    val rawQuery = sqLiteDatabase.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        cutoffArgs
                    )
                    // Drops are recorded per transport name before anything is deleted, and the
                    // cursor is closed even if recording throws.
                    try {
                        while (rawQuery.moveToNext()) {
                            sqLiteEventStore.recordDropped(
                                rawQuery.getInt(0),
                                DropReason.MESSAGE_TOO_OLD,
                                rawQuery.getString(1),
                            )
                        }
                    } finally {
                        rawQuery.close()
                    }
                    // The same cutoff arguments are reused, so the rows deleted are exactly the
                    // rows just counted. The number of deleted rows becomes the result.
                    val delete = sqLiteDatabase.delete(
                        "events", "timestamp_ms < ?", cutoffArgs
                    )
                    sqLiteDatabase.setTransactionSuccessful()
                    delete
                } finally {
                    sqLiteDatabase.endTransaction()
                }
            }
            else -> {
                val holder = target as TransportContextHolder
                val sqLiteDatabase = (holder.eventStore as SQLiteEventStore).database()
                sqLiteDatabase.beginTransaction()
                val transportContexts = try {
                    // The join keeps only contexts that still have at least one event. DISTINCT
                    // collapses contexts that have many events into a single row each.
                    val rawQuery = sqLiteDatabase.rawQuery(
                        "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                        arrayOfNulls<String>(0),
                    )
                    val contexts = try {
                        val list = ArrayList<TransportContext>()
                        while (rawQuery.moveToNext()) {
                            val builder = TransportContext.builder()
                            builder.setBackendName(rawQuery.getString(1))
                            builder.priority = Priority.fromValue(rawQuery.getInt(2))
                            // Extras are stored as Base64 text. A null column leaves extras null,
                            // without attempting to decode it.
                            builder.extras = rawQuery.getString(3)?.let { encoded ->
                                Base64.decode(encoded, Base64.DEFAULT)
                            }
                            list.add(builder.build())
                        }
                        list
                    } finally {
                        rawQuery.close()
                    }
                    sqLiteDatabase.setTransactionSuccessful()
                    contexts
                } finally {
                    sqLiteDatabase.endTransaction()
                }
                // Scheduling starts only after the transaction has ended, so the scheduler is
                // never called while the database transaction is still open. Every context
                // receives the same arguments, 1 and false.
                for (transportContext in transportContexts) {
                    holder.scheduler.schedule(transportContext, 1, false)
                }
                null
            }
        }

    /**
     * The input must be a TransportRequest and the target a TransportConfig. The request is sent
     * as a gzip-compressed JSON POST.
     */
    override fun postRequest(input: Any?): TransportResponse {
        val request = input as TransportRequest
        val config = target as TransportConfig
        val tag = "TRuntime." + "CctTransportBackend"
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", request.url))
        }
        val connection = request.url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // config.
        connection.connectTimeout = 30000
        connection.readTimeout = config.readTimeout
        connection.doOutput = true
        // Redirects are not followed automatically. A 301, 302 or 307 is instead handed back with
        // its Location so that the caller can decide what to do.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.3.0 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // The nested use blocks close the GZIP stream before the connection stream. This
            // writes the gzip trailer before the response is read.
            connection.outputStream.use { output ->
                GZIPOutputStream(output).use { gzip ->
                    config.encoder.encode(request.body, BufferedWriter(OutputStreamWriter(gzip)))
                }
            }
        } catch (e: ConnectException) {
            TransportLog.error(
                "CctTransportBackend", "Couldn't open connection, returning with 500", e
            )
            return TransportResponse(500, null, 0)
        } catch (e: UnknownHostException) {
            TransportLog.error(
                "CctTransportBackend", "Couldn't open connection, returning with 500", e
            )
            return TransportResponse(500, null, 0)
        } catch (e: EncodingException) {
            TransportLog.error(
                "CctTransportBackend", "Couldn't encode request, returning with 400", e
            )
            return TransportResponse(400, null, 0)
        } catch (e: IOException) {
            TransportLog.error(
                "CctTransportBackend", "Couldn't encode request, returning with 400", e
            )
            return TransportResponse(400, null, 0)
        }
        // Reading the status code waits for the response headers. Exceptions thrown from this
        // point on are not caught here and propagate to the caller.
        val responseCode: Int = connection.responseCode
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Status Code: %d", responseCode))
        }
        TransportLog.debug(
            "CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type")
        )
        TransportLog.debug(
            "CctTransportBackend",
            "Content-Encoding: %s",
            connection.getHeaderField("Content-Encoding")
        )
        // Redirect and error responses carry a wait of 0. Only a 200 response reads a wait value
        // from its body.
        return if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            TransportResponse(responseCode, URL(connection.getHeaderField("Location")), 0)
        } else if (responseCode != 200) {
            TransportResponse(responseCode, null, 0)
        } else {
            connection.inputStream.use { inputStream ->
                val stream =
                    if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                        GZIPInputStream(inputStream)
                    } else {
                        inputStream
                    }
                stream.use {
                    // The parsed nextRequestWaitMillis is returned together with the 200 status.
                    val nextRequestWaitMillis = JsonTimestampParser
                        .parse(BufferedReader(InputStreamReader(it)))
                        .nextRequestWaitMillis
                    TransportResponse(responseCode, null, nextRequestWaitMillis)
                }
            }
        }
    }

    /**
     * Kind 17 is given the native-component proxy as target. Every other kind expects a
     * remote-config listener.
     */
    override fun handle(provider: Provider<Any?>) {
        when (kind) {
            17 -> CrashlyticsNativeComponentDeferredProxy.b(
                target as CrashlyticsNativeComponentDeferredProxy, provider
            )
            else -> RemoteConfigDeferredProxy.a(target as CrashlyticsRemoteConfigListener, provider)
        }
    }

    /**
     * Each branch casts the target to the type its helper takes. A mismatch between kind and
     * target throws ClassCastException before the task is passed on.
     */
    override fun then(task: Task<Any?>): Any? =
        when (kind) {
            19 -> SessionReportingCoordinator.b(target as SessionReportingCoordinator, task)
            20 -> Utils.a(target as CountDownLatch, task)
            21 -> CrashlyticsWorker.d(target as Runnable, task)
            else -> CrashlyticsWorker.e(target as SuccessContinuation<Any?, Any?>, task)
        }

    override fun onFrameworkResponse(handled: Boolean) {
        // The framework's handled flag is passed along unchanged, together with the stored
        // callback.
        KeyChannelResponder.a(target as KeyboardManager.Responder.OnKeyEventHandledCallback, handled)
    }

    /**
     * The target must be an array of classes. A target of any other type throws
     * ClassCastException.
     */
    override fun run(view: View): Boolean =
        ViewUtils.b(target as Array<Class<*>>, view)

    /**
     * Kinds 26 and 27 forward to the plugin with the stored result callback. All other kinds
     * deliver a location result to a ResultCallback.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            26 -> FlutterFirebaseCorePlugin.h(target as GeneratedAndroidFirebaseCore.VoidResult, task)
            27 -> FlutterFirebaseCorePlugin.o(target as GeneratedAndroidFirebaseCore.Result<Any?>, task)
            else -> {
                val callback = target as ResultCallback
                // A successful task passes its result through; any other outcome passes null. A
                // cancelled task has no exception, so it yields null without any log line.
                if (task.isSuccessful) {
                    callback.invoke(task.result)
                } else {
                    if (task.exception != null) {
                        Log.e("a.a", "Error finding location", task.exception)
                    }
                    callback.invoke(null)
                }
            }
        }
    }
}
