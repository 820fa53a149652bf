package support

import core.ImageFrame

/** A source of camera frames; either acquire returns null when no frame is waiting. */
interface ImageReaderProxy {
    /** The newest frame; older waiting frames are dropped. */
    fun acquireLatestImage(): ImageFrame?

    fun acquireNextImage(): ImageFrame?
}
