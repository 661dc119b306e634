/*
 * Bundles study, profile and partner identifiers with mutable measurement state: flags, the last
 * chunk order and queued payloads.
 */
package ai.dordevik.anurasdk.core.entity

import ai.dordevik.dfx.ChunkPayload

internal data class MeasurementParam @JvmOverloads constructor(
    val studyID: String,
    val profileID: String,
    val partnerID: String = "",
    val resolution: Int = 0,
    var measurementId: String = "",
    var isSubscribeResultsSuccess: Boolean = false,
    var previousSentChunkOrder: Int = -1,
    var isCreatingMeasurement: Boolean = false,
    var isPayloadSending: Boolean = false,
    var payloads: List<ChunkPayload> = mutableListOf(),
)
