package ai.dordevik.anurasdk.output.camera

import ai.dordevik.anurasdk.utils.AnuLogUtil

/**
 * FpsPicker helps to provide a valid target frame rate range (if requested)
 */
class FpsPicker(private val minFps: Int,
                private val maxFps: Int,
                private val cameraSupportedFpsRanges: ArrayList<CameraFpsRange> = arrayListOf()) {

    /**
     * Filtered list of #cameraSupportedFpsRanges w.r.t #minFps & #maxFps
     */
    private val fpsRangesList by lazy { getValidFpsRanges() }

    /**
     * Index position of last fps item provided
     */
    private var indexOfFpsRangesListItemProvided = 0

    /**
     * Keeps only ranges lying wholly inside minFps..maxFps, then sorts them with
     * FpsRangeComparator. With min 15 and max 30, a range of 15..30 is kept while 7..30 and 24..60
     * are dropped.
     */
    private fun getValidFpsRanges(): Array<CameraFpsRange> {
        AnuLogUtil.d("FpsPicker",
                "cameraSupportedFpsRanges: ${cameraSupportedFpsRanges.toTypedArray().contentToString()}")

        val validFpsRanges = arrayListOf<CameraFpsRange>()
        for (fpsRange in cameraSupportedFpsRanges) {
            if (fpsRange.lower >= minFps && fpsRange.upper <= maxFps) {
                validFpsRanges.add(fpsRange)
            }
        }

        val fpsRangesListArray = validFpsRanges.sortedWith(
                FpsRangeComparator()).toTypedArray()
        AnuLogUtil.d("FpsPicker",
                "validFpsRanges: ${fpsRangesListArray.contentToString()}")

        return fpsRangesListArray
    }

    /**
     * Returns the next available target frame rate range for the first 'or next' available frame rate.
     * <br></br>
     * Returns a range if the supported frame rate ranges list hasn't exhausts else return `null`.
     */
    fun getNextTargetFpsRangeIfAvailable(): CameraFpsRange? {
        AnuLogUtil.d("FpsPicker",
                "getNextTargetFpsRangeIfAvailable: fpsRangesList:${fpsRangesList.contentToString()}")
        AnuLogUtil.d("FpsPicker",
                "getNextTargetFpsRangeIfAvailable: indexOfFpsRangesListItemProvided:$indexOfFpsRangesListItemProvided")
        // Moves forward only while another item exists, so the index never passes the last
        // element. With three ranges, two calls return items 1 and 2 and a third call returns
        // null.
        return if (fpsRangesList.size > indexOfFpsRangesListItemProvided+1) {
            // The pre-increment skips item 0, which getTargetFpsRange already hands out before any
            // advance.
            fpsRangesList[++indexOfFpsRangesListItemProvided]
        } else {
            null
        }
    }

    /**
     * This method will always provides target <b>Fps Range</b> based on the index of last item provided.
     */
    fun getTargetFpsRange(): CameraFpsRange? {
        AnuLogUtil.d("FpsPicker",
                "getTargetFpsRange: fpsRangesList:${fpsRangesList.contentToString()}")
        AnuLogUtil.d("FpsPicker",
                "getTargetFpsRange: indexOfFpsRangesListItemProvided:$indexOfFpsRangesListItemProvided")

        // An empty filtered list gives null here instead of an out-of-bounds read at index 0.
        return if (fpsRangesList.isNotEmpty()) {
            fpsRangesList[indexOfFpsRangesListItemProvided]
        } else {
            null
        }
    }
}
