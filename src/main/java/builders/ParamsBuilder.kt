/*
 * Gathers AES-CTR-HMAC AEAD parameter values in nullable fields and hands them all to Tink's
 * builder at once; the constructor argument is ignored.
 */
package builders

import com.google.crypto.tink.aead.AesCtrHmacAeadParameters

/** Collects the values of Tink's AesCtrHmacAeadParameters; sizes in bytes. */
class ParamsBuilder(@Suppress("UNUSED_PARAMETER") kind: Int) {
    var keySize: Int? = null
    var hmacKeySize: Int? = null
    var tagSize: Int? = null
    var ivSize: Int? = null
    var hashType: AesCtrHmacAeadParameters.HashType? = null
    var variant: AesCtrHmacAeadParameters.Variant? = null

    /**
     * Any of the four sizes left null throws NullPointerException here, before Tink's builder sees
     * it.
     */
    fun build(): AesCtrHmacAeadParameters = AesCtrHmacAeadParameters.builder()
        .setAesKeySizeBytes(keySize!!).setHmacKeySizeBytes(hmacKeySize!!).setTagSizeBytes(tagSize!!)
        .setIvSizeBytes(ivSize!!).setHashType(hashType).setVariant(variant).build()
}
