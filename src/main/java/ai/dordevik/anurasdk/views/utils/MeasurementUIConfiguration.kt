package ai.dordevik.anurasdk.views.utils

import ai.dordevik.anurasdk.R

/**
 * @param measurementOutlineStyle Style of the tracker for the active measurement
 * @param overlayBackgroundColor Background color
 * @param measurementOutlineActiveColor Color to use for face tracker circle during measurement
 * @param measurementOutlineInactiveColor Color to use for face tracker circle outline before measurement starts
 * @param statusMessagesTextColor Color to use for status messages
 * @param timerTextColor Color to use for elapsed measurement seconds timer
 * @param showHistograms determines whether the face histogram is drawn in an overlay over the camera
 * @param lightingQualityStarsFilledImage Drawable to use for lighting quality stars when filled in
 * @param lightingQualityStarsEmptyImage Drawable to use for lighting quality stars when empty
 * @param heartRateImage Drawable to use for heart rate image
 */
open class MeasurementUIConfiguration constructor(
        open var measurementOutlineStyle: MeasurementOutlineStyle = MeasurementOutlineStyle.OVAL,
        open var showHistograms: Boolean = false,
        open var overlayBackgroundColor: Int = AnuraMeasurementUIColors.White.color,
        open var measurementOutlineActiveColor: Int = AnuraMeasurementUIColors.DarkGreen.color,
        open var measurementOutlineInactiveColor: Int = AnuraMeasurementUIColors.DarkBlue.color,
        open var histogramActiveColor: Int = AnuraMeasurementUIColors.Red.color,
        open var histogramInactiveColor: Int = AnuraMeasurementUIColors.LightGray.color,
        open var statusMessagesTextColor: Int = AnuraMeasurementUIColors.DarkBlue.color,
        open var timerTextColor: Int = AnuraMeasurementUIColors.Black.color,


        open var showOverlay: Boolean = true,

                                       open var lightingQualityStarsFilledImage: Int = R.drawable.ic_star_green_24dp,
                                       open var lightingQualityStarsEmptyImage: Int = R.drawable.ic_star_border_black_24dp,
                                       open var heartRateImage: Int = R.drawable.ic_heart_nura,
        open var showHeartRateDuringMeasurement: Boolean = true
) {
    companion object {
        /**
         * This is a fraction of the screen height. For example, on a 2000 pixel tall screen it
         * gives 0.18 × 2000 = 360 pixels.
         */
        const val MEASUREMENT_CIRCLE_SCREEN_HEIGHT_PERCENTAGE = 0.18f
        const val MEASUREMENT_CIRCLE_OUTLINE_RATIO = 0.45f
        const val MEASUREMENT_OVAL_OUTLINE_RATIO = 0.6f
        const val MEASUREMENT_CIRCLE_SCALE_FACTOR = 1.0f
        /**
         * The oval uses a smaller scale factor than the circle (0.85 against 1.0), while its
         * outline ratio is larger (0.6 against 0.45).
         */
        const val MEASUREMENT_OVAL_SCALE_FACTOR = 0.85f
        @JvmField
        val anuraDefaultLegacyUIConfiguration = MeasurementUIConfiguration(
                MeasurementOutlineStyle.CIRCLE,
                true,
                AnuraMeasurementUIColors.DarkTransparentBlack.color,
                measurementOutlineInactiveColor = AnuraMeasurementUIColors.White.color,
                histogramActiveColor = AnuraMeasurementUIColors.Red.color,
                histogramInactiveColor = AnuraMeasurementUIColors.White.color,
                statusMessagesTextColor = AnuraMeasurementUIColors.White.color,
                timerTextColor = AnuraMeasurementUIColors.White.color)
    }

    /**
     * CIRCLE is the style used by the legacy configuration; OVAL is the default for new instances.
     */
    enum class MeasurementOutlineStyle {
        CIRCLE, OVAL
    }
}
