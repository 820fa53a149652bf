/* Stand-in for Crashlytics' SessionReportingCoordinator (Crashlytics is not served): the reports still to send. */
package com.google.firebase.crashlytics.internal.common

import com.google.android.gms.tasks.Task

class SessionReportingCoordinator(val pending: MutableCollection<Any?>) {
    companion object {
        /** A finished send of the task's report: on success it leaves [pending]. Returns whether it succeeded. */
        @JvmStatic
        fun b(coordinator: SessionReportingCoordinator, task: Task<Any?>): Boolean {
            if (task.isSuccessful) coordinator.pending.remove(task.result)
            return task.isSuccessful
        }
    }
}
