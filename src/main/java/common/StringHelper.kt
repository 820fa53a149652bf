/*
 * Prefixes the value's string form; null gives prefix + "null".
 */
package common

object StringHelper {
    fun concat(value: Any?, prefix: String): String = prefix + value
}
