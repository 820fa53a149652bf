/*
 * A single-method interface, so callers can pass a Kotlin lambda.
 */
package scanner

/** The caller's callback for a result (null after a failure). */
fun interface ResultCallback {
    fun invoke(result: Any?)
}
