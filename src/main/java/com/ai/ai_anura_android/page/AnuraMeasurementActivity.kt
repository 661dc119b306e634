/*
 * Runs a camera measurement screen and reports its outcome through AnuraEventHandler. onCreate
 * reads the user's answers into the questionnaire, finds the views, then creates the core, face
 * tracker, countdown, renderer and measurement pipeline, in that order, because each step uses
 * what the one before it set. The pipeline then calls back into this activity with state changes,
 * constraint reasons, progress and results, and these drive the prompts, stars, heart rate and
 * progress ring. A three-second countdown in the ReadyToMeasure state starts the measurement. The
 * final result is sent as JSON, after which the activity finishes.
 */
package com.ai.ai_anura_android.page

import ai.dordevik.anuracream.ui.views.MeasurementView
import ai.dordevik.anuracream.utils.DisplayUtil
import ai.dordevik.anurasdk.config.CameraConfiguration
import ai.dordevik.anurasdk.config.Configuration
import ai.dordevik.anurasdk.config.DfxPipeConfiguration
import ai.dordevik.anurasdk.config.RenderingVideoSinkConfig
import ai.dordevik.anurasdk.core.Core
import ai.dordevik.anurasdk.core.MeasurementPipeline
import ai.dordevik.anurasdk.core.MeasurementPipelineListener
import ai.dordevik.anurasdk.core.VideoFormat
import ai.dordevik.anurasdk.core.entity.MeasurementQuestionnaire
import ai.dordevik.anurasdk.core.result.MeasurementResults
import ai.dordevik.anurasdk.core.states.MeasurementState
import ai.dordevik.anurasdk.error.AnuraError
import ai.dordevik.anurasdk.face.FaceTrackerAdapter
import ai.dordevik.anurasdk.face.MediaPipeFaceTracker
import ai.dordevik.anurasdk.render.Render
import ai.dordevik.anurasdk.utils.Countdown
import ai.dordevik.anurasdk.utils.DCResult
import ai.dordevik.anurasdk.utils.DefaultCountdown
import ai.dordevik.anurasdk.utils.ImageUtils
import ai.dordevik.anurasdk.views.AbstractTrackerView
import ai.dordevik.anurasdk.views.utils.MeasurementUIConfiguration
import ai.dordevik.dfx.ChunkPayload
import ai.dordevik.dfx.ConstraintResult

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData

import com.ai.ai_anura_android.R
import com.ai.ai_anura_android.event.AnuraEvent
import com.ai.ai_anura_android.event.AnuraEventHandler
import com.ai.ai_anura_android.utils.KEY_DFX_EXTRACTION_LIBRARY_STUDY_CONFIG
import com.ai.ai_anura_android.utils.SharedPreferencesHelper
import com.google.gson.Gson

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.max

/**
 * Acts as both the pipeline listener and the tracker-view listener, so every callback below comes
 * from the pipeline or the tracker view, and many of them may arrive off the UI thread; view
 * updates are therefore wrapped in runOnUiThread.
 */
