/*
 * Holds dropped-event counts as immutable data classes, grouped per log source with one count per
 * reason, inside an optional time window.
 */
package metrics

/** The span the counts cover, in epoch milliseconds. */
data class TimeWindow(val startMs: Long, val endMs: Long)

data class DroppedCount(val reason: DropReason, val count: Long)

data class LogSourceDrops(val logSource: String, val drops: List<DroppedCount>)

/** Events dropped per log source within [window]; [summary] is their total. */
data class LogEventDroppedCounts(
    val window: TimeWindow?,
    val entries: List<LogSourceDrops>,
    val summary: Long?,
    val namespace: String,
)
