package serialization

import com.google.crypto.tink.shaded.protobuf.ByteString
import proto.OutputPrefixType

/** A serialized key, as Tink's ProtoKeySerialization holds it: the key message bytes under their type URL. */
class KeyData(
    val typeUrl: String,
    val value: ByteString,
    val outputPrefixType: OutputPrefixType,
    val idRequirement: Int?
)
