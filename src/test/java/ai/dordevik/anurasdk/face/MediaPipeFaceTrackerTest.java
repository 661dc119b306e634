/*
 * Drives MediaPipeFaceTracker with RGBA frames whose pixel copy can be held back by a latch. It
 * checks that a frame queued before a frame of another size is still tracked, and that close waits
 * for a copy under way. Each test replaces the default uncaught exception handler before building
 * the tracker, so a failure on a thread with no handler of its own is recorded, and the old
 * handler is put back afterwards. OpenCV's native library is loaded once for the class.
 */
package ai.dordevik.anurasdk.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.internal.AnuraVideoFrameImpl;
import ai.dordevik.dfx.Face;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Frames through MediaPipeFaceTracker: each queued frame copy reaches the face mesh whole. */
@RunWith(RobolectricTestRunner.class)
public class MediaPipeFaceTrackerTest {
    private static final String[] TYPES = {"translation", "rotation"};

    /**
     * Counts down on each onFaceDetected call; the size-change test waits for two, one per frame
     * it queues.
     */
    private final CountDownLatch results = new CountDownLatch(2);
    /**
     * Keeps the last exception thrown on any thread that has no handler of its own.
     */
    private final AtomicReference<Throwable> uncaught = new AtomicReference<>();
    private Thread.UncaughtExceptionHandler previousHandler;
    private MediaPipeFaceTracker tracker;

    @BeforeClass
    public static void loadOpenCv() {
        System.loadLibrary("opencv_java4");
    }

    @Before
    public void setUp() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Set before the tracker is built, so threads it starts are covered from the first frame.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.set(e));
        tracker = new MediaPipeFaceTracker(RuntimeEnvironment.getApplication());
        tracker.open(new FaceTrackerAdapterListener() {
            @Override
            public void onFaceDetected(int count) {
                results.countDown();
            }

            @Override
            public void onFacePointsTracked(Map<String, Face> faces) {
            }
        });
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /** A square frame whose pixel copy waits for the gate, if one is given. */
    private static AnuraVideoFrameImpl frame(int side, CountDownLatch gate) {
        VideoFormat format = new VideoFormat(VideoFormat.ColorFormat.RGBA, 30, side, side);
        // The buffer holds four bytes per pixel for RGBA: 64 bytes at side 4, 256 at side 8.
        return new AnuraVideoFrameImpl(format, ByteBuffer.allocate(side * side * 4), 0) {
            @Override
            public ByteBuffer getPixelBuffer() {
                try {
                    // Blocks until the gate opens, so the test decides when this frame's copy
                    // finishes; an interrupt ends the wait with the interrupt flag set again.
                    if (gate != null) gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.getPixelBuffer();
            }
        };
    }

    @Test
    public void aFrameQueuedBeforeTheSizeChangesIsStillTracked() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The 4-pixel frame is held in its copy while the 8-pixel frame is queued behind it, so
        // the size has changed before the first frame reaches the mesh.
        tracker.track(frame(4, gate), TYPES);
        tracker.track(frame(8, null), TYPES);
        gate.countDown();

        assertTrue(results.await(5, TimeUnit.SECONDS));
        // An exception from the size change on a tracker thread would have been stored here.
        assertNull(uncaught.get());
    }

    @Test
    public void closeWaitsForTheFrameCopyUnderWay() {
        CountDownLatch gate = new CountDownLatch(1);
        AnuraVideoFrameImpl first = frame(4, gate);
        tracker.track(first, TYPES);
        tracker.track(frame(4, null), TYPES);
        // Opens the gate 300 ms later from another thread, while close is already waiting on the
        // held copy.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            gate.countDown();
        }).start();

        tracker.close();

        // The count is back at 1 after close, so what the tracker retained for the held frame was
        // released before close returned.
        assertEquals(1, first.retainCount());
    }
}
