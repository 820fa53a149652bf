/* Stand-in for Firebase Sessions' EventGDTLogger (Firebase Sessions is not served): turns an event into the bytes it sends. */
package com.google.firebase.sessions

import org.json.JSONObject

class EventGDTLogger {
    companion object {
        /** The event as UTF-8 JSON bytes. */
        @JvmStatic
        fun a(logger: EventGDTLogger, event: SessionEvent): ByteArray =
            JSONObject()
                .put("event_type", event.eventType)
                .put("session_id", event.sessionId)
                .put("session_index", event.sessionIndex)
                .put("timestamp_us", event.timestampUs)
                .toString().toByteArray()
    }
}
