/*
 * Models a serializable response that holds an ID and an integer chunk order.
 */
package ai.dordevik.anurasdk.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeasurementAddDataResponse(
    @SerialName("ID")
    val id: String,

    @SerialName("ChunkOrder")
    val chunkOrder: Int
): DeepAffexAPIObject()
