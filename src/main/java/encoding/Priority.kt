/*
 * Maps stored numbers back to priorities; 3 has no entry, so it throws NoSuchElementException.
 */
package encoding

/** A transport's priority; [value] is what the store keeps. */
enum class Priority(val value: Int) {
    DEFAULT(0),
    VERY_LOW(1),
    HIGHEST(2);

    companion object {
        fun fromValue(value: Int): Priority = entries.first { it.value == value }
    }
}
