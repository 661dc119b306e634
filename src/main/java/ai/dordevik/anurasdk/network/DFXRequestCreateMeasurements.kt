/*
 * Builds the binary frame that asks the server to create a measurement: action bytes, then a
 * generated request id, then the JSON-encoded creation request.
 */
package ai.dordevik.anurasdk.network

import ai.dordevik.anurasdk.utils.Helpers

class DFXRequestCreateMeasurements public constructor(
    studyId: String,
    userProfileId: String?,
    resolution: Int,
    partnerID: String? = null
) : DFXRequest() {
    init {
        val data = MeasurementCreateRequest(studyId, resolution, userProfileId, partnerID).toByteArray()
        // Stored so that updateRequestId can regenerate the id later.
        actionId = DeepFXClient.Action.CreateMeasurements.value()
        val actionBytes = DeepFXClient.Action.CreateMeasurements.toByteArray()
        val identifier = generateRequestId(actionId).toByteArray()

        byteArray =
            Helpers.concat(Helpers.concat(actionBytes, identifier) , data)
    }
}
