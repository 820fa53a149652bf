/* Stand-in for Flutter's ViewUtils (Flutter's engine is not served): view visitors and their view checks. */
package io.flutter.util

import android.view.View

object ViewUtils {
    fun interface ViewVisitor {
        fun run(view: View): Boolean
    }

    /** Whether the view has focus. */
    @JvmStatic
    fun a(view: View): Boolean = view.hasFocus()

    /** Whether the view is an instance of any of the classes. */
    @JvmStatic
    fun b(classes: Array<Class<*>>, view: View): Boolean = classes.any { it.isInstance(view) }
}
