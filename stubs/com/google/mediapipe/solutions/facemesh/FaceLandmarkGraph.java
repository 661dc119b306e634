// Stand-in for MediaPipe's face landmark graph and its model (face_landmark_front, not to be had here).
// No model can run, so a face is taken to be the bright region of the picture: pixels of luma above
// BRIGHT_LUMA, at least MIN_FACE_FRACTION of the picture. A fixed template of 468 landmarks is placed
// in that region's bounding box: the face oval, eyes, brows, nose and lips at their MediaPipe mesh
// indices, the other indices spread over the inside of the oval. A dark picture has no face.
package com.google.mediapipe.solutions.facemesh;

import android.graphics.Bitmap;

import com.google.mediapipe.formats.proto.LandmarkProto.NormalizedLandmark;
import com.google.mediapipe.formats.proto.LandmarkProto.NormalizedLandmarkList;

import java.util.ArrayList;
import java.util.List;

public class FaceLandmarkGraph {
    private static final int NUM_LANDMARKS = 468;
    private static final int BRIGHT_LUMA = 100;
    private static final float MIN_FACE_FRACTION = 0.02f;
    /** The face oval, clockwise from the top of the forehead, spaced evenly on the template's ellipse. */
    private static final int[] FACE_OVAL = {10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288,
        397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21,
        54, 103, 67, 109};
    /** Inner features: mesh index, then x and y as fractions of the face box (x to the right, y down). */
    private static final float[][] FEATURES = {
        {33, .22f, .40f}, {133, .42f, .40f}, {159, .32f, .37f}, {145, .32f, .43f},
        {362, .58f, .40f}, {263, .78f, .40f}, {386, .68f, .37f}, {374, .68f, .43f},
        {70, .20f, .31f}, {105, .31f, .29f}, {107, .43f, .31f}, {336, .57f, .31f}, {334, .69f, .29f},
        {300, .80f, .31f}, {168, .50f, .40f}, {6, .50f, .45f}, {197, .50f, .50f}, {4, .50f, .60f},
        {1, .50f, .62f}, {2, .50f, .66f}, {61, .36f, .76f}, {291, .64f, .76f}, {0, .50f, .72f},
        {13, .50f, .75f}, {14, .50f, .78f}, {17, .50f, .82f}};
    private static final float[][] TEMPLATE = buildTemplate();

    private final int numFaces;

    public FaceLandmarkGraph(int numFaces) {
        this.numFaces = numFaces;
    }

    private static float[][] buildTemplate() {
        float[][] points = new float[NUM_LANDMARKS][];
        for (int i = 0; i < NUM_LANDMARKS; i++) {
            // a sunflower spiral fills the inside of the oval evenly
            double r = 0.85 * Math.sqrt((i + 0.5) / NUM_LANDMARKS);
            double a = i * 2.39996323;
            points[i] = new float[]{(float) (0.5 + 0.5 * r * Math.cos(a)), (float) (0.5 + 0.5 * r * Math.sin(a))};
        }
        for (int k = 0; k < FACE_OVAL.length; k++) {
            double a = 2 * Math.PI * k / FACE_OVAL.length;
            points[FACE_OVAL[k]] = new float[]{(float) (0.5 + 0.5 * Math.sin(a)), (float) (0.5 - 0.5 * Math.cos(a))};
        }
        for (float[] feature : FEATURES) {
            points[(int) feature[0]] = new float[]{feature[1], feature[2]};
        }
        return points;
    }

    /** Returns the landmark lists of the faces found, none or one. */
    public List<NormalizedLandmarkList> process(Bitmap image) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        int minX = w, minY = h, maxX = -1, maxY = -1, bright = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int c = pixels[y * w + x];
                final int luma = (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
                if (luma > BRIGHT_LUMA) {
                    bright++;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        final List<NormalizedLandmarkList> faces = new ArrayList<>();
        // Any numFaces of one or more gives at most one face here, where MediaPipe gives up to
        // that many.
        if (numFaces < 1 || bright < MIN_FACE_FRACTION * w * h) {
            return faces;
        }
        final NormalizedLandmarkList.Builder face = NormalizedLandmarkList.newBuilder();
        for (float[] p : TEMPLATE) {
            face.addLandmark(NormalizedLandmark.newBuilder()
                .setX((minX + p[0] * (maxX - minX + 1)) / w)
                .setY((minY + p[1] * (maxY - minY + 1)) / h)
                .build());
        }
        faces.add(face.build());
        return faces;
    }
}
