/* Stand-in for Crashlytics' CrashlyticsWorker (Crashlytics is not served): work chained after a finished task. */
package com.google.firebase.crashlytics.internal.concurrency

import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task

object CrashlyticsWorker {
    @JvmStatic
    fun d(runnable: Runnable, task: Task<*>) {
        runnable.run()
    }

    /** Continues with the task's result, or passes its failure on as a failed task. */
    @JvmStatic
    fun <T, R> e(continuation: SuccessContinuation<T, R>, task: Task<T>): Task<R> =
        if (task.isSuccessful) continuation.then(task.result) else Task(null, task.exception)
}
