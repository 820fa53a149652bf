/*
 * Keeps transport events in an SQLite database named events.db at schema version 1. onCreate lays
 * out the tables the first time the database is opened, and recordDropped adds to per-source drop
 * counts. The clock, wall time by default, supplies the first metrics upload time.
 */
package persistence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import metrics.DropReason

/** Where stored events are read from. */
interface EventStoreSource

/**
 * The event store, an SQLite database on [context]: stored events, their transport contexts, the
 * counts of dropped events and the time of the last metrics upload.
 */
class SQLiteEventStore(
    context: Context,
    val config: Config,
    val clock: Clock = Clock { System.currentTimeMillis() },
) : SQLiteOpenHelper(context, "events.db", null, 1), EventStoreSource {

    fun interface Clock {
        fun now(): Long
    }

    class Config(val maxEventAgeMillis: Long)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL REFERENCES transport_contexts(_id), transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        /**
         * Seeds the single state row with the creation time, so last_metrics_upload_ms starts with
         * a value.
         */
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.now()))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    // Opens the database on the first call, which runs onCreate if the file is new.
    fun database(): SQLiteDatabase = writableDatabase

    /** Adds [count] to the events dropped from [logSource] for [reason]. */
    fun recordDropped(count: Int, reason: DropReason, logSource: String) {
        val db = database()
        val key = arrayOf<Any>(logSource, reason.number)
        // The insert ensures a row with count 0 exists for this source and reason, and the update
        // then adds to it. Recording 3 and then 2 for one source under CACHE_FULL leaves a count
        // of 5.
        db.execSQL("INSERT OR IGNORE INTO log_event_dropped VALUES (?, ?, 0)", key)
        db.execSQL(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
            arrayOf<Any>(count, *key),
        )
    }

    companion object {
        /** Applies [reader] to [cursor] and closes it. */
        fun <T> readCursor(cursor: Cursor, reader: (Cursor) -> T): T = cursor.use(reader)
    }
}
