/*
 * Builds a MeasurementPipeline from camera, DFX and rendering configurations, a GL20 render and a
 * MediaPipe face tracker. Its frames come from the FrontCamera stub or, when a file is given, from
 * a raw video file. runToReadyToMeasure prepares the pipeline, then alternates short sleeps with
 * idling the main looper until the state is ReadyToMeasure or 20 s pass. It then unprepares and
 * closes the pipeline. Both sources must produce face detected, then preparing, then prepared.
 */
package ai.dordevik.anurasdk.core.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ai.dordevik.anurasdk.config.CameraConfiguration;
import ai.dordevik.anurasdk.config.Configuration;
import ai.dordevik.anurasdk.config.DfxPipeConfiguration;
import ai.dordevik.anurasdk.config.RenderingVideoSinkConfig;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.MeasurementPipeline;
import ai.dordevik.anurasdk.core.MeasurementPipelineListener;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.states.MeasurementState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.face.MediaPipeFaceTracker;
import ai.dordevik.anurasdk.network.DeepAffexDataSpec;
import ai.dordevik.anurasdk.render.Render;
import ai.dordevik.anurasdk.utils.DCResult;
import ai.dordevik.devicestub.FrontCamera;
import ai.dordevik.devicestub.VideoDecoder;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen's pipeline over the front camera, or a video file: from prepare(true) to ReadyToMeasure. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementPipelineSourceTest {

    @Test
    public void cameraFacePassesConstraintsIntoReadyToMeasure() throws Exception {
        FrontCamera.install(RuntimeEnvironment.getApplication());
        // A null file path means setVideoFilePath is never called, so the pipeline takes its
        // frames from the installed camera.
        assertEquals(List.of("face true", "preparing", "prepared"), runToReadyToMeasure(null));
    }

    @Test
    public void videoFileFacePassesConstraintsIntoReadyToMeasure() throws Exception {
        Uri video = Uri.parse("file:///sdcard/face.yuv");
        // The decoder size matches the raw file written next and the 480x640 pipeline format.
        VideoDecoder.install(480, 640);
        // one second of portrait video
        VideoDecoder.makeRawVideo(RuntimeEnvironment.getApplication(), video, 480, 640, 30);
        assertEquals(List.of("face true", "preparing", "prepared"), runToReadyToMeasure(video));
    }

    /** Builds the pipeline as the screen does, prepares it and returns the events until ReadyToMeasure. */
    private static List<String> runToReadyToMeasure(Uri videoFile) throws Exception {
        // the cloud socket is pointed at a closed loopback port
        DeepAffexDataSpec.WS_SERVER = "ws://127.0.0.1:9";
        Context context = RuntimeEnvironment.getApplication();
        Core core = Core.createAnuraCore(context);
        // as the screen builds it: 640x480 camera frames shown in portrait
        VideoFormat videoFormat = new VideoFormat(VideoFormat.ColorFormat.RGBA, 30, 480, 640);
        DfxPipeConfiguration dfxConfiguration = new DfxPipeConfiguration(context, null);
        // Five face checks are switched on, so reaching ReadyToMeasure means the face passed
        // distance, maximum distance, centering, direction and movement checks.
        dfxConfiguration.setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_DISTANCE, true);
        dfxConfiguration.setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.CHECK_MAX_FACE_DISTANCE, true);
        dfxConfiguration.setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_CENTERED, true);
        dfxConfiguration.setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_DIRECTION, true);
        dfxConfiguration.setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_MOVEMENT, true);
        Map<String, Configuration> configurations = new HashMap<>();
        for (Configuration configuration : new Configuration[]{new CameraConfiguration(context, null), dfxConfiguration,
            new RenderingVideoSinkConfig(context, null)}) {
            // Each configuration is keyed by its own getId().
            configurations.put(configuration.getId(), configuration);
        }
        List<String> events = new ArrayList<>();
        MeasurementPipelineListener listener = new MeasurementPipelineListener() {
            @Override
            public void onMeasurementFaceDetected(boolean isDetected) {
                events.add("face " + isDetected);
            }

            @Override
            public void onMeasurementPreparing(DCResult preparingResult) {
                events.add("preparing");
            }

            @Override
            public void onMeasurementPrepared() {
                events.add("prepared");
            }
        };
        MeasurementPipelineBase pipeline = (MeasurementPipelineBase) MeasurementPipeline.createMeasurementPipeline(core, 30,
            videoFormat, "study".getBytes(), Render.createGL20Render(videoFormat, true), configurations,
            new MediaPipeFaceTracker(context), listener);

        if (videoFile != null) {
            // Set before prepare, so prepare opens the file instead of the camera.
            pipeline.setVideoFilePath(videoFile);
        }
        // A 1080x1920 portrait screen size.
        pipeline.setScreenSize(1080, 1920, 0, 0);
        // prepare(true) must return OK at once; ReadyToMeasure is reached later, through work that
        // the loop below lets run.
        assertEquals(AnuraError.Core.OK, pipeline.prepare(true));
        long deadline = System.currentTimeMillis() + 20_000;
        // Sleeping lets background threads advance, and idling 100 ms of main-looper time runs
        // posted and delayed tasks. The loop ends at ReadyToMeasure or after 20 s, and a timeout
        // then shows up as a mismatch in the returned events.
        while (pipeline.measurementState != MeasurementState.ReadyToMeasure && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The pipeline is taken down before the events are returned.
        pipeline.unprepare();
        pipeline.close();
        return events;
    }
}
