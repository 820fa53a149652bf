/*
 * Gives Tink's SecretBytes a shorter name and adds no behaviour.
 */
package secret

typealias KeyBytes = com.google.crypto.tink.util.SecretBytes
