/*
 * Joins the plug-in to a FlutterEngine's DartExecutor inside a Robolectric activity and drives its
 * "ai_anura_android" method channel and "ai_anura_android_event" event channel as Dart would.
 * Before each test AnalysisServiceStandIn is started, DeepAffexDataSpec's REST and socket
 * addresses are pointed at it, and the RestClient singleton is cleared, so the requests the
 * service records belong to that test alone. Replies are gathered by call, which turns the main
 * looper until the channel answers, and the service is closed after every test.
 */
package com.ai.ai_anura_android

import ai.dordevik.anurasdk.network.DeepAffexDataSpec
import ai.dordevik.anurasdk.network.RestClient
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.ai.ai_anura_android.event.AnuraEvent
import com.ai.ai_anura_android.event.AnuraEventHandler
import com.ai.ai_anura_android.page.AnuraMeasurementActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.platform.PlatformViewRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AnalysisServiceStandIn

/** The plug-in's channels as a Flutter host joins them and Dart calls them. */
@RunWith(RobolectricTestRunner::class)
class AiAnuraAndroidPluginTest {
    /**
     * Sentinel that call compares by identity, so a null reply still counts as an answer and only
     * a missing one keeps the loop going.
     */
    private val unanswered = Any()
    private lateinit var service: AnalysisServiceStandIn
    private lateinit var host: Activity
    private lateinit var dart: DartExecutor
    private val plugin = AiAnuraAndroidPlugin()

    @Before
    fun attachToEngine() {
        service = AnalysisServiceStandIn.start()
        DeepAffexDataSpec.REST_SERVER = service.restUrl()
        DeepAffexDataSpec.WS_SERVER = service.wsUrl()
        // Clears RestClient's private static instance by reflection, so no client built by an
        // earlier test is reused.
        RestClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        dart = FlutterEngine(host).dartExecutor
        // The binding carries the test's DartExecutor, so sendFromDart messages reach the handlers
        // the plug-in registers here.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), dart, PlatformViewRegistry()))
    }

    @After
    fun stopService() = service.close()

    /**
     * Polls up to tries rounds, each idling the main looper and sleeping 10 ms, so the default of
     * 2000 waits about 20 s; if no reply came, the sentinel itself is returned.
     */
    private fun call(method: String, arguments: Any?, tries: Int = 2000): Any? {
        var reply: Any? = unanswered
        dart.sendFromDart("ai_anura_android", MethodCall(method, arguments)) { reply = it }
        for (i in 0 until tries) {
            if (reply !== unanswered) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return reply
    }

    @Test
    fun initAiAnuraSdkAnswersOnlyWithAnActivity() {
        assertEquals(listOf(false), call("initAiAnuraSdk", null))
        assertEquals(0, service.requests.size)

        // A lambda returning host serves as the activity binding.
        plugin.onAttachedToActivity { host }
        assertEquals(listOf(true), call("initAiAnuraSdk", null))
        assertEquals(listOf("POST /organizations/licenses"), service.requests.map { it.method + " " + it.path })
    }

    @Test
    fun startAiAnuraPageStartsTheScreenWithTheUserInfo() {
        plugin.onAttachedToActivity { host }
        val user = mapOf("userAge" to 41, "userSex" to 2)

        assertEquals(listOf(null), call("startAiAnuraPage", user))
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(AnuraMeasurementActivity::class.java.name, intent.component!!.className)
        // Only the NEW_TASK bit is compared, so other flags on the intent don't affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // The map is stored as a Serializable inside a bundle extra, and both are keyed
        // "argumentsMap".
        assertEquals(user, intent.getBundleExtra("argumentsMap")!!.getSerializable("argumentsMap"))

        // arguments that are not a map start nothing and are answered with an error
        assertEquals(listOf("INVALID_ARGUMENTS", "startAiAnuraPage takes a map of arguments", null), call("startAiAnuraPage", "41"))
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun eventsReachDartWhileItListens() {
        plugin.onAttachedToActivity { host }
        val events = mutableListOf<Any?>()
        dart.setDartListener("ai_anura_android_event") { events += it }

        // Sent before listen, so it is dropped; of the three events only the one sent between
        // listen and cancel reaches the list.
        AnuraEventHandler.getInstance().sendEvent(AnuraEvent("1", "loading"))
        dart.sendFromDart("ai_anura_android_event", MethodCall("listen", null)) { }
        AnuraEventHandler.getInstance().sendEvent(AnuraEvent("2", "close"))
        dart.sendFromDart("ai_anura_android_event", MethodCall("cancel", null)) { }
        AnuraEventHandler.getInstance().sendEvent(AnuraEvent("0", "{}"))

        assertEquals(listOf(mapOf("code" to "2", "result" to "close")), events)
    }
}
