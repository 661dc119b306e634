/*
 * Drives the measurement screen along the whole route: Dart sends "startAiAnuraPage" over the
 * plug-in's channel, the intent the plug-in hands the host activity is started with Robolectric,
 * and every event the plug-in emits is collected from "ai_anura_android_event". setUp points the
 * SDK's REST and socket addresses at AnalysisServiceStandIn, resets the RestClient and
 * DeepFXClient singletons, grants the camera, reports an online network and stores a study file,
 * so each screen is built against a fresh service. Tests feed the screen measurement states
 * through a MutableLiveData it observes, or call its listener methods directly. They then idle the
 * main looper and read the prompt, labels, popups and events. tearDown destroys any screen still
 * alive and closes the service.
 */
package com.ai.ai_anura_android.page

import ai.dordevik.anuracream.ui.views.MeasurementView
import ai.dordevik.anurasdk.core.entity.Diabetes
import ai.dordevik.anurasdk.core.entity.MeasurementQuestionnaire
import ai.dordevik.anurasdk.core.entity.SexAssignedAtBirth
import ai.dordevik.anurasdk.core.result.MeasurementResults
import ai.dordevik.anurasdk.core.result.MeasurementResults.ChannelData
import ai.dordevik.anurasdk.core.states.MeasurementState
import ai.dordevik.anurasdk.face.FaceTrackerAdapter
import ai.dordevik.anurasdk.error.AnuraError
import ai.dordevik.anurasdk.network.DeepAffexDataSpec
import ai.dordevik.anurasdk.network.DeepFXClient
import ai.dordevik.anurasdk.network.RestClient
import ai.dordevik.devicestub.FrontCamera
import ai.dordevik.dfx.ConstraintResult.ConstraintStatus
import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.ai.ai_anura_android.AiAnuraAndroidPlugin
import com.ai.ai_anura_android.R
import com.ai.ai_anura_android.utils.KEY_DFX_EXTRACTION_LIBRARY_STUDY_CONFIG
import com.ai.ai_anura_android.utils.SharedPreferencesHelper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.platform.PlatformViewRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import standin.AnalysisServiceStandIn
import java.time.Duration
import ai.dordevik.anurasdk.R as SdkR

/**
 * Delegated to SharedPreferencesHelper under the study config key, with an empty default; setUp
 * initializes the helper on the application before writing it.
 */
private var studyFile: String by SharedPreferencesHelper(KEY_DFX_EXTRACTION_LIBRARY_STUDY_CONFIG, "")

