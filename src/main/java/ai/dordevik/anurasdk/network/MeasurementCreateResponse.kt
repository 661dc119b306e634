package ai.dordevik.anurasdk.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The `MeasurementCreateResponse` class is a data class that extends the `DeepAffexAPIObject` class.
 * It represents the response of a request to create a measurement.
 *
 * @property id The ID of the created measurement.
 */
@Serializable
internal data class MeasurementCreateResponse(

  @SerialName("ID") val id: String,

) : DeepAffexAPIObject()
