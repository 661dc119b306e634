/*
 * Keeps a fixed set of reusable video frames so that new frames are not allocated for each
 * capture. The first requestEmptyFrame call allocates maxFrameCount frames sized from the
 * requested format. Each later request moves one frame from the free queue to the used queue, or
 * returns null when the free queue is empty. flushUnusedFrames cleans used frames whose retain
 * count has fallen to zero or below and returns them to the free queue. Request, flush and recycle
 * are synchronized on the pool.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.utils.AnuLogUtil;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoFramePool implements AutoCloseable {

    private static final String TAG = VideoFramePool.class.getSimpleName();

    private final int maxFrameCount;
    private ConcurrentLinkedQueue<AnuraVideoFrame> framePool;
    private ConcurrentLinkedQueue<AnuraVideoFrame> usedFramePool;

    /**
     * Stays false until the first request, so no frame memory is allocated before a format is
     * known.
     */
    private boolean poolInitalized;

    public VideoFramePool(int maxFrameCount, int numFrameAlloc) {
        this.maxFrameCount = maxFrameCount;
        framePool = new ConcurrentLinkedQueue<>();
        usedFramePool = new ConcurrentLinkedQueue<>();
        this.poolInitalized = false;
    }

    @Override
    public void close() {
        for (AnuraVideoFrame frame : framePool) {
            frame.cleanup(true);
        }
        framePool.clear();
    }

    public synchronized void flushUnusedFrames() {
        Iterator<AnuraVideoFrame> iterator = usedFramePool.iterator();
        while (iterator.hasNext())  {
            AnuraVideoFrame frame = iterator.next();
            // A frame is recycled only once every retain has been matched by a release; a frame
            // still retained stays in the used queue until a later flush.
            if (frame.retainCount() <= 0) {
                recycleFrame(frame);
                iterator.remove();
            }
        }
    }

    public synchronized void recycleFrame(AnuraVideoFrame frame) {
        frame.cleanup(false);
        framePool.offer(frame);
    }

    @SuppressWarnings("SameParameterValue")
    public synchronized AnuraVideoFrame requestEmptyFrame(VideoFormat videoFormat) {
        // The whole pool is allocated on the first request
        if (!this.poolInitalized) {
            for (int i = 0; i < maxFrameCount; i++) {
                AnuLogUtil.d(TAG, "New frame is created: " + videoFormat + i);
                framePool.offer(new AnuraVideoFrameImpl(videoFormat, ByteBuffer.allocate(videoFormat.getSize()), 0L));
            }
            this.poolInitalized = true;
        }

        // Stays null when the pool is exhausted, so callers must handle a null frame.
        AnuraVideoFrame frame = null;
        if (!framePool.isEmpty()) {
            frame = framePool.poll();
            usedFramePool.offer(frame);
        }else {
            AnuLogUtil.e(TAG, "No more frame is created for: " + videoFormat);
        }

        return frame;
    }

}
