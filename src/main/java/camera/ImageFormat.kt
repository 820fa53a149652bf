/*
 * Names a frame's pixel layout; an RGBA_8888 frame of 640×480 holds 1,228,800 bytes.
 */
package camera

/** Pixel layouts of an [AnalysisImageWrapper]: RGBA_8888 is 4 bytes a pixel, JPEG is encoded. */
enum class ImageFormat {
    RGBA_8888,
    JPEG
}
