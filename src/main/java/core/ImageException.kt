/*
 * Carries a message and an optional cause, and is reported through ImageError.
 */
package core

class ImageException(message: String, cause: Throwable?) : Exception(message, cause)
