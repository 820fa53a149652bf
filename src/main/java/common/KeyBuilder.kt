/*
 * Builds Tink MAC, deterministic-AEAD and AEAD keys from three untyped slots that each build
 * method casts to the types it needs, so callers fill the slots and then call the matching build.
 * The slots keep their values between builds, so a later build reads whatever earlier calls left.
 * The class is open so camera code can reuse it with a context and config, which no build method
 * reads.
 */
package common

import android.content.Context
import com.google.crypto.tink.aead.AesEaxKey
import com.google.crypto.tink.aead.AesEaxParameters
import com.google.crypto.tink.aead.AesGcmKey
import com.google.crypto.tink.aead.AesGcmParameters
import com.google.crypto.tink.aead.AesGcmSivKey
import com.google.crypto.tink.aead.AesGcmSivParameters
import com.google.crypto.tink.daead.AesSivKey
import com.google.crypto.tink.daead.AesSivParameters
import com.google.crypto.tink.mac.AesCmacKey
import com.google.crypto.tink.mac.AesCmacParameters
import com.google.crypto.tink.mac.HmacKey
import com.google.crypto.tink.mac.HmacParameters
import com.google.crypto.tink.util.SecretBytes
import keystore.CameraConfig

/**
 * Builds Tink keys from three slots: [first] the parameters, [second] the key bytes, [third] the id
 * requirement. For AES-CMAC parameters: [second] the tag size, [third] the variant, plus the key size.
 * Camera code builds it on a [context] and [config] instead.
 */
open class KeyBuilder(val context: Context?, val config: CameraConfig?) {
    /**
     * The kind argument is ignored; this makes a builder with neither context nor config.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(kind: Int) : this(null, null)

    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    /**
     * Only buildAesCmacParameters reads it, and it stays 0 until setKeySize is called.
     */
    private var keySize = 0

    fun setKeySize(size: Int) {
        keySize = size
    }

    fun buildAesCmacParameters(): AesCmacParameters = AesCmacParameters.builder().setKeySizeBytes(keySize)
        .setTagSizeBytes(second as Int).setVariant(third as AesCmacParameters.Variant).build()

    /**
     * third may be null for a key with no id requirement; a slot holding any type other than its
     * cast throws ClassCastException.
     */
    fun buildAesCmacKey(): AesCmacKey = AesCmacKey.builder().setParameters(first as AesCmacParameters)
        .setAesKeyBytes(second as SecretBytes).setIdRequirement(third as Int?).build()

    fun buildAesSivKey(): AesSivKey = AesSivKey.builder().setParameters(first as AesSivParameters)
        .setKeyBytes(second as SecretBytes).setIdRequirement(third as Int?).build()

    fun buildAesEaxKey(): AesEaxKey = AesEaxKey.builder().setParameters(first as AesEaxParameters)
        .setKeyBytes(second as SecretBytes).setIdRequirement(third as Int?).build()

    fun buildAesGcmKey(): AesGcmKey = AesGcmKey.builder().setParameters(first as AesGcmParameters)
        .setKeyBytes(second as SecretBytes).setIdRequirement(third as Int?).build()

    fun buildAesGcmSivKey(): AesGcmSivKey = AesGcmSivKey.builder().setParameters(first as AesGcmSivParameters)
        .setKeyBytes(second as SecretBytes).setIdRequirement(third as Int?).build()

    fun buildHmacKey(): HmacKey = HmacKey.builder().setParameters(first as HmacParameters)
        .setKeyBytes(second as SecretBytes).setIdRequirement(third as Int?).build()
}
