/*
 * Builds coroutine scopes, starts jobs in them with kotlinx.coroutines, and names the IO
 * dispatcher as the background context.
 */
package coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * With defaults = 1 the job runs in the scope's context alone; with 0, a null context has the same
 * effect.
 */
object CoroutineLauncher {
    fun scopeOf(context: CoroutineContext): CoroutineScope = CoroutineScope(context)

    /** kotlinx's launch; bit 1 of [defaults] leaves [context] out, the start mode is always the default. */
    fun launch(
        scope: CoroutineScope,
        context: CoroutineContext?,
        block: suspend CoroutineScope.() -> Unit,
        defaults: Int,
    ): Job = scope.launch(context.takeIf { defaults and 1 == 0 } ?: EmptyCoroutineContext, block = block)
}

object CoroutineScopes {
    val background: CoroutineContext = Dispatchers.IO
}
