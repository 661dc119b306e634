/*
 * Runs ExampleStartViewModel against a local analysis service and checks what it sends and what it
 * leaves stored. Each test points the REST and socket servers at that service and clears
 * RestClient's singleton. It then drives the verification on Robolectric's main looper until it
 * returns, and inspects the recorded requests, the log and shared preferences.
 */
package ai.dordevik.anura.sample.viewmodel

import ai.dordevik.anurasdk.network.DeepAffexDataSpec
import ai.dordevik.anurasdk.network.RestClient
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.ai.ai_anura_android.utils.DFX_LICENSE_KEY
import com.ai.ai_anura_android.utils.KEY_DEVICE_REFRESH_TOKEN
import com.ai.ai_anura_android.utils.KEY_DEVICE_TOKEN
import com.ai.ai_anura_android.utils.KEY_DFX_EXTRACTION_LIBRARY_STUDY_CONFIG
import com.ai.ai_anura_android.utils.KEY_STUDY_HASH
import com.ai.ai_anura_android.utils.SharedPreferencesHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.AnalysisServiceStandIn

@RunWith(RobolectricTestRunner::class)
class ExampleStartViewModelTest {
    private lateinit var service: AnalysisServiceStandIn

    @Before
    fun startService() {
        service = AnalysisServiceStandIn.start()
        DeepAffexDataSpec.REST_SERVER = service.restUrl()
        DeepAffexDataSpec.WS_SERVER = service.wsUrl()
        // RestClient is a process-wide singleton; each test starts from a new one
        RestClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopService() = service.close()

    /** As AiAnuraAndroidPlugin runs "initAiAnuraSdk"; true is what the plug-in then replies. */
    private fun initAiAnuraSdk(): Boolean {
        val viewModel = ViewModelProvider(ViewModelStore(), ExampleStartViewModel.factory)
            .get(ExampleStartViewModel::class.java)
        // This may come after the view model is made, since its preference-backed properties read
        // only when first accessed.
        SharedPreferencesHelper.initialize(RuntimeEnvironment.getApplication())
        var replied = false
        // Dispatchers.Main runs here only while the main looper is idled, which is why the loop
        // below idles it.
        CoroutineScope(Dispatchers.Main + Job()).launch {
            viewModel.verifyDeepAffexTokenAndStudyFile()
            replied = true
        }
        // The 30-second bound turns a verification that never returns into a failed assertTrue
        // rather than a hung test.
        val end = System.currentTimeMillis() + 30_000
        while (!replied && System.currentTimeMillis() < end) {
            // Idling the main looper also delivers RestClient's results, which arrive on the main
            // thread and complete the view model's pending reply.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return replied
    }

    @Test
    fun licenceIsRefusedAndNothingIsStored() {
        assertTrue(initAiAnuraSdk())

        // With nothing stored, the only request is the licence registration; its refusal ends the
        // verification before the study hash is asked for.
        val registration = service.requests.single()
        assertEquals("POST /organizations/licenses", registration.method + " " + registration.path)
        assertEquals(DFX_LICENSE_KEY, registration.field("Key"))
        assertEquals("ANDROID_PHONE", registration.field("DeviceTypeID"))
        assertTrue(ShadowLog.getLogsForTag("ExampleStartViewModel").any {
            it.msg.contains("action 705, 400 INVALID_LICENSE")
        })
        // The refused registration never reaches extractTokensAndSave, so no key is written.
        assertTrue(SharedPreferencesHelper.preferences.all.isEmpty())
    }

    @Test
    fun refusedStoredTokenLeavesTheStoredStudyFileAsItWas() {
        SharedPreferencesHelper.initialize(RuntimeEnvironment.getApplication())
        SharedPreferencesHelper.preferences.edit()
            .putString(KEY_DEVICE_TOKEN, "old-token").putString(KEY_DEVICE_REFRESH_TOKEN, "old-refresh")
            .putString(KEY_DFX_EXTRACTION_LIBRARY_STUDY_CONFIG, "c3R1ZHk=").putString(KEY_STUDY_HASH, "h1")
            .commit()

        assertTrue(initAiAnuraSdk())

        // The refused stored token makes RestClient try a renewal and then a new registration;
        // since both are refused, the study hash is never requested.
        assertEquals(listOf("GET /auth", "POST /auths/renew", "POST /organizations/licenses"),
            service.requests.map { it.method + " " + it.path })
        assertEquals("Bearer old-token", service.requests[0].headers["Authorization"])
        val stored = SharedPreferencesHelper.preferences
        // refused() returns before the hash step, so the stored study file and hash remain as they
        // were.
        assertEquals("c3R1ZHk=", stored.getString(KEY_DFX_EXTRACTION_LIBRARY_STUDY_CONFIG, null))
        assertEquals("h1", stored.getString(KEY_STUDY_HASH, null))
        // RestClient drops a pair whose renewal was refused
        assertEquals("", stored.getString(KEY_DEVICE_TOKEN, null))
    }
}
