/* Stand-in for Flutter's KeyChannelResponder (Flutter's engine is not served): passes the framework's answer on. */
package io.flutter.embedding.android

object KeyChannelResponder {
    /** Hands [handled] to [callback]. */
    @JvmStatic
    fun a(callback: KeyboardManager.Responder.OnKeyEventHandledCallback, handled: Boolean) {
        callback.onKeyEventHandled(handled)
    }
}
