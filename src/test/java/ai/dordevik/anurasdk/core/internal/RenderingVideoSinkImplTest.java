/*
 * Sends one synthetic frame into RenderingVideoSinkImpl and captures the region centers and
 * histograms its listener receives. The render is a dynamic proxy that draws nothing. startSink
 * uses the same filter for regions and histograms, connects the sink behind a PreprocessPipeImpl
 * and starts it. One test checks the output of the wildcard filter. The other makes each frame's
 * render take 300 ms and checks that close() waits for it and releases the frame.
 */
package ai.dordevik.anurasdk.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ai.dordevik.anurasdk.config.RenderingVideoSinkConfig;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.RenderingVideoSinkListener;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.render.Render;
import ai.dordevik.dfx.Face;
import ai.dordevik.dfx.PosePoint;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point3;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Frames through the rendering sink: region centers and histograms reach its listener. */
@RunWith(RobolectricTestRunner.class)
public class RenderingVideoSinkImplTest {
    private static final VideoFormat FORMAT = new VideoFormat(VideoFormat.ColorFormat.RGBA, 30, 240, 240);

    private final Core core = Core.createAnuraCore(RuntimeEnvironment.getApplication());
    private final BlockingQueue<float[][]> received = new LinkedBlockingQueue<>();

    /** A render that draws nothing and spends the given time on each frame. */
    private static Render render(long frameMillis, CountDownLatch frameStarted) {
        // hashCode and equals work by identity. updateFrame counts the latch down and then sleeps
        // for the given time, and every other method returns null.
        return (Render) Proxy.newProxyInstance(Render.class.getClassLoader(), new Class<?>[] {Render.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    case "updateFrame":
                        frameStarted.countDown();
                        Thread.sleep(frameMillis);
                        return null;
                    default: return null;
                }
            });
    }

    private RenderingVideoSinkImpl startSink(String filter, Render render) {
        // The filter is pasted unescaped into the JSON startupConfig, so it must not contain a
        // double quote.
        RenderingVideoSinkConfig configuration = new RenderingVideoSinkConfig(core.getContext(),
            "{\"RenderingVideoSink\":{\"startupConfig\":{\"REGION_FILTER\":\"" + filter + "\",\"HISTOGRAM_FILTER\":\"" + filter + "\"}}}");
        RenderingVideoSinkImpl sink = new RenderingVideoSinkImpl("sink", core, FORMAT, render, new RenderingVideoSinkListener() {
            @Override
            public void onHistogramReceived(float[] regionCenters, float[] histograms) {
                // Clones are queued, so the test reads the values as they were at the callback.
                received.add(new float[][] {regionCenters.clone(), histograms.clone()});
            }
        }, configuration);
        // The sink is connected behind a source before start() is called.
        new PreprocessPipeImpl("source", core, FORMAT).connect(sink);
        sink.start();
        return sink;
    }

    /** A grey frame with face "1", its MPEG-4 points on a circle. */
    private static AnuraVideoFrameImpl frame() {
        AnuraVideoFrameImpl frame = new AnuraVideoFrameImpl(FORMAT, ByteBuffer.allocate(4), 40_000_000L);
        frame.setFrameNumber(1);
        frame.getCvImage().setTo(new Scalar(120, 120, 120, 255));
        Face face = new Face();
        face.id = "1";
        face.posePoints = new HashMap<>();
        // n runs from 0 to 101 across six groups of 17 points. Each point sits at angle n radians
        // on an 80 px circle around (120,120), the center of the 240x240 frame.
        int n = 0;
        for (int group : new int[] {3, 4, 8, 9, 11, 13}) {
            for (int i = 1; i <= 17; i++, n++) {
                PosePoint point = new PosePoint();
                point.point = new Point3(120 + 80 * Math.cos(n), 120 + 80 * Math.sin(n), 0);
                // Keys have the form group.index, from "3.1" to "13.17".
                face.posePoints.put(group + "." + i, point);
            }
        }
        frame.addFace("1", face);
        return frame;
    }

    @Test
    public void theWildcardFilterHandsOnEveryRegion() throws Exception {
        // The render has no delay and its latch is never awaited; this test waits only on the
        // listener.
        startSink("*", render(0, new CountDownLatch(1))).onFrameReceived(frame());

        float[][] data = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(data);
        // the four rendered regions have centers; all five regions have a histogram of 32 bins
        for (int i = 0; i < 8; i++) {
            // The eight values are two coordinates for each of the four centers, and none may be
            // exactly 0.
            assertNotEquals(0f, data[0][i], 0f);
        }
        assertEquals(5 * 32, data[1].length);
    }

    @Test
    public void closeWaitsForTheFrameBeingRendered() throws Exception {
        CountDownLatch frameStarted = new CountDownLatch(1);
        // Each frame's render takes 300 ms, so the close() below arrives while a frame is still
        // being rendered.
        RenderingVideoSinkImpl sink = startSink(RenderingVideoSinkConfig.DEFAULT_REGION_FILTER, render(300, frameStarted));
        AnuraVideoFrameImpl frame = frame();
        sink.onFrameReceived(frame);
        // Waiting until updateFrame has started makes sure close() is called mid-render.
        assertTrue(frameStarted.await(5, TimeUnit.SECONDS));
        // close() must block until the 300 ms render returns, after which the frame's retain count
        // is back to 1.
        sink.close();
        // the render task ran to its end and let the frame go
        assertEquals(1, frame.retainCount());
    }
}
