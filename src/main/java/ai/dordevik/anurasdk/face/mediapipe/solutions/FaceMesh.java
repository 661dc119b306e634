package ai.dordevik.anurasdk.face.mediapipe.solutions;

import android.content.Context;

import com.google.mediapipe.formats.proto.LandmarkProto.NormalizedLandmarkList;
import com.google.mediapipe.framework.Packet;
import com.google.mediapipe.solutioncore.ImageSolutionBase;
import com.google.mediapipe.solutioncore.OutputHandler;
import com.google.mediapipe.solutioncore.ResultListener;
import com.google.mediapipe.solutions.facemesh.FaceMeshOptions;

import java.util.List;

/**
 * MediaPipe face mesh solution: sent bitmaps run through the face landmark graph, and each frame's
 * {@link FaceMeshResult} reaches the result listener on the graph's own thread.
 */
public class FaceMesh extends ImageSolutionBase {
    /**
     * The graph is picked by runOnGpu; each must emit the image as output 0 and the landmarks as
     * output 1, matching the indexes below.
     */
    private static final String GPU_GRAPH_NAME = "face_landmark_front_gpu.binarypb";
    private static final String CPU_GRAPH_NAME = "face_landmark_front_cpu.binarypb";
    private static final int OUTPUT_IMAGE_INDEX = 0;
    private static final int OUTPUT_LANDMARKS_INDEX = 1;

    private final OutputHandler<FaceMeshResult> outputHandler;

    /**
     * The landmarks packet value is cast to a list unchecked; a graph emitting another type fails
     * in the converter.
     */
    @SuppressWarnings("unchecked")
    public FaceMesh(Context context, FaceMeshOptions options) {
        outputHandler = new OutputHandler<>();
        outputHandler.setOutputConverter(packets -> {
            final Packet imagePacket = packets.get(OUTPUT_IMAGE_INDEX);
            // In static image mode frames are unrelated, so results carry no timestamp.
            return FaceMeshResult.builder()
                .setMultiFaceLandmarks((List<NormalizedLandmarkList>) packets.get(OUTPUT_LANDMARKS_INDEX).getValue())
                .setImagePacket(imagePacket)
                .setTimestamp(options.staticImageMode() ? Long.MIN_VALUE : imagePacket.getTimestamp())
                .build();
        });
        // The converter is set before initialize, so the first packets the graph outputs are
        // already converted.
        initialize(context, options.runOnGpu() ? GPU_GRAPH_NAME : CPU_GRAPH_NAME, options.maxNumFaces(), outputHandler);
    }

    public void setResultListener(ResultListener<FaceMeshResult> listener) {
        outputHandler.setResultListener(listener);
    }
}