/** The measurement screen as the plug-in's "startAiAnuraPage" starts it, with Dart listening to its events. */
@RunWith(RobolectricTestRunner::class)
class AnuraMeasurementActivityTest {
    // User info as Dart sends it; questionnaireFromTheUserInfo expects age 30, height 170, weight
    // 70, sex 2 as Female, "type2" as Type2 diabetes, smoking 1 as true and medication 0 as false.
    private val user = hashMapOf<String, Any>(
        "userAge" to 30, "userSex" to 2, "userHeightInCm" to 170, "userWeightInKg" to 70,
        "isDiabetes" to "type2", "isSmoking" to 1, "bloodPressureMedication" to 0
    )
    private lateinit var host: Activity
    private lateinit var dart: DartExecutor
    // Every event map the plug-in sends after setUp's listen call, in order.
    private val events = mutableListOf<Map<*, *>>()
    // Each screen that open builds, so tearDown can reach the ones a test leaves alive.
    private val screens = mutableListOf<ActivityController<AnuraMeasurementActivity>>()
    // Observed by every screen that open makes; state() sets a value and idles, so the change is
    // handled before the next assertion.
    private val states = MutableLiveData<MeasurementState>()
    private lateinit var service: AnalysisServiceStandIn

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // the pipeline connects to the analysis service as it is made
        service = AnalysisServiceStandIn.start()
        DeepAffexDataSpec.REST_SERVER = service.restUrl()
        DeepAffexDataSpec.WS_SERVER = service.wsUrl()
        // RestClient is a process-wide singleton (it counts refusals); each test starts from a new one
        RestClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // the socket client left by an earlier test stops analyzing, so its reconnects here create nothing
        DeepFXClient.getInstance().cleanupForStopAnalyzing()
        // The singleton is then cleared, so this test's screens get a new client against the new
        // service.
        DeepFXClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // the device is online
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network the internet capability, so screens start online;
        // promptsFollowTheStatesAndTheNetwork then turns it off and on through onNetworkChange.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // as "initAiAnuraSdk" stores it; the DFX stand-in takes any study
        SharedPreferencesHelper.initialize(app)
        studyFile = "AQ=="
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        dart = FlutterEngine(host).dartExecutor
        val plugin = AiAnuraAndroidPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, dart, PlatformViewRegistry()))
        // A lambda returning host serves as the activity binding; host is the activity that later
        // receives the started intent.
        plugin.onAttachedToActivity { host }
        // The listener is set before listen is sent, so no event is lost between the two.
        dart.setDartListener("ai_anura_android_event") { events.add(it as Map<*, *>) }
        dart.sendFromDart("ai_anura_android_event", MethodCall("listen", null)) { }
    }

    @After
    fun tearDown() {
        // Only screens not yet destroyed are taken through pause, stop and destroy, because the
        // first test destroys its first screen itself.
        screens.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        service.close()
    }

    // Runs only the tasks due now on the main looper, without moving its clock; the countdown loop
    // uses idleFor to move it.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Dart calls "startAiAnuraPage"; the screen starts from the intent the plug-in hands the host activity. */
    private fun open(userInfo: Map<String, Any> = user): AnuraMeasurementActivity {
        // The reply is ignored; what matters is the activity the plug-in starts on the host.
        dart.sendFromDart("ai_anura_android", MethodCall("startAiAnuraPage", userInfo)) { }
        val intent = shadowOf(host).nextStartedActivity
        // Built from the plug-in's own intent, so the screen reads the user info from the bundle
        // the plug-in filled.
        val screen = Robolectric.buildActivity(AnuraMeasurementActivity::class.java, intent).also { screens += it }.setup().get()
        idle()
        // Attached after setup and an idle, so from here on the states the test sets reach this
        // screen.
        screen.onMeasurementStateLiveData(states)
        return screen
    }

    private fun AnuraMeasurementActivity.view() = findViewById<MeasurementView>(R.id.measurement_view)!!
    private fun AnuraMeasurementActivity.prompt() = view().promptMsg
    private fun AnuraMeasurementActivity.label(id: Int) = findViewById<TextView>(id)!!
    // Expected prompt for a cancelled measurement: the cancel notice, a newline, then the reason's
    // text.
    private fun Activity.cancelled(id: Int) = getString(R.string.MEASUREMENT_CANCELED) + "\n" + getString(id)

    private fun state(state: MeasurementState) {
        states.value = state
        idle()
    }

    // One value each on HR_BPM and SNR; chunk becomes the suffix of measurementDataID, so chunk 5
    // gives "m-1:5".
    private fun results(heartRate: Double, snr: Double, chunk: Int) = MeasurementResults(
        "m-1", measurementDataID = "m-1:$chunk", multiplier = 1.0,
        channels = mapOf("HR_BPM" to ChannelData(listOf(heartRate)), "SNR" to ChannelData(listOf(snr)))
    )

    @Test
    fun measuresFromTheUsersFaceAndSendsTheResultsToDart() {
        // Installed before the screen is opened, so the camera is in place when the screen builds
        // its pipeline.
        FrontCamera.install(RuntimeEnvironment.getApplication())
        // Dart first initializes the SDK (the licence server stand-in refuses, the stored study file stays)
        var initialized: Any? = null
        dart.sendFromDart("ai_anura_android", MethodCall("initAiAnuraSdk", null)) { initialized = it }
        // Waits up to 1000 rounds of 10 ms, about 10 s, idling after each sleep until the reply
        // arrives.
        for (i in 0 until 1000) if (initialized == null) Thread.sleep(10).also { idle() }
        assertEquals(listOf(true), initialized)
        val screen = open()
        // the stand-in front camera's face is found, held still, counted down from 3 and measured
        val seen = mutableListOf<String>()
        val heartRate = screen.label(SdkR.id.label_heart_rate)
        // the main looper's clock (the pipeline's hold timer) keeps to the real one (the screen's countdown)
        for (i in 0 until 750) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val now = screen.prompt() + "|" + screen.label(SdkR.id.label_countdown).text
            if (seen.lastOrNull() != now) seen += now
            if (heartRate.visibility == View.VISIBLE && now == "|") break
        }
        assertTrue(seen.toString(), screen.getString(R.string.MEASURING_PERFECT) + "|" in seen)
        // The countdown prompt must have been seen with the count at 1.
        assertTrue(seen.toString(), screen.getString(R.string.MEASURING_COUNTDOWN) + "|1" in seen)
        // Once measuring, the prompt and countdown are empty, and the heart rate shows "--" until
        // a result arrives.
        assertEquals(listOf("", "", "--"), listOf(screen.prompt(), screen.label(SdkR.id.label_countdown).text.toString(), heartRate.text.toString()))

        // the analysis service stand-in refuses the licence: its results come as the pipeline hands them on
        screen.onMeasurementProgress(50f, 30f)
        // Chunk 0 with 72.6 bpm is shown as "73", a whole number.
        screen.onMeasurementPartialResult(null, results(72.6, 1.5, 0))
        assertEquals("73", screen.label(SdkR.id.label_heart_rate).text.toString())

        // setValue on the main thread notifies the screen at once, so the loading popup is up
        // without an idle.
        states.value = MeasurementState.Analyzing
        val loading = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(loading.isShowing)
        // the loading window takes the keys (back among them) from the screen's window
        val loadingFlags = (loading.contentView.rootView.layoutParams as WindowManager.LayoutParams).flags
        assertEquals(0, loadingFlags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        // and back is taken from the user: the loading window stays while the analysis runs
        idle()
        // A whole back press, down then up, is sent into the loading window's view tree.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP))
            loading.contentView.rootView.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        assertTrue(loading.isShowing)
        // The last chunk, 5, closes the measurement: Dart gets event 1 and then event 0, whose
        // result is JSON naming measurementID m-1, and the screen finishes.
        screen.onMeasurementDone(null, results(72.0, 1.5, 5))
        assertEquals(listOf("1", "0"), events.map { it["code"] })
        assertTrue((events[1]["result"] as String).contains("\"measurementID\":\"m-1\""))
        assertTrue(screen.isFinishing)
        // Destroying the finished screen also takes the loading window down.
        screens.single().pause().stop().destroy()
        assertFalse(loading.isShowing)

        // A second screen in the same test: its back button sends close as code 2 and finishes it.
        val second = open()
        second.findViewById<View>(R.id.backButton)!!.performClick()
        assertEquals(mapOf("code" to "2", "result" to "close"), events.last())
        assertTrue(second.isFinishing)
    }

    @Test
    fun trackingRegionIsTheTrackerViewsArea() {
        val screen = open()
        val regions = mutableListOf<List<Int>>()
        // Swaps the private faceTracker for a delegate that forwards every call to the real
        // tracker except setTrackingRegion, which only records its four bounds.
        val field = AnuraMeasurementActivity::class.java.getDeclaredField("faceTracker").apply { isAccessible = true }
        val tracker = field.get(screen) as FaceTrackerAdapter
        field.set(screen, object : FaceTrackerAdapter by tracker {
            override fun setTrackingRegion(vLeft: Int, vTop: Int, vRight: Int, vBottom: Int) {
                regions += listOf(vLeft, vTop, vRight, vBottom)
            }
        })
        // A 1080 by 1920 size change yields one region from (0, 0) to (1080, 1920), the view's
        // whole area.
        screen.onSizeChanged(1080, 1920, 0, 0)
        idle()
        assertEquals(listOf(listOf(0, 0, 1080, 1920)), regions)
    }

    @Test
    fun promptsFollowTheStatesAndTheNetwork() {
        val screen = open()
        state(MeasurementState.Measuring)
        // In Measuring the heart rate label is shown, holding "--" until a result arrives.
        assertEquals(View.VISIBLE, screen.label(SdkR.id.label_heart_rate).visibility)
        assertEquals("--", screen.label(SdkR.id.label_heart_rate).text.toString())
        // losing the network while measuring is left to the pipeline
        screen.onNetworkChange(false)
        assertEquals("", screen.prompt())

        // before measuring, the states wait for the network
        state(MeasurementState.Idle)
        assertEquals(screen.cancelled(R.string.ERR_CONSTRAINT_NO_NETWORK), screen.prompt())
        state(MeasurementState.Hold)
        assertEquals(screen.cancelled(R.string.ERR_CONSTRAINT_NO_NETWORK), screen.prompt())
        // A constraint report while offline leaves the no-network prompt in place.
        screen.onMeasurementConstraint(false, ConstraintStatus.Warn, mutableMapOf("FaceFar" to ConstraintStatus.Warn))
        idle()
        assertEquals(screen.cancelled(R.string.ERR_CONSTRAINT_NO_NETWORK), screen.prompt())
        // Back online, the next Hold shows the perfect prompt and Idle shows the default one.
        screen.onNetworkChange(true)
        state(MeasurementState.Hold)
        assertEquals(screen.getString(R.string.MEASURING_PERFECT), screen.prompt())
        state(MeasurementState.Idle)
        assertEquals(screen.getString(R.string.MEASURING_MSG_DEFAULT), screen.prompt())
    }

    @Test
    fun constraintMessagesBeforeAndWhileMeasuring() {
        val screen = open()
        // reason -> (before measuring, while measuring)
        val messages = mapOf(
            "FaceOffTarget" to (R.string.WARNING_CONSTRAINT_POSITION to R.string.ERR_CONSTRAINT_POSITION),
            "FaceNone" to (R.string.WARNING_CONSTRAINT_POSITION to R.string.ERR_CONSTRAINT_POSITION),
            "FaceFar" to (R.string.WARNING_CONSTRAINT_TOO_FAR to R.string.ERR_CONSTRAINT_TOO_FAR),
            "FaceNear" to (R.string.WARNING_CONSTRAINT_TOO_CLOSE to R.string.ERR_CONSTRAINT_POSITION),
            "FaceMovement" to (R.string.WARNING_CONSTRAINT_MOVEMENT to R.string.ERR_CONSTRAINT_MOVEMENT),
            "CameraMovement" to (R.string.WARNING_CONSTRAINT_MOVEMENT to R.string.ERR_CONSTRAINT_MOVEMENT),
            "LowFps" to (R.string.WARNING_CONSTRAINT_FPS to R.string.ERR_CONSTRAINT_FPS),
            "ImageBright" to (R.string.WARNING_CONSTRAINT_BRIGHTNESS to R.string.ERR_CONSTRAINT_BRIGHTNESS),
            "ImageBackLit" to (R.string.WARNING_CONSTRAINT_BRIGHTNESS to R.string.ERR_CONSTRAINT_BRIGHTNESS),
            "ImageDark" to (R.string.WARNING_CONSTRAINT_DARKNESS to R.string.ERR_CONSTRAINT_DARKNESS),
            "ImageQuality" to (R.string.WARNING_CONSTRAINT_DARKNESS to R.string.ERR_CONSTRAINT_DARKNESS),
            "FaceDirection" to (R.string.WARNING_CONSTRAINT_GAZE to R.string.ERR_CONSTRAINT_GAZE),
            "ImageEmpty" to (R.string.MEASURING_MSG_DEFAULT to R.string.MEASURING_MSG_DEFAULT),
            "Unknown" to (R.string.MEASURING_MSG_DEFAULT to R.string.MEASURING_MSG_DEFAULT),
        )
        // Reports a single reason with the given measuring flag and status, idles, then reads the
        // prompt.
        fun prompt(reason: String, measuring: Boolean, status: ConstraintStatus): String {
            screen.onMeasurementConstraint(measuring, status, mutableMapOf(reason to status))
            idle()
            return screen.prompt()
        }
        messages.forEach { (reason, ids) ->
            val (before, during) = ids
            // Before measuring, even an Error status shows only the warning text.
            assertEquals(reason, screen.getString(before), prompt(reason, false, ConstraintStatus.Error))
            // While measuring, a Good status still shows the error text, without the cancel
            // notice.
            assertEquals(reason, screen.getString(during), prompt(reason, true, ConstraintStatus.Good))
            // Error and Warn while measuring both give the cancel notice, a newline and a space
            // before the error text; cancelled() has no space, so it can't be used here.
            val cancelled = screen.getString(R.string.MEASUREMENT_CANCELED) + "\n " + screen.getString(during)
            assertEquals(reason, cancelled, prompt(reason, true, ConstraintStatus.Error))
            assertEquals(reason, cancelled, prompt(reason, true, ConstraintStatus.Warn))
        }
        // no reason reported: the default prompt
        screen.onMeasurementConstraint(false, ConstraintStatus.Good, mutableMapOf())
        idle()
        assertEquals(screen.getString(R.string.MEASURING_MSG_DEFAULT), screen.prompt())
    }

    @Test
    fun errorMessagesForEachErrorKind() {
        val screen = open()
        // error -> the prompt it shows; null: the prompt stays
        val messages = mapOf(
            AnuraError.Core.FACE_TRACKER_ERROR to screen.getString(R.string.FACE_TRACKER_ERROR),
            AnuraError.Core.CAMERA_NOT_SUPPORTED to screen.getString(R.string.CAMERA_NOT_SUPPORTED_ERROR),
            AnuraError.Core.ERROR to null,
            AnuraError.Network.LICENSE_EXPIRED to null,
            AnuraError.Network.LOW_SNR to screen.cancelled(R.string.ERR_MSG_SNR_SHORT),
            AnuraError.Network.DFX_VALIDATION_ERROR to screen.cancelled(R.string.ERR_MSG_ANALYZER_FAILED),
            AnuraError.Network.LICENSE_TOKEN_EXPIRED to screen.cancelled(R.string.ERR_MSG_ANALYZER_FAILED),
            AnuraError.Network.LICENSE_TOKEN_INVALID to screen.cancelled(R.string.ERR_MSG_ANALYZER_FAILED),
            AnuraError.Network.DFX_GENERAL_ERROR to screen.cancelled(R.string.ERR_SERVER_CONNECTION),
            AnuraError.Network.DFX_DISCONNECTED_ERROR to screen.cancelled(R.string.ERR_SERVER_CONNECTION),
            AnuraError.Network.DFX_REQUEST_TIMEOUT to screen.cancelled(R.string.ERR_SERVER_CONNECTION),
            AnuraError.Network.NETWORK_UNAVAILABLE to screen.cancelled(R.string.ERR_MSG_MEASUREMENT_FAILED),
            AnuraError.Network.MEASUREMENT_ACCESS_DENIED to screen.cancelled(R.string.ERR_MSG_MEASUREMENT_FAILED),
        )
        messages.forEach { (error, message) ->
            screen.view().setPromptMsg("before")
            screen.onMeasurementError(error)
            idle()
            assertEquals(error.toString(), message ?: "before", screen.prompt())
        }
        // Checked after the whole loop: the latest toast holds the server connection text.
        assertEquals(screen.getString(R.string.ERR_SERVER_CONNECTION), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lowSignalCancelsInsteadOfSendingResults() {
        val screen = open()
        // The screen is put in Measuring first, then the final chunk arrives with the low SNR.
        state(MeasurementState.Measuring)
        // the last of six 5-second chunks with an SNR of -100
        screen.onMeasurementDone(null, results(70.0, -100.0, 5))
        idle()
        assertEquals(screen.cancelled(R.string.ERR_MSG_SNR_SHORT), screen.prompt())
        // Nothing goes to Dart, and the screen stays open.
        assertTrue(events.isEmpty())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun questionnaireFromTheUserInfo() {
        // Opens a new screen for the info and reads its private measurementQuestionnaire field.
        fun questionnaire(userInfo: Map<String, Any>): MeasurementQuestionnaire {
            val field = AnuraMeasurementActivity::class.java.getDeclaredField("measurementQuestionnaire")
            return field.apply { isAccessible = true }.get(open(userInfo)) as MeasurementQuestionnaire
        }
        with(questionnaire(user)) {
            assertEquals(listOf(30, 170, 70), listOf(age, heightInCm, weightInKg))
            assertTrue(sexAssignedAtBirth is SexAssignedAtBirth.Female && diabetes is Diabetes.Type2)
            assertEquals(listOf(true, false), listOf(smoking, bloodPressureMedication))
        }
        // values out of range or of another type leave the fields unset
        with(questionnaire(hashMapOf("userAge" to "30", "userSex" to 1, "userHeightInCm" to 300, "isDiabetes" to 1, "isSmoking" to 0))) {
            // The string age, the out-of-range height of 300, the missing weight and the numeric
            // isDiabetes all stay null.
            assertEquals(listOf(null, null, null, null), listOf(age, heightInCm, weightInKg, diabetes))
            assertTrue(sexAssignedAtBirth is SexAssignedAtBirth.Male)
            // userSex 1 gives Male and isSmoking 0 gives false; bloodPressureMedication, not
            // given, stays null.
            assertEquals(listOf(false, null), listOf(smoking, bloodPressureMedication))
        }
    }
}
