/*
 * Wraps an event store, alone or with a Scheduler, so upload jobs take both as one argument;
 * Scheduler accepts a lambda.
 */
package scheduling

import persistence.EventStoreSource
import transport.TransportContext

/** Schedules an upload of the events stored for a transport context. */
fun interface Scheduler {
    fun schedule(transportContext: TransportContext, attempt: Int, force: Boolean)
}

class EventStoreHolder(val eventStore: EventStoreSource)

class TransportContextHolder(val eventStore: EventStoreSource, val scheduler: Scheduler)
