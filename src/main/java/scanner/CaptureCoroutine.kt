/*
 * Implements a suspend function type directly so it can be passed as a coroutine block. Invoking
 * it ignores the scope and closes the frame, which returns its Image to the device.
 */
package scanner

import core.ImageFrame
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * The background step after a frame was handled: releases [frame]. Takes the handler and the
 * continuation in the order a compiled coroutine lambda does; neither is needed.
 */
class CaptureCoroutine(
    @Suppress("UNUSED_PARAMETER") handler: ImageCaptureHandler,
    private val frame: ImageFrame,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = frame.close()
}
