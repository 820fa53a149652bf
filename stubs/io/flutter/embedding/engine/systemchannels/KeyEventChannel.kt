/* Stand-in for Flutter's KeyEventChannel (Flutter's engine is not served): the framework's answer to a key event. */
package io.flutter.embedding.engine.systemchannels

object KeyEventChannel {
    fun interface EventResponseHandler {
        fun onFrameworkResponse(handled: Boolean)
    }
}
