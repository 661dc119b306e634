/*
 * Callbacks that a CloudAnalyzer sends. Every method has an empty default, so a listener overrides
 * only the ones it needs.
 */
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.core.result.MeasurementResults;
import ai.dordevik.anurasdk.error.AnuraError;

/**
 * The interface used for Listeners of CloudAnalyzer messages.
 */
public interface CloudAnalyzerListener {
    default void onStartAnalyzing() {
    }

    default void onError(AnuraError error) {
    }

    default void onFinishAnalyzing() {
    }

    default void onResult(MeasurementResults results, int numberOfResults) {

    }

    default void onMeasurementCreated(String measurementID) {

    }

    /**
     * Older result forms kept alongside onResult(MeasurementResults, int).
     */
    @Deprecated(since = "2.4.0", forRemoval = true)
    default void onResult(AnalyzerResult result) {
    }

    @Deprecated(since = "2.4.0", forRemoval = true)
    default void onResult(AnalyzerResult2 result) {

    }
}
