/*
 * Builds AES-SIV parameters from a key size and a variant, and maps proto output prefix types to
 * AES-SIV variants.
 */
package daead

import com.google.crypto.tink.daead.AesSivParameters
import proto.OutputPrefixType

typealias AesSivVariant = AesSivParameters.Variant

fun AesSivEngine(keySize: Int, variant: AesSivVariant): AesSivParameters =
    AesSivParameters.builder().setKeySizeBytes(keySize).setVariant(variant).build()

/** The prefix types an AES-SIV key may carry; LEGACY reads as CRUNCHY, as in Tink. */
object AesSivVariants {
    // UNKNOWN_PREFIX has no entry, so looking it up yields null rather than throwing.
    val variants = mapOf(
        OutputPrefixType.TINK to AesSivVariant.TINK,
        OutputPrefixType.LEGACY to AesSivVariant.CRUNCHY,
        OutputPrefixType.RAW to AesSivVariant.NO_PREFIX,
        OutputPrefixType.CRUNCHY to AesSivVariant.CRUNCHY
    )
}
