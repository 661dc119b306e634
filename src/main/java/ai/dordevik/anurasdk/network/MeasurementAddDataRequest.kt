/*
 * Models a serializable request body that holds a map of string parameters, an action and a
 * payload.
 */
package ai.dordevik.anurasdk.network

import java.util.HashMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName annotations give the fields capitalized key names.
 */
@Serializable
data class MeasurementAddDataRequest(
    @SerialName("Params")
    val params: HashMap<String, String>,

    @SerialName("Action")
    val action: String,

    @SerialName("Payload")
    val payload: String
): DeepAffexAPIObject()
