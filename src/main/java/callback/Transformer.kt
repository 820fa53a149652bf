/*
 * Maps one untyped value to another; usable as a lambda.
 */
package callback

fun interface Transformer {
    fun apply(input: Any?): Any?
}
