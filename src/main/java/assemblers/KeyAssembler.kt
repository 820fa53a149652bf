/*
 * Holds four untyped slots and casts them when a build is called, so what each slot must hold
 * depends on which build runs. A slot of the wrong type fails with a ClassCastException, and slots
 * keep their values after a build.
 */
package assemblers

import com.google.crypto.tink.aead.AesCtrHmacAeadKey
import com.google.crypto.tink.aead.AesCtrHmacAeadParameters
import com.google.crypto.tink.mac.HmacParameters
import com.google.crypto.tink.util.SecretBytes

/**
 * Four slots for a Tink build. HMAC parameters: key size, tag size, hash type, variant.
 * AES-CTR-HMAC key: parameters, AES key bytes, HMAC key bytes, id requirement.
 */
class KeyAssembler {
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var fourth: Any? = null

    fun buildHmacParameters(): HmacParameters = HmacParameters.builder()
        .setKeySizeBytes(first as Int).setTagSizeBytes(second as Int)
        .setHashType(third as HmacParameters.HashType).setVariant(fourth as HmacParameters.Variant).build()

    /**
     * fourth may be null, which builds a key with no id requirement; the other three slots must be
     * non-null.
     */
    fun buildAesCtrHmacAeadKey(): AesCtrHmacAeadKey = AesCtrHmacAeadKey.builder()
        .setParameters(first as AesCtrHmacAeadParameters).setAesKeyBytes(second as SecretBytes)
        .setHmacKeyBytes(third as SecretBytes).setIdRequirement(fourth as Int?).build()
}
