/*
 * Holds face mesh landmark lists together with the source image packet and timestamp kept in the
 * ImageSolutionResult base; instances are made within this package, normally through builder().
 */
package ai.dordevik.anurasdk.face.mediapipe.solutions;

import com.google.common.collect.ImmutableList;
import com.google.mediapipe.formats.proto.LandmarkProto;
import com.google.mediapipe.framework.Packet;
import com.google.mediapipe.solutioncore.ImageSolutionResult;

import java.util.List;

public class FaceMeshResult extends ImageSolutionResult {
    private final ImmutableList<LandmarkProto.NormalizedLandmarkList> faceLandmarks;

    /**
     * The timestamp and imagePacket fields belong to the base class and are assigned here
     * directly.
     */
    FaceMeshResult(ImmutableList<LandmarkProto.NormalizedLandmarkList> landmarks, Packet imagePacket, long timestamp) {
        this.faceLandmarks = landmarks;
        this.timestamp = timestamp;
        this.imagePacket = imagePacket;
    }

    public static FaceMeshResult.Builder builder() {
        return new AutoBuilder_FaceMeshResult_Builder();
    }

    public ImmutableList<LandmarkProto.NormalizedLandmarkList> multiFaceLandmarks() {
        return this.faceLandmarks;
    }


    /**
     * Its abstract methods are package-private, so only code in this package can fill in and build
     * a result.
     */
    public abstract static class Builder {
        abstract FaceMeshResult.Builder setMultiFaceLandmarks(List<LandmarkProto.NormalizedLandmarkList> multiFaceLandmarks);

        abstract FaceMeshResult.Builder setImagePacket(Packet imagePacket);

        abstract FaceMeshResult.Builder setTimestamp(long timestamp);

        abstract FaceMeshResult build();
    }
}
