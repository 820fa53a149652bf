/*
 * Names an upload destination by backend, priority and optional extra bytes; the Builder defaults
 * priority to DEFAULT and extras to null.
 */
package transport

import encoding.Priority

/** Where events go: the backend, at which [priority], with optional [extras]. */
class TransportContext(val backendName: String, val priority: Priority, val extras: ByteArray?) {

    class Builder {
        private var backendName: String? = null
        var priority: Priority = Priority.DEFAULT
        var extras: ByteArray? = null

        fun setBackendName(name: String) = apply { backendName = name }

        /**
         * Throws NullPointerException unless setBackendName ran first.
         */
        fun build() = TransportContext(backendName!!, priority, extras)
    }

    companion object {
        fun builder() = Builder()
    }
}
