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
        // Flag 0 is Base64.DEFAULT, which inserts line breaks into long output.
        val objectBytes = MeasurementAddDataRequest(identifiers,action,Base64.encodeToString(payload,0))
        val actionBytes = DeepFXClient.Action.MeasurementsData.toByteArray()
        val identifier = generateRequestId(actionId).toByteArray()

        // Same action, id, JSON layout as the other requests, so updateRequestId can rewrite the
        // id.
        byteArray = Helpers.concat(Helpers.concat(actionBytes, identifier), objectBytes.toByteArray())
    }
}
