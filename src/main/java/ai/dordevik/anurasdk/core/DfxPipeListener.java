/*
 * Callbacks that a VideoPipe sends for histograms, chunk payloads, constraint status, DC values
 * and quality metrics. Every method is an empty default, so implementers override only what they
 * use.
 */
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.utils.DCResult;
import ai.dordevik.dfx.ChunkPayload;
import ai.dordevik.dfx.Collector;
import ai.dordevik.dfx.ConstraintResult;

import java.util.List;
import java.util.Map;

import org.opencv.core.Point;

/**
 * The interface used for Listeners of common messages from a VideoPipe Interface.
 */
public interface DfxPipeListener {
    default void onHistogramReceived(List<Point> pointList, float[] histArray) {
    }

    default void onChunkPayloadReceived(ChunkPayload chunkPayload, Collector collector) {
    }

    /**
     * Delivers an overall status together with a map of statuses keyed by name.
     */
    default void onConstraintReceived(ConstraintResult.ConstraintStatus status, Map<String, ConstraintResult.ConstraintStatus> map) {

    }

    default void onDCValuesReceived(DCResult dcResult) {

    }

    /**
     * qualityRating is the frame's optical quality rating.
     */
    default void onQualityMetrics(int qualityRating, List<Float> qualityMetrics, DCResult geometricFeatures) {

    }

    @Deprecated()
    default void onRegionsToDraw(List<List<Point>> regionsData) {

    }
}
