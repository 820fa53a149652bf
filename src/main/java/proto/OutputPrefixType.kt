/*
 * number() is the ordinal, so TINK is 1, RAW is 3 and CRUNCHY is 4.
 */
package proto

/** Tink's proto OutputPrefixType, in the proto's order, so the ordinal is the proto number. */
enum class OutputPrefixType {
    UNKNOWN_PREFIX, TINK, LEGACY, RAW, CRUNCHY;

    fun number() = ordinal
}
