// Stand-in for MediaPipe's landmark protobuf messages (com.google.mediapipe:solution-core, not served by
// Maven Central): plain value classes with the protobuf accessors and builders that the face mesh uses.
package com.google.mediapipe.formats.proto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LandmarkProto {
    private LandmarkProto() {
    }

    /** A landmark whose x and y are fractions of the image width and height. */
    public static final class NormalizedLandmark {
        /**
         * Unlike MediaPipe's message, which also carries z, visibility and presence, this one
         * holds only x and y.
         */
        private final float x;
        private final float y;

        private NormalizedLandmark(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private float x;
            private float y;

            public Builder setX(float x) {
                this.x = x;
                return this;
            }

            public Builder setY(float y) {
                this.y = y;
                return this;
            }

            public NormalizedLandmark build() {
                return new NormalizedLandmark(x, y);
            }
        }
    }

    /** The landmarks of one face, in mesh index order. */
    public static final class NormalizedLandmarkList {
        private final List<NormalizedLandmark> landmark;

        private NormalizedLandmarkList(List<NormalizedLandmark> landmark) {
            this.landmark = Collections.unmodifiableList(new ArrayList<>(landmark));
        }

        public List<NormalizedLandmark> getLandmarkList() {
            return landmark;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final List<NormalizedLandmark> landmark = new ArrayList<>();

            public Builder addLandmark(NormalizedLandmark value) {
                landmark.add(value);
                return this;
            }

            public NormalizedLandmarkList build() {
                return new NormalizedLandmarkList(landmark);
            }
        }
    }
}
