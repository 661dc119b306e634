/*
 * Runs DfxPipeImpl on the DFX library with synthetic grey frames that each carry one face. A
 * listener records constraint results as "status map" strings and queues chunk payloads. Each test
 * sets DfxPipeConfiguration parameters first; startPipe then builds the pipe, connects a sink that
 * keeps frames and starts a session. sendFrame then idles the main looper, where the default
 * handler runs. The cases cover distance constraints loosening while collecting, two one-second
 * chunks per collection with or without a handler, close() finishing queued frames, and a low
 * frame-rate error.
 */
package ai.dordevik.anurasdk.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.dordevik.anurasdk.config.Configuration;
import ai.dordevik.anurasdk.config.DfxPipeConfiguration;
import ai.dordevik.anurasdk.config.DfxPipeConfiguration.RuntimeKey;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.DfxPipe;
import ai.dordevik.anurasdk.core.DfxPipeListener;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.dfx.ChunkPayload;
import ai.dordevik.dfx.Collector;
import ai.dordevik.dfx.ConstraintResult;
import ai.dordevik.dfx.Face;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Frames through DfxPipeImpl over the DFX library: constraint results and chunks reach the listeners. */
@RunWith(RobolectricTestRunner.class)
public class DfxPipeImplTest {
    // 5 fps: a 1 s chunk is 5 frames
    private static final VideoFormat FORMAT = new VideoFormat(VideoFormat.ColorFormat.RGBA, 5, 240, 240);

    private final BlockingQueue<String> constraints = new LinkedBlockingQueue<>();
    private final BlockingQueue<ChunkPayload> chunks = new LinkedBlockingQueue<>();
    private Core core;
    private DfxPipeConfiguration configuration;
    /**
     * Incremented for each frame and used as both the frame number and the timestamp step.
     */
    private long frameNumber;
    /**
     * Written on the listener's thread and read on the test thread, hence volatile. The close test
     * uses it to post to that thread and to join it.
     */
    private volatile Looper listenerLooper;

    @Before
    public void setUp() {
        core = Core.createAnuraCore(RuntimeEnvironment.getApplication());
        configuration = new DfxPipeConfiguration(core.getContext(), null);
        // One-second chunks, two per collection: assertTwoChunksThenNone relies on this pair of
        // values.
        configuration.setRuntimeParameter(RuntimeKey.DURATION_PER_CHUNK, "1");
        configuration.setRuntimeParameter(RuntimeKey.TOTAL_NUMBER_CHUNKS, "2");
    }

    private DfxPipeImpl startPipe() {
        return startPipe(new Handler(Looper.getMainLooper()));
    }

    private DfxPipeImpl startPipe(Handler handler) {
        DfxPipeListener listener = new DfxPipeListener() {
            @Override
            public void onConstraintReceived(ConstraintResult.ConstraintStatus status, Map<String, ConstraintResult.ConstraintStatus> map) {
                listenerLooper = Looper.myLooper();
                constraints.add(status + " " + map);
            }

            @Override
            public void onChunkPayloadReceived(ChunkPayload chunkPayload, Collector collector) {
                chunks.add(chunkPayload);
            }
        };
        // The configuration reaches the pipe as a JSON string built here, so runtime parameters
        // must be set before startPipe is called.
        DfxPipeImpl pipe = (DfxPipeImpl) DfxPipe.createDfxPipe("DfxPipe", core, FORMAT,
                core.createDFXFactory(new byte[] {1}, "discrete"), configuration.toJSONObject().toString(),
                handler, listener);
        // a sink that keeps the frames, as the renderer does
        pipe.connect(new VideoSinkImpl("sink", core, FORMAT) {
            @Override
            public Configuration getConfiguration() {
                return null;
            }
        });
        pipe.sessionStarted("test");
        return pipe;
    }

    /** Sends a grey frame with a detected face of the given width, 40 ms after the previous one. */
    private void sendFrame(DfxPipeImpl pipe, int faceWidth, boolean detected) {
        pipe.onFrameReceived(frame(faceWidth, detected));
        // Idling the main looper runs what the pipe posted there for this frame before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AnuraVideoFrameImpl frame(int faceWidth, boolean detected) {
        frameNumber++;
        // Timestamps are in nanoseconds, so frame n is at n x 40 ms, which is 25 frames per
        // second.
        AnuraVideoFrameImpl frame = new AnuraVideoFrameImpl(FORMAT, ByteBuffer.allocate(4), frameNumber * 40_000_000L);
        frame.setFrameNumber(frameNumber);
        frame.getCvImage().setTo(new Scalar(120, 120, 120, 255));
        Face face = new Face();
        face.id = "1";
        // The square face box's width is what the distance test varies: 90 px is below the 100 px
        // minimum, while 110 px is above it.
        face.faceRect = new Rect(20, 20, faceWidth, faceWidth);
        // A frame with poseValid false is the one that produces FaceNone in the first test.
        face.poseValid = detected;
        frame.addFace("1", face);
        return frame;
    }

