package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.core.internal.AnuraCore;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.dfx.DFXFactory;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Core is the top-level requirement for a DfxPipeline.
 * This object is used for communication between all elements of the pipeline, manages the frame buffers
 * and supplies common handlers for them.
 */
public interface Core extends AutoCloseable {
    /**
     * Core is AutoCloseable; close it when the pipeline is finished so its handler threads and
     * frame pools are freed.
     */
    static Core createAnuraCore(Context context) {
        return new AnuraCore(context);
    }

    Context getContext();

    /**
     * Two factory forms: one built from an SDK id and token, one from a public key and a database
     * path.
     */
    DFXFactory createDFXFactory(String dfxSdkId, String dfxToken);

    DFXFactory createDFXFactory(byte[] publicKey, String databasePath);

    Handler getMainHandler();

    Handler getWorkerHandler();

    Handler getCameraWorker();

    Handler getDfxHandler();

    Handler getNetworkHandler();

    Handler getFileVideoSourceHandler();

    Handler getFaceTrackerHandler();

    HandlerThread getWorkerThread();

    /**
     * Frames from requestEmptyFrame go back through recycleFrame and buffer frames through
     * recycleBufferFrame; mixing the two pools is not supported by these paired methods.
     */
    AnuraVideoFrame requestEmptyFrame(VideoFormat videoFormat);

    AnuraError recycleFrame(AnuraVideoFrame videoFrame);

    /**
     * Drops pooled frames that are not currently in use.
     */
    void flushUnusedFrames();

    AnuraVideoFrame requestBufferFrame(VideoFormat format);

    AnuraError recycleBufferFrame(AnuraVideoFrame frame);

    String getDFXSdkID();

    String getCoreSdkVersion();

    String getDFXVersion();

    void setRotationXYZ(float x, float y, float z);
}
