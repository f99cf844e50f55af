/*
 * Delegates both directions to the standard integer list serializer, so a Board encodes exactly as
 * its toList output; decoding goes through Board.fromList, which rejects any list whose size is
 * not 50.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Boards travel as the flat 50-int list `[humanSide25, cpuSide25]`. */
object BoardSerializer : KSerializer<Board> {
    private val delegate = ListSerializer(Int.serializer())
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: Board) =
        encoder.encodeSerializableValue(delegate, value.toList())

    override fun deserialize(decoder: Decoder): Board =
        Board.fromList(decoder.decodeSerializableValue(delegate))
}
