package com.bellavan.cue.ui.present

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * JSON-only serializer for [ScreenShowingState].
 *
 * Decoding with a non-JSON decoder yields [ScreenShowingState.Unreported]; a JSON value
 * that [ScreenShowing.fromJson] cannot read yields [ScreenShowingState.Nothing].
 * Encoding writes a [ScreenShowingState.Report] as an object of its non-null fields
 * (`kind` / `deckId` / `deckTitle` / `slide` / `slideCount` / `thumbUrl` / `at`) and
 * every other state as JSON `null`.
 */
object ScreenShowingStateSerializer : KSerializer<ScreenShowingState> {
    /**
     * The descriptor is a nullable JsonElement, which matches the JsonNull that serialize writes
     * for every non-report state.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor.nullable

    override fun deserialize(decoder: Decoder): ScreenShowingState {
        val json = decoder as? JsonDecoder ?: return ScreenShowingState.Unreported
        // The whole element, JSON null included, goes to fromJson. Only a null result turns into
        // Nothing.
        val showing = ScreenShowing.fromJson(json.decodeJsonElement())
        // Absent or undecodable value -> nothing showing.
        return if (showing != null) ScreenShowingState.Report(showing) else ScreenShowingState.Nothing
    }

    override fun serialize(encoder: Encoder, value: ScreenShowingState) {
        // With a non-JSON encoder this returns without writing anything, not even null.
        val json = encoder as? JsonEncoder ?: return
        val showing = (value as? ScreenShowingState.Report)?.showing
        if (showing == null) {
            // Any non-report state is written as null.
            json.encodeJsonElement(JsonNull)
        } else {
            json.encodeJsonElement(
                JsonObject(buildMap {
                    // kind is always written. Each optional field below is left out, rather than
                    // written as null, when it is unset.
                    put("kind", JsonPrimitive(showing.kind))
                    showing.deckId?.let { put("deckId", JsonPrimitive(it)) }
                    showing.deckTitle?.let { put("deckTitle", JsonPrimitive(it)) }
                    showing.slide?.let { put("slide", JsonPrimitive(it)) }
                    showing.slideCount?.let { put("slideCount", JsonPrimitive(it)) }
                    showing.thumbUrl?.let { put("thumbUrl", JsonPrimitive(it)) }
                    showing.at?.let { put("at", JsonPrimitive(it)) }
                })
            )
        }
    }
}
