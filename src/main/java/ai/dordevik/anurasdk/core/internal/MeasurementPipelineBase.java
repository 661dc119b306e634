/*
 * Runs a face-tracked measurement as a state machine. It moves from face detection through a hold
 * countdown, then to chunk collection and cloud analysis, and ends with per-chunk results.
 * Constraint, error, frame-rate, chunk and result callbacks from the face-tracking pipe and the
 * cloud analyzer arrive here. Most are reposted to the main handler, where they read and change
 * the shared measurementState and forward events to the listener. startMeasurement only succeeds
 * once constraints have stayed Good long enough for the hold timer to reach ReadyToMeasure. Chunk
 * payloads are stored in arrival order so each analysis result can be paired with the payload at
 * its index.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.config.DfxPipeConfiguration;
import ai.dordevik.anurasdk.core.AnalyzerResult;
import ai.dordevik.anurasdk.core.AnalyzerResult2;
import ai.dordevik.anurasdk.core.CloudAnalyzer;
import ai.dordevik.anurasdk.core.CloudAnalyzerListener;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.DfxPipe;
import ai.dordevik.anurasdk.core.MeasurementPipeline;
import ai.dordevik.anurasdk.core.MeasurementPipelineListener;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.VideoPipe;
import ai.dordevik.anurasdk.core.VideoSignalAnalysisListener;
import ai.dordevik.anurasdk.core.entity.MeasurementQuestionnaire;
import ai.dordevik.anurasdk.core.result.MeasurementResults;
import ai.dordevik.anurasdk.core.states.MeasurementState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.network.DeepFXClient;
import ai.dordevik.anurasdk.network.NetworkChangeNotifier;
import ai.dordevik.anurasdk.utils.AnuLogUtil;
import ai.dordevik.anurasdk.utils.ContextExtensionsKt;
import ai.dordevik.anurasdk.utils.PerformanceUtil;
import ai.dordevik.dfx.ChunkPayload;
import ai.dordevik.dfx.Collector;
import ai.dordevik.dfx.ConstraintResult;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.CountDownTimer;
import android.os.Handler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * {@code MeasurementPipelineBase} is used to do measurement with face tracking
 * base measurement pipeline should be extended for actual measurement pipeline
 * face tracking can be configured with min distance, max distance with format width and height
 */
