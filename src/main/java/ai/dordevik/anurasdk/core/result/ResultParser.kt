package ai.dordevik.anurasdk.core.result

import ai.dordevik.anurasdk.utils.AnuLogUtil
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 *   Shared tools for parsing measurement results
 */

const val EARLY_CANCELLATION_TIME_THRESHOLD = 15

const val LATE_CHUNK_LOW_SNR_COUNT_THRESHOLD = 2

/**
 * Shared top-level state: concurrent measurements would interfere, and the count survives only
 * until a call with chunkOrder 0 resets it.
 */
var lateChunkLowSNRCount = 0

/**
 *   @param jsonResult: measurement result as json string
 *   @return whole measurement results
 */
fun parseMeasurementResult(jsonResult: String): MeasurementResults {
    val json = Json {
        coerceInputValues = true
        encodeDefaults = true
        ignoreUnknownKeys = true
    }
    return json.decodeFromString(jsonResult)
}

/**
 *   @param snr signal to noise ratio value
 *   @param chunkOrder zero-based index of the current chunk
 *   @param chunkDuration duration of chunks
 *   @param measurementDuration duration of measurement
 *
 *   @return whether the measurement should be canceled because of low snr or not
 */
fun shouldCancelMeasurement(snr: Double, chunkOrder: Int, chunkDuration: Int, measurementDuration: Int): Boolean {
    // The SNR is truncated toward zero, so -90.5 counts as -90.
    val isSnrNegative100 = snr.toInt() == -100
    val isSnrNegative90 = snr.toInt() == -90
    val isSnrNegative91 = snr.toInt() == -91
    val isSnrLow = isSnrNegative91 || isSnrNegative90
    val isSnrNotAcceptable = isSnrNegative100 || isSnrLow
    // Example: chunkOrder 2 with 5-second chunks ends at 15, which is both an early chunk and the
    // threshold chunk.
    val chunkEnd = (chunkOrder + 1) * chunkDuration
    val isEarlyChunk = chunkEnd <= EARLY_CANCELLATION_TIME_THRESHOLD
    val isThresholdChunk = chunkEnd == EARLY_CANCELLATION_TIME_THRESHOLD
    val isLastChunk = chunkEnd == measurementDuration

    // Reset must happen before counting so the first chunk of a new measurement does not inherit
    // the old total.
    if (chunkOrder == 0) {
        lateChunkLowSNRCount = 0
    }

    // Only -100 readings after the early window accumulate; two of them cancel even if neither
    // alone triggers.
    if (isSnrNegative100 && !isEarlyChunk) lateChunkLowSNRCount++
    val isLateChunkLowSNR = !isEarlyChunk && isSnrLow
    // At the threshold chunk -100 or -91 cancels, while -90 does not.
    val isThresholdChunkLowSNR = isThresholdChunk && (isSnrNegative100 || isSnrNegative91)
    val isTwoLateChunksLowSNR = lateChunkLowSNRCount >= LATE_CHUNK_LOW_SNR_COUNT_THRESHOLD
    val isLastChunkLowSNR = isLastChunk && isSnrNotAcceptable

    val shouldCancelMeasurement =
        isLateChunkLowSNR || isThresholdChunkLowSNR || isTwoLateChunksLowSNR || isLastChunkLowSNR
    AnuLogUtil.d("snr = $snr, chunkOrder = $chunkOrder, lateChunkLowSNRCount = $lateChunkLowSNRCount, shouldCancel = $shouldCancelMeasurement")
    return shouldCancelMeasurement
}
