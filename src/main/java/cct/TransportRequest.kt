package cct

import com.google.firebase.encoders.DataEncoder
import java.net.URL

/** An upload of [body] to [url], sent with [apiKey] when there is one. */
class TransportRequest(val url: URL, val apiKey: String?, val body: Any)

/** How uploads are made: the read timeout in ms and the encoder that writes the body. */
class TransportConfig(val readTimeout: Int, val encoder: DataEncoder)
