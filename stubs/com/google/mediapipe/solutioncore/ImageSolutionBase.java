// Stand-in for MediaPipe's image solution base (com.google.mediapipe:solution-core, not served by Maven
// Central). The real one runs a native calculator graph with a TFLite model; this one runs the only graph
// the SDK loads, the face landmark graph, as FaceLandmarkGraph on the CPU. Sent images are processed in
// order on the solution's own thread, and each run's output packets (image, landmark lists) go to the
// OutputHandler there.
package com.google.mediapipe.solutioncore;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.Packet;
import com.google.mediapipe.solutions.facemesh.FaceLandmarkGraph;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageSolutionBase {
    private ExecutorService graphThread;
    private OutputHandler<?> outputHandler;
    private FaceLandmarkGraph graph;

    protected void initialize(Context context, String binaryGraphPath, int numFaces, OutputHandler<?> outputHandler) {
        if (!binaryGraphPath.startsWith("face_landmark_front")) {
            throw new IllegalArgumentException("No such graph: " + binaryGraphPath);
        }
        this.graph = new FaceLandmarkGraph(numFaces);
        this.outputHandler = outputHandler;
        this.graphThread = Executors.newSingleThreadExecutor(r -> {
            final Thread thread = new Thread(r, "mediapipe_graph");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void send(Bitmap inputBitmap, long timestamp) {
        // The graph keeps its own copy: the caller reuses its bitmap for the next frame.
        final Bitmap image = inputBitmap.copy(Bitmap.Config.ARGB_8888, false);
        graphThread.execute(() -> outputHandler.run(Arrays.asList(
            Packet.create(image, timestamp), Packet.create(graph.process(image), timestamp))));
    }

    public void close() {
        graphThread.shutdownNow();
    }
}
