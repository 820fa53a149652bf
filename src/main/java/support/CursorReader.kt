/*
 * Groups a cursor's drop rows by source in the caller's map and sums their counts. It then hands
 * every group to the builder, with a window that starts at the stored last upload time.
 */
package support

import android.database.Cursor
import clientmetrics.KeyBuilderCtr
import metrics.DropReason
import metrics.DroppedCount
import metrics.LogEventDroppedCounts
import metrics.LogSourceDrops
import metrics.TimeWindow
import persistence.SQLiteEventStore

/**
 * Reads (log_source, reason, events_dropped_count) rows into [bySource] and builds the counts
 * with [builder], over the window from the last metrics upload to now. [kind] is the call site's
 * tag; this reader has one job.
 */
class CursorReader(
    private val store: SQLiteEventStore,
    private val bySource: MutableMap<Any?, Any?>,
    private val builder: KeyBuilderCtr,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : (Cursor) -> LogEventDroppedCounts {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(cursor: Cursor): LogEventDroppedCounts {
        var total = 0L
        while (cursor.moveToNext()) {
            // Column 0 is the source key; each row appends one DroppedCount, so rows repeating a
            // source and reason stay separate.
            val drops = bySource.getOrPut(cursor.getString(0)) { ArrayList<DroppedCount>() }
            (drops as MutableList<DroppedCount>).add(
                DroppedCount(DropReason.fromNumber(cursor.getInt(1)), cursor.getLong(2))
            )
            // Rows (src1, CACHE_FULL, 5), (src1, MAX_RETRIES_REACHED, 4) and (src2,
            // MESSAGE_TOO_OLD, 1) give two sources and a total of 10.
            total += cursor.getLong(2)
        }
        // Entries the caller put in the map beforehand are emitted as well.
        for ((source, drops) in bySource) {
            builder.entries.add(LogSourceDrops(source as String, drops as List<DroppedCount>))
        }
        // Needs a row in global_log_event_state; its time starts the window, which ends at the
        // store clock's now.
        val lastUpload = SQLiteEventStore.readCursor(
            store.database().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null)
        ) { it.moveToFirst(); it.getLong(0) }
        builder.window = TimeWindow(lastUpload, store.clock.now())
        builder.summary = total
        return builder.build()
    }
}
