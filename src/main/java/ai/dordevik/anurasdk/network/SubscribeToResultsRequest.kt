/*
 * Serializable request that carries string parameters and a request ID under the serial names
 * Params and RequestID.
 */
package ai.dordevik.anurasdk.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubscribeToResultsRequest(
    @SerialName("Params") val params: HashMap<String, String>,
    @SerialName("RequestID") val requestID: String
) : DeepAffexAPIObject()
