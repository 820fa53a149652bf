package support

import java.net.URL

/** The server's answer: status [code], where a redirect points, and how long to wait before the next request. */
data class TransportResponse(val code: Int, val redirectUrl: URL?, val nextRequestWaitMillis: Long)