public abstract class MeasurementPipelineBase implements MeasurementPipeline,
        DfxPipeListenerInternal, VideoSignalAnalysisListener, CloudAnalyzerListener {
    private final static String TAG = "MeasurementPipelineBase";

    /**
     * a measurement state, it will be update via #updateMeasurementState()
     * This help to update listener and livedata
     */
    protected MeasurementState measurementState = MeasurementState.Off;

    /**
     * LiveData for external source can listen for measurement state changes
     */
    private MutableLiveData<MeasurementState> measurementStateMutableLiveData = new MutableLiveData<>(measurementState);
    /**
     * Same object as the mutable LiveData, exposed read-only. setListener hands out this view,
     * while the constructor hands the mutable one to its listener.
     */
    protected LiveData<MeasurementState> measurementStateLiveData = measurementStateMutableLiveData;

    /**
     * Callbacks to notify measurement events
     */
    protected MeasurementPipelineListener listener;
    protected Core core;
    /**
     * Taken from core. Constraint, error, progress and result callbacks are reposted here, so
     * their state checks and listener calls happen on this handler's thread.
     */
    protected Handler mainHandler;

    /**
     * Network change listener to detect network change
     */
    private NetworkChangeNotifier.NetworkChangeListener networkChangeListener;

    /**
     * Duration of the measurement in seconds, used to calculate the progress
     */
    protected int measurementDuration;

    /**
     * Its width and height alone drive the inter-pupil distance limits computed in setScreenSize.
     */
    protected VideoFormat format;
    /**
     * Timestamp of the first frame seen while Measuring, where 0 means not yet recorded. It is
     * taken as nanoseconds, since the progress formula divides by 1e9, and
     * startMeasurementInternal resets it.
     */
    private long firstFrameTimestamp = 0;

    /**
     * Restrict time for lock state which can transfer to idle state, used when unexpected
     * errors happened
     */
    protected long LOCK_DURATION_AFTER_FAILURE_MILLISECONDS = 3000;
    /**
     * How long constraints must stay Good while in Hold before the state becomes ReadyToMeasure.
     */
    protected long HOLD_DURATION_MILLISECONDS = 1500;

    protected SurfaceTexture surfaceTexture;

    /**
     * A face tracking pipe to receive signals and send to cloud to analyze
     */
    protected VideoPipe signalAnalysisPipe;
    /**
     * Created in the constructor with this object as its listener. It is started and stopped
     * together with collection and reports back through the onResult overloads.
     */
    protected CloudAnalyzer cloudAnalyzer;
    protected DfxPipe dfxPipe;
    /**
     * A java.util.Timer runs its task on its own background thread, not on mainHandler.
     */
    protected Timer lockTimer = null;
    protected CountDownTimer holdTimer = null;

    /**
     * Chunk payloads in arrival order, cleared at each start; the onResult overloads look up the
     * payload at the result's index.
     */
    private List<ChunkPayload> payloads;
    /**
     * Overwritten by each received chunk's duration, truncated to int (5.9 s becomes 5).
     */
    protected int chunkDuration = 5;//in seconds


    /**
     * Sets the max inter-pupil distance to the frame height divided by a ratio factor: 2.533 for
     * 4:3, 1.9 otherwise. For 640x480 this gives 480/2.533 ≈ 189.5 px; for 1280x720 it gives
     * 720/1.9 ≈ 378.9 px.
     */
    private void updateMaxInterPupilDistanceConfiguration() {
        float ratioFactor;
        // Exact float comparison with 4/3 rounded to float; 640x480 and 1440x1080 both produce
        // exactly 1.3333334f and take this branch.
        if((float)format.getWidth()/format.getHeight() == 1.3333334f) { //4:3
            ratioFactor = 2.533f;
        } else {
            ratioFactor = 1.9f;
        }
        AnuLogUtil.d(TAG, "factor: " + ratioFactor);
        double maxIPD = format.getHeight()/ratioFactor;
        AnuLogUtil.d(TAG, "maxInterPupilDist_px " + maxIPD);
        dfxPipe.getConfiguration().setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.MAX_INTER_PUPIL_DIST_PX, Double.valueOf(maxIPD));
    }

    /**
     * Mirror of the max calculation with larger factors, so the min is below the max for the same
     * format: 480/2.933 ≈ 163.7 px for 640x480, 720/2.2 ≈ 327.3 px for 1280x720.
     */
    private void updateMinInterPupilDistanceConfiguration() {
        float ratioFactor;
        if((float)format.getWidth()/format.getHeight() == 1.3333334f) { //4:3
            ratioFactor = 2.933f;
        } else {
            ratioFactor = 2.2f;
        }
        AnuLogUtil.d(TAG, "factor: " + ratioFactor);
        double minIPD = format.getHeight()/ratioFactor;
        AnuLogUtil.d(TAG, "minInterPupilDist_px " + minIPD);
        dfxPipe.getConfiguration().setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.MIN_INTER_PUPIL_DIST_PX, Double.valueOf(minIPD));
    }

    /**
     * @param listener to notify measurement event
     */
    public MeasurementPipelineBase(Core core,
                                   int measurementDuration,
                                   VideoFormat format,
                                   MeasurementPipelineListener listener) {
        this.measurementDuration = measurementDuration;
        this.format = format;
        this.listener = listener;
        this.core = core;
        // The listener receives the mutable LiveData at construction.
        if (listener != null) {
            listener.onMeasurementStateLiveData(measurementStateMutableLiveData);
        }
        payloads = new ArrayList<>();
        mainHandler = core.getMainHandler();

        // Both the analyzer and the signal-analysis pipe get this object as their callback target.
        cloudAnalyzer = CloudAnalyzer.createCloudAnalyzer(core, DeepFXClient.getInstance(), this);
        signalAnalysisPipe = VideoPipe
                .createVideoSignalAnalysisPipe("AnalysisPipe",core, format, this);
        // Must be assigned before registerNetworkChangeListener runs, because its posted task and
        // the change listener both use dfxClient.
        dfxClient = DeepFXClient.getInstance();
        dfxClient.tryConnect();
        registerNetworkChangeListener(core.getContext());
    }

    /**
     * Returns percent done, computed as elapsed seconds × 100 / measurementDuration. The first
     * call records the timestamp and returns 0. Example: with a 30 s duration, a frame 15 s after
     * the first gives 15 × 100 / 30 = 50.
     */
    private float calculateProgressPercentBasedOnFrameRate(long currentFrameTimestamp) {
        if (firstFrameTimestamp == 0) {
            firstFrameTimestamp = currentFrameTimestamp;
        }

        float elapsedCentiseconds = (currentFrameTimestamp - firstFrameTimestamp) / 1_000_000_000f * 100;
        // Float division, so a measurementDuration of 0 yields Infinity or NaN rather than an
        // exception.
        return elapsedCentiseconds / measurementDuration;
    }

    /**
     * Shared client obtained from DeepFXClient.getInstance(); close disconnects it.
     */
    private final DeepFXClient dfxClient;

    /**
     * Private method to register network change listener.  Use NetworkChangeNotifier to detect
     * @param context
     */
    private void registerNetworkChangeListener(Context context) {
        // Availability is read once, and that same value is reported to both the listener and the
        // client.
        boolean isAvailable = ContextExtensionsKt.isNetworkAvailable(context);
        // A listener, if any, hears the initial network status before any change events arrive.
        if (listener != null) listener.onNetworkChange(isAvailable);
        // The initial status passes true as the second argument; change events below pass false.
        core.getWorkerHandler().post(() -> {
            dfxClient.updateNetworkStatus(isAvailable, true);
        });
        // Kept in a field so close can unregister this exact instance.
        networkChangeListener = available -> {
            AnuLogUtil.d(TAG, "Network changed! isAvailable=" + available);
            dfxClient.updateNetworkStatus(available, false);
            if (listener != null) listener.onNetworkChange(available);
        };
        NetworkChangeNotifier.startListening(context, networkChangeListener);
    }

    /**
     * Enters Hold and restarts the countdown; the 1000 ms tick does nothing. A CountDownTimer
     * calls back on the looper of the thread that created it, which here is mainHandler's thread
     * because the caller runs in a posted task.
     */
    private void startHoldTimer(long millisecondsOfWaiting) {
        updateMeasurementState(MeasurementState.Hold);
        // Cancelling the previous countdown keeps a stale one from moving the state to
        // ReadyToMeasure later.
        if (holdTimer != null) holdTimer.cancel();
        holdTimer = new CountDownTimer(millisecondsOfWaiting, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                updateMeasurementState(MeasurementState.ReadyToMeasure);
                listener.onMeasurementPrepared();
            }
        };
        holdTimer.start();
    }

    /**
     * Enters Locked, in which onConstraintReceived drops everything, then switches to Idle after
     * the given delay. The switch comes from the Timer's own thread; postValue accepts calls from
     * any thread.
     */
    private void stateLockForAWhile(long millisecondsHoldStateFailure) {
        updateMeasurementState(MeasurementState.Locked);
        if (lockTimer != null) lockTimer.cancel();
        // A cancelled java.util.Timer can no longer schedule tasks, so a new one is created each
        // time.
        lockTimer = new Timer();
        lockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateMeasurementState(MeasurementState.Idle);
            }
        }, millisecondsHoldStateFailure);
    }

    @Override
    public void close() throws Exception {
        // The timers are cancelled and Off is set first so that timer, constraint and frame
        // callbacks arriving during teardown no longer match any active state.
        cancelStateLockTimer();
        cancelHoldStateTimer();
        updateMeasurementState(MeasurementState.Off);
        // Unregisters the same listener instance that registerNetworkChangeListener started.
        NetworkChangeNotifier.stopListening(core.getContext(), networkChangeListener);
        networkChangeListener = null;
        dfxClient.disconnect();
        core.close();
        signalAnalysisPipe.close();
        dfxPipe.close();
        // Drops every pending posted runnable, so queued constraint, progress and result callbacks
        // never run.
        mainHandler.removeCallbacksAndMessages(null);
        // The anonymous class implements no methods, so every MeasurementPipelineListener method
        // must have a default body; later listener calls go to those bodies.
        listener = new MeasurementPipelineListener() {
        };
    }

    /**
     * Subclass hook, run in a mainHandler task when Good arrives in Extracting, just before the
     * hold countdown starts.
     */
    protected abstract void onConstraintGood();

    /**
     * The reference is kept after cancel; cancelling an already finished or cancelled timer has no
     * effect.
     */
    protected void cancelHoldStateTimer() {
        if (holdTimer != null) {
            holdTimer.cancel();
        }
    }

    protected void cancelStateLockTimer() {
        if (lockTimer != null) {
            lockTimer.cancel();
        }
    }

    @Override
    public void onConstraintReceived(ConstraintResult.ConstraintStatus constraintStatus, Map<String, ConstraintResult.ConstraintStatus> constraintStatusMap) {
        //check current state is face tracking or back background measurement, will ignore if it is not in some states
        if (measurementState == MeasurementState.Locked) return; //this is for change state from failure show something to idle
        if (measurementState == MeasurementState.Analyzing) return; //we don't change state if we are analyzing
        // While Measuring, Warn is dropped and Good does nothing in the posted task, so only other
        // statuses, such as Error, can end a measurement.
        if (measurementState == MeasurementState.Measuring && constraintStatus == ConstraintResult.ConstraintStatus.Warn) {
            return;
        }
        // Only the map keys are examined. The loop stops at the first key that maps to a known
        // reason, so with several keys the map's iteration order picks the reason. An empty map
        // leaves UNKNOWN and false.
        ConstraintResult.ConstraintReason constraintReason = ConstraintResult.ConstraintReason.UNKNOWN;
        boolean canSeeAValidConstraint = false;
        for (Map.Entry<String, ConstraintResult.ConstraintStatus> relatedConstraintStatus : constraintStatusMap.entrySet()) {
            constraintReason = ConstraintResult.getConstraintReasonFromString(relatedConstraintStatus.getKey());
            canSeeAValidConstraint = constraintReason != ConstraintResult.ConstraintReason.UNKNOWN;
            if (canSeeAValidConstraint) {
                break;
            }
        }
        // In Idle, a face-too-far report is ignored, so the state stays Idle and the listener is
        // not told.
        if (measurementState == MeasurementState.Idle && constraintReason == ConstraintResult.ConstraintReason.FACE_FAR) {
            return;
        }
        // An Error with no recognised reason is dropped, while a Warn with no recognised reason
        // still goes on.
        if (canSeeAValidConstraint == false && constraintStatus == ConstraintResult.ConstraintStatus.Error) {
            return;
        }
        // The posted task re-reads measurementState on mainHandler's thread, where it may differ
        // from the checks made above on the calling thread.
        mainHandler.post(() -> {
            // Good acts only in Extracting. A further Good while in Hold does nothing, so the
            // countdown runs on undisturbed.
            if (constraintStatus == ConstraintResult.ConstraintStatus.Good) {
                if (measurementState == MeasurementState.Extracting) {
                    onConstraintGood();
                    startHoldTimer(HOLD_DURATION_MILLISECONDS);
                    listener.onMeasurementPreparing(null); //we don't really know the remaining duration, a timer for measurementPrepared is in #startHoldTimer()
                }
            } else {
                // Any non-Good status cancels the countdown. ReadyToMeasure therefore needs
                // HOLD_DURATION_MILLISECONDS of unbroken Good, e.g. Extracting → Good → Hold →
                // 1500 ms → ReadyToMeasure.
                cancelHoldStateTimer();
                // Captured before stopMeasurement changes the state, so the listener learns
                // whether a measurement was running.
                boolean isCurrentStateMeasuring = measurementState == MeasurementState.Measuring;
                // Warn means a face is seen but a constraint is unmet, so the state returns to
                // Extracting; Error returns it to Idle. In Extracting or Idle, the state is left
                // unchanged and only the constraint is reported.
                if (measurementState == MeasurementState.ReadyToMeasure || measurementState == MeasurementState.Calibrating || measurementState == MeasurementState.Hold) {
                    if (constraintStatus == ConstraintResult.ConstraintStatus.Warn) {
                        listener.onMeasurementFaceDetected(true);
                        updateMeasurementState(MeasurementState.Extracting);
                    } else if (constraintStatus == ConstraintResult.ConstraintStatus.Error) {
                        listener.onMeasurementFaceDetected(false);
                        updateMeasurementState(MeasurementState.Idle);
                    }
                } else if (measurementState == MeasurementState.Measuring) {
                    // Only Error and other non-Warn statuses get here. The stop ends collection
                    // and analysis, then moves to Failure, Locked and, after
                    // LOCK_DURATION_AFTER_FAILURE_MILLISECONDS, Idle.
                    stopMeasurement();
                }
                // Reported for every non-Good status that passed the filters above, whatever the
                // state.
                listener.onMeasurementConstraint(isCurrentStateMeasuring, constraintStatus, constraintStatusMap);
            }
        });
    }

    @Override
    public void onError(AnuraError e) {
        // An error stops only a running measurement; in any other state it is just forwarded.
        mainHandler.post(() -> {
            if (measurementState == MeasurementState.Measuring) {
                AnuLogUtil.d(TAG, "Error on measurement: " + e);
                stopMeasurement();
            }
            listener.onMeasurementError(e);
        });
    }

    @Override
    public void onFrameRateEvent(long frameCount, float frameRate, long timestamp) {
        // Progress is reported only while Measuring. The first frame after
        // startMeasurementInternal fixes the zero point.
        mainHandler.post(() -> {
            if (measurementState == MeasurementState.Measuring) {
                float percentage = calculateProgressPercentBasedOnFrameRate(timestamp);
                listener.onMeasurementProgress(percentage, frameRate);
            }
        });

        // Not posted: this runs on the caller's thread for every event, in any state.
        listener.onCameraFrameRate(
                PerformanceUtil.INSTANCE.printFpsByFrom(hashCode()+"raw frame",3));
    }

    @Override
    public void onMeasurementCreated(String measurementId){
        // Reposted so the listener hears of the new measurement on mainHandler's thread.
        mainHandler.post(() -> listener.onMeasurementCreated(measurementId));
    }

    @Override
    public AnuraError prepare() {
        AnuLogUtil.d(TAG, "pepare without reconnecting components");
        return prepare(false);
    }

    @Override
    public void setListener(MeasurementPipelineListener listener) {
        // A null listener is accepted and skips the LiveData hand-off.
        this.listener = listener;
        if (this.listener != null) {
            this.listener.onMeasurementStateLiveData(measurementStateLiveData);
        }
    }

    @Override
    public void setScreenSize(int surfaceWidth, int surfaceHeight,
                              int previewWidth, int previewHeight) {
        // Each limit is recomputed only if its flag is on, and the runtime config is pushed once
        // if either changed. For 640x480 with both flags on, the min is about 163.7 px and the max
        // about 189.5 px.
        boolean checkMinFaceDistance = dfxPipe.getConfiguration().
                getRuntimeParameterBoolean(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_DISTANCE);
        boolean checkMaxInterpupilDistance = dfxPipe.getConfiguration().
                getRuntimeParameterBoolean(DfxPipeConfiguration.RuntimeKey.CHECK_MAX_FACE_DISTANCE);
        if(checkMinFaceDistance) {
            updateMinInterPupilDistanceConfiguration();
        }
        if(checkMaxInterpupilDistance) {
            updateMaxInterPupilDistanceConfiguration();
        }
        if(checkMinFaceDistance || checkMaxInterpupilDistance) {
            dfxPipe.updateRuntimeConfig();
        }
    }

    /**
     * start measurement and analysis
     */
    @Override
    public AnuraError startMeasurement(Map<String, String> params, String companyId, String topicId) {
        // Only ReadyToMeasure, reached after the hold countdown, may start. If the analyzer fails,
        // the collection already started is stopped again.
        if (measurementState != MeasurementState.ReadyToMeasure) {
            AnuLogUtil.e(TAG, "Can not start measurement in wrong state: " + measurementState);
            return AnuraError.Core.ERROR;
        }
        AnuraError error = dfxPipe.startCollect(params);
        if (error != AnuraError.Core.OK) {
            AnuLogUtil.e(TAG, "Can not start measurement because failed on starting collecting");
            return AnuraError.Core.ERROR;
        }

        // If this fails, the collection started just before is stopped so the pipe does not keep
        // collecting without analysis.
        AnuraError analyzeError = cloudAnalyzer.startAnalyzing(companyId, topicId);
        if (analyzeError != AnuraError.Core.OK) {
            AnuLogUtil.e(TAG, "Can not start measurement because failed on starting analyzing");
            dfxPipe.stopCollect();
            return AnuraError.Core.ERROR;
        }
        // The state becomes Measuring right away, while onMeasurementStarted reaches the listener
        // later through mainHandler.
        startMeasurementInternal();

        mainHandler.post(() -> listener.onMeasurementStarted());

        return AnuraError.Core.OK;
    }

    /**
     * Clearing payloads restarts result indices at 0 for this run, and resetting
     * firstFrameTimestamp makes progress count from this run's first frame.
     */
    protected void startMeasurementInternal(){
        firstFrameTimestamp = 0;
        updateMeasurementState(MeasurementState.Measuring);
        payloads.clear();
    }

    /**
     * stop measurement and analysis
     */
    @Override
    public AnuraError stopMeasurement() {
        // Stopping is allowed from Measuring, Analyzing, Complete or Failure. From Complete or
        // Failure, the stop still calls stopCollect and stopAnalyzing but leaves the state as it
        // is.
        if (measurementState != MeasurementState.Measuring
                && measurementState != MeasurementState.Analyzing
                && measurementState != MeasurementState.Complete
                && measurementState != MeasurementState.Failure) {
            AnuLogUtil.e(TAG, "Can not stop measurement in wrong state: " + measurementState);
            return AnuraError.Core.ERROR;
        }
        // On a collection stop failure, the method returns before touching the analyzer, the state
        // or the listener.
        AnuraError error = dfxPipe.stopCollect();
        if (error != AnuraError.Core.OK) {
            AnuLogUtil.e(TAG, "Can not stop measurement because failed on stopping collecting");
            return AnuraError.Core.ERROR;
        }
        AnuraError analyzeError = cloudAnalyzer.stopAnalyzing();
        if (analyzeError != AnuraError.Core.OK) {
            AnuLogUtil.e(TAG, "Can not stop measurement because failed on stopping analyzing");
            return AnuraError.Core.ERROR;
        }

        AnuLogUtil.d(TAG, "Issuing stopped callback...");
        // From Measuring or Analyzing, this leads to Failure, then Locked for
        // LOCK_DURATION_AFTER_FAILURE_MILLISECONDS, then Idle.
        stopMeasurementInternal(LOCK_DURATION_AFTER_FAILURE_MILLISECONDS, true);
        return AnuraError.Core.OK;
    }
    /**
     * Subclasses can pass another lock duration or suppress the onMeasurementStopped callback. The
     * state changes only when it was Measuring or Analyzing.
     */
    protected void stopMeasurementInternal(long lockDurationMilliseconds, boolean onMeasurementStopped){
        if (onMeasurementStopped) listener.onMeasurementStopped();
        if (measurementState == MeasurementState.Measuring || measurementState == MeasurementState.Analyzing) {
            updateMeasurementState(MeasurementState.Failure);
            stateLockForAWhile(lockDurationMilliseconds);
        }
    }

    /**
     * The field changes at once, but postValue delivers to observers later on the main thread. If
     * several states are posted before delivery, observers see only the last one.
     */
    protected void updateMeasurementState(MeasurementState newState) {
        AnuLogUtil.d(TAG, "newState = " + newState.name());
        measurementState = newState;
        measurementStateMutableLiveData.postValue(newState);
    }

    @Override
    public void onStartAnalyzing() {

    }

    @Override
    public void onChunkPayloadReceived(ChunkPayload chunkPayload, Collector collector) {
        // Not posted: this runs on the caller's thread and appends the chunk in arrival order.
        payloads.add(chunkPayload);
        chunkDuration = (int)chunkPayload.duration_s;
        // chunkNumber is compared as zero-based. With numberChunks 6, chunk 5 is the last and
        // switches the state to Analyzing.
        if (chunkPayload.chunkNumber >= (chunkPayload.numberChunks - 1)) {
            updateMeasurementState(MeasurementState.Analyzing);
            listener.onMeasurementFinishAnalyzing();
        }
    }

    @Override
    public void onFinishAnalyzing() {

    }

    @Override
    public AnuraError startMeasurement(Map<String, String> params, String companyId, String topicId, String subCompanyId) {
        // Same sequence as the three-argument overload, but subCompanyId is also passed to the
        // analyzer.
        if (measurementState != MeasurementState.ReadyToMeasure) {
            AnuLogUtil.e(TAG, "Can not start measurement in wrong state: " + measurementState);
            return AnuraError.Core.ERROR;
        }
        AnuraError error = dfxPipe.startCollect(params);
        if (error != AnuraError.Core.OK) {
            AnuLogUtil.e(TAG, "Can not start measurement because failed on starting collecting");
            return AnuraError.Core.ERROR;
        }

        AnuraError analyzeError = cloudAnalyzer.startAnalyzing(companyId, topicId, subCompanyId);
        if (analyzeError != AnuraError.Core.OK) {
            AnuLogUtil.e(TAG, "Can not start measurement because failed on starting analyzing");
            dfxPipe.stopCollect();
            return AnuraError.Core.ERROR;
        }

        startMeasurementInternal();

        mainHandler.post(() -> listener.onMeasurementStarted());

        return AnuraError.Core.OK;
    }

    @Override
    public AnuraError startMeasurement(MeasurementQuestionnaire questionnaire, String companyId, String topicId) {
        if (measurementState != MeasurementState.ReadyToMeasure) {
            AnuLogUtil.e(TAG, "Can not start measurement in wrong state: " + measurementState);
            return AnuraError.Core.ERROR;
        }
        // The questionnaire goes to startCollect in place of a parameter map; the rest matches the
        // map-based overload.
        AnuraError error = dfxPipe.startCollect(questionnaire);
        if (error != AnuraError.Core.OK) {
            AnuLogUtil.e(TAG, "Can not start measurement because failed on starting collecting");
            return AnuraError.Core.ERROR;
        }

        AnuraError analyzeError = cloudAnalyzer.startAnalyzing(companyId, topicId);
        if (analyzeError != AnuraError.Core.OK) {
            AnuLogUtil.e(TAG, "Can not start measurement because failed on starting analyzing");
            dfxPipe.stopCollect();
            return AnuraError.Core.ERROR;
        }

        startMeasurementInternal();

        mainHandler.post(() -> listener.onMeasurementStarted());

        return AnuraError.Core.OK;
    }

    @Override
    public AnuraError startMeasurement(MeasurementQuestionnaire questionnaire, String companyId, String topicId, String subCompanyId) {
        if (measurementState != MeasurementState.ReadyToMeasure) {
            AnuLogUtil.e(TAG, "Can not start measurement in wrong state: " + measurementState);
            return AnuraError.Core.ERROR;
        }
        // Combines the questionnaire collection start with the subCompanyId analyzer start, with
        // the same rollback on failure.
        AnuraError error = dfxPipe.startCollect(questionnaire);
        if (error != AnuraError.Core.OK) {
            AnuLogUtil.e(TAG, "Can not start measurement because failed on starting collecting");
            return AnuraError.Core.ERROR;
        }

        AnuraError analyzeError = cloudAnalyzer.startAnalyzing(companyId, topicId, subCompanyId);
        if (analyzeError != AnuraError.Core.OK) {
            AnuLogUtil.e(TAG, "Can not start measurement because failed on starting analyzing");
            dfxPipe.stopCollect();
            return AnuraError.Core.ERROR;
        }

        startMeasurementInternal();

        mainHandler.post(() -> listener.onMeasurementStarted());

        return AnuraError.Core.OK;
    }

    @Override
    public void onResult(AnalyzerResult2 result) {
        mainHandler.post(() -> {
            // The last result (index + 1 ≥ count) completes the measurement only if its payload
            // has arrived; earlier in-range indices are partial results, and anything else is
            // dropped. Example: with 6 results, indices 0–4 are partial and index 5 is done once 6
            // payloads are stored.
            if ((result.getResultIndex() + 1) >= result.getNumberOfResults() && result.getResultIndex() < payloads.size()) {
                updateMeasurementState(MeasurementState.Complete);
                listener.onMeasurementDone(payloads.get(result.getResultIndex()), result);
            } else if(result.getResultIndex() >= 0 && result.getResultIndex() < payloads.size()) {
                listener.onMeasurementPartialResult(payloads.get(result.getResultIndex()), result);
            }
        });
    }

    @Override
    public void onResult(MeasurementResults results, int numberOfResults) {
        mainHandler.post(() -> {
            // The chunk order serves as the result index, and the result count comes as a separate
            // argument; the rest matches the other overloads.
            int resultIndex = results.getChunkOrder();
            if ((resultIndex + 1) >= numberOfResults && resultIndex < payloads.size()) {
                updateMeasurementState(MeasurementState.Complete);
                listener.onMeasurementDone(payloads.get(resultIndex), results);
            } else if(resultIndex >= 0 && resultIndex < payloads.size()) {
                listener.onMeasurementPartialResult(payloads.get(resultIndex), results);
            }
        });
    }

    @Override
    public void onResult(AnalyzerResult result) {
        mainHandler.post(() -> {
            // Same rule as the AnalyzerResult2 overload: a final result whose payload has not
            // arrived matches neither branch and is dropped.
            if ((result.getResultIndex() + 1) >= result.getNumberOfResults() && result.getResultIndex() < payloads.size()) {
                updateMeasurementState(MeasurementState.Complete);
                listener.onMeasurementDone(payloads.get(result.getResultIndex()), result);
            } else if(result.getResultIndex() >= 0 && result.getResultIndex() < payloads.size()) {
                listener.onMeasurementPartialResult(payloads.get(result.getResultIndex()), result);
            }
        });
    }
}
