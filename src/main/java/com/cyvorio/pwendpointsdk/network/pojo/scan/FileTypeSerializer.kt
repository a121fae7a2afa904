/*
 * Encodes a FileType as a primitive int and decodes it back through FileType.fromCode.
 */
package com.cyvorio.pwendpointsdk.network.pojo.scan

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Sends a [FileType] as its numeric code.
 */
object FileTypeSerializer : KSerializer<FileType> {
    override val descriptor = PrimitiveSerialDescriptor("FileType", PrimitiveKind.INT)
    override fun serialize(encoder: Encoder, value: FileType) = encoder.encodeInt(value.code)
    /**
     * A code with no matching entry, such as 7, decodes to VIRUS_FILE_TYPE_UNKNOWN rather than
     * failing.
     */
    override fun deserialize(decoder: Decoder): FileType = FileType.fromCode(decoder.decodeInt())
}
