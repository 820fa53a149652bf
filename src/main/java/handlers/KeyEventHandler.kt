/*
 * Maps an input to a FutureResult; usable as a lambda.
 */
package handlers

import concurrent.FutureResult

fun interface KeyEventHandler {
    fun apply(input: Any?): FutureResult
}
