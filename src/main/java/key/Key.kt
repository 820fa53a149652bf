/*
 * Lets code in this package name Tink's Key type.
 */
package key

typealias Key = com.google.crypto.tink.Key
