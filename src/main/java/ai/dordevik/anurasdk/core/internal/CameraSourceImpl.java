package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.camera.CameraAdapter;
import ai.dordevik.anurasdk.camera.CameraAdapterListener;
import ai.dordevik.anurasdk.config.Configuration;
import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.VideoPipe;
import ai.dordevik.anurasdk.core.VideoSink;
import ai.dordevik.anurasdk.core.VideoSourceListener;
import ai.dordevik.anurasdk.core.internal.states.VideoSessionState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.utils.AnuLogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Anura videoSource wrapper for camera adapter
 * @hide
 */
public class CameraSourceImpl extends VideoSourceImpl implements CameraAdapterListener {

    /**
     * Couples a CameraAdapter to the video source pipeline and copies each captured image into a
     * pooled frame.
     */
    private static final String TAG = "CameraSourceImpl";

    /**
     * Keeps the object needed to interact with platform dependencies to grab the camera signal
     */
    private CameraAdapter cameraAdapter;
    /**
     * Listener to be called when a source offers an event.
     */
    private VideoSourceListener listener;

    /**
     * Holds the reference to the result of the opening action of the CameraAdapter
     */
    private AnuraError.Core cameraAdapterOpenStatus;

    /**
     *
     * @param vsId video source ID
     * @param core host Core
     * @param anuraFormat format needed by the anura pipeline
     * @param cameraAdapter the camera adapter that this source owns
     * @param listener alerts about events that may need to impact in client application
     */
    public CameraSourceImpl(String vsId, Core core,
            VideoFormat anuraFormat, CameraAdapter cameraAdapter,
            VideoSourceListener listener) {
        super(vsId, core, anuraFormat);
        this.cameraAdapter = cameraAdapter;
        this.listener = listener;
        // If opening fails, the status is kept so that connect() returns it, and the adapter is
        // dropped. After that, close() and the session calls skip the adapter.
        cameraAdapterOpenStatus = (AnuraError.Core) cameraAdapter.open(getFormat(), this);
        if (cameraAdapterOpenStatus != AnuraError.Core.OK) {
            AnuLogUtil.e(TAG, "Camera adapter can NOT be opened!");
            listener.onError(cameraAdapterOpenStatus);
            this.cameraAdapter = null;
        }
    }

    @Override
    public void close() throws IOException {
        if (cameraAdapter != null) cameraAdapter.close();
        super.close();
    }

    @Override
    public AnuraError connect(VideoSink sink) {
        AnuLogUtil.d(TAG, "connect VideoSink: openStatus:" + cameraAdapterOpenStatus);
        if (cameraAdapterOpenStatus == AnuraError.Core.OK) {
            return super.connect(sink);
        }
        return cameraAdapterOpenStatus;
    }

    @Override
    public void onFrameRateEvent(float fps) {
    }

    @Override
    public void onStateChange(int state) {
        AnuLogUtil.d(TAG, "Camera Adapter State: " + state);
        if (state == CameraAdapter.ERROR_STATE) {
            AnuLogUtil.e(TAG, "Camera Adapter in ERROR_STATE: Closing.");
            listener.onError(AnuraError.Core.CAMERA_NOT_SUPPORTED);
        }
    }

    @Override
    public void onVideoFrameCaptured(ByteBuffer imageBuffer, int width, int height, long timeStampNs) {
        if (imageBuffer == null || state != VideoSessionState.SESSION_ACTIVE) {
            // The adapter's current image must be closed on every path, or the camera stops
            // delivering new images.
            cameraAdapter.getCurrentImage().close();
            return;
        }

        // The size is taken from the backing array's length, not from remaining(), so imageBuffer
        // must be heap-backed.
        format.setSize(imageBuffer.array().length);
        // Look for an available Anura Frame
        AnuraVideoFrame anuraFrame = core.requestEmptyFrame(format);

        if (null == anuraFrame) {
            // No frame is available, so the frame is dropped and idle pool frames are released to
            // make room for later captures.
            core.flushUnusedFrames();
            cameraAdapter.getCurrentImage().close();
            return;
        }
        anuraFrame.setPixelData(imageBuffer);
        anuraFrame.setTimestamp(timeStampNs);
        VideoFormat vf = anuraFrame.getVideoFormat();
        vf.setWidth(width);
        vf.setHeight(height);
        anuraFrame.setISO(cameraAdapter.getISO());

        // The pixels have already been copied into the pooled frame, so the camera image can be
        // handed back before the frame is processed downstream.
        cameraAdapter.getCurrentImage().close();

        handler.post(() -> {
            notifyFrameAvailable(anuraFrame);
            // Drops the reference taken when the frame was requested, after notifyFrameAvailable
            // has passed it to the sinks.
            anuraFrame.release();
        });
    }

    @Override
    public void sessionStarted(String invokerInfo) {
        // If the camera was not opened or fails to start, the session is not marked as started,
        // so captured frames keep being discarded.
        if (cameraAdapter == null || cameraAdapter.start() != AnuraError.Core.OK) {
            return;
        }
        super.sessionStarted(invokerInfo);
    }

    @Override
    public void sessionStopped(String invokerInfo, boolean forced) {
        if (cameraAdapter != null) cameraAdapter.stop();
        super.sessionStopped(invokerInfo, forced);
    }

    @Override
    public AnuraError connect(VideoPipe pipe)
    {
        AnuLogUtil.d(TAG, "connect VideoPipe: openStatus:" + cameraAdapterOpenStatus);
        if (cameraAdapterOpenStatus == AnuraError.Core.OK) {
            return super.connect(pipe);
        }
        return cameraAdapterOpenStatus;
    }

    @Override
    public Configuration getConfiguration() {
        return null;
    }
}
