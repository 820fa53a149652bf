/*
 * Builds Tink AEAD parameters and keys from plain values. The three functions feed a key size, the
 * sizes a mode needs and a variant into Tink's builders, and the two objects pass a variant, key
 * bytes and an id requirement to the key factories. Nothing here checks the values; they reach
 * Tink unchanged.
 */
package aead

import com.google.crypto.tink.aead.AesEaxParameters
import com.google.crypto.tink.aead.AesGcmParameters
import com.google.crypto.tink.aead.AesGcmSivParameters
import com.google.crypto.tink.aead.ChaCha20Poly1305Key
import com.google.crypto.tink.aead.ChaCha20Poly1305Parameters
import com.google.crypto.tink.aead.XChaCha20Poly1305Key
import com.google.crypto.tink.aead.XChaCha20Poly1305Parameters
import com.google.crypto.tink.util.SecretBytes

// Tink's AEAD parameters and keys, built from the values the parsers pass.

fun AesEaxKeyParams(keySize: Int, ivSize: Int, tagSize: Int, variant: AesEaxParameters.Variant): AesEaxParameters =
    AesEaxParameters.builder().setKeySizeBytes(keySize).setIvSizeBytes(ivSize).setTagSizeBytes(tagSize)
        .setVariant(variant).build()

fun AesGcmKeyParams(keySize: Int, ivSize: Int, tagSize: Int, variant: AesGcmParameters.Variant): AesGcmParameters =
    AesGcmParameters.builder().setKeySizeBytes(keySize).setIvSizeBytes(ivSize).setTagSizeBytes(tagSize)
        .setVariant(variant).build()

/**
 * Unlike EAX and GCM, AES-GCM-SIV parameters take only the key size and variant, so no IV or tag
 * size is passed.
 */
fun AesGcmSivKeyParams(keySize: Int, variant: AesGcmSivParameters.Variant): AesGcmSivParameters =
    AesGcmSivParameters.builder().setKeySizeBytes(keySize).setVariant(variant).build()

/**
 * Builds the key in one call, passing the id requirement through as given, null included.
 */
object ChaCha20Poly1305Params {
    fun create(variant: ChaCha20Poly1305Parameters.Variant, keyBytes: SecretBytes, idRequirement: Int?) =
        ChaCha20Poly1305Key.create(variant, keyBytes, idRequirement)
}

object XChaCha20Poly1305Params {
    fun create(variant: XChaCha20Poly1305Parameters.Variant, keyBytes: SecretBytes, idRequirement: Int?) =
        XChaCha20Poly1305Key.create(variant, keyBytes, idRequirement)
}
