/*
 * Takes the exception of a failed operation; usable as a lambda.
 */
package callback

fun interface ResultCallback {
    fun onError(e: Exception)
}
