/*
 * Converts a Tink key proto's hash type into the hash type that AES-CTR-HMAC AEAD parameters take,
 * one for one for the five SHA variants. Any other value, such as UNKNOWN_HASH, fails with a
 * GeneralSecurityException that names its proto number.
 */
package aead

import com.google.crypto.tink.aead.AesCtrHmacAeadParameters
import com.google.crypto.tink.proto.HashType
import java.security.GeneralSecurityException

/** Maps the proto hash type to AesCtrHmacAeadParameters' hash type. */
object HashTypeMapper {
    fun toHashType(hash: HashType): AesCtrHmacAeadParameters.HashType = when (hash) {
        HashType.SHA1 -> AesCtrHmacAeadParameters.HashType.SHA1
        HashType.SHA224 -> AesCtrHmacAeadParameters.HashType.SHA224
        HashType.SHA256 -> AesCtrHmacAeadParameters.HashType.SHA256
        HashType.SHA384 -> AesCtrHmacAeadParameters.HashType.SHA384
        HashType.SHA512 -> AesCtrHmacAeadParameters.HashType.SHA512
        else -> throw GeneralSecurityException("Unable to parse HashType: " + hash.number)
    }
}
