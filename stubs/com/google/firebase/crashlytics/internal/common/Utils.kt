/* Stand-in for Crashlytics' Utils (Crashlytics is not served): a latch released by a finished task. */
package com.google.firebase.crashlytics.internal.common

import com.google.android.gms.tasks.Task
import java.util.concurrent.CountDownLatch

object Utils {
    @JvmStatic
    fun a(latch: CountDownLatch, task: Task<*>) {
        latch.countDown()
    }
}
