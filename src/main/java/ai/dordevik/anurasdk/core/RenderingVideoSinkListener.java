package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.utils.DCResult;

/**
 * The `RenderingVideoSinkListener` interface represents a listener interface for receiving events from a `RenderingVideoSink`.
 */
public interface RenderingVideoSinkListener {


    /**
     * This callback gets called when histogram data is received.
     *
     * @param intensity First histogram array.
     * @param values Second histogram array.
     */
    default void onHistogramReceived(float[] intensity, float[] values) {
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
