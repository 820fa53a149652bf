/*
 * Wraps a channel result as a one-item list; a null result still counts as an item.
 */
package common

object ReplyLists {
    /** The success reply a host message channel sends: a one-item list holding the result. */
    fun ofResult(result: Any?): List<Any?> = listOf(result)
}
