/*
 * Posts the result when run; if no sink is set at that time, nothing is sent, and format is never
 * read.
 */
package scanner

/** Sends [result], made for output format [format], to the handler's event sink. */
class CaptureCallbackRunnable(
    private val handler: ImageCaptureHandler,
    private val result: Map<String, Any?>,
    val format: Int,
) : Runnable {
    override fun run() {
        handler.eventSink?.success(result)
    }
}
