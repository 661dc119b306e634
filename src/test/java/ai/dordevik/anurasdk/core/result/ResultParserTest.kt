package ai.dordevik.anurasdk.core.result

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The low-SNR cancel rule for a 30 s measurement of 5 s chunks (chunk 2 ends at the 15 s threshold). */
@RunWith(RobolectricTestRunner::class)
class ResultParserTest {
    /** Runs one measurement's chunks (SNR per chunk, from chunk 0) and gives each chunk's decision. */
    private fun cancels(vararg snr: Double) = snr.mapIndexed { chunk, value -> shouldCancelMeasurement(value, chunk, 5, 30) }

    @Test
    fun earlyChunksTolerateLowSnrAndTheThresholdChunkOnlyMinus90() {
        // Chunks 0 and 1 end before 15 s and never cancel; at chunk 2, -91 and -100 cancel but -90
        // does not.
        assertEquals(listOf(false, false, false), cancels(-100.0, -91.0, -90.0))
        assertEquals(listOf(false, false, true), cancels(1.0, 1.0, -91.0))
        assertEquals(listOf(false, false, true), cancels(1.0, 1.0, -100.0))
    }

    @Test
    fun lateChunksCancelOnMinus90Or91AndOnTheSecondMinus100() {
        // After the threshold, a single -90 cancels.
        assertEquals(listOf(false, false, false, true), cancels(1.0, 1.0, 1.0, -90.0))
        // the SNR is truncated: -90.9 counts as -90, -89.5 as -89
        assertEquals(listOf(false, false, false, true, false), cancels(1.0, 1.0, 1.0, -90.9, -89.5))
        // One -100 after the threshold is tolerated; the second one cancels.
        assertEquals(listOf(false, false, false, false, true), cancels(1.0, 1.0, 1.0, -100.0, -100.0))
        // the last chunk cancels on any of the three
        assertEquals(listOf(false, false, false, false, false, true), cancels(1.0, 1.0, 1.0, 1.0, 1.0, -100.0))
    }

    @Test
    fun aNewMeasurementStartsTheMinus100CountAgain() {
        // This run leaves one -100 counted, and the next measurement must not inherit it.
        cancels(1.0, 1.0, 1.0, -100.0)
        assertEquals(listOf(false, false, false, false, false), cancels(1.0, 1.0, 1.0, -100.0, 1.0))
    }
}
