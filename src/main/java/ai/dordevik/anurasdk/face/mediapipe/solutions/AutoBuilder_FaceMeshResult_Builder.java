/*
 * Collects face landmarks, an image packet and a timestamp through chained setters, then checks
 * that each was set before it constructs a FaceMeshResult.
 */
package ai.dordevik.anurasdk.face.mediapipe.solutions;

import com.google.common.collect.ImmutableList;
import com.google.mediapipe.formats.proto.LandmarkProto.NormalizedLandmarkList;
import com.google.mediapipe.framework.Packet;

import java.util.List;

class AutoBuilder_FaceMeshResult_Builder extends FaceMeshResult.Builder {
    private ImmutableList<NormalizedLandmarkList> multiFaceLandmarks;
    private Packet imagePacket;
    /**
     * Boxed so that null marks a timestamp that was never set; a primitive would default to zero
     * and pass the check in build.
     */
    private Long timestamp;

    @Override
    final FaceMeshResult.Builder setMultiFaceLandmarks(List<NormalizedLandmarkList> multiFaceLandmarks) {
        // Guava's copyOf rejects a null list or null elements, so bad landmark input fails here
        // rather than later.
        this.multiFaceLandmarks = ImmutableList.copyOf(multiFaceLandmarks);
        return this;
    }

    @Override
    final FaceMeshResult.Builder setImagePacket(Packet imagePacket) {
        if (imagePacket == null) {
            throw new NullPointerException("Null imagePacket");
        } else {
            this.imagePacket = imagePacket;
            return this;
        }
    }

    @Override
    final FaceMeshResult.Builder setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    @Override
    final FaceMeshResult build() {
        // Gathers every missing name before throwing, so one exception reports all gaps; with
        // nothing set the message reads "Missing required properties: multiFaceLandmarks
        // imagePacket timestamp".
        String missing = "";
        if (this.multiFaceLandmarks == null) {
            missing = missing + " multiFaceLandmarks";
        }

        if (this.imagePacket == null) {
            missing = missing + " imagePacket";
        }

        if (this.timestamp == null) {
            missing = missing + " timestamp";
        }

        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:" + missing);
        } else {
            return new FaceMeshResult(this.multiFaceLandmarks, this.imagePacket, this.timestamp);
        }
    }
}
