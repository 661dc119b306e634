/*
 * Builds the frame that uploads one chunk of measurement data, wrapping the payload as Base64
 * inside a JSON body keyed by measurement ID.
 */
package ai.dordevik.anurasdk.network

import ai.dordevik.anurasdk.utils.Helpers
import android.util.Base64

class DFXRequestMeasurementData(
    measurementID: String,
    payload: ByteArray?,
    action: String
) : DFXRequest() {

    init {

        actionId  = DeepFXClient.Action.MeasurementsData.value()
        val identifiers = hashMapOf("ID" to measurementID)
        // Base64.DEFAULT inserts line breaks into long output.
        val body = MeasurementAddDataRequest(identifiers,action,Base64.encodeToString(payload,Base64.DEFAULT))
        val actionBytes = DeepFXClient.Action.MeasurementsData.toByteArray()
        val identifier = generateRequestId(actionId).toByteArray()

        // Layout: action bytes, request id (seven random characters plus the action number), JSON
        // body.
        byteArray = Helpers.concat(Helpers.concat(actionBytes, identifier), body.toByteArray())
    }
}