    private String nextConstraint() throws InterruptedException {
        // Returns null after 5 s without a result, which the assertions then report as a mismatch.
        return constraints.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void constraintsFollowTheConfigAndLoosenWhileMeasuring() throws Exception {
        configuration.setRuntimeParameter(RuntimeKey.CHECK_FACE_DISTANCE, "true");
        configuration.setRuntimeParameter(RuntimeKey.MIN_INTER_PUPIL_DIST_PX, "100");
        DfxPipeImpl pipe = startPipe();

        // With the 100 px minimum and no collection running, a 90 px face is only a warning.
        sendFrame(pipe, 90, true);
        assertEquals("Warn {FaceFar=Warn}", nextConstraint());
        // The face is wide enough, but without a valid pose it is reported as an error rather than
        // a warning.
        sendFrame(pipe, 110, false);
        assertEquals("Error {FaceNone=Error}", nextConstraint());

        // measuring lowers the minimum by 15 % to 85 px, and a failing constraint is an error
        pipe.startCollect(Map.of());
        shadowOf(Looper.getMainLooper()).idle();
        sendFrame(pipe, 90, true);
        assertEquals("Good {}", nextConstraint());
        sendFrame(pipe, 80, true);
        assertEquals("Error {FaceFar=Error}", nextConstraint());
    }

    @Test
    public void chunksAreHandedOnUntilTheCollectionCompletes() throws Exception {
        DfxPipeImpl pipe = startPipe();
        // One frame is sent before startCollect, so the collected frames start at frame 2.
        sendFrame(pipe, 100, true);
        pipe.startCollect(Map.of("k", "v"));
        shadowOf(Looper.getMainLooper()).idle();
        // Frames 2 to 13 are sent: two more than the two 5-frame chunks need, which lets the test
        // check that frames after completion produce nothing.
        for (int i = 0; i < 12; i++) {
            sendFrame(pipe, 100, true);
        }
        assertTwoChunksThenNone();
    }

    @Test
    public void withoutAHandlerTheCollectionRunsOnTheCallersThread() throws Exception {
        // With a null handler, startCollect runs on the calling thread and returns OK directly, so
        // no looper idling is needed before the frames.
        DfxPipeImpl pipe = startPipe(null);
        sendFrame(pipe, 100, true);
        assertEquals(AnuraError.Core.OK, pipe.startCollect(Map.of("k", "v")));
        for (int i = 0; i < 12; i++) {
            sendFrame(pipe, 100, true);
        }
        assertTwoChunksThenNone();
    }

    @Test
    public void closeLetsQueuedFramesFinishThenEndsTheListenerThread() throws Exception {
        DfxPipeImpl pipe = startPipe();
        sendFrame(pipe, 100, true);
        assertNotNull(nextConstraint());
        // a frame still queued on the frame thread when the pipe closes
        pipe.onFrameReceived(frame(100, true));
        // close() follows the queued frame without any idling, so that frame is still pending when
        // the pipe closes.
        pipe.close();
        CountDownLatch listenerIdle = new CountDownLatch(1);
        // A countdown posted to the listener's looper runs only after everything queued before it,
        // so the latch shows that the late frame was handled.
        new Handler(listenerLooper).post(listenerIdle::countDown);
        assertTrue(listenerIdle.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextConstraint());

        Thread listenerThread = listenerLooper.getThread();
        listenerThread.join(5000);
        // The listener's thread must have ended within 5 s of close().
        assertFalse(listenerThread.isAlive());
    }

    private void assertTwoChunksThenNone() throws InterruptedException {
        // Chunk n covers frames 2+5n to 6+5n: chunk 0 is frames 2 to 6 and chunk 1 is frames 7 to
        // 11, five frames per second at 5 fps.
        for (long order = 0; order < 2; order++) {
            ChunkPayload chunk = chunks.poll(5, TimeUnit.SECONDS);
            assertEquals(order, chunk.chunkNumber);
            assertEquals(2, chunk.numberChunks);
            assertEquals(2 + 5 * order, chunk.startFrame);
            assertEquals(6 + 5 * order, chunk.endFrame);
        }
        // the collection is complete after two chunks: later frames make none
        assertNull(chunks.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aChunkWithTooFewFramesPerSecondIsReportedAsLowFps() throws Exception {
        // The 40 ms timestamps give 25 fps, which is below the 30 fps minimum set here.
        configuration.setRuntimeParameter(RuntimeKey.MINIMUM_FRAME_RATE, "30");
        DfxPipeImpl pipe = startPipe();
        pipe.startCollect(Map.of());
        shadowOf(Looper.getMainLooper()).idle();
        // Five frames fill exactly one one-second chunk.
        for (int i = 0; i < 5; i++) {
            sendFrame(pipe, 100, true);
        }

        // the error goes straight to the listeners, beside the frames' posted results
        List<String> received = new ArrayList<>();
        // Waits up to 5 s for the first constraint and 500 ms for each next one, collecting all of
        // them because the LowFps error arrives among ordinary results.
        for (String c = nextConstraint(); c != null; c = constraints.poll(500, TimeUnit.MILLISECONDS)) {
            received.add(c);
        }
        assertTrue(received.toString(), received.contains("Error {LowFps=Error}"));
        // A chunk that fails the frame rate is not handed to the listener.
        assertNull(chunks.poll(100, TimeUnit.MILLISECONDS));
    }
}
