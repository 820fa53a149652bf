/* Stand-in for Flutter's BasicMessageChannel (Flutter's engine is not served): its handler and reply callbacks. */
package io.flutter.plugin.common

object BasicMessageChannel {
    fun interface MessageHandler<T> {
        fun onMessage(message: T, reply: Reply<T>)
    }

    fun interface Reply<T> {
        fun reply(reply: T)
    }
}
