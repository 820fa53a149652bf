/* Stand-in for the Firebase Core Flutter plug-in's generated channel results (Flutter plug-ins are not served). */
package io.flutter.plugins.firebase.core

object GeneratedAndroidFirebaseCore {
    interface Result<T> {
        fun success(result: T)
        fun error(error: Throwable)
    }

    interface VoidResult {
        fun success()
        fun error(error: Throwable)
    }
}
