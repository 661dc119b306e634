/*
 * Broadcasts each DFX pipe callback, with its arguments unchanged, to every listener in the
 * inherited listenerMap; the map's Integer values play no part here. Because the model implements
 * the same interface, it can stand wherever a single listener is expected, including for the
 * internal onDfxFrame callback.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.core.internal.listeners.ListenerModel;
import ai.dordevik.anurasdk.utils.DCResult;
import ai.dordevik.dfx.ChunkPayload;
import ai.dordevik.dfx.Collector;
import ai.dordevik.dfx.ConstraintResult;
import ai.dordevik.dfx.Frame;

import java.util.List;
import java.util.Map;

import org.opencv.core.Point;

public class DfxPipeListenerModel extends ListenerModel<DfxPipeListenerInternal> implements DfxPipeListenerInternal {
  @Override
  public void onChunkPayloadReceived(ChunkPayload chunkPayload, Collector collector) {
    // Listeners are called one after another in the map's iteration order on the caller's thread,
    // so an exception thrown by one skips the rest.
    for (Map.Entry<DfxPipeListenerInternal, Integer> entry : listenerMap.entrySet()) {
      entry.getKey().onChunkPayloadReceived(chunkPayload, collector);
    }
  }

  @Override
  public void onConstraintReceived(ConstraintResult.ConstraintStatus globalStatus, Map<String, ConstraintResult.ConstraintStatus> constraintResults) {
    for (Map.Entry<DfxPipeListenerInternal, Integer> entry : listenerMap.entrySet()) {
      entry.getKey().onConstraintReceived(globalStatus, constraintResults);
    }
  }

  @Override
  public void onDCValuesReceived(DCResult res) {
    for (Map.Entry<DfxPipeListenerInternal, Integer> entry : listenerMap.entrySet()) {
      entry.getKey().onDCValuesReceived(res);
    }
  }

  @Override
  public void onDfxFrame(Frame dfxFrame, Collector collector) {
    for (Map.Entry<DfxPipeListenerInternal, Integer> entry : listenerMap.entrySet()) {
      entry.getKey().onDfxFrame(dfxFrame, collector);
    }
  }

  @Override
  public void onHistogramReceived(List<Point> histogram, float[] histogramVoltages) {
    for (Map.Entry<DfxPipeListenerInternal, Integer> entry : listenerMap.entrySet()) {
      entry.getKey().onHistogramReceived(histogram, histogramVoltages);
    }
  }

  @Override
  public void onQualityMetrics(int qualityRating, List<Float> qualityMetrics, DCResult dcResult) {
    for (Map.Entry<DfxPipeListenerInternal, Integer> entry : listenerMap.entrySet()) {
      entry.getKey().onQualityMetrics(qualityRating, qualityMetrics, dcResult);
    }
  }

  @Override
  public void onRegionsToDraw(List<List<Point>> regionsToDraw) {
    for (Map.Entry<DfxPipeListenerInternal, Integer> entry : listenerMap.entrySet()) {
      entry.getKey().onRegionsToDraw(regionsToDraw);
    }
  }
}
