/*
 * Tests MeasurementPipelineBase's measurement state directly. A test sets measurementState, calls
 * onConstraintReceived with a status and a map of reasons, idles the main looper and reads the new
 * state. The pipeline has no configurations, and its listener records each constraint it is given
 * as the status plus the reason names. The cases cover Extracting, Hold, ReadyToMeasure and Idle
 * transitions, statuses the state ignores, building without a listener, preparing after unprepare,
 * and replacing the render on a prepared pipeline.
 */
package ai.dordevik.anurasdk.core.internal;

import static ai.dordevik.anurasdk.core.states.MeasurementState.Extracting;
import static ai.dordevik.anurasdk.core.states.MeasurementState.Hold;
import static ai.dordevik.anurasdk.core.states.MeasurementState.Idle;
import static ai.dordevik.anurasdk.core.states.MeasurementState.Locked;
import static ai.dordevik.anurasdk.core.states.MeasurementState.Measuring;
import static ai.dordevik.anurasdk.core.states.MeasurementState.Off;
import static ai.dordevik.anurasdk.core.states.MeasurementState.ReadyToMeasure;
import static ai.dordevik.dfx.ConstraintResult.ConstraintStatus.Error;
import static ai.dordevik.dfx.ConstraintResult.ConstraintStatus.Good;
import static ai.dordevik.dfx.ConstraintResult.ConstraintStatus.Warn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.MeasurementPipeline;
import ai.dordevik.anurasdk.core.MeasurementPipelineListener;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.states.MeasurementState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.face.MediaPipeFaceTracker;
import ai.dordevik.anurasdk.network.DeepAffexDataSpec;
import ai.dordevik.anurasdk.render.Render;
import ai.dordevik.devicestub.FrontCamera;
import ai.dordevik.dfx.ConstraintResult.ConstraintStatus;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the pipeline's measurement state follows the DFX constraint statuses. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementPipelineStateTest {
    /**
     * Filled only by onMeasurementConstraint, so it lists just the constraints the pipeline
     * forwards.
     */
    private final List<String> reported = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final VideoFormat format = new VideoFormat(VideoFormat.ColorFormat.RGBA, 30, 480, 640);
    private MeasurementPipelineBase pipeline;

    @Before
    public void setUp() {
        // Loopback port 9 keeps the pipeline's socket away from any real server.
        DeepAffexDataSpec.WS_SERVER = "ws://127.0.0.1:9";
        pipeline = (MeasurementPipelineBase) MeasurementPipeline.createMeasurementPipeline(Core.createAnuraCore(context),
            30, format, "study".getBytes(), Render.createGL20Render(format, true), new HashMap<>(),
            new MediaPipeFaceTracker(context), new MeasurementPipelineListener() {
                @Override
                public void onMeasurementConstraint(boolean measuring, ConstraintStatus status, Map<String, ConstraintStatus> map) {
                    reported.add(status + " " + map.keySet());
                }
            });
    }

    @After
    public void tearDown() throws Exception {
        pipeline.close();
    }

    /**
     * Each reason gets the same status. For example, after(Hold, Warn, "FaceDirection") sends Warn
     * with {FaceDirection=Warn}, and no reasons sends an empty map.
     */
    private MeasurementState after(MeasurementState from, ConstraintStatus status, String... reasons) {
        pipeline.measurementState = from;
        Map<String, ConstraintStatus> map = new HashMap<>();
        for (String reason : reasons) {
            map.put(reason, status);
        }
        pipeline.onConstraintReceived(status, map);
        // Runs the tasks the pipeline posted that are due now; delayed ones such as a hold timer
        // wait for afterHoldTime.
        shadowOf(Looper.getMainLooper()).idle();
        return pipeline.measurementState;
    }

    private MeasurementState afterHoldTime() {
        // Moving the main looper's clock 2 s ahead lets a pending hold timer run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return pipeline.measurementState;
    }

    @Test
    public void goodHoldsBeforeReadyAndAFailingConstraintUndoesIt() {
        // Good moves Extracting to Hold, not straight to ReadyToMeasure.
        assertEquals(Hold, after(Extracting, Good));
        // a warning during the hold goes back to Extracting, and the hold never ends in ReadyToMeasure
        assertEquals(Extracting, after(Hold, Warn, "FaceDirection"));
        // The 2 s wait passes, but the state stays Extracting, so leaving Hold kept the earlier
        // hold from reaching ReadyToMeasure.
        assertEquals(Extracting, afterHoldTime());
        assertEquals(Hold, after(Extracting, Good));
        // This time nothing interrupts the hold, so after 2 s the state is ReadyToMeasure.
        assertEquals(ReadyToMeasure, afterHoldTime());
        // an error drops a ready face back to Idle
        assertEquals(Idle, after(ReadyToMeasure, Error, "FaceMovement"));
        // Only the warning and the error reached the listener; the Good statuses were not
        // forwarded.
        assertEquals(List.of("Warn [FaceDirection]", "Error [FaceMovement]"), reported);
    }

    @Test
    public void statusesTheStateIgnores() {
        // An error while already Idle changes nothing and is not forwarded.
        assertEquals(Idle, after(Idle, Error, "FaceFar"));
        // an error with no known reason is dropped
        assertEquals(Hold, after(Hold, Error, "SomethingElse"));
        // Measuring and Locked do not react to warnings or errors.
        assertEquals(Measuring, after(Measuring, Warn, "FaceDirection"));
        assertEquals(Locked, after(Locked, Error, "FaceNone"));
        // Good moves on only from Extracting
        assertEquals(Idle, after(Idle, Good));
        // None of the statuses in this test reached the listener.
        assertEquals(List.of(), reported);
    }

    @Test
    public void aPipelineCanBeBuiltWithoutAListener() throws Exception {
        // Building the pipeline with a null listener and closing it must not throw; there is no
        // other assertion.
        MeasurementPipeline.createMeasurementPipeline(Core.createAnuraCore(context), 30, format, "study".getBytes(),
            Render.createGL20Render(format, true), new HashMap<>(), new MediaPipeFaceTracker(context), null).close();
    }

    @Test
    public void prepareAfterUnprepareConnectsTheStagesAgain() {
        // prepare(true) then unprepare returns the state to Off. A second prepare(), called
        // without the flag, must connect the stages again and leave the state at Idle.
        FrontCamera.install(context);
        assertEquals(AnuraError.Core.OK, pipeline.prepare(true));
        assertEquals(AnuraError.Core.OK, pipeline.unprepare());
        assertEquals(Off, pipeline.measurementState);
        assertEquals(AnuraError.Core.OK, pipeline.prepare());
        assertEquals(Idle, pipeline.measurementState);
        assertEquals(AnuraError.Core.OK, pipeline.unprepare());
    }

    @Test
    public void aNewRenderOnAPreparedPipelineTakesTheOldOnesPlace() {
        FrontCamera.install(context);
        assertEquals(AnuraError.Core.OK, pipeline.prepare(true));
        // After the render is replaced on a prepared pipeline, unprepare must still return OK.
        pipeline.updateRender(Render.createGL20Render(format, true));
        assertEquals(AnuraError.Core.OK, pipeline.unprepare());
    }
}