class AnuraMeasurementActivity : AppCompatActivity(),
    MeasurementPipelineListener,
    AbstractTrackerView.TrackerViewListener {
    /**
     * Shared by every instance of the activity; setupMeasurementDuration overwrites the duration
     * and chunk count each time a pipeline is set up.
     */
    companion object {
        const val TAG: String = "AnuraMeasurementActivity"

        /**
         * Camera image size in pixels; the width and height are passed in swapped order (480 then
         * 640) to the tracker, the video format, the face target box and the star scaling.
         */
        var IMAGE_WIDTH = 640f
        var IMAGE_HEIGHT = 480f
        // Set a default in case it is unable to be retrieved from the DFX
        var MEASUREMENT_DURATION = 30.0
        // A default of 6 to match MEASUREMENT_DURATION above
        var TOTAL_NUMBER_CHUNKS = 6
    }

    /**
     * Set first in setupMeasurementPipeline; the ::core.isInitialized checks elsewhere use it as
     * the sign that the pipeline also exists.
     */
    private lateinit var core: Core
    private lateinit var measurementPipeline: MeasurementPipeline

    private lateinit var render: Render
    private lateinit var measurementView: MeasurementView

    /**
     * The last state that handleMeasurementViewState acted on, used to skip repeated states; it
     * starts at Off.
     */
    private var measurementViewState = MeasurementState.Off

    private var flutterEngine: FlutterEngine? = null

    /**
     * Delegated to shared preferences, so every read goes to the stored Base64 study data;
     * SharedPreferencesHelper.initialize runs in onCreate before the pipeline setup reads it.
     */
    private var deepAffexExtractionLibraryStudyConfigData: String by SharedPreferencesHelper(KEY_DFX_EXTRACTION_LIBRARY_STUDY_CONFIG, "")

    /**
     * Updated by onNetworkChange; while false, early states show the no-network message and
     * constraint prompts are suppressed.
     */
    private var isNetworkAvailable: Boolean = true

    /**
     * Filled from the launch arguments in onCreate and passed to startMeasurement, which runs only
     * when the countdown ends.
     */
    private var measurementQuestionnaire = MeasurementQuestionnaire()

    /**
     * Reached only from handleResultSNR when the final result did not ask for cancellation; it
     * serialises the whole results object with Gson and sends it with event code "0" before
     * closing the screen.
     */
    private fun handleMeasurementResultsComplete(results: MeasurementResults) {
        // 获取结果
        Log.d(TAG, results.toString())
        val message = Gson().toJson(results)
        AnuraEventHandler.getInstance().sendEvent(AnuraEvent("0",  message))

        finish()
    }

    private fun preWarm() {
        flutterEngine = FlutterEngine(this)

        // 可选：指定初始路由
        flutterEngine!!.navigationChannel.setInitialRoute("/resultInfoPage")

        // 启动 Dart 执行器
        flutterEngine!!.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        // 将引擎缓存到 FlutterEngineCache，确保可反复 attach
        FlutterEngineCache.getInstance().put("my_engine_id", flutterEngine)
    }


    /**
     * Called when the countdown ends; if the core is not set up yet, nothing happens, and the view
     * switches to progress mode only when the pipeline returns OK.
     */
    private fun startMeasurement() {
        // need to wait for the core to initialize
        if (::core.isInitialized) {
            val res = measurementPipeline.startMeasurement(measurementQuestionnaire, "00000000-0000-0000-0000-000000000000", "")
            if (res == AnuraError.Core.OK) {
                setupMeasurementViewForStartMeasurement()
            }
        }
    }

    /**
     * Posted to the UI thread, so it may be called from pipeline callbacks; on OK it closes the
     * analyzing popup and resets the view.
     */
    private fun stopMeasurement() {
        runOnUiThread {
            // need to wait for the core to initialize
            if (::core.isInitialized) {
                val res = measurementPipeline.stopMeasurement()
                if (res == AnuraError.Core.OK) {
                    dismissAnalyzingAlertDialogIfVisible()
                    resetMeasurementView()
                }
            }
        }
    }

    /**
     * Maps each pipeline state to view changes on the UI thread. Order matters: the network check
     * comes before the same-state check, and it returns without recording the state, so when the
     * network comes back the same state is handled again instead of being skipped as a repeat.
     */
    private fun handleMeasurementViewState(state: MeasurementState) {
        runOnUiThread {
            Log.d(TAG, "state:$state")

            // Only the four states before measuring are blocked; Measuring, Analyzing and the
            // final states still go through when the network is down.
            if (!isNetworkAvailable &&
                (state == MeasurementState.Idle ||
                        state == MeasurementState.Extracting ||
                        state == MeasurementState.Hold ||
                        state == MeasurementState.ReadyToMeasure)
            ) {
                setMeasurementErrorMsg(resources.getString(R.string.ERR_CONSTRAINT_NO_NETWORK))
                return@runOnUiThread
            }

            // if state remains the same as last no need to reset the measurement view
            if (state == measurementViewState) {
                return@runOnUiThread
            }

            when (state) {
                MeasurementState.Idle -> {
                    resetMeasurementView()
                    measurementView.setPromptMsg(resources.getString(R.string.MEASURING_MSG_DEFAULT))
                }

                // Brightness is raised here and restored in resetMeasurementView, Analyzing and
                // onPause, so any path out of extraction undoes it.
                MeasurementState.Extracting -> {
                    resetMeasurementView()
                    DisplayUtil.maximizeScreenBrightness(this)
                    measurementView.tracker.showHistograms(measurementUIConfig.showHistograms)
                }
                MeasurementState.Hold -> {
                    prepareViewForHoldState()
                }

                MeasurementState.Measuring -> {
                    measurementView.showHeartRate(true)
                    measurementView.setHeartRate("--")
                    measurementView.setPromptMsg("")
                }
                // Event code "1" tells the listener that analysis has begun; the popup shown here
                // is closed by stopMeasurement or onDestroy.
                MeasurementState.Analyzing -> {
                    DisplayUtil.resumeScreenBrightness(this)
                    resetMeasurementView()
                    displayAnalyzingDialog()

                    AnuraEventHandler.getInstance().sendEvent(AnuraEvent("1",  "loading"))

                }
                // The results themselves arrive through onMeasurementDone, not here; this branch
                // only stops the pipeline and tidies the view.
                MeasurementState.Complete -> {
                    stopMeasurement()
                }
                MeasurementState.Failure -> {
                    stopMeasurement()
                }

                MeasurementState.Locked -> {
                    resetMeasurementView()
                }

                MeasurementState.Off -> {
                    resetMeasurementView()
                }

                // The countdown's end calls startMeasurement; resetMeasurementView cancels it if
                // the state changes first.
                MeasurementState.ReadyToMeasure -> {
                    measurementStartCountdown.start()
                    measurementView.setPromptMsg(resources.getString(R.string.MEASURING_COUNTDOWN))

                }

                else -> {}
            }

            // Recorded only after the branch ran, so a state blocked by the network check above is
            // not recorded.
            measurementViewState = state
        }
    }

    private fun setupCustomViews() {
        val backButton = findViewById<ImageView>(R.id.backButton)!!
        // Sends event code "2" before closing, so the listener can tell a user exit apart from a
        // result.
        backButton.setOnClickListener {
            AnuraEventHandler.getInstance().sendEvent(AnuraEvent("2",  "close"))

            finish()
        }
    }

    /**
     * Switches the tracker to its flipped colour and shows the star rating at zero;
     * onMeasurementLightParam then updates the stars with each quality rating.
     */
    private fun prepareViewForHoldState() {
        runOnUiThread {
            measurementView.tracker.flipTrackerColor(true)
            measurementView.setPromptMsg(measurementView.resources.getString(R.string.MEASURING_PERFECT))
            measurementView.tracker.showHistograms(measurementUIConfig.showHistograms)
            measurementView.showHeartRate(false)
            measurementView.setStars(0f)
            measurementView.showStars(true)
        }
    }

    /* ************************************************************************************************
     * Interface overrides
     **************************************************************************************************/

    override fun onNetworkChange(networkStatus: Boolean) {
        // The flag is stored for every change, but the message is shown only when no countdown,
        // measurement or analysis is running, so those phases keep their own prompts.
        isNetworkAvailable = networkStatus
        if (!networkStatus &&
            measurementViewState != MeasurementState.ReadyToMeasure &&
            measurementViewState != MeasurementState.Measuring &&
            measurementViewState != MeasurementState.Analyzing
        ) {
                setMeasurementErrorMsg(resources.getString(R.string.ERR_CONSTRAINT_NO_NETWORK))
        }
    }

    override fun onMeasurementStateLiveData(state: LiveData<MeasurementState>?) {
        // Observed with this activity as lifecycle owner, so LiveData delivers state changes only
        // while the activity is started; a null LiveData is ignored.
        state?.observe(this) { newState ->
            handleMeasurementViewState(newState)
        }
    }

    override fun onMeasurementCreated(measurementID: String?) {
        Log.d(TAG, "measurementID:${measurementID}")
    }

    override fun onMeasurementLightParam(
        dcResult: DCResult,
        iso: Int,
        maxIso: Int,
        exposureDuration: Long,
        exposureCompensation: Int,
        qualityRating: Float
    ) {
        runOnUiThread {
            measurementView.setStars(qualityRating)
        }
    }

    override fun onHistogramReceived(regionCenters: FloatArray, histograms: FloatArray) {
        runOnUiThread {
            Log.d(TAG, "onHistogramReceived")
            measurementView.tracker.setHistograms(histograms, regionCenters)
        }
    }

    override fun onMeasurementConstraint(
        isMeasuring: Boolean,
        status: ConstraintResult.ConstraintStatus,
        constraints: MutableMap<String, ConstraintResult.ConstraintStatus>
    ) {
        // Each entry overwrites eReason, so the reason of the last entry the map iterates wins;
        // with an empty map the reason stays UNKNOWN, which shows the default prompt.
        var eReason = ConstraintResult.ConstraintReason.UNKNOWN
        constraints.entries.forEach {
            eReason = ConstraintResult.getConstraintReasonFromString(it.key)
        }
        setConstraintMessage(isMeasuring, status, eReason)
    }

    override fun onMeasurementPartialResult(
        chunkPayload: ChunkPayload?,
        results: MeasurementResults,
    ) {
        Log.d(
            TAG,
            "onMeasurementPartialResult - MeasurementID " + results.measurementID + " - " + results.getChunkOrder()
        )
        // Partial results update the heart rate and may cancel on low SNR, but never finish the
        // screen.
        handleResultSNR(results, false)
    }

    override fun onMeasurementDone(
        chunkPayload: ChunkPayload?,
        results: MeasurementResults,
    ) {
        Log.d(
            TAG,
            "onMeasurementDone - MeasurementID " + results.measurementID + " - " + results.getChunkOrder()
        )
        // The final chunk takes the same SNR check; only when it passes are the results sent and
        // the screen closed.
        handleResultSNR(results, true)
    }

    override fun onMeasurementError(error: AnuraError) {
        Log.d(TAG, "onMeasurementError")
        handleMeasurementError(error)
    }

    override fun onMeasurementProgress(
        progress: Float,
        fpsRate: Float,
    ) {
        measurementView.tracker.setMeasurementProgress(progress)
    }

    /* ************************************************************************************************
     * Pipeline Creation and Rendering Setup
     **************************************************************************************************/

    private fun setupMeasurementPipeline() {
        // The order is required: the face tracker uses core.context, the pipeline needs the
        // duration, face tracker, video format and renderer, and the duration and renderer steps
        // read the view and UI config that setupMeasurementView set.
        Log.d(TAG, "initPipeline")
        core = Core.createAnuraCore(this@AnuraMeasurementActivity)
        setupFaceTracker()
        setupMeasurementDuration()
        setupCountdownTimer()
        setupRenderer()
        createMeasurementPipeline()
    }

    private fun createMeasurementPipeline() {
        Log.d(TAG, "createMeasurementPipeline")
        // The duration is cut to whole seconds; for example, 6 chunks of 5.0 seconds give 30.0,
        // passed as 30.
        measurementPipeline = MeasurementPipeline.createMeasurementPipeline(
            core,
            MEASUREMENT_DURATION.toInt(),
            videoFormat,
            getStudyFileByteData(),
            render,
            getConfigurations(),
            faceTracker,
            this
        )

        // The GL view draws camera frames through the same Render instance the pipeline writes to.
        val trackerImageView = measurementView.trackerImageView
        trackerImageView.setRenderer(render as GLSurfaceView.Renderer)
    }

    // The study file is stored Base64-encoded in the shared preferences
    @OptIn(ExperimentalEncodingApi::class)
    private fun getStudyFileByteData(): ByteArray {
        // Decodes the whole stored string, start 0 to its length; malformed Base64 makes Kotlin's
        // decoder throw, which would stop onCreate.
        return Base64.decode(
            deepAffexExtractionLibraryStudyConfigData,
            0,
            deepAffexExtractionLibraryStudyConfigData.length
        )
    }


    /**
     * Starts with the full display as the tracking region; onSizeChanged later narrows it to the
     * actual view size.
     */
    private fun setupFaceTracker() {
        val trackingWidth = resources.displayMetrics.widthPixels
        val trackingHeight = resources.displayMetrics.heightPixels

        faceTracker = MediaPipeFaceTracker(core.context)

        faceTracker.setTrackingRegion(
            0,
            0,
            trackingWidth,
            trackingHeight
        )
    }

    /**
     * Keys each configuration by its own id, so a later configuration with the same id would
     * replace an earlier one in the map.
     */
    private fun getConfigurations(): HashMap<String, Configuration<*, *>> {
        val configurations = hashMapOf<String, Configuration<*, *>>()
        val cameraConfiguration = getCameraConfiguration()
        val pipeConfiguration = getDfxPipeConfiguration()
        val renderingVideoSinkConfig = getRenderingVideoSinkConfig()

        configurations[cameraConfiguration.id] = cameraConfiguration
        configurations[pipeConfiguration.id] = pipeConfiguration
        configurations[renderingVideoSinkConfig.id] = renderingVideoSinkConfig

        return configurations
    }

    /**
     * The histogram flag is passed as the string "true" or "false", matching the flag the tracker
     * view uses to show histograms.
     */
    private fun getRenderingVideoSinkConfig(): RenderingVideoSinkConfig {
        return RenderingVideoSinkConfig(application.applicationContext, null).apply {
            setRuntimeParameter(RenderingVideoSinkConfig.RuntimeKey.UPDATE_HISTOGRAM, measurementUIConfig.showHistograms.toString())
        }
    }

    /**
     * Turns on the face distance, maximum distance, centring, direction and movement checks; their
     * failures come back as reasons in onMeasurementConstraint.
     */
    private fun getDfxPipeConfiguration(): DfxPipeConfiguration {
        return DfxPipeConfiguration(applicationContext, null).apply {
            setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_DISTANCE, true)
            setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.CHECK_MAX_FACE_DISTANCE, true)
            setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_CENTERED, true)
            setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_DIRECTION, true)
            setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_MOVEMENT, true)
        }
    }

    private fun getCameraConfiguration(): CameraConfiguration {
        return CameraConfiguration(this, null)
    }

    private fun setupMeasurementDuration() {
        // A separate configuration is created here only to read the chunk values; if a key is
        // missing, the defaults of 6 chunks and 5.0 seconds give 30 seconds.
        val dfxConfig = DfxPipeConfiguration(this, null)
        // The measurement duration is the number of chunks times the duration per chunk
        val chunks = dfxConfig.getRuntimeParameterInt(DfxPipeConfiguration.RuntimeKey.TOTAL_NUMBER_CHUNKS, 6)
        TOTAL_NUMBER_CHUNKS = chunks
        val durationPerChunk = dfxConfig.getRuntimeParameterFloat(DfxPipeConfiguration.RuntimeKey.DURATION_PER_CHUNK, 5.0f)
        MEASUREMENT_DURATION = (TOTAL_NUMBER_CHUNKS * durationPerChunk).toDouble()
        // The tracker needs the duration to scale its progress ring, so it is set before any
        // progress arrives.
        measurementView.tracker.setMeasurementDuration(MEASUREMENT_DURATION)
    }

    /**
     * Returns the view to its idle look: it restores brightness, cancels a running countdown,
     * hides progress, histograms, heart rate and stars, and repositions the stars. Many error and
     * state paths end here, so changes affect all of them.
     */
    private fun resetMeasurementView() {
        runOnUiThread {
            DisplayUtil.resumeScreenBrightness(this)
            measurementStartCountdown.cancel()
            measurementView.tracker.showMask(true)
            measurementView.tracker.showMeasurementProgress(false)
            measurementView.tracker.setMeasurementProgress(0f)
            measurementView.tracker.flipTrackerColor(false)
            measurementView.tracker.showHistograms(false)
            measurementView.reset()
            measurementView.showHeartRate(false)
            measurementView.showStars(false)
            this.setupStarPositionsBasedOnScreenSize()
        }
    }

    /* ************************************************************************************************
     * Handle Pulse Pipeline events
     **************************************************************************************************/

    private fun handleResultSNR(
        results: MeasurementResults,
        measurementComplete: Boolean,
    ) {
        // The chunk order lets shouldCancelMeasurement judge the SNR against how far the
        // measurement has gone.
        val index = results.getChunkOrder()
        Log.d(TAG, "Current result index=" + index + " and snr=" + results.getSnr())
        // Runs before the cancel check, so the heart rate of a cancelled chunk is still shown
        // briefly before the error message resets the view.
        updateHeartRateResult(results)
        val shouldCancelMeasurement = measurementPipeline.shouldCancelMeasurement(results.getSnr(), index)
        if (shouldCancelMeasurement) {
            Log.d("handleResultSNR-shouldCancel", "stopMeasurement")
            stopMeasurement()
            setMeasurementErrorMsg(resources.getString(R.string.ERR_MSG_SNR_SHORT))
        } else if (measurementComplete) {
            Log.d("handleResultSNR-isLastResult", "stopMeasurement")
            handleMeasurementResultsComplete(results);
        }
    }

    /**
     * Turns the error into a message and then always calls stopMeasurement, whatever branch ran.
     * Core errors other than face-tracker and unsupported-camera give a blank message and leave
     * the prompt as it is.
     */
    private fun handleMeasurementError(error: AnuraError) {
        runOnUiThread {
            Log.d(TAG, "handleMeasurementError:$error")

            if (error is AnuraError.Core) {
                val errorMsg = when (error) {
                    AnuraError.Core.FACE_TRACKER_ERROR -> getString(R.string.FACE_TRACKER_ERROR)
                    AnuraError.Core.CAMERA_NOT_SUPPORTED -> getString(R.string.CAMERA_NOT_SUPPORTED_ERROR)
                    else -> ""
                }
                if (errorMsg.isNotBlank()) {
                    resetMeasurementView()
                    measurementView.setPromptMsg(errorMsg)
                }
            } else if (error == AnuraError.Network.LICENSE_EXPIRED) {
                val toast = Toast.makeText(
                    this,
                    resources.getString(R.string.ERR_SERVER_CONNECTION),
                    Toast.LENGTH_LONG
                )
                toast.show()
            } else if (error == AnuraError.Network.LOW_SNR) {
                setMeasurementErrorMsg(resources.getString(R.string.ERR_MSG_SNR_SHORT))
            } else if (error == AnuraError.Network.DFX_VALIDATION_ERROR) {
                setMeasurementErrorMsg(resources.getString(R.string.ERR_MSG_ANALYZER_FAILED))
            } else if (error == AnuraError.Network.DFX_GENERAL_ERROR ||
                error == AnuraError.Network.DFX_DISCONNECTED_ERROR
            ) {
                setMeasurementErrorMsg(resources.getString(R.string.ERR_SERVER_CONNECTION))
            } else if (error == AnuraError.Network.DFX_REQUEST_TIMEOUT) {
                setMeasurementErrorMsg(resources.getString(R.string.ERR_SERVER_CONNECTION))
            } else if (error == AnuraError.Network.LICENSE_TOKEN_EXPIRED ||
                error == AnuraError.Network.LICENSE_TOKEN_INVALID
            ) {
                setMeasurementErrorMsg(resources.getString(R.string.ERR_MSG_ANALYZER_FAILED))
            } else {
                setMeasurementErrorMsg(resources.getString(R.string.ERR_MSG_MEASUREMENT_FAILED))
            }

            stopMeasurement()
        }
    }

    /* ************************************************************************************************
     * Set View Messages
     **************************************************************************************************/

    private fun setConstraintMessage(
        isMeasuring: Boolean,
        status: ConstraintResult.ConstraintStatus,
        eReason: ConstraintResult.ConstraintReason,
    ) {
        // Reasons not listed below leave the message empty, so the prompt is cleared, or shows
        // only the cancel notice while measuring.
        var constraintMessage = ""
        when (eReason) {
            ConstraintResult.ConstraintReason.UNKNOWN, ConstraintResult.ConstraintReason.IMAGE_EMPTY -> {
                constraintMessage = resources.getString(R.string.MEASURING_MSG_DEFAULT)
            }
            ConstraintResult.ConstraintReason.FACE_OFFTARGET, ConstraintResult.ConstraintReason.FACE_NONE -> {
                // Each pair picks the stronger ERR text while measuring and the WARNING text
                // before it starts, e.g. FACE_FAR gives ERR_CONSTRAINT_TOO_FAR mid-measurement.
                constraintMessage = if (isMeasuring) {
                    resources.getString(R.string.ERR_CONSTRAINT_POSITION)
                } else {
                    resources.getString(R.string.WARNING_CONSTRAINT_POSITION)
                }
            }
            ConstraintResult.ConstraintReason.FACE_FAR -> {
                constraintMessage = if (isMeasuring) {
                    resources.getString(R.string.ERR_CONSTRAINT_TOO_FAR)
                } else {
                    resources.getString(R.string.WARNING_CONSTRAINT_TOO_FAR)
                }
            }

            ConstraintResult.ConstraintReason.FACE_MOVEMENT, ConstraintResult.ConstraintReason.CAMERA_MOVEMENT -> {
                constraintMessage = if (isMeasuring) {
                    resources.getString(R.string.ERR_CONSTRAINT_MOVEMENT)
                } else {
                    resources.getString(R.string.WARNING_CONSTRAINT_MOVEMENT)
                }
            }
            ConstraintResult.ConstraintReason.LOW_FPS -> {
                constraintMessage = if (isMeasuring) {
                    resources.getString(R.string.ERR_CONSTRAINT_FPS)
                } else {
                    resources.getString(R.string.WARNING_CONSTRAINT_FPS)
                }
            }
            ConstraintResult.ConstraintReason.IMAGE_BRIGHT, ConstraintResult.ConstraintReason.IMAGE_BACKLIT -> {
                constraintMessage = if (isMeasuring) {
                    resources.getString(R.string.ERR_CONSTRAINT_BRIGHTNESS)
                } else {
                    resources.getString(R.string.WARNING_CONSTRAINT_BRIGHTNESS)
                }
            }
            ConstraintResult.ConstraintReason.IMAGE_QUALITY, ConstraintResult.ConstraintReason.IMAGE_DARK -> {
                constraintMessage = if (isMeasuring) {
                    resources.getString(R.string.ERR_CONSTRAINT_DARKNESS)
                } else {
                    resources.getString(R.string.WARNING_CONSTRAINT_DARKNESS)
                }
            }
            ConstraintResult.ConstraintReason.FACE_DIRECTION -> {
                constraintMessage = if (isMeasuring) {
                    resources.getString(R.string.ERR_CONSTRAINT_GAZE)
                } else {
                    resources.getString(R.string.WARNING_CONSTRAINT_GAZE)
                }
            }

            // While measuring, being too near reuses the position error rather than a separate
            // too-close error.
            ConstraintResult.ConstraintReason.FACE_NEAR -> {
                constraintMessage = if (isMeasuring) {
                    resources.getString(R.string.ERR_CONSTRAINT_POSITION)
                } else {
                    resources.getString(R.string.WARNING_CONSTRAINT_TOO_CLOSE)
                }
            }

            else -> {}
        }

        // Mid-measurement an Error or Warn status means the run was cancelled, so the cancel
        // notice is put in front; an OK status keeps the plain message.
        if (isMeasuring && (status == ConstraintResult.ConstraintStatus.Error ||
                    status == ConstraintResult.ConstraintStatus.Warn)
        ) {
            constraintMessage =
                resources.getString(R.string.MEASUREMENT_CANCELED) + "\n " + constraintMessage
        }

        runOnUiThread {
            // Skipped while offline so the no-network message set by onNetworkChange or
            // handleMeasurementViewState is not overwritten.
            if (this.isNetworkAvailable) {
                measurementView.setPromptMsg(constraintMessage)
            }
        }
    }

    private fun setupMeasurementView() {
        // Called from onCreate on the UI thread, where runOnUiThread runs the block at once, so
        // measurementView and measurementUIConfig exist before setupMeasurementPipeline reads
        // them.
        runOnUiThread {
            measurementView = findViewById(R.id.measurement_view)!!
            measurementUIConfig = MeasurementUIConfiguration()

            // Using Default Configuration
            measurementView.setMeasurementUIConfiguration(measurementUIConfig)

            // The image dimension is passed height first (480, 640), the same order used for the
            // video format and face target box.
            measurementView.tracker.setImageDimension(IMAGE_HEIGHT, IMAGE_WIDTH)

            // Registers this activity so onSizeChanged is delivered once the tracker view is laid
            // out.
            measurementView.tracker.setListener(this)
        }
    }

    private lateinit var faceTracker: FaceTrackerAdapter
    private lateinit var videoFormat: VideoFormat
    private lateinit var measurementUIConfig: MeasurementUIConfiguration

    private fun setupRenderer() {
        // RGBA frames at 30 per second, sized 480 by 640 in the same order as the tracker.
        videoFormat = VideoFormat(
            VideoFormat.ColorFormat.RGBA,
            30,
            IMAGE_HEIGHT.toInt(),
            IMAGE_WIDTH.toInt()
        )
        // The renderer draws an oval outline only when the UI configuration asks for the OVAL
        // style.
        val isOval =
            measurementUIConfig.measurementOutlineStyle == MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL
        render = Render.createGL20Render(videoFormat, isOval)
    }

    private lateinit var measurementStartCountdown: Countdown
    private fun setupStarPositionsBasedOnScreenSize() {
        runOnUiThread {

            // Uses the whole system display rather than the view, so the result does not depend on
            // layout having run.
            val width = Resources.getSystem().displayMetrics.widthPixels.toFloat()
            val height = Resources.getSystem().displayMetrics.heightPixels.toFloat()

            // Scale factor between the screen and the camera image
            val scale = max(width / IMAGE_HEIGHT, height / IMAGE_WIDTH);

            // For a 1080 by 2400 display the scale is max(1080/480, 2400/640) = max(2.25, 3.75) =
            // 3.75, giving 474 × 3.75 = 1777.5, set as 1777.
            val calculatedPos = 474 * scale
            measurementView.setStarsPosition(30, calculatedPos.toInt(), 30, 0)
        }
    }

    // start the measurement
    private fun setupCountdownTimer() {
        // Counts down three ticks, shows each tick, starts the measurement on end and clears the
        // text on cancel; resetMeasurementView cancels it and onDestroy stops it.
        measurementStartCountdown =
            DefaultCountdown(3, object : Countdown.Listener {
                override fun onCountdownTick(time: Int) {
                    runOnUiThread {
                        measurementView.setCountdown(time.toString())
                    }
                }

                override fun onCountdownEnd() {
                    startMeasurement()
                }

                override fun onCountdownCancel() {
                    runOnUiThread {
                        measurementView.setCountdown("")
                    }
                }
            })
    }

    /**
     * Shows the progress ring from zero and clears the prompt and countdown text that the
     * countdown had shown.
     */
    private fun setupMeasurementViewForStartMeasurement() {
        runOnUiThread {
            measurementView.tracker.showMeasurementProgress(true)
            measurementView.tracker.setMeasurementProgress(0f)
            measurementView.setPromptMsg("")
            measurementView.setCountdown("")
            
        }
    }

    /**
     * The prompt is set before the reset so the reset's own view changes run after it; the cancel
     * notice and the reason are on separate lines.
     */
    private fun setMeasurementErrorMsg(errorMsg: String) {
        runOnUiThread {
            measurementView.setPromptMsg(resources.getString(R.string.MEASUREMENT_CANCELED) + "\n" + errorMsg)
            resetMeasurementView()
        }
    }

    private fun updateHeartRateResult(results: MeasurementResults) {
        runOnUiThread {
            // A NaN heart rate shows "--"; otherwise it is rounded to a whole number, e.g. 72.6
            // becomes "73".
            if (!java.lang.Double.isNaN(results.getHeartRate())) {
                val heartRateText = String.format("%.0f", results.getHeartRate())
                measurementView.setHeartRate(heartRateText)
            } else {
                measurementView.setHeartRate("--")
            }
        }
    }

    private lateinit var loadingPopupWindow: LoadingPopupWindow

    /**
     * Dismisses any earlier popup before making a new one, so the field always holds the one on
     * screen and dismissal can reach it.
     */
    private fun displayAnalyzingDialog() {
        runOnUiThread {
            dismissAnalyzingAlertDialogIfVisible()
            loadingPopupWindow = LoadingPopupWindow(this@AnuraMeasurementActivity)
            loadingPopupWindow.show(findViewById<View>(R.id.main_layout)!!)
        }
    }

    private fun dismissAnalyzingAlertDialogIfVisible() {
        runOnUiThread {
            // The popup exists only after the first Analyzing state; before that there is nothing
            // to dismiss.
            if (::loadingPopupWindow.isInitialized) {
                loadingPopupWindow.dismiss()
            }
        }
    }

    override fun onSizeChanged(
        width: Int,
        height: Int,
        oldWidth: Int,
        oldHeight: Int,
    ) {
        // The face target box is worked out from the view size and the image size, so the outline
        // matches the camera frame as it is drawn in this view.
        runOnUiThread {
            Log.d(TAG, "onSizeChanged w=$width h=$height")
            val isOval =
                measurementUIConfig.measurementOutlineStyle == MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL
            val faceTrackerBox = ImageUtils.getFaceTargetBox(
                width,
                height,
                IMAGE_HEIGHT.toInt(),
                IMAGE_WIDTH.toInt(),
                isOval,
            )
            measurementView.tracker.setFaceTargetBox(faceTrackerBox)
            // The initial tracking region of the full display is replaced here by the actual view
            // size.
            faceTracker.setTrackingRegion(0, 0, width, height)
            // The pipeline gets the old and new sizes so it can adapt to the changed view.
            measurementPipeline.setScreenSize(width, height, oldWidth, oldHeight)
        }
    }

    /* ************************************************************************************************
    * Activity Lifecycle
    **************************************************************************************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")

        // 展示相机权限
        requestCameraAccessPermission()

        SharedPreferencesHelper.initialize(application)
        // Make sure the system does not go to sleep
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = Color.WHITE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_anura_measurement)

        // 获取init传递过来的userInfo
        val retrievedBundle: Bundle? = intent.getBundleExtra("argumentsMap")
        // Values of the wrong type turn into null through the safe casts and are skipped, so a
        // partial map fills only the fields it has.
        val retrievedMap: Map<String, Any>? = retrievedBundle?.getSerializable("argumentsMap") as? Map<String, Any>
        
        retrievedMap?.let { userInfoMap ->
            // 从Map中提取Map中的各个值
            val userAge = userInfoMap["userAge"] as? Int
            val userSex = userInfoMap["userSex"] as? Int
            val userHeightInCm = userInfoMap["userHeightInCm"] as? Int
            val userWeightInKg = userInfoMap["userWeightInKg"] as? Int

            val isDiabetes = userInfoMap["isDiabetes"] as? String
            val isSmoking = userInfoMap["isSmoking"] as? Int
            val bloodPressureMedication = userInfoMap["bloodPressureMedication"] as? Int
            
            // 将值设置到measurementQuestionnaire中
            userAge?.let { age ->
                measurementQuestionnaire.setAge(age)
            }
            // Only 1 counts as male; any other integer is stored as female.
            userSex?.let { sex ->
                measurementQuestionnaire.setSexAssignedAtBirth(if (sex == 1) "male" else "female")
            }

            userHeightInCm?.let { height ->
                measurementQuestionnaire.setHeightInCm(height)
            }
            userWeightInKg?.let { weight ->
                measurementQuestionnaire.setWeightInKg(weight)
            }
            isDiabetes?.let { diabetes ->
                measurementQuestionnaire.setDiabetes(diabetes)
            }

            // Smoking and blood pressure medication are true only for 1; any other integer gives
            // false.
            isSmoking?.let { smoking ->
                measurementQuestionnaire.smoking = smoking == 1
            }
            bloodPressureMedication?.let { bloodPressure ->
                measurementQuestionnaire.bloodPressureMedication = bloodPressure == 1
            }

            Log.d("Start AnuraMeasurementActivity with UserInfo: ", measurementQuestionnaire.toString())
        }

        // Must come before setupMeasurementPipeline, which reads the view and UI configuration set
        // here.
        setupMeasurementView()
        setupMeasurementPipeline()

        setupCustomViews()
    }

    private fun requestCameraAccessPermission() {
        // If the permission is already held, no request is registered and onCreate goes on at
        // once.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is already granted
            return
        }
        // The callback only shows a toast; a denied permission does not stop the pipeline setup.
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            runOnUiThread {
                Toast.makeText(
                    this,
                    "Camera Permission " + (if (isGranted) "Granted" else "Denied") + "!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }.launch(Manifest.permission.CAMERA)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")

        // The listener is set again on each resume before prepare, so callbacks reach this
        // instance after it comes back to the foreground.
        if (::core.isInitialized) {
            measurementPipeline.setListener(this)

            // A prepare failure goes through the same error path as pipeline errors, which also
            // calls stopMeasurement.
            val err = measurementPipeline.prepare(true)
            if (err != AnuraError.Core.OK) {
                handleMeasurementError(err)
            }
        }
        setupStarPositionsBasedOnScreenSize()

    }

    override fun onPause() {
        super.onPause()
        // Release all measurement callbacks, exit measurement view
        stopMeasurement()

        // Unprepare follows stopMeasurement so the camera is released each time the screen leaves
        // the foreground; onResume prepares it again.
        if (::core.isInitialized) {
            measurementPipeline.unprepare()
            DisplayUtil.resumeScreenBrightness(this)
        }
    }

    override fun onDestroy() {
        Log.d("ggggggg", "onDestroy_onDestroyMeasurement screen destroyed")

        // 销毁flutterEngine，释放资源
        flutterEngine?.destroy()

        // Stops the countdown so its end cannot start a measurement after the activity is gone.
        measurementStartCountdown.stop()

        if (::core.isInitialized) {
            // Close failures are only logged so that the popup is still dismissed and
            // super.onDestroy still runs.
            try {
                measurementPipeline.close()
                faceTracker.close()
            } catch (ex: java.lang.Exception) {
                Log.e(TAG, "Failed on closing MeasurementPipeline: " + ex.message)
            }
        }
        dismissAnalyzingAlertDialogIfVisible()

        super.onDestroy()
    }
}
