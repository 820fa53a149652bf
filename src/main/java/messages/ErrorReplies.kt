/*
 * Turns an error into a three-item reply whose message item may be null.
 */
package messages

object ErrorReplies {
    /** The error reply a host message channel sends: the error's class, message and details. */
    fun ofError(error: Throwable): List<Any?> =
        listOf(error.javaClass.simpleName, error.message, error.stackTraceToString())
}
