/*
 * Writes Android log lines under a tag prefixed with "TRuntime."; debug formats its one argument
 * in the default locale.
 */
package logging

import android.util.Log

/** Logs under "TRuntime." + tag. */
object TransportLog {
    fun error(tag: String, msg: String, e: Throwable) {
        Log.e("TRuntime.$tag", msg, e)
    }

    fun debug(tag: String, format: String, arg: Any?) {
        Log.d("TRuntime.$tag", String.format(format, arg))
    }
}
