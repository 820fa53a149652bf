/*
 * Defers a value to the wrapped Callable and calls it again on every fetch.
 */
package app.dispatch

import java.util.concurrent.Callable

/** Fetches a value through the caller's [source]. */
class FetchTask(private val source: Callable<Any?>) {
    fun fetch(): Any? = source.call()
}
