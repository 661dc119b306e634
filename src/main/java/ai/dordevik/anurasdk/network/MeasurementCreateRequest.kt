package ai.dordevik.anurasdk.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The `MeasurementCreateRequest` class is a data class that extends the `DeepAffexAPIObject` class.
 * It represents a request for creating a measurement in the DeepAffex API.
 *
 * @property studyID The ID of the study for which the measurement is being created.
 * @property resolution The resolution of the measurement.
 * @property userProfileID The ID of the user profile associated with the measurement. This is an optional property.
 * @property partnerID The ID of the partner associated with the measurement. This is an optional property.
 */
@Serializable
data class MeasurementCreateRequest(

  @SerialName("StudyID") val studyID: String,

  @SerialName("Resolution") val resolution: Int,

  @SerialName("UserProfileID") val userProfileID: String? = null,

  @SerialName("PartnerID") val partnerID: String? = null,

) : DeepAffexAPIObject()
