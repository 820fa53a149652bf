/*
 * Produces an untyped future for an input; usable as a lambda.
 */
package functions

/** The caller's producer of a future for an input. */
fun interface FutureProducer {
    fun invoke(input: Any?): Any?
}
