/*
 * Bundles several unrelated callbacks in one class, and its integer variant, fixed at
 * construction, selects what five of its methods do: parse serialized Tink key protos into key
 * objects, pick a camera controller or provider class, pull a string from a Context through
 * Firebase helpers, and answer Flutter channel messages. parseKey is the main path. Each key
 * branch checks the type URL, parses the proto with an empty extension registry and requires
 * version 0. It then validates sizes, maps the output prefix type to a variant, and assembles
 * parameters and then the key through builder objects. provideSurface, apply, onError, onFailure
 * and run ignore variant, and variant is the only state the class holds.
 */
package app.crypto.tink

import aead.AesEaxKeyParams
import aead.AesGcmKeyParams
import aead.AesGcmSivKeyParams
import aead.ChaCha20Poly1305Params
import aead.HashTypeMapper
import aead.OutputVariant
import aead.XChaCha20Poly1305Params
import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.View
import assemblers.KeyAssembler
import builders.ParamsBuilder
import callback.ResultCallback
import callback.Transformer
import camera.AnalysisImageWrapper
import camera.ImageFormat
import com.google.android.gms.tasks.OnFailureListener
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.firebase.FirebaseCommonRegistrar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport
import com.google.firebase.crashlytics.internal.send.DataTransportCrashlyticsReportSender
import com.google.firebase.platforminfo.LibraryVersionComponent
import common.KeyBuilder
import common.ReplyLists
import common.StringHelper
import common.SurfaceRequest
import common.TextureHandler
import daead.AesSivEngine
import daead.AesSivVariant
import daead.AesSivVariants
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.util.ViewUtils
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import key.Key
import key.ProtoSettings
import keystore.CameraConfig
import keystore.CameraController
import keystore.CameraProvider
import mac.AesCmacVariantMapper
import mac.HmacKeyObject
import mac.KeyFormats
import messages.ErrorReplies
import proto.AesCmacKeyProto
import proto.AesCtrHmacAeadKeyProto
import proto.AesEaxKeyProto
import proto.AesGcmKeyProto
import proto.AesGcmSivKeyProto
import proto.AesSivKeyProto
import proto.ChaCha20Poly1305KeyProto
import proto.HmacKeyProto
import proto.OutputPrefixType
import proto.XChaCha20Poly1305KeyProto
import secret.KeyBytes
import serialization.KeyData
import surface.SurfaceResultListener

/**
 * variant is read on every call to newController, newProvider, parseKey, extract and onMessage, so
 * one instance always takes the same branch. A number with no matching case falls to each method's
 * else branch. For example, variant 26 parses keys as HMAC and extracts through
 * FirebaseCommonRegistrar.a.
 */
