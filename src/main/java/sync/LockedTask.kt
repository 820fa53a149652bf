/*
 * One call that does the work and returns its result, which may be null.
 */
package sync

/** Work run while the store is held. */
interface LockedTask {
    fun execute(): Any?
}
