/*
 * Checks that TinkKeyHandler's parseKey turns serialized Tink key messages into keys equal to
 * those Tink's own registry parses, and that it rejects bad input with fixed messages. message
 * builds the proto bytes for a variant number. parse wraps those bytes in a KeyData and calls the
 * handler. assertParsesAsTink runs the same values through Tink for comparison, which works only
 * for key types registered in the init block.
 */
package app.crypto.tink

import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.Key
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.AesCtrHmacAeadParameters
import com.google.crypto.tink.daead.DeterministicAeadConfig
import com.google.crypto.tink.internal.MutableSerializationRegistry
import com.google.crypto.tink.internal.ProtoKeySerialization
import com.google.crypto.tink.mac.MacConfig
import com.google.crypto.tink.proto.AesCmacParams
import com.google.crypto.tink.proto.AesCtrParams
import com.google.crypto.tink.proto.AesEaxParams
import com.google.crypto.tink.proto.HashType
import com.google.crypto.tink.proto.HmacParams
import com.google.crypto.tink.proto.KeyData.KeyMaterialType
import com.google.crypto.tink.shaded.protobuf.ByteString
import java.security.GeneralSecurityException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import proto.OutputPrefixType
import serialization.KeyData
import com.google.crypto.tink.proto.AesCmacKey as AesCmacMsg
import com.google.crypto.tink.proto.AesCtrHmacAeadKey as AesCtrHmacAeadMsg
import com.google.crypto.tink.proto.AesCtrKey as AesCtrMsg
import com.google.crypto.tink.proto.AesEaxKey as AesEaxMsg
import com.google.crypto.tink.proto.AesGcmKey as AesGcmMsg
import com.google.crypto.tink.proto.AesGcmSivKey as AesGcmSivMsg
import com.google.crypto.tink.proto.AesSivKey as AesSivMsg
import com.google.crypto.tink.proto.ChaCha20Poly1305Key as ChaChaMsg
import com.google.crypto.tink.proto.HmacKey as HmacMsg
import com.google.crypto.tink.proto.OutputPrefixType as TinkPrefix
import com.google.crypto.tink.proto.XChaCha20Poly1305Key as XChaChaMsg

/**
 * A type URL is this prefix followed by the message name, such as AesGcmKey.
 */
private const val URL = "type.googleapis.com/google.crypto.tink."

class ParseKeyTest {
    /**
     * 0 stands for the fallback branch of message, which builds an HMAC key.
     */
    private val variants = listOf(3, 4, 5, 6, 7, 8, 10, 18, 0)

    /**
     * Registers the AEAD, deterministic AEAD and MAC key types, covering AesSiv and AesCmac, with
     * Tink's global registry.
     */
    init {
        AeadConfig.register()
        DeterministicAeadConfig.register()
        MacConfig.register()
    }

    /**
     * Bytes run 0, 1, 2 and so on; a leading zero byte is an invalid protobuf field tag, so
     * bytes(3) never parses as a key message.
     */
    private fun bytes(size: Int) = ByteString.copyFrom(ByteArray(size) { it.toByte() })

    /**
     * version applies to this message only, so the HMAC nested in variant 3 always stays at
     * version 0.
     */
    private fun hmac(version: Int, keySize: Int, tagSize: Int) = HmacMsg.newBuilder().setVersion(version)
        .setParams(HmacParams.newBuilder().setHash(HashType.SHA256).setTagSize(tagSize)).setKeyValue(bytes(keySize)).build()

    /** Key type name and serialized key message for [v]; [size] replaces the key size the branch checks first. */
    private fun message(
        v: Int, version: Int = 0, size: Int? = null, hmacSize: Int = 32, tagSize: Int = 16, ivSize: Int = 16
    ): Pair<String, ByteString> = when (v) {
        // Nests an AES-CTR key with a 12-byte IV; size sets the AES key, while hmacSize and
        // tagSize set the HMAC part.
        3 -> "AesCtrHmacAeadKey" to AesCtrHmacAeadMsg.newBuilder().setVersion(version).setHmacKey(hmac(0, hmacSize, tagSize))
            .setAesCtrKey(AesCtrMsg.newBuilder().setKeyValue(bytes(size ?: 16)).setParams(AesCtrParams.newBuilder().setIvSize(12)))
            .build()
        4 -> "AesEaxKey" to AesEaxMsg.newBuilder().setVersion(version).setParams(AesEaxParams.newBuilder().setIvSize(ivSize))
            .setKeyValue(bytes(size ?: 32)).build()
        5 -> "AesGcmKey" to AesGcmMsg.newBuilder().setVersion(version).setKeyValue(bytes(size ?: 16)).build()
        6 -> "AesGcmSivKey" to AesGcmSivMsg.newBuilder().setVersion(version).setKeyValue(bytes(size ?: 32)).build()
        // ChaCha20 and XChaCha20 keys, like variant 18's, are always 32 bytes and ignore size, so
        // the bad-size test leaves those variants out.
        7 -> "ChaCha20Poly1305Key" to ChaChaMsg.newBuilder().setVersion(version).setKeyValue(bytes(32)).build()
        8 -> "XChaCha20Poly1305Key" to XChaChaMsg.newBuilder().setVersion(version).setKeyValue(bytes(32)).build()
        10 -> "AesSivKey" to AesSivMsg.newBuilder().setVersion(version).setKeyValue(bytes(size ?: 64)).build()
        18 -> "AesCmacKey" to AesCmacMsg.newBuilder().setVersion(version).setKeyValue(bytes(32))
            .setParams(AesCmacParams.newBuilder().setTagSize(tagSize)).build()
        else -> "HmacKey" to hmac(version, 32, 16)
    }.let { it.first to it.second.toByteString() }

