/*
 * Turns an untyped request input into the server's TransportResponse.
 */
package retry

import support.TransportResponse

/** Sends one upload request and returns the server's answer. */
interface RetryFunction {
    fun postRequest(input: Any?): TransportResponse
}
