/*
 * Holds one video frame as an array-backed ByteBuffer, plus an OpenCV Mat that setPixelData keeps
 * in step with it. Alongside the pixels it keeps faces, IR data, timestamps, a frame number,
 * rotation, frame rate, ISO and an optional DFX frame. A reference count starts at 1 and is
 * changed by retain and release. cleanup readies the frame for reuse by its pool.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.dfx.Face;
import ai.dordevik.dfx.Frame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class AnuraVideoFrameImpl implements AnuraVideoFrame {
    /**
     * Keyed by id, so adding a face with an existing id replaces the earlier one.
     */
    private final Map<String, Face> faces;

    private VideoFormat format;

    /**
     * It is keeping the image pixel data inside a ByteBuffer
     */
    private ByteBuffer pixelData;

    private Mat cvImage;
    /**
     * Timestamp of the pixel data, in nanoseconds.
     */
    private long timestamp_ns;
    private byte[] irPixelData;
    private long irTimestamp_ns;
    private final Map<String, Face> irFaces;
    private long frameNumber;
    /**
     * Closed and cleared by cleanup, so the frame owns the DFX frame once it is set.
     */
    private Frame dfxFrame;
    private float rx;
    private float ry;
    private float rz;
    /**
     * Starts at -1 meaning not set; cleanup does not reset it, so a reused frame keeps its last
     * rate.
     */
    private float frameRate;
    /**
     * Captured ISO
     */
    private int capturedISO;
    /**
     * Starts at 1 for the first holder. retain adds one, release subtracts one, and cleanup sets
     * it back to 1.
     */
    private AtomicInteger retainCount;
    private ReentrantLock lock;

    public AnuraVideoFrameImpl(VideoFormat videoFormat, ByteBuffer pixels, long timestamp) {
        // Cloned, so changing this frame's format, as CameraSourceImpl does with width and height,
        // never changes the caller's object.
        this.format = (VideoFormat) videoFormat.clone();
        // The buffer is kept, not copied. It must be array-backed, because getPixelData,
        // setCvImage and setPixelData use its array.
        this.pixelData = pixels;
        this.timestamp_ns = timestamp;
        // Mat takes rows then columns, so this creates a Mat of width rows by height columns with
        // four 8-bit channels. The pipeline's format carries the camera's landscape sensor size,
        // and the camera adapter turns each frame a quarter turn for a portrait screen, so this is
        // the shape of the frames delivered.
        this.cvImage = new Mat(videoFormat.getWidth(), videoFormat.getHeight(), CvType.CV_8UC4);
        this.faces = new HashMap<>();
        this.irFaces = new HashMap<>();
        this.frameRate = -1;
        this.capturedISO = 0;
        retainCount = new AtomicInteger(1);
        lock = new ReentrantLock();
    }

    @Override
    public void addFace(String id, Face newFace) {
        faces.put(id, newFace);
    }

    @Override
    public void addIrFace(String id, Face newFace) {
        irFaces.put(id, newFace);
    }

    @Override
    public void cleanup(boolean discarded) {
        // Only a frame the pool discards (VideoFramePool.close passes true) drops its IR data and
        // releases its native image memory; a recycled frame (false) keeps them for reuse. Faces,
        // timestamps and the DFX frame are cleared in both cases.
        if (discarded) {
            ((Buffer) pixelData).clear();
            irPixelData = null;
            cvImage.release();
        }

        faces.clear();
        irFaces.clear();
        timestamp_ns = 0;
        irTimestamp_ns = 0;
        frameNumber = 0;
        // A recycled frame starts with the same count of 1 as a newly built one.
        retainCount.set(1);

        ((Buffer) pixelData).rewind();

        if (dfxFrame != null) {
            dfxFrame.close();
            dfxFrame = null;
        }
    }

    @Override
    public Mat getCvImage() {
        return cvImage;
    }

    public Frame getDfxFrame() {
        return dfxFrame;
    }

    @Override
    public Map<String, Face> getFaces() {
        return faces;
    }

    @Override
    public long getFrameNumber() {
        return frameNumber;
    }

    @Override
    public float getFrameRate() {
        return frameRate;
    }

    @Override
    public int getISO() {
        return capturedISO;
    }

    @Override
    public Map<String, Face> getIrFaces() {
        return irFaces;
    }

    @Override
    public byte[] getIrPixelData() {
        return irPixelData;
    }

    @Override
    public long getIrTimestamp() {
        return irTimestamp_ns;
    }

    @Override
    public ByteBuffer getPixelBuffer() {
        return pixelData;
    }

    @Override
    public byte[] getPixelData() {
        // Returns the buffer's backing array itself, so writes to it change the frame's pixels.
        return pixelData.array();
    }

    @Override
    public List<Float> getRotationXYZ() {
        // Builds a new fixed-size list of three boxed values on each call.
        return Arrays.asList(rx, ry, rz);
    }

    @Override
    public long getTimestamp() {
        return timestamp_ns;
    }

    @Override
    public VideoFormat getVideoFormat() {
        return format;
    }

    @Override
    public int release() {
        // Returns the count after the decrement. A fresh frame goes from 1 to 0 after one release,
        // as when CameraSourceImpl releases a frame once it has notified the sinks.
        return retainCount.decrementAndGet();
    }

    @Override
    public int retain() {
        return retainCount.incrementAndGet();
    }

    @Override
    public int retainCount() {
        return retainCount.get();
    }

    @Override
    public AnuraError setCvImage(Mat image) {
        AnuraError error = AnuraError.Core.OK;
        this.cvImage = image;
        // Copies the new Mat's pixels into the buffer's backing array, so getPixelData matches the
        // image that replaced the old one.
        image.get(0, 0, pixelData.array());
        return error;
    }

    public void setDfxFrame(Frame dfxFrame) {
        this.dfxFrame = dfxFrame;
    }

    @Override
    public void setFrameNumber(long number) {
        frameNumber = number;
    }

    @Override
    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    @Override
    public void setISO(int frameISO) {
        // Negative values are stored as 0, so -1 becomes 0.
        this.capturedISO = frameISO >-1? frameISO : 0 ;
    }

    @Override
    public void setIrPixelData(byte[] pixelData) {
        this.irPixelData = pixelData;
    }

    @Override
    public AnuraError setIrTimestamp(long timeStamp) {
        AnuraError error = AnuraError.Core.OK;
        this.irTimestamp_ns = timeStamp;
        return error;
    }

    @Override
    public AnuraError setPixelData(ByteBuffer data) {
        AnuraError error = AnuraError.Core.OK;
        ((Buffer) data).rewind();
        ((Buffer) pixelData).rewind();
        // Copies the bytes between data's position and its limit, and leaves data's position at
        // the end. Both buffers are rewound first, so the copy runs from index 0 of each.
        pixelData.put(data);
        // Also copies data's whole backing array into the Mat from row 0, column 0. A 720 by 1280
        // four-channel Mat holds 720 × 1280 × 4 = 3,686,400 bytes.
        cvImage.put(0, 0, data.array());
        return error;
    }

    @Override
    public void setRotationXYZ(float x, float y, float z) {
        rx = x;
        ry = y;
        rz = z;
    }

    @Override
    public AnuraError setTimestamp(long timeStamp) {
        AnuraError error = AnuraError.Core.OK;
        timestamp_ns = timeStamp;
        return error;
    }

    @Override
    public String toString() {
        return "AnuraVideoFrame{" +
               "format=" + format +
               ", faces=" + faces +
               ", timestamp=" + timestamp_ns +
               '}';
    }
}
