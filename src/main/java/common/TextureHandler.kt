/*
 * Takes a surface request; usable as a lambda.
 */
package common

fun interface TextureHandler {
    fun provideSurface(request: SurfaceRequest)
}
