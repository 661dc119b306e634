/*
 * Builds the frame that subscribes to results for one measurement, sending its ID and the client's
 * chunk result identifier as JSON after the action and request-id bytes.
 */
package ai.dordevik.anurasdk.network

import ai.dordevik.anurasdk.utils.Helpers

class DFXRequestSubscribeMeasurementsResults(measurementID: String) : DFXRequest() {

    init {

        // Kept for updateRequestId.
        actionId = DeepFXClient.Action.SubscribeMeasurementsResults.value()

        val identifiers = hashMapOf("ID" to measurementID)

        val body =
            SubscribeToResultsRequest(identifiers, DeepFXClient.chunkResultIdentifier)

        val actionBytes = DeepFXClient.Action.SubscribeMeasurementsResults.toByteArray()

        val identifier = generateRequestId(actionId).toByteArray()

        byteArray = Helpers.concat(Helpers.concat(actionBytes, identifier), body.toByteArray())
    }
}
