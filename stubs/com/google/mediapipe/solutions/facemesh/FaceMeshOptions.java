// Stand-in for MediaPipe's face mesh options (com.google.mediapipe:solution-facemesh, not served by
// Maven Central). The stand-in graph (FaceLandmarkGraph) gives 468 landmarks with no confidence figures, so the
// refinement and tracking-confidence settings are taken and have no effect.
package com.google.mediapipe.solutions.facemesh;

public class FaceMeshOptions {
    private final boolean staticImageMode;
    private final int maxNumFaces;
    private final boolean runOnGpu;

    private FaceMeshOptions(Builder builder) {
        staticImageMode = builder.staticImageMode;
        maxNumFaces = builder.maxNumFaces;
        runOnGpu = builder.runOnGpu;
    }

    public boolean staticImageMode() {
        return staticImageMode;
    }

    public int maxNumFaces() {
        return maxNumFaces;
    }

    public boolean runOnGpu() {
        return runOnGpu;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean staticImageMode;
        private int maxNumFaces = 1;
        private boolean runOnGpu = true;

        public Builder setStaticImageMode(boolean value) {
            staticImageMode = value;
            return this;
        }

        public Builder setMaxNumFaces(int value) {
            maxNumFaces = value;
            return this;
        }

        public Builder setMinTrackingConfidence(float value) {
            return this;
        }

        public Builder setRefineLandmarks(boolean value) {
            return this;
        }

        public Builder setRunOnGpu(boolean value) {
            runOnGpu = value;
            return this;
        }

        public FaceMeshOptions build() {
            return new FaceMeshOptions(this);
        }
    }
}
