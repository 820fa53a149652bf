/*
 * Collects dropped-event counts in mutable fields, and build snapshots them: it copies entries, so
 * later additions don't change a built value.
 */
package clientmetrics

import metrics.LogEventDroppedCounts
import metrics.LogSourceDrops
import metrics.TimeWindow

/** Builds [LogEventDroppedCounts] from the slots written. */
class KeyBuilderCtr {
    var window: TimeWindow? = null
    var entries: MutableList<LogSourceDrops> = ArrayList()
    var summary: Long? = null
    var namespace: String = ""

    fun build() = LogEventDroppedCounts(window, entries.toList(), summary, namespace)
}
