/* Stand-in for Firebase Sessions' SessionEvent (Firebase Sessions is not served): one session event. */
package com.google.firebase.sessions

class SessionEvent(val eventType: String, val sessionId: String, val sessionIndex: Int, val timestampUs: Long)
