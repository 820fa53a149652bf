/*
 * Wraps Tink's generated key protos in small classes that expose only the fields the key parsers
 * read. Each parsable wrapper's companion is a ProtoParser, so a call such as
 * HmacKeyProto.parseFrom(bytes, registry) parses Tink's message and wraps it in one step. Version
 * and key value are read at construction, while params and nested-key wrappers are built fresh on
 * each call.
 */
package proto

import com.google.crypto.tink.proto.AesCmacKey
import com.google.crypto.tink.proto.AesCtrHmacAeadKey
import com.google.crypto.tink.proto.AesCtrKey
import com.google.crypto.tink.proto.AesEaxKey
import com.google.crypto.tink.proto.AesGcmKey
import com.google.crypto.tink.proto.AesGcmSivKey
import com.google.crypto.tink.proto.AesSivKey
import com.google.crypto.tink.proto.ChaCha20Poly1305Key
import com.google.crypto.tink.proto.HashType
import com.google.crypto.tink.proto.HmacKey
import com.google.crypto.tink.proto.XChaCha20Poly1305Key
import com.google.crypto.tink.shaded.protobuf.ByteString
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite

// Views of Tink's key messages (com.google.crypto.tink.proto) under the names the parsers call.

/** Parses Tink's message [M] and wraps it as [P]; the companion of each key proto below. */
abstract class ProtoParser<M, P>(
    private val parse: (ByteString, ExtensionRegistryLite) -> M,
    private val wrap: (M) -> P
) {
    /**
     * Parse errors from Tink's parseFrom propagate unchanged, and wrap runs only on a parsed
     * message.
     */
    fun parseFrom(value: ByteString, registry: ExtensionRegistryLite) = wrap(parse(value, registry))
}

/**
 * Takes the version and key bytes once, when a subclass constructor passes them from its proto.
 */
open class KeyProto(private val version: Int, private val keyValue: ByteString) {
    fun version() = version
    fun keyValue() = keyValue
}

/** A key's params message; a field its message lacks reads as the proto default. */
class ParamsProto(
    private val tagSize: Int = 0,
    private val ivSize: Int = 0,
    private val hash: HashType = HashType.UNKNOWN_HASH
) {
    /**
     * Each key type fills only the fields its params carry: HMAC sets tag size and hash, AES-CMAC
     * only tag size, and AES-CTR and AES-EAX only IV size. The remaining fields read 0 or
     * UNKNOWN_HASH.
     */
    fun tagSize() = tagSize
    fun ivSize() = ivSize
    fun hash() = hash
}

class AesCmacKeyProto(private val key: AesCmacKey) : KeyProto(key.version, key.keyValue) {
    fun params() = ParamsProto(tagSize = key.params.tagSize)
    companion object : ProtoParser<AesCmacKey, AesCmacKeyProto>(AesCmacKey::parseFrom, ::AesCmacKeyProto)
}

/**
 * Has no companion parser; an AES-CTR key is reached only through
 * AesCtrHmacAeadKeyProto.aesCtrKey.
 */
class AesCtrKeyProto(private val key: AesCtrKey) : KeyProto(key.version, key.keyValue) {
    fun params() = ParamsProto(ivSize = key.params.ivSize)
}

class HmacKeyProto(private val key: HmacKey) : KeyProto(key.version, key.keyValue) {
    fun params() = ParamsProto(tagSize = key.params.tagSize, hash = key.params.hash)
    companion object : ProtoParser<HmacKey, HmacKeyProto>(HmacKey::parseFrom, ::HmacKeyProto)
}

/**
 * Not a KeyProto: it has no key bytes of its own, only a version and the two nested keys, and each
 * nested key is wrapped anew on every call.
 */
class AesCtrHmacAeadKeyProto(private val key: AesCtrHmacAeadKey) {
    fun version() = key.version
    fun aesCtrKey() = AesCtrKeyProto(key.aesCtrKey)
    fun hmacKey() = HmacKeyProto(key.hmacKey)
    companion object : ProtoParser<AesCtrHmacAeadKey, AesCtrHmacAeadKeyProto>(
        AesCtrHmacAeadKey::parseFrom, ::AesCtrHmacAeadKeyProto
    )
}

class AesEaxKeyProto(private val key: AesEaxKey) : KeyProto(key.version, key.keyValue) {
    fun params() = ParamsProto(ivSize = key.params.ivSize)
    companion object : ProtoParser<AesEaxKey, AesEaxKeyProto>(AesEaxKey::parseFrom, ::AesEaxKeyProto)
}

/**
 * From here on the wrappers expose no params(), only version and key bytes, and they don't keep
 * the key proto as a property.
 */
class AesGcmKeyProto(key: AesGcmKey) : KeyProto(key.version, key.keyValue) {
    companion object : ProtoParser<AesGcmKey, AesGcmKeyProto>(AesGcmKey::parseFrom, ::AesGcmKeyProto)
}

class AesGcmSivKeyProto(key: AesGcmSivKey) : KeyProto(key.version, key.keyValue) {
    companion object : ProtoParser<AesGcmSivKey, AesGcmSivKeyProto>(AesGcmSivKey::parseFrom, ::AesGcmSivKeyProto)
}

class AesSivKeyProto(key: AesSivKey) : KeyProto(key.version, key.keyValue) {
    companion object : ProtoParser<AesSivKey, AesSivKeyProto>(AesSivKey::parseFrom, ::AesSivKeyProto)
}

class ChaCha20Poly1305KeyProto(key: ChaCha20Poly1305Key) : KeyProto(key.version, key.keyValue) {
    companion object : ProtoParser<ChaCha20Poly1305Key, ChaCha20Poly1305KeyProto>(
        ChaCha20Poly1305Key::parseFrom, ::ChaCha20Poly1305KeyProto
    )
}

class XChaCha20Poly1305KeyProto(key: XChaCha20Poly1305Key) : KeyProto(key.version, key.keyValue) {
    companion object : ProtoParser<XChaCha20Poly1305Key, XChaCha20Poly1305KeyProto>(
        XChaCha20Poly1305Key::parseFrom, ::XChaCha20Poly1305KeyProto
    )
}
