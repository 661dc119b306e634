package ai.dordevik.anurasdk.output.range

import android.util.Range

object RangeFactory {
    // Builds [lower, upper]; message describes the failing expression if no range is returned
    @JvmStatic
    fun createRange(
        upper: Double,
        lower: Double,
        message: String
    ): Range<Double> {
        // Range.create throws IllegalArgumentException when lower exceeds upper; the upper
        // argument comes first here, so callers must not swap the order.
        return Range.create(lower, upper) ?: throw NullPointerException(message)
    }
}
