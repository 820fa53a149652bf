/*
 * Reads the nextRequestWaitMillis field from a top-level JSON object and skips all other fields,
 * whatever their shape.
 */
package json

import android.util.JsonReader
import java.io.Reader

/** The upload reply: how long to wait before the next request (0 when the reply doesn't say). */
class JsonTimestampParser(val nextRequestWaitMillis: Long) {
    companion object {
        fun parse(reader: Reader): JsonTimestampParser {
            var wait = 0L
            JsonReader(reader).apply {
                beginObject()
                while (hasNext()) {
                    // If the name repeats, the last value wins;
                    // {"a":[1],"nextRequestWaitMillis":500} gives 500.
                    if (nextName() == "nextRequestWaitMillis") wait = nextLong() else skipValue()
                }
                endObject()
            }
            return JsonTimestampParser(wait)
        }
    }
}
