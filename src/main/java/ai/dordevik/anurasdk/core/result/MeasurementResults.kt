package ai.dordevik.anurasdk.core.result

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

/**
 * Stores the measurement results as reported by the cloud measurement service.
 *
 * @param measurementID the ID of the measurement results
 * @param statusID the status ID
 * @param error the error object
 * @param measurementDataID the ID of the measurement data
 * @param multiplier the factor the averaged channel values are divided by
 * @param channels the available channels of the measurement data
 */
@Parcelize
@Serializable
data class MeasurementResults(
    @SerialName("MeasurementID") val measurementID: String,
    @SerialName("StatusID") val statusID: String = "",
    @SerialName("Error") val error: Error = Error("OK"),
    @SerialName("MeasurementDataID") private val measurementDataID: String,
    @SerialName("Multiplier") private val multiplier: Double,
    @SerialName("Channels") private val channels: Map<String, ChannelData> = mapOf()
) : Parcelable {

    /**
     * Represents the error object.
     *
     * @param code the error code
     * @param errors the mapping of signal IDs to their errors
     */
    @Parcelize
    @Serializable
    data class Error(
        @SerialName("Code") val code: String,
        @SerialName("Errors") val errors: Map<String, ErrorMessages> = mapOf()
    ) : Parcelable

    /**
     * Represents the error messages.
     *
     * @param errors the list of error messages
     */
    @Parcelize
    @Serializable
    data class ErrorMessages(@SerialName("msgs") val errors: List<String> = listOf()) :
        Parcelable

    /**
     * Represents the channel data object.
     *
     * @param notes the list of warning messages
     * @param dataList the list of measurement values
     */
    @Parcelize
    @Serializable
    data class ChannelData(
        @SerialName("Data") val dataList: List<Double>,
        @SerialName("Notes") val notes: List<String> = listOf()
    ) : Parcelable

    /**
     * Represents the measurement result per Signal ID.
     *
     * @param value the measurement value
     * @param notes the signal notes
     */
    @Parcelize
    @Serializable
    data class SignalResult(
        val value: Double,
        val notes: List<String>
    ) : Parcelable

    /**
     * This is a getter, so the map is rebuilt from channels on every access, including each call
     * to result and notes.
     */
    val allResults: Map<String, SignalResult>
        get() = channels.mapValues {
            // Each value is the mean of the channel's data divided by multiplier. For example,
            // data [70, 72] with multiplier 1 gives 71. An empty data list averages to NaN, and a
            // multiplier of zero yields an infinite or NaN value.
            SignalResult(it.value.dataList.average() / multiplier, it.value.notes) }

    /**
     * Returns the error messages associated with the Signal ID.
     *
     * @param signalID the signal ID
     * @return the error messages associated with the [signalID] or empty list
     * if no errors are found
     */
    fun errors(signalID: String) = error.errors[signalID]?.errors ?: listOf()

    /**
     * Returns the signal notes associated with the Signal ID.
     *
     * @param signalID the signal ID
     * @return the signal notes associated with the [signalID] or empty list
     * if no signal notes are found
     */
    fun notes(signalID: String) = allResults[signalID]?.notes ?: listOf()

    /**
     * Returns the measurement result associated with the signal ID.
     *
     * @param signalID the signal ID
     * @return the [signalID]'s measurement result or [Double.NaN] if
     * no result is found
     */
    fun result(signalID: String) = allResults[signalID]?.value ?: Double.NaN

    /**
     * Returns the order of the measurement result.
     *
     * @return the number after the colon of [measurementDataID], or -1 if
     * [measurementDataID] is blank or not of the form `prefix:number`
     */
    fun getChunkOrder(): Int {
        // The prefix may not contain a colon, so the ID has exactly one colon and indexOf below
        // finds it. For example, "abc:12" gives 12, while "abc:" or "a:b:3" gives -1.
        val regex = Regex("^[^:]+:[0-9]+$")
        return if (measurementDataID.isNotBlank() && regex.containsMatchIn(measurementDataID))
            // Only digits follow the colon here, but a digit string beyond the Int range still
            // makes toInt throw.
            measurementDataID.substring(measurementDataID.indexOf(':') + 1).toInt()
        else -1
    }

    /**
     * Returns the heart rate value in beats per minute.
     *
     * @return the heart rate value or Double.NaN if not found
     */
    fun getHeartRate() = result("HR_BPM")

    /**
     * Returns the signal-to-noise-ratio value.
     *
     * @return the signal-to-noise-ratio value
     */
    fun getSnr() = result("SNR")

    /**
     * Indicates that the measurement Signal-to-Noise-Ratio (SNR) is good to use.
     *
     * @return `true` if SNR is finite and does not round to -100, -90 or -91,
     * `false` otherwise
     */
    fun isSNRGood(): Boolean {
        // A missing "SNR" channel gives NaN here, so the result is false.
        val snr = getSnr()
        // The NaN and infinity checks must come first because short-circuiting keeps NaN away from
        // roundToInt, which throws on it. For example, an SNR of -90.4 rounds to -90 and is
        // reported as not good, while -89.6 also rounds to -90.
        return !snr.isInfinite() && !snr.isNaN() && with (snr.roundToInt()) { !(this == -100 || this == -90 || this == -91) }
    }

    override fun toString(): String {
        // Chunk order, SNR and all results are recomputed on each call.
        return "MeasurementResults(measurementID=$measurementID, error=$error, chunkOrder=${getChunkOrder()}, snr=${getSnr()}, allResults=$allResults)"
    }
}
