/*
 * Immutable pair of lower and upper frame rate bounds that compares by value, so two instances
 * with equal bounds are equal and hash alike, which makes it usable in sets, as a map key and when
 * sorting with FpsRangeComparator.
 */
package ai.dordevik.anurasdk.output.camera;

import androidx.annotation.NonNull;

public final class CameraFpsRange {
    public final int lower;

    public final int upper;

    public CameraFpsRange(int lower, int upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public final int getLower() {
        return this.lower;
    }

    public final int getUpper() {
        return this.upper;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof CameraFpsRange) {
                CameraFpsRange range = (CameraFpsRange) other;
                if (this.lower != range.lower) {
                    return false;
                }

                if (this.upper != range.upper) {
                    return false;
                }

                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Combines the bounds as lower * 31 + upper, so (15, 30) gives 15 * 31 + 30 = 495, keeping
        // the hash consistent with equals.
        return Integer.hashCode(this.lower) * 31 + Integer.hashCode(this.upper);
    }

    @NonNull
    @Override
    public final String toString() {
        // Produces text such as CameraFpsRange(lower=15, upper=30).
        StringBuilder sb = new StringBuilder();
        sb.append("CameraFpsRange").append("(");
        sb.append("lower=").append(this.lower).append(", ");
        sb.append("upper=").append(this.upper).append(")");
        return sb.toString();
    }
}
