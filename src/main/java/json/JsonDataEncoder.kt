/*
 * Encodes values as JSON with Android's JsonWriter, walking maps, iterables and scalars
 * recursively. The string form writes into a StringWriter through the writer form.
 */
package json

import android.util.JsonWriter
import com.google.firebase.encoders.DataEncoder
import com.google.firebase.encoders.EncodingException
import java.io.StringWriter
import java.io.Writer

/** Writes maps, lists, strings, numbers, booleans and nulls as JSON; anything else is an [EncodingException]. */
class JsonDataEncoder : DataEncoder {
    override fun encode(o: Any, writer: Writer) {
        JsonWriter(writer).also { write(it, o) }.flush()
    }

    override fun encode(o: Any): String = StringWriter().also { encode(o, it) }.toString()

    private fun write(json: JsonWriter, value: Any?) {
        when (value) {
            null -> json.nullValue()
            is String -> json.value(value)
            is Boolean -> json.value(value)
            is Number -> json.value(value)
            is Map<*, *> -> {
                json.beginObject()
                // Keys are written with toString, so a null key becomes "null". name returns the
                // same writer, so each value follows its key: mapOf("a" to listOf(1, null)) writes
                // {"a":[1,null]}.
                for ((k, v) in value) write(json.name(k.toString()), v)
                json.endObject()
            }
            is Iterable<*> -> {
                json.beginArray()
                for (v in value) write(json, v)
                json.endArray()
            }
            else -> throw EncodingException("Can't write ${value.javaClass.name} as JSON")
        }
    }
}
