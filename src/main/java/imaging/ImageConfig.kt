package imaging

import core.ImageException

/** A capture request. */
class ImageConfig(val id: Int)

/** A failed capture for request [id]. */
class ImageError(val id: Int, val exception: ImageException)
