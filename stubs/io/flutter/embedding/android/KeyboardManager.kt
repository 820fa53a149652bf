/* Stand-in for Flutter's KeyboardManager (Flutter's engine is not served): a responder's key-handled callback. */
package io.flutter.embedding.android

object KeyboardManager {
    object Responder {
        fun interface OnKeyEventHandledCallback {
            fun onKeyEventHandled(handled: Boolean)
        }
    }
}