    /**
     * Defaults to the TINK prefix with ID 1.
     */
    private fun parse(v: Int, typed: Pair<String, ByteString>, prefix: OutputPrefixType = OutputPrefixType.TINK, id: Int? = 1) =
        TinkKeyHandler(v).parseKey(KeyData(URL + typed.first, typed.second, prefix, id))

    /** Parses [variant]'s key and compares it with the key Tink's own serialization parses from the same values. */
    private fun assertParsesAsTink(variant: Int, prefix: OutputPrefixType, id: Int?): Key {
        val (name, msg) = message(variant)
        // The prefix enums are matched by number, and the material is declared symmetric because
        // every key here is secret.
        val tinkKey = MutableSerializationRegistry.globalInstance().parseKey(
            ProtoKeySerialization.create(
                URL + name, msg, KeyMaterialType.SYMMETRIC, TinkPrefix.forNumber(prefix.number()), id
            ),
            InsecureSecretKeyAccess.get()
        )
        val key = parse(variant, name to msg, prefix, id)
        // equalsKey compares parameters, key bytes and ID requirement, so a wrong prefix or ID
        // fails too.
        assertTrue("$name $prefix", key.equalsKey(tinkKey))
        return key
    }

    /**
     * Compares the message exactly, so any change in the handler's wording fails these tests.
     */
    private fun assertFails(expected: String, call: () -> Unit) =
        assertEquals(expected, assertThrows(GeneralSecurityException::class.java, call).message)

    @Test fun aesCtrHmacAead() {
        // Also checks that the IV size of 12 comes through from the nested AesCtrParams.
        val key = assertParsesAsTink(3, OutputPrefixType.TINK, 7)
        assertEquals(12, (key.parameters as AesCtrHmacAeadParameters).ivSizeBytes)
    }

    @Test fun aesEax() { assertParsesAsTink(4, OutputPrefixType.CRUNCHY, 9) }
    /**
     * RAW keys carry no ID, and ProtoKeySerialization.create rejects RAW with an ID, so the RAW
     * cases pass null.
     */
    @Test fun aesGcm() { assertParsesAsTink(5, OutputPrefixType.RAW, null) }
    @Test fun aesGcmSiv() { assertParsesAsTink(6, OutputPrefixType.LEGACY, 5) }
    @Test fun chaCha20Poly1305() { assertParsesAsTink(7, OutputPrefixType.TINK, 11) }
    @Test fun xChaCha20Poly1305() { assertParsesAsTink(8, OutputPrefixType.RAW, null) }
    @Test fun aesSiv() { assertParsesAsTink(10, OutputPrefixType.LEGACY, 3) }
    @Test fun aesCmac() { assertParsesAsTink(18, OutputPrefixType.LEGACY, 8) }
    /**
     * Any number not listed in message is expected to parse as HMAC.
     */
    @Test fun hmacForAnyOtherVariant() { assertParsesAsTink(0, OutputPrefixType.CRUNCHY, 13) }

    @Test fun wrongTypeUrlIsIllegalArgument() {
        // Valid bytes under the type name OtherKey must fail with IllegalArgumentException rather
        // than GeneralSecurityException.
        for (v in variants) assertThrows(IllegalArgumentException::class.java) { parse(v, "OtherKey" to message(v).second) }
    }

    @Test fun versionOtherThanZeroAndUnknownPrefixAreRejected() {
        for (v in variants) {
            // For variant 3, only the outer composite message has version 1.
            assertFails("Only version 0 keys are accepted") { parse(v, message(v, version = 1)) }
            // The message quotes the prefix number, which is 0 for UNKNOWN_PREFIX.
            assertFails("Unable to parse OutputPrefixType: 0") { parse(v, message(v), OutputPrefixType.UNKNOWN_PREFIX) }
        }
    }

    @Test fun badSizesAreRejected() {
        // No accepted AES key size is 20 bytes; only the start of the message is checked, because
        // the list of allowed sizes after it differs per type.
        for (v in listOf(3, 4, 5, 6, 10)) assertTrue(
            assertThrows(GeneralSecurityException::class.java) { parse(v, message(v, size = 20)) }
                .message!!.startsWith("Invalid key size 20; only ")
        )
        // Variant 3's HMAC part needs at least 16 key bytes and 10 tag bytes, so these cases use
        // one byte fewer.
        assertFails("Invalid key size in bytes 15; HMAC key must be at least 16 bytes") {
            parse(3, message(3, hmacSize = 15))
        }
        assertFails("Invalid tag size in bytes 9; must be at least 10 bytes") { parse(3, message(3, tagSize = 9)) }
        // AES-EAX takes only 12- or 16-byte IVs.
        assertFails("Invalid IV size in bytes 8; acceptable values have 12 or 16 bytes") { parse(4, message(4, ivSize = 8)) }
        // AES-CMAC tags cannot exceed the 16-byte AES block.
        assertFails("Invalid tag size for AesCmacParameters: 17") { parse(18, message(18, tagSize = 17)) }
    }

    @Test fun bytesThatAreNotAProtoFailParsing() {
        for (v in variants) {
            val e = assertThrows(GeneralSecurityException::class.java) { parse(v, message(v).first to bytes(3)) }
            // Each failure names the key type, as in "Parsing AesGcmKey failed".
            assertTrue(e.message, e.message!!.matches(Regex("Parsing \\w+Key failed")))
        }
    }
}
