/*
 * Maps stored numbers back to reasons; unlike Priority, an unknown number such as 7 falls back to
 * UNKNOWN.
 */
package metrics

/** Why events were dropped; [number] is what the store keeps. */
enum class DropReason(val number: Int) {
    UNKNOWN(0),
    MESSAGE_TOO_OLD(1),
    CACHE_FULL(2),
    MAX_RETRIES_REACHED(3);

    companion object {
        fun fromNumber(number: Int): DropReason = entries.firstOrNull { it.number == number } ?: UNKNOWN
    }
}
