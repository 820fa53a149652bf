/*
 * Converts proto hash types and output prefix types to the HMAC and AES-CMAC parameter values
 * Tink's builders take. Anything without a match, such as UNKNOWN_HASH or UNKNOWN_PREFIX, fails
 * with a GeneralSecurityException.
 */
package mac

import com.google.crypto.tink.mac.AesCmacParameters
import com.google.crypto.tink.mac.HmacParameters
import com.google.crypto.tink.proto.HashType
import java.security.GeneralSecurityException
import proto.OutputPrefixType

// Proto values to Tink's MAC parameter values. MACs keep LEGACY as a variant of its own, as in Tink.

private fun unknownPrefix(type: OutputPrefixType) =
    GeneralSecurityException("Unable to parse OutputPrefixType: " + type.number())

object HmacKeyObject {
    // Uses the same mapping as HashTypeMapper but yields HMAC's own hash type, which is a
    // different type from the AEAD one.
    fun toHashType(hash: HashType): HmacParameters.HashType = when (hash) {
        HashType.SHA1 -> HmacParameters.HashType.SHA1
        HashType.SHA224 -> HmacParameters.HashType.SHA224
        HashType.SHA256 -> HmacParameters.HashType.SHA256
        HashType.SHA384 -> HmacParameters.HashType.SHA384
        HashType.SHA512 -> HmacParameters.HashType.SHA512
        else -> throw GeneralSecurityException("Unable to parse HashType: " + hash.number)
    }

    // An UNKNOWN_PREFIX key fails with "Unable to parse OutputPrefixType: 0", since number() is
    // the ordinal.
    fun toVariant(type: OutputPrefixType): HmacParameters.Variant = when (type) {
        OutputPrefixType.TINK -> HmacParameters.Variant.TINK
        OutputPrefixType.LEGACY -> HmacParameters.Variant.LEGACY
        OutputPrefixType.RAW -> HmacParameters.Variant.NO_PREFIX
        OutputPrefixType.CRUNCHY -> HmacParameters.Variant.CRUNCHY
        else -> throw unknownPrefix(type)
    }
}

object AesCmacVariantMapper {
    /**
     * Uses the same mapping as HMAC's, into AES-CMAC's variant type.
     */
    fun toVariant(type: OutputPrefixType): AesCmacParameters.Variant = when (type) {
        OutputPrefixType.TINK -> AesCmacParameters.Variant.TINK
        OutputPrefixType.LEGACY -> AesCmacParameters.Variant.LEGACY
        OutputPrefixType.RAW -> AesCmacParameters.Variant.NO_PREFIX
        OutputPrefixType.CRUNCHY -> AesCmacParameters.Variant.CRUNCHY
        else -> throw unknownPrefix(type)
    }
}

/** The variants Tink's MAC parameter builders start from. */
object KeyFormats {
    /**
     * The mappers above don't read these; a RAW proto maps to this same NO_PREFIX value.
     */
    val defaultHmacVariant = HmacParameters.Variant.NO_PREFIX
    val defaultCmacVariant = AesCmacParameters.Variant.NO_PREFIX
}
