/* Stand-in for the Firebase Core Flutter plug-in (Flutter plug-ins are not served): a finished task handed to a channel result. */
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.Task

object FlutterFirebaseCorePlugin {
    /** Success, or error with the task's exception. */
    @JvmStatic
    fun h(result: GeneratedAndroidFirebaseCore.VoidResult, task: Task<Any?>) {
        if (task.isSuccessful) result.success() else result.error(task.exception!!)
    }

    /** Success with the task's result, or error with its exception. */
    @JvmStatic
    fun o(result: GeneratedAndroidFirebaseCore.Result<Any?>, task: Task<Any?>) {
        if (task.isSuccessful) result.success(task.result) else result.error(task.exception!!)
    }
}
