/*
 * Maps an API error body with JSON keys Code and Message.
 */
package ai.dordevik.anurasdk.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DFXAPIError(
    @SerialName("Code")
    val code: String,
    @SerialName("Message")
    val message: String
) : DeepAffexAPIObject()
