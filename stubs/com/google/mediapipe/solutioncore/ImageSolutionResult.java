// Stand-in for MediaPipe's image solution result base (com.google.mediapipe:solution-core, not served by
// Maven Central): the input image packet and the timestamp of the frame a result belongs to.
package com.google.mediapipe.solutioncore;

import android.graphics.Bitmap;

import com.google.mediapipe.framework.Packet;

public class ImageSolutionResult {
    protected Packet imagePacket;
    protected long timestamp;

    public long timestamp() {
        return timestamp;
    }

    public Bitmap inputBitmap() {
        return (Bitmap) imagePacket.getValue();
    }
}
