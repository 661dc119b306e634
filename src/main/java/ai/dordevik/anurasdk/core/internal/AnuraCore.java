/*
 * Central service object for the SDK. It loads the native libraries when the class is first used,
 * and it hands out background threads and their Handlers, each created on the first request. It
 * also keeps video frame pools, one per VideoFormat for normal frames and a separate set for
 * buffer frames. The request methods create a pool the first time a format is seen and stamp each
 * frame with the current rotation. The recycle methods return a frame to the pool for its format
 * and throw if that format has no pool. close() quits the threads one by one, closes every pool
 * and clears the context.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.error.AnuraRuntimeError;
import ai.dordevik.anurasdk.utils.AnuLogUtil;
import ai.dordevik.dfx.DFXFactory;
import ai.dordevik.dfx.extras.DFXExtras;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AnuraCore implements Core {

    private static final String TAG = "AnuraCore";
    /**
     * Every pool created here gets these as its two constructor arguments, whether it is a normal
     * pool or a buffer pool.
     */
    private static final int MAX_FRAME_COUNT = 45;
    private static final int NUM_FRAME_ALLOC = 10;

    /**
     * requestEmptyFrame increments this before it asks the pool for a frame, so the first frame is
     * numbered 1; close() resets it so numbering starts again.
     */
    private AtomicInteger frameNumber = new AtomicInteger(0);

    /**
     * Keyed by VideoFormat, so frames are matched to a pool by the format's equality. The
     * synchronized requestEmptyFrame and recycleFrame read and change this map, and so does the
     * synchronized block in close().
     */
    private Map<VideoFormat, VideoFramePool> framePools;

    /**
     * Kept apart from framePools so that buffer frames never take numbers from frameNumber.
     */
    private Map<VideoFormat, VideoFramePool> bufferFramePools;

    /**
     * Replaced on every createDFXFactory call. getDFXSdkID and getDFXVersion return empty strings
     * while it is null.
     */
    private DFXFactory dfxFactory;

    private Context context;

    private HandlerThread worker = null;
    private Handler workerHandler = null;
    private HandlerThread cameraThread = null;
    private Handler cameraHandler = null;
    private HandlerThread fileVideoWorker = null;
    private HandlerThread faceTrackerWorker = null;
    private HandlerThread dfxThread = null;
    private Handler dfxHandler = null;
    /**
     * Handler thread for networking operations
     */
    private HandlerThread networkThread = null;

    /**
     * Written only on the worker thread, by the task that setRotationXYZ posts. The request
     * methods read it on the caller's thread and copy it into each frame.
     */
    private float rx;
    private float ry;
    private float rz;

    static {
        // Runs once, when the class is initialized, so the native DFX, DFX extras and OpenCV code
        // is loaded before any DFXFactory or Mat is created here.
        System.loadLibrary(DFXFactory.NATIVE_LIBRARY_NAME);
        System.loadLibrary(DFXExtras.NATIVE_LIBRARY_NAME);
        System.loadLibrary("opencv_java4");
    }

    /**
     * @param context android context
     */
    public AnuraCore(Context context) {
        this.context = context;
        this.framePools = new HashMap<>();
        this.bufferFramePools = new HashMap<>();
        // Nothing is started here; threads and handlers appear only when a getter first asks for
        // them.
        this.dfxFactory = null;
    }

    /**
     * This method is used to cleanup core resources.
     */
    @Override
    public void close() {
        AnuLogUtil.d(TAG,"----close---");
        // Numbering starts again at 1 for the first frame requested after close.
        frameNumber.set(0);
        //STEP #1: terminate worker
        try{
            if(worker != null){
                // quitSafely lets messages that are already due finish, and join then waits for
                // the thread to end. This happens before the pools are closed in the later step.
                worker.quitSafely();
                worker.join();
                worker = null;
            }
        } catch (InterruptedException e) {
            AnuLogUtil.e(TAG, e);
            AnuLogUtil.e(TAG, "Thread: " + worker.getName() + "on error: " + e.getMessage());
        }
        //STEP #2: terminate faceTracker Thread
        try {
            if (faceTrackerWorker != null){
                faceTrackerWorker.quitSafely();
                faceTrackerWorker.join();
                faceTrackerWorker = null;
            }
        } catch (InterruptedException e) {
            AnuLogUtil.e(TAG, e);
            AnuLogUtil.e(TAG, "Thread: " + faceTrackerWorker.getName() + "on error: " + e.getMessage());
        }
        //STEP #3: close network handler thread
        try {
            if(networkThread != null){
                networkThread.quitSafely();
                networkThread.join();
                networkThread = null;
            }
        } catch (InterruptedException e) {
            AnuLogUtil.e(TAG, e);
            AnuLogUtil.e(TAG, "Thread: " + networkThread.getName() + "on error: " + e.getMessage());
        }
        //STEP #4: close file video handler thread
        try {
            if(fileVideoWorker != null){
                fileVideoWorker.quitSafely();
                fileVideoWorker.join();
                fileVideoWorker = null;
            }
        } catch (InterruptedException e) {
            AnuLogUtil.e(TAG, e);
            AnuLogUtil.e(TAG, "Thread: " + fileVideoWorker.getName() + "on error: " + e.getMessage());
        }
        //STEP #5: terminate dfx thread
        try {
            if(dfxThread != null){
                dfxThread.quitSafely();
                dfxThread.join();
                dfxThread = null;
            }
        } catch (InterruptedException e) {
            AnuLogUtil.e(TAG, e);
            AnuLogUtil.e(TAG, "Thread: " + dfxThread.getName() + "on error: " + e.getMessage());
        }
        //STEP #6: Empty pool
        synchronized (this) {
            // Closed pools stay in their maps, so a later request for the same format gets the
            // same pool object back.
            for (VideoFramePool pool : framePools.values()) {
                pool.close();
            }
            for (VideoFramePool pool : bufferFramePools.values()) {
                pool.close();
            }
        }
        //STEP #7 Flush handlers (each is created only on its first request). The worker and dfx
        // handlers are dropped with their quit threads, so a later request gets a new thread's.
        if (workerHandler != null) workerHandler.removeCallbacksAndMessages(null);
        // The camera thread is not quit in close(), so cameraHandler is flushed but kept, and its
        // looper stays alive.
        if (cameraHandler != null) cameraHandler.removeCallbacksAndMessages(null);
        if (dfxHandler != null) dfxHandler.removeCallbacksAndMessages(null);
        workerHandler = null;
        dfxHandler = null;

        // After this, getContext returns null, and getMainHandler needs a context to reach the
        // main looper.
        this.context = null;
        AnuLogUtil.d(TAG,"----close finish---");
    }

    @Override
    public DFXFactory createDFXFactory(String studyFileName, String modelId) {
        // The field is replaced before initialization. On failure null is returned, but the field
        // keeps the uninitialized factory, and the version and ID getters still query it.
        dfxFactory = new DFXFactory();
        if (!dfxFactory.initializeStudyFromFile(studyFileName)) {
            AnuLogUtil.d(TAG, "DFX factory is not initialized with file: " + studyFileName);
            return null;
        }
        // A null modelId skips setMode, so the factory keeps whatever mode the study set.
        if (modelId != null) {
            if(!dfxFactory.setMode(modelId)) {
                AnuLogUtil.d(TAG, "DFX factory mode is not changed to : " + modelId);
                return null;
            }
        }
        return dfxFactory;
    }

    @Override
    public void flushUnusedFrames() {
        // Only normal frame pools are flushed, not buffer pools. CameraSourceImpl calls this when
        // requestEmptyFrame returns null.
        for (VideoFramePool pool : framePools.values()) {
            pool.flushUnusedFrames();
        }
    }

    @Override
    public Handler getCameraWorker() {
        if (cameraThread == null) {
            // Priority -8 is the most favoured of the threads here; the worker uses -7 and the
            // others use the default.
            cameraThread = new HandlerThread("Anura_Camera_Worker", -8);
            cameraThread.start();
        }

        // The Handler is cached, so every caller gets the same one and close() can flush it.
        if (cameraHandler == null) {
            cameraHandler = new Handler(cameraThread.getLooper());
        }

        return cameraHandler;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getDFXSdkID() {
        String sdkId = "";
        if (dfxFactory != null) {
            sdkId = dfxFactory.getSdkID();
        }
        return sdkId;
    }

    @Override
    public String getDFXVersion() {
        String version = "";
        if (dfxFactory != null) {
            version = dfxFactory.getVersion();
        }
        return version;
    }

    @Override
    public Handler getDfxHandler() {
        if (dfxThread == null) {
            dfxThread = new HandlerThread("Anura_DfxWorker");
            dfxThread.start();
        }

        if (dfxHandler == null) {
            dfxHandler = new Handler(dfxThread.getLooper());
        }

        return dfxHandler;
    }

    @Override
    public Handler getFaceTrackerHandler() {
        if (faceTrackerWorker == null) {
            faceTrackerWorker = new HandlerThread("Anura_Face_Tracker_Worker");
            faceTrackerWorker.start();
        }
        // A new Handler is returned on each call, all on one shared thread, so none of them are
        // flushed in close(); only quitting the thread drops their pending messages.
        return new Handler(faceTrackerWorker.getLooper());
    }

    @Override
    public Handler getFileVideoSourceHandler() {
        if (fileVideoWorker == null) {
            fileVideoWorker = new HandlerThread("Anura_File_Video_Worker");
            fileVideoWorker.start();
        }

        return new Handler(fileVideoWorker.getLooper());
    }

    @Override
    public Handler getMainHandler() {
        return new Handler(context.getMainLooper());
    }

    @Override
    public Handler getNetworkHandler() {
        if (networkThread == null) {
            networkThread = new HandlerThread("Anura_network_thread");
            networkThread.start();
        }
        return new Handler(networkThread.getLooper());
    }

    @Override
    public String getCoreSdkVersion() {
        return "2.4.8.304";
    }

    @Override
    public Handler getWorkerHandler() {
        // Starts the worker thread if it is missing. A handler is then built for it once and
        // reused until close() drops it.
        if (worker == null) {
            getWorkerThread();
        }
        if (workerHandler == null) {
            workerHandler = new Handler(worker.getLooper());
        }
        return workerHandler;
    }

    @Override
    public HandlerThread getWorkerThread() {
        if (worker == null) {
            worker = new HandlerThread("Anura_Worker", -7);
            worker.start();
        }
        return worker;
    }

    @Override
    public AnuraError recycleBufferFrame(AnuraVideoFrame frame) {
        AnuraError error = AnuraError.Core.OK;
        VideoFormat format = frame.getVideoFormat();
        // A frame whose format has no buffer pool throws AnuraRuntimeError. For example, a frame
        // taken from requestEmptyFrame for a format that was never asked for as a buffer frame.
        if (bufferFramePools.containsKey(format)) {
            VideoFramePool bufferPool = bufferFramePools.get(format);
            bufferPool.recycleFrame(frame);
        } else {
            throw new AnuraRuntimeError();
        }
        return error;
    }

    @Override
    public synchronized AnuraError recycleFrame(AnuraVideoFrame frame) {
        AnuraError error = AnuraError.Core.OK;

        VideoFormat format = frame.getVideoFormat();
        // Synchronized on this, as requestEmptyFrame is, so recycling and requesting normal frames
        // never overlap.
        if (framePools.containsKey(format)) {
            VideoFramePool pool = framePools.get(format);
            pool.recycleFrame(frame);
        } else {
            throw new AnuraRuntimeError();
        }
        return error;
    }

    @Override
    public AnuraVideoFrame requestBufferFrame(VideoFormat format) {
        VideoFramePool bufferPool;

        if (bufferFramePools.containsKey(format)) {
            bufferPool = bufferFramePools.get(format);
        } else {
            bufferPool = new VideoFramePool(MAX_FRAME_COUNT, NUM_FRAME_ALLOC);
            bufferFramePools.put(format, bufferPool);
        }
        // Buffer frames get no frame number and do not advance frameNumber.
        AnuraVideoFrame frame = bufferPool.requestEmptyFrame(format);
        // Null means the buffer pool is exhausted, as in requestEmptyFrame.
        if (frame == null) {
            return null;
        }

        frame.setRotationXYZ(rx, ry, rz);
        return frame;
    }

    @Override
    public synchronized AnuraVideoFrame requestEmptyFrame(VideoFormat format) {
        // The counter moves on even when the pool then returns null, so numbers can skip. If
        // frames 1 and 2 are delivered and the third request returns null, the next frame gets 4.
        int frameNum = frameNumber.incrementAndGet();

        VideoFramePool pool;
        if (framePools.containsKey(format)) {
            pool = framePools.get(format);
        } else {
            pool = new VideoFramePool(MAX_FRAME_COUNT, NUM_FRAME_ALLOC);
            framePools.put(format, pool);
        }
        AnuraVideoFrame frame = pool.requestEmptyFrame(format);
        if (frame == null) {
            return null;
        }
        frame.setFrameNumber(frameNum);

        frame.setRotationXYZ(rx, ry, rz);

        return frame;
    }

    @Override
    public void setRotationXYZ(float x, float y, float z) {
        Handler h = getWorkerHandler();
        // The values change only when the worker runs this task. Frames requested before then
        // still carry the old rotation. The call also starts the worker thread if needed.
        h.post(() -> {
            rx = x;
            ry = y;
            rz = z;
        });
    }

    @Override
    public DFXFactory createDFXFactory(byte[] studyFileBytes, String modelId) {
        // As in the file-based overload, the stored factory is replaced even when initialization
        // or setMode fails and null is returned.
        dfxFactory = new DFXFactory();
        if (!dfxFactory.initializeStudy(studyFileBytes)) {
            AnuLogUtil.d(TAG, "DFX factory is not initialized with studyFileByte: "
                    + studyFileBytes);
            return null;
        }
        if (modelId != null) {
            if(!dfxFactory.setMode(modelId)) {
                AnuLogUtil.d(TAG, "DFX factory mode is not changed to : " + modelId);
                return null;
            }
        }
        return dfxFactory;
    }
}
