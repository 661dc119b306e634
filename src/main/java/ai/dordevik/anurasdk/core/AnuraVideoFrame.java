/*
 * Contract for one video frame as it moves through the pipeline. A frame carries an OpenCV Mat or
 * a raw pixel buffer, optional IR pixels with their own timestamp, and detected faces keyed by
 * string for both the visible and IR images. It also holds rotation, ISO, frame number and frame
 * rate.
 */
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.dfx.Face;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;

public interface AnuraVideoFrame {
    Map<String, Face> getFaces();

    Map<String, Face> getIrFaces();

    Mat getCvImage();

    void addFace(String id, Face face);

    void addIrFace(String id, Face face);

    void setISO(int iso);

    int retain();

    int release();

    void cleanup(boolean discarded);

    long getTimestamp();

    /**
     * The timestamp, image and pixel-buffer setters report failure through an AnuraError, while
     * the rotation, ISO, frame and IR pixel setters return nothing.
     */
    AnuraError setTimestamp(long nanos);

    AnuraError setCvImage(Mat image);

    void setRotationXYZ(float rx, float ry, float rz);

    List<Float> getRotationXYZ();

    byte[] getPixelData();

    AnuraError setPixelData(ByteBuffer pixelBuffer);

    ByteBuffer getPixelBuffer();

    byte[] getIrPixelData();

   void setIrPixelData(byte[]  buf);

    AnuraError setIrTimestamp(long nanos);

    long getIrTimestamp();

    VideoFormat getVideoFormat();

    long getFrameNumber();

    float getFrameRate();

    void setFrameNumber(long n);

    void setFrameRate(float rate);

    int getISO();

    int retainCount();
}
