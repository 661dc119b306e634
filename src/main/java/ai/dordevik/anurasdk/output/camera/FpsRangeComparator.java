/*
 * Sorts fps ranges with the higher upper bound first, so (30, 60) comes before (15, 30); lower
 * bounds are ignored, so equal uppers tie.
 */
package ai.dordevik.anurasdk.output.camera;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * 按FPS范围上限从大到小比较
 */
public final class FpsRangeComparator implements Comparator<CameraFpsRange> {
    @Override
    public final int compare(CameraFpsRange first, CameraFpsRange second) {
        return  ComparisonsKt.compareValues(second.getUpper(), first.getUpper());
    }
}
