/*
 * Gives each AEAD key type's TINK, CRUNCHY and NO_PREFIX variants a flat name, so parsers can pick
 * a variant without importing each parameters class. The constants are the library's own enum
 * values, and each key type's set has its own type: an AES-GCM variant can't be passed where
 * AES-EAX parameters expect one.
 */
package aead

import com.google.crypto.tink.aead.AesCtrHmacAeadParameters
import com.google.crypto.tink.aead.AesEaxParameters
import com.google.crypto.tink.aead.AesGcmParameters
import com.google.crypto.tink.aead.AesGcmSivParameters
import com.google.crypto.tink.aead.ChaCha20Poly1305Parameters
import com.google.crypto.tink.aead.XChaCha20Poly1305Parameters

/** Tink's AEAD output variants, named per key type as the parsers name them. */
object OutputVariant {
    /**
     * No LEGACY name is defined here, so any mapping from a LEGACY prefix must choose one of these
     * three per key type.
     */
    val AES_CTR_HMAC_TINK = AesCtrHmacAeadParameters.Variant.TINK
    val AES_CTR_HMAC_CRUNCHY = AesCtrHmacAeadParameters.Variant.CRUNCHY
    val AES_CTR_HMAC_NO_PREFIX = AesCtrHmacAeadParameters.Variant.NO_PREFIX
    val AES_EAX_TINK = AesEaxParameters.Variant.TINK
    val AES_EAX_CRUNCHY = AesEaxParameters.Variant.CRUNCHY
    val AES_EAX_NO_PREFIX = AesEaxParameters.Variant.NO_PREFIX
    val AES_GCM_TINK = AesGcmParameters.Variant.TINK
    val AES_GCM_CRUNCHY = AesGcmParameters.Variant.CRUNCHY
    val AES_GCM_NO_PREFIX = AesGcmParameters.Variant.NO_PREFIX
    val AES_GCM_SIV_TINK = AesGcmSivParameters.Variant.TINK
    val AES_GCM_SIV_CRUNCHY = AesGcmSivParameters.Variant.CRUNCHY
    val AES_GCM_SIV_NO_PREFIX = AesGcmSivParameters.Variant.NO_PREFIX
    val CHACHA20_POLY1305_TINK = ChaCha20Poly1305Parameters.Variant.TINK
    val CHACHA20_POLY1305_CRUNCHY = ChaCha20Poly1305Parameters.Variant.CRUNCHY
    val CHACHA20_POLY1305_NO_PREFIX = ChaCha20Poly1305Parameters.Variant.NO_PREFIX
    val XCHACHA20_POLY1305_TINK = XChaCha20Poly1305Parameters.Variant.TINK
    val XCHACHA20_POLY1305_CRUNCHY = XChaCha20Poly1305Parameters.Variant.CRUNCHY
    val XCHACHA20_POLY1305_NO_PREFIX = XChaCha20Poly1305Parameters.Variant.NO_PREFIX
}
