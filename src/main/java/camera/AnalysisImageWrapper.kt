package camera

import java.nio.ByteBuffer

/**
 * An analysis frame as the host's message codec carries it (numbers as Long): the encoded or raw
 * [bytes] in [format], the per-plane bytes when the frame has planes, and the rotation in degrees.
 */
class AnalysisImageWrapper(
    val format: ImageFormat,
    val bytes: ByteArray,
    val width: Long,
    val height: Long,
    val planes: List<ByteArray>?,
    val rotation: Long?,
    val imageBuffer: ByteBuffer?
)