class TinkKeyHandler(
    val variant: Int
) : ViewUtils.ViewVisitor, Transformer, TextureHandler,
    LibraryVersionComponent.VersionExtractor<Any?>, OnFailureListener, ResultCallback,
    BasicMessageChannel.MessageHandler<Any?> {

    /**
     * The second argument is discarded, so this behaves exactly like the primary constructor with
     * the same variant.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(variant: Int, ignored: Any?) : this(variant)

    /**
     * Used by parseKey when variant is 8. A wrong type URL raises IllegalArgumentException before
     * any parsing, while proto and version problems surface as GeneralSecurityException.
     */
    private fun parseXChaCha20Poly1305Key(keyData: KeyData): Key {
        val settings = ProtoSettings.instance
        if (keyData.typeUrl == "type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key") {
            try {
                val keyProto = XChaCha20Poly1305KeyProto.parseFrom(
                    keyData.value,
                    ExtensionRegistryLite.getEmptyRegistry()
                )
                // Any nonzero version is rejected before the prefix type is examined, so a
                // version-1 key fails even when its prefix type is valid.
                if (keyProto.version() != 0) {
                    throw GeneralSecurityException("Only version 0 keys are accepted")
                } else {
                    val outputPrefixType = keyData.outputPrefixType
                    // Maps the output prefix type to the variant of the parameters
                    val outputVariant = when (outputPrefixType.ordinal) {
                        // Ordinal 0, and any ordinal above 4, reach the else branch and throw,
                        // reporting the proto number rather than the ordinal.
                        1 -> OutputVariant.XCHACHA20_POLY1305_TINK
                        2 -> OutputVariant.XCHACHA20_POLY1305_CRUNCHY
                        3 -> OutputVariant.XCHACHA20_POLY1305_NO_PREFIX
                        // Ordinals 2 and 4 both give the CRUNCHY variant, so the two prefix types
                        // produce identical parameters.
                        4 -> OutputVariant.XCHACHA20_POLY1305_CRUNCHY
                        else -> throw GeneralSecurityException(
                            "Unable to parse OutputPrefixType: " + outputPrefixType.number()
                        )
                    }
                    // No key length is checked here. The raw key bytes are copied into KeyBytes
                    // together with the id requirement and handed straight to create.
                    return XChaCha20Poly1305Params.create(
                        outputVariant,
                        KeyBytes.copyFrom(keyProto.keyValue().toByteArray(), settings),
                        keyData.idRequirement
                    )
                }
            } catch (exception: InvalidProtocolBufferException) {
                // Only InvalidProtocolBufferException is converted. The GeneralSecurityException
                // thrown for a bad version or prefix type inside the try passes through unchanged.
                throw GeneralSecurityException("Parsing XChaCha20Poly1305Key failed")
            }
        } else {
            throw IllegalArgumentException(
                "Wrong type URL in call to XChaCha20Poly1305Parameters.parseParameters"
            )
        }
    }

    /**
     * Used by parseKey when variant is 10. The type URL is checked outside the try, so a mismatch
     * propagates as IllegalArgumentException and is not converted.
     */
    private fun parseAesSivKey(keyData: KeyData): Key {
        val settings = ProtoSettings.instance

        if (keyData.typeUrl != "type.googleapis.com/google.crypto.tink.AesSivKey")
            throw IllegalArgumentException("Wrong type URL in call to AesSivParameters.parseParameters")

        try {
            val keyProto = AesSivKeyProto.parseFrom(
                keyData.value,
                ExtensionRegistryLite.getEmptyRegistry()
            )

            if (keyProto.version() != 0)
                throw GeneralSecurityException("Only version 0 keys are accepted")

            val keySize = keyProto.keyValue().size()
            // Only 32, 48 or 64 key bytes pass. For example, a 16-byte key throws
            // InvalidAlgorithmParameterException with the size in the message.
            if (keySize != 32 && keySize != 48 && keySize != 64)
                throw InvalidAlgorithmParameterException(
                    String.format(
                        "Invalid key size %d; only 32-byte, 48-byte and 64-byte AES-SIV keys are supported",
                        keySize,
                    ),
                )

            val outputPrefixType = keyData.outputPrefixType
            val variantMap: Map<*, *> = AesSivVariants.variants
            // Prefix types are looked up in the AesSivVariants map instead of being matched by
            // ordinal, so the accepted set is whatever that map holds.
            if (!variantMap.containsKey(outputPrefixType))
                throw GeneralSecurityException(
                    "Unable to parse OutputPrefixType: " + outputPrefixType.number()
                )

            // A key that is present but mapped to null passes containsKey and fails here with the
            // separate "Variant is not set" error.
            val aesSivVariant = variantMap[outputPrefixType] as AesSivVariant?
                ?: throw GeneralSecurityException("Variant is not set")

            // The engine built from size and variant takes the parameters slot of the key builder.
            // The fields are cleared to null and then filled in the order parameters, key bytes,
            // id requirement before buildAesSivKey runs.
            val engine = AesSivEngine(keySize, aesSivVariant)
            val keyBuilder = KeyBuilder(17)
            keyBuilder.second = null
            keyBuilder.third = null
            keyBuilder.first = engine
            keyBuilder.second = KeyBytes.copyFrom(keyProto.keyValue().toByteArray(), settings)
            keyBuilder.third = keyData.idRequirement

            return keyBuilder.buildAesSivKey()
        } catch (exception: InvalidProtocolBufferException) {
            // The size check's InvalidAlgorithmParameterException is a GeneralSecurityException
            // subtype, so it leaves the method as is rather than being caught here.
            throw GeneralSecurityException("Parsing AesSivKey failed")
        }
    }

    /**
     * Used by parseKey when variant is 18. The parameters are built first and then wrapped
     * together with the key bytes into the key.
     */
    private fun parseAesCmacKey(keyData: KeyData): Key {
        val settings = ProtoSettings.instance
        if (keyData.typeUrl != "type.googleapis.com/google.crypto.tink.AesCmacKey")
            throw IllegalArgumentException(
                "Wrong type URL in call to AesCmacParameters.parseParameters",
            )

        try {
            val keyProto = AesCmacKeyProto.parseFrom(
                keyData.value,
                ExtensionRegistryLite.getEmptyRegistry()
            )
            if (keyProto.version() != 0) throw GeneralSecurityException("Only version 0 keys are accepted")
            // third holds KeyFormats.defaultCmacVariant only until the mapped variant replaces it
            // below, and second stays null until the tag size passes validation.
            val builder = KeyBuilder(19)
            builder.first = null
            builder.second = null
            builder.third = KeyFormats.defaultCmacVariant
            builder.setKeySize(keyProto.keyValue().size())
            val tagSize = keyProto.params().tagSize()
            // Tag sizes from 10 to 16 inclusive are accepted. For example, 9 and 17 both throw,
            // while 10 and 16 pass.
            if (tagSize < 10 || 16 < tagSize)
                throw GeneralSecurityException(
                    StringHelper.concat(tagSize, "Invalid tag size for AesCmacParameters: ")
                )
            builder.second = tagSize
            // The prefix type is converted by AesCmacVariantMapper, not by an ordinal switch. An
            // IllegalArgumentException raised anywhere inside the try becomes the generic parse
            // failure below.
            builder.third = AesCmacVariantMapper.toVariant(keyData.outputPrefixType)
            val cmacParams = builder.buildAesCmacParameters()
            // A second builder combines the finished parameters with the copied key bytes and the
            // id requirement, which are assigned in that order after the null resets.
            val keyBuilder = KeyBuilder(18)
            keyBuilder.second = null
            keyBuilder.third = null
            keyBuilder.first = cmacParams
            keyBuilder.second = KeyBytes.copyFrom(keyProto.keyValue().toByteArray(), settings)
            keyBuilder.third = keyData.idRequirement
            return keyBuilder.buildAesCmacKey()
        } catch (exception: InvalidProtocolBufferException) {
            throw GeneralSecurityException("Parsing AesCmacKey failed")
        } catch (exception: IllegalArgumentException) {
            // The wrong-type-URL IllegalArgumentException is thrown before the try, so it is not
            // caught here and keeps its original type.
            throw GeneralSecurityException("Parsing AesCmacKey failed")
        }
    }

    /**
     * Allocates a new SurfaceTexture for each request, sizes its buffers to the requested
     * resolution and hands a Surface wrapping it back to the request.
     */
    override fun provideSurface(request: SurfaceRequest) {
        val surfaceTexture = SurfaceTexture(0)

        val resolution = request.resolution
        val width = resolution.width
        val height = resolution.height
        // The default buffer size must match the request's width and height so that frames written
        // to the surface have the requested resolution.
        surfaceTexture.setDefaultBufferSize(width, height)

        // Detaches the texture from any GL context before the Surface is created around it.
        surfaceTexture.detachFromGLContext()
        val surface = Surface(surfaceTexture)

        // The result listener receives both the Surface and its SurfaceTexture, so whatever it
        // does when the request completes can reach both objects. The executor comes from
        // SharedExecutors.directExecutor().
        request.provideSurface(
            surface,
            android.support.v4.media.session.SharedExecutors.directExecutor(),
            SurfaceResultListener(0, surface, surfaceTexture)
        )
    }

    /**
     * The input is cast to CrashlyticsReport and forwarded to
     * DataTransportCrashlyticsReportSender.a. Any other type, or null, throws at the cast.
     */
    override fun apply(input: Any?): Any? {
        return DataTransportCrashlyticsReportSender.a(input as CrashlyticsReport)
    }

    /**
     * Errors reported through this callback are discarded and nothing is returned or rethrown.
     */
    override fun onError(e: Exception) {}

    /**
     * With variant 24 this returns a plain KeyBuilder built from the context and config. Otherwise
     * it returns a CameraController, which must therefore be a KeyBuilder subtype. Both arguments
     * are passed through as given, null included.
     */
    @Throws(Exception::class)
    fun newController(context: Context?, config: CameraConfig?): KeyBuilder {
        return when (variant) {
            24 -> KeyBuilder(context, config)
            else -> CameraController(context, config)
        }
    }

    /**
     * Returns a plain CameraConfig when variant is 22 and a CameraProvider, a CameraConfig
     * subtype, otherwise. The declared exceptions are whatever those constructors can throw.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class
    )
    fun newProvider(context: Context?): CameraConfig {
        return when (variant) {
            22 -> CameraConfig(context)
            else -> CameraProvider(context)
        }
    }

    /**
     * Dispatches on variant: 3 AES-CTR-HMAC AEAD, 4 AES-EAX, 5 AES-GCM, 6 AES-GCM-SIV, 7
     * ChaCha20-Poly1305, 8 XChaCha20-Poly1305, 10 AES-SIV, 18 AES-CMAC, and any other value HMAC.
     * A key whose type URL does not match the branch chosen by variant is rejected with
     * IllegalArgumentException, not GeneralSecurityException.
     */
    @Throws(GeneralSecurityException::class)
    fun parseKey(keyData: KeyData): Key {
        return when (variant) {
            3 -> {
                val settings = ProtoSettings.instance
                // The type URL must match exactly. Anything else skips parsing and throws
                // IllegalArgumentException from the outer else.
                if (keyData.typeUrl == "type.googleapis.com/google.crypto.tink.AesCtrHmacAeadKey") {
                    try {
                        val keyProto = AesCtrHmacAeadKeyProto.parseFrom(
                            keyData.value,
                            ExtensionRegistryLite.getEmptyRegistry()
                        )
                        if (keyProto.version() != 0) {
                            throw GeneralSecurityException("Only version 0 keys are accepted")
                        } else {
                            // The size and IV fields are cleared, and variant starts as
                            // AES_CTR_HMAC_NO_PREFIX. hashType is assigned only further down.
                            val builder = ParamsBuilder(8)
                            builder.keySize = null
                            builder.hmacKeySize = null
                            builder.tagSize = null
                            builder.ivSize = null
                            var outputVariant = OutputVariant.AES_CTR_HMAC_NO_PREFIX
                            builder.variant = outputVariant

                            val aesKeySize = keyProto.aesCtrKey().keyValue().size()
                            // The AES part accepts 16, 24 or 32 bytes, and each size check runs
                            // before its value is stored in the builder.
                            if (aesKeySize != 16 && aesKeySize != 24 && aesKeySize != 32) {
                                throw InvalidAlgorithmParameterException(
                                    String.format(
                                        "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                                        aesKeySize
                                    )
                                )
                            }
                            builder.keySize = aesKeySize

                            val hmacKeySize = keyProto.hmacKey().keyValue().size()
                            // The HMAC key must be at least 16 bytes and has no upper limit here.
                            // For example, 15 throws and 64 is accepted.
                            if (hmacKeySize < 16) {
                                throw InvalidAlgorithmParameterException(
                                    String.format(
                                        "Invalid key size in bytes %d; HMAC key must be at least 16 bytes",
                                        hmacKeySize
                                    )
                                )
                            }
                            builder.hmacKeySize = hmacKeySize

                            val hmacTagSize = keyProto.hmacKey().params().tagSize()
                            // Only a lower bound of 10 bytes is enforced on the tag here.
                            if (hmacTagSize < 10) {
                                throw GeneralSecurityException(
                                    String.format(
                                        "Invalid tag size in bytes %d; must be at least 10 bytes",
                                        hmacTagSize
                                    )
                                )
                            }
                            builder.tagSize = hmacTagSize
                            builder.hashType = HashTypeMapper.toHashType(keyProto.hmacKey().params().hash())
                            // The IV size is taken from the AES-CTR params and is not
                            // range-checked in this method.
                            builder.ivSize = keyProto.aesCtrKey().params().ivSize()

                            val outputPrefixType = keyData.outputPrefixType
                            outputVariant = when (outputPrefixType.ordinal) {
                                1 -> OutputVariant.AES_CTR_HMAC_TINK
                                2 -> OutputVariant.AES_CTR_HMAC_CRUNCHY
                                // Ordinal 3 keeps the NO_PREFIX variant set at the start, while
                                // ordinals 2 and 4 both map to CRUNCHY.
                                3 -> outputVariant
                                4 -> OutputVariant.AES_CTR_HMAC_CRUNCHY
                                else -> throw GeneralSecurityException(
                                    "Unable to parse OutputPrefixType: " + outputPrefixType.number()
                                )
                            }
                            builder.variant = outputVariant

                            // The key assembler holds four slots, filled in the order parameters,
                            // AES key bytes, HMAC key bytes and id requirement. The two key byte
                            // arrays stay separate.
                            val parameters = builder.build()
                            val keyBuilder = KeyAssembler()
                            keyBuilder.second = null
                            keyBuilder.third = null
                            keyBuilder.fourth = null
                            keyBuilder.first = parameters
                            keyBuilder.second = KeyBytes.copyFrom(
                                keyProto.aesCtrKey().keyValue().toByteArray(),
                                settings
                            )
                            keyBuilder.third = KeyBytes.copyFrom(
                                keyProto.hmacKey().keyValue().toByteArray(),
                                settings
                            )
                            keyBuilder.fourth = keyData.idRequirement
                            return keyBuilder.buildAesCtrHmacAeadKey()
                        }
                    } catch (exception: InvalidProtocolBufferException) {
                        // Only proto decoding failures are converted. The size and prefix errors
                        // above are already GeneralSecurityException subtypes and propagate
                        // unchanged.
                        throw GeneralSecurityException("Parsing AesCtrHmacAeadKey failed")
                    }
                } else {
                    throw IllegalArgumentException(
                        "Wrong type URL in call to AesCtrHmacAeadProtoSerialization.parseKey"
                    )
                }
            }

            4 -> {
                val settings = ProtoSettings.instance
                // AES-EAX accepts the same three AES key sizes as GCM, but it also allows a choice
                // of IV length.
                if (keyData.typeUrl == "type.googleapis.com/google.crypto.tink.AesEaxKey") {
                    try {
                        val keyProto = AesEaxKeyProto.parseFrom(
                            keyData.value,
                            ExtensionRegistryLite.getEmptyRegistry()
                        )

                        if (keyProto.version() != 0) {
                            throw GeneralSecurityException("Only version 0 keys are accepted")
                        } else {
                            val keySize = keyProto.keyValue().size()

                            if (keySize != 16 && keySize != 24 && keySize != 32)
                                throw InvalidAlgorithmParameterException(
                                    String.format(
                                        "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                                        keySize,
                                    ),
                                )

                            val ivSize = keyProto.params().ivSize()
                            // The IV must be exactly 12 or 16 bytes. For example, an 8-byte IV
                            // throws GeneralSecurityException.
                            if (ivSize != 12 && ivSize != 16)
                                throw GeneralSecurityException(
                                    String.format(
                                        "Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes",
                                        ivSize,
                                    ),
                                )

                            val outputPrefixType = keyData.outputPrefixType
                            val aesEaxVariant = when (outputPrefixType.ordinal) {
                                1 -> OutputVariant.AES_EAX_TINK
                                2 -> OutputVariant.AES_EAX_CRUNCHY
                                3 -> OutputVariant.AES_EAX_NO_PREFIX
                                4 -> OutputVariant.AES_EAX_CRUNCHY
                                else -> throw GeneralSecurityException(
                                    "Unable to parse OutputPrefixType: " + outputPrefixType.number()
                                )
                            }

                            // The tag size is fixed at 16 bytes and is not read from the proto, so
                            // only key size, IV size and variant come from the key data.
                            val params = AesEaxKeyParams(keySize, ivSize, 16, aesEaxVariant)
                            val builder = KeyBuilder(10)
                            builder.second = null
                            builder.third = null
                            builder.first = params
                            builder.second = (KeyBytes.copyFrom(keyProto.keyValue().toByteArray(), settings))
                            builder.third = keyData.idRequirement

                            return builder.buildAesEaxKey()
                        }
                    } catch (_: InvalidProtocolBufferException) {
                        // The message text reads "AesEaxcKey", and only the proto decoding failure
                        // is converted here.
                        throw GeneralSecurityException("Parsing AesEaxcKey failed")
                    }
                } else {
                    throw IllegalArgumentException(
                        "Wrong type URL in call to AesEaxParameters.parseParameters"
                    )
                }
            }

            5 -> {
                val settings = ProtoSettings.instance
                // The AES-GCM branch reads only the key length from the proto, and no IV or tag
                // size is taken from it.
                if (keyData.typeUrl == "type.googleapis.com/google.crypto.tink.AesGcmKey") {
                    try {
                        val keyProto = AesGcmKeyProto.parseFrom(
                            keyData.value,
                            ExtensionRegistryLite.getEmptyRegistry()
                        )
                        if (keyProto.version() != 0) throw GeneralSecurityException("Only version 0 keys are accepted")

                        val keySize = keyProto.keyValue().size()

                        val outputPrefixType: OutputPrefixType
                        // The key size is checked before the prefix type is read, so an 8-byte key
                        // with an unknown prefix type reports the size error.
                        val variant =
                            if (keySize != 16 && keySize != 24 && keySize != 32) throw InvalidAlgorithmParameterException(
                                String.format(
                                    "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                                    keySize,
                                ),
                            )
                            else {
                                outputPrefixType = keyData.outputPrefixType
                                when (outputPrefixType.ordinal) {
                                    1 -> OutputVariant.AES_GCM_TINK
                                    2 -> OutputVariant.AES_GCM_CRUNCHY
                                    3 -> OutputVariant.AES_GCM_NO_PREFIX
                                    4 -> OutputVariant.AES_GCM_CRUNCHY
                                    else -> throw GeneralSecurityException(
                                        "Unable to parse OutputPrefixType: " + outputPrefixType.number()
                                    )
                                }
                            }

                        // The IV size is fixed at 12 bytes and the tag size at 16, whatever the
                        // stored key declares.
                        val parameters = AesGcmKeyParams(
                            keySize, 12, 16, variant
                        )
                        val keyBuilder = KeyBuilder(11)

                        keyBuilder.second = null
                        keyBuilder.third = null
                        keyBuilder.first = parameters
                        keyBuilder.second = (KeyBytes.copyFrom(keyProto.keyValue().toByteArray(), settings))
                        keyBuilder.third = keyData.idRequirement
                        return keyBuilder.buildAesGcmKey()
                    } catch (exception: InvalidProtocolBufferException) {
                        throw GeneralSecurityException("Parsing AesGcmKey failed")
                    }
                } else {
                    throw IllegalArgumentException(
                        "Wrong type URL in call to AesGcmParameters.parseParameters"
                    )
                }
            }

            6 -> {
                val settings = ProtoSettings.instance
                // AES-GCM-SIV accepts only 16- or 32-byte keys, so unlike AES-GCM a 24-byte key is
                // rejected.
                if (keyData.typeUrl == "type.googleapis.com/google.crypto.tink.AesGcmSivKey") {
                    try {
                        val keyProto = AesGcmSivKeyProto.parseFrom(
                            keyData.value, ExtensionRegistryLite.getEmptyRegistry()
                        )
                        if (keyProto.version() != 0) {
                            throw GeneralSecurityException("Only version 0 keys are accepted")
                        } else {
                            val keySize = keyProto.keyValue().size()
                            val outputPrefixType: OutputPrefixType
                            val variant =
                                if (keySize != 16 && keySize != 32) throw InvalidAlgorithmParameterException(
                                    String.format(
                                        "Invalid key size %d; only 16-byte and 32-byte AES keys are supported",
                                        keySize
                                    )
                                ) else {
                                    outputPrefixType = keyData.outputPrefixType
                                    when (outputPrefixType.ordinal) {
                                        1 -> OutputVariant.AES_GCM_SIV_TINK
                                        2 -> OutputVariant.AES_GCM_SIV_CRUNCHY
                                        3 -> OutputVariant.AES_GCM_SIV_NO_PREFIX
                                        4 -> OutputVariant.AES_GCM_SIV_CRUNCHY
                                        else -> throw GeneralSecurityException(
                                            "Unable to parse OutputPrefixType: " + outputPrefixType.number()
                                        )
                                    }
                                }
                            // Only the key size and variant define these parameters, with no IV or
                            // tag size supplied.
                            val parameters = AesGcmSivKeyParams(
                                keySize, variant
                            )
                            val keyBuilder = KeyBuilder(12)
                            keyBuilder.second = null
                            keyBuilder.third = null
                            keyBuilder.first = parameters
                            keyBuilder.second = (KeyBytes.copyFrom(
                                keyProto.keyValue().toByteArray(), settings
                            ))
                            keyBuilder.third = keyData.idRequirement
                            return keyBuilder.buildAesGcmSivKey()
                        }
                    } catch (exception: InvalidProtocolBufferException) {
                        throw GeneralSecurityException("Parsing AesGcmSivKey failed")
                    }
                } else {
                    throw IllegalArgumentException(
                        "Wrong type URL in call to AesGcmSivParameters.parseParameters"
                    )
                }
            }

            // Like the XChaCha20 branch, this one performs no key length check before handing the
            // bytes to create.
            7 -> {
                val settings = ProtoSettings.instance
                if (keyData.typeUrl == "type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key") {
                    try {
                        val keyProto = ChaCha20Poly1305KeyProto.parseFrom(
                            keyData.value,
                            ExtensionRegistryLite.getEmptyRegistry()
                        )
                        // The version is checked before the prefix type is mapped, so a bad
                        // version wins over a bad prefix type.
                        if (keyProto.version() != 0) throw GeneralSecurityException("Only version 0 keys are accepted")
                        val outputPrefixType = keyData.outputPrefixType
                        val outputVariant = when (outputPrefixType.ordinal) {
                            1 -> OutputVariant.CHACHA20_POLY1305_TINK
                            2 -> OutputVariant.CHACHA20_POLY1305_CRUNCHY
                            3 -> OutputVariant.CHACHA20_POLY1305_NO_PREFIX
                            4 -> OutputVariant.CHACHA20_POLY1305_CRUNCHY
                            else -> throw GeneralSecurityException(
                                "Unable to parse OutputPrefixType: " + outputPrefixType.number()
                            )
                        }
                        return ChaCha20Poly1305Params.create(
                            outputVariant,
                            KeyBytes.copyFrom(keyProto.keyValue().toByteArray(), settings),
                            keyData.idRequirement
                        )
                    } catch (exception: InvalidProtocolBufferException) {
                        throw GeneralSecurityException("Parsing ChaCha20Poly1305Key failed")
                    }
                } else {
                    throw IllegalArgumentException(
                        "Wrong type URL in call to ChaCha20Poly1305Parameters.parseParameters"
                    )
                }
            }

            // These three variants delegate to the private helpers above, which follow the same
            // check, parse, validate and build order.
            8 -> this.parseXChaCha20Poly1305Key(keyData)
            10 -> this.parseAesSivKey(keyData)
            18 -> this.parseAesCmacKey(keyData)
            else -> {
                // HMAC is the fallback for every variant not listed above, including values such
                // as 0 or 26.
                val settings = ProtoSettings.instance

                if (keyData.typeUrl == "type.googleapis.com/google.crypto.tink.HmacKey") {
                    try {
                        val keyProto = HmacKeyProto.parseFrom(
                            keyData.value,
                            ExtensionRegistryLite.getEmptyRegistry()
                        )
                        if (keyProto.version() != 0) {
                            throw GeneralSecurityException("Only version 0 keys are accepted")
                        } else {
                            // Unlike the CMAC branch, key size, tag size and hash type are copied
                            // without checks here. Any IllegalArgumentException from the
                            // conversion helpers or the parameters build inside the try becomes
                            // the generic parse failure below.
                            val objectBuilder = KeyAssembler()

                            objectBuilder.first = null
                            objectBuilder.second = null
                            objectBuilder.third = null
                            // fourth holds KeyFormats.defaultHmacVariant only until the variant
                            // mapped from the prefix type overwrites it.
                            objectBuilder.fourth = KeyFormats.defaultHmacVariant
                            objectBuilder.first = keyProto.keyValue().size()
                            objectBuilder.second = keyProto.params().tagSize()
                            objectBuilder.third = HmacKeyObject.toHashType(keyProto.params().hash())
                            objectBuilder.fourth = (HmacKeyObject.toVariant(
                                keyData.outputPrefixType
                            ))

                            // The built parameters then go into a second builder along with the
                            // copied key bytes and the id requirement.
                            val hmacParameters = objectBuilder.buildHmacParameters()
                            val keyBuilder = KeyBuilder(20)

                            keyBuilder.second = null
                            keyBuilder.third = null
                            keyBuilder.first = hmacParameters
                            keyBuilder.second = (KeyBytes.copyFrom(
                                keyProto.keyValue().toByteArray(),
                                settings
                            ))
                            keyBuilder.third = keyData.idRequirement

                            return keyBuilder.buildHmacKey()
                        }
                    } catch (exception: InvalidProtocolBufferException) {
                        throw GeneralSecurityException("Parsing HmacKey failed")
                    } catch (exception: IllegalArgumentException) {
                        throw GeneralSecurityException("Parsing HmacKey failed")
                    }
                } else {
                    // The type URL mismatch is thrown from outside the try, so the
                    // IllegalArgumentException handler above does not convert it.
                    throw IllegalArgumentException(
                        "Wrong type URL in call to HmacProtoSerialization.parseKey"
                    )
                }
            }
        }
    }

    /**
     * The input is cast to Context, so a null or non-Context input throws before the variant is
     * examined. Variants 11, 12 and 13 call FirebaseCommonRegistrar.c, b and d, and any other
     * value calls a.
     */
    override fun extract(input: Any?): String {
        val context = input as Context
        return when (variant) {
            11 ->
                return FirebaseCommonRegistrar.c(context)

            12 ->
                return FirebaseCommonRegistrar.b(context)

            13 ->
                return FirebaseCommonRegistrar.d(context)

            else ->
                return FirebaseCommonRegistrar.a(context)
        }
    }

    /**
     * Each failure is forwarded to FirebaseCrashlytics.a, and nothing is returned.
     */
    override fun onFailure(e: Exception) {
        FirebaseCrashlytics.a(e)
    }

    /**
     * Always replies exactly once for a well-formed message. In variants 26 and 27, the argument
     * casts run before any try, so a malformed message throws out of onMessage instead of
     * producing an error reply.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (variant) {
            // Expects a list of the camera image followed by a JPEG quality, converts the image's
            // RGBA bytes to a bitmap and replies with a JPEG copy.
            26 -> {
                val args = message as List<Any?>
                val cameraImageArg = args[0] as AnalysisImageWrapper
                val qualityArg = args[1]

                // The quality may arrive as Int or Long, and both are widened to Long. Any other
                // type throws ClassCastException outside the try.
                val quality = if (qualityArg is Int) qualityArg.toLong() else qualityArg as Long
                // Routes success and failure to the one reply, sending an error reply when the
                // Result holds an exception and a result list otherwise.
                val callback: (Result<AnalysisImageWrapper?>) -> Unit = { result ->
                    val error = result.exceptionOrNull()
                    if (error != null) {
                        reply.reply(ErrorReplies.ofError(error))
                    } else {
                        reply.reply(ReplyLists.ofResult(result.getOrNull()))
                    }
                }

                try {
                    val width = cameraImageArg.width.toInt()
                    val height = cameraImageArg.height.toInt()

                    val bitmap = Bitmap.createBitmap(
                        width,
                        height,
                        Bitmap.Config.ARGB_8888
                    )
                    // Four bytes are consumed per pixel, so the byte array must hold at least
                    // width times height times 4 bytes. If it is shorter, ByteBuffer.get throws,
                    // and the catch below turns that into an error reply.
                    val buffer = ByteBuffer.wrap(cameraImageArg.bytes)
                    // For example, a 640 by 480 image gives 307200 pixels and needs 1228800 bytes.
                    // The Int product overflows only for very large dimensions.
                    val pixelCount = width * height
                    val bitmapBuffer = IntArray(pixelCount)
                    // Packs RGBA bytes into ARGB pixels
                    for (i in 0 until pixelCount) {
                        val r = buffer.get().toInt() and 0xff
                        val g = buffer.get().toInt() and 0xff
                        val b = buffer.get().toInt() and 0xff
                        // Bytes are read in the order r, g, b, then the fourth byte (alpha), which
                        // goes to the top 8 bits, r to bits 16–23, g to bits 8–15 and b to the low
                        // 8 bits. For example, bytes 0x10, 0x20, 0x30, 0x40 become 0x40102030.
                        bitmapBuffer[i] = ((buffer.get().toInt() and 0xff) shl 24) or (r shl 16) or (g shl 8) or b
                    }
                    // The stride equals width, so rows are read back to back from the pixel array
                    // with no padding.
                    bitmap.setPixels(bitmapBuffer, 0, width, 0, 0, width, height)

                    val imageBytes = ByteArrayOutputStream().use {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality.toInt(), it)
                        // The bitmap is recycled right after compress has written into the stream,
                        // so it is not used again. The stream's bytes are then returned as the
                        // block's value.
                        bitmap.recycle()
                        it.toByteArray()
                    }

                    // The reply keeps the source width, height, rotation and image buffer, marks
                    // the format as JPEG and passes null in the fifth slot.
                    val result = AnalysisImageWrapper(
                        ImageFormat.JPEG,
                        imageBytes,
                        cameraImageArg.width,
                        cameraImageArg.height,
                        null,
                        cameraImageArg.rotation,
                        cameraImageArg.imageBuffer
                    )
                    callback(Result.success(result))
                } catch (error: Exception) {
                    // Any exception from bitmap creation through the final callback, buffer
                    // underflow included, becomes an error reply.
                    callback(Result.failure(error))
                }
            }
            // Always replies with the "Not implemented on Android" error, because the try exists
            // only to turn that exception into an error reply.
            27 -> {
                val args = message as List<Any?>
                // The filter list is cast but never used, and the cast checks only that the first
                // argument is a List and not the element types.
                @Suppress("UNUSED_VARIABLE")
                val filterArg = args[0] as List<String>

                val result: Any? = try {
                    throw Exception("Not implemented on Android")
                } catch (error: Throwable) {
                    ErrorReplies.ofError(error)
                }

                reply.reply(result)
            }
            28 -> {
                // Replies with an empty success result built from null. The catch turns any
                // exception from ReplyLists.ofResult into an error reply instead.
                val result: Any? = try {
                    ReplyLists.ofResult(null)
                } catch (error: Throwable) {
                    ErrorReplies.ofError(error)
                }

                reply.reply(result)
            }
            else -> {
                // Any other variant replies with a NotImplementedError wrapped as an error reply,
                // so the caller receives a reply rather than an exception.
                val result: Any? = try {
                    throw NotImplementedError("An operation is not implemented: Not yet implemented")
                } catch (error: Throwable) {
                    ErrorReplies.ofError(error)
                }
                reply.reply(result)
            }
        }
    }

    /**
     * Ignores variant and returns the result of ViewUtils.a for the visited view.
     */
    override fun run(view: View): Boolean {
        return ViewUtils.a(view)
    }
}
