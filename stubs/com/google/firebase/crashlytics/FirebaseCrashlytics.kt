/* Stand-in for Firebase Crashlytics (not served as a jar): its failure logger. */
package com.google.firebase.crashlytics

import android.util.Log

object FirebaseCrashlytics {
    @JvmStatic
    fun a(e: Exception) {
        Log.e("FirebaseCrashlytics", "Task failed", e)
    }
}
