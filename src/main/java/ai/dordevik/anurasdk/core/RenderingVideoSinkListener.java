package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.utils.DCResult;

/**
 * The `RenderingVideoSinkListener` interface represents a listener interface for receiving events from a `RenderingVideoSink`.
 */
public interface RenderingVideoSinkListener {


    /**
     * This callback gets called when histogram data is received.
     *
     * @param regionCenters x, y pairs of the face regions' centres.
     * @param histograms The face regions' histograms, one after another.
     */
    default void onHistogramReceived(float[] regionCenters, float[] histograms) {
    }

    /**
     * Light quality score callback.
     *
     * @param result     The result
     * @param lightScore The light score
     * @deprecated since 2.4.0
     */
    @Deprecated(since = "2.4.0", forRemoval = true)
    default void onLightQualityScore(DCResult result,float lightScore) {
    }

}
