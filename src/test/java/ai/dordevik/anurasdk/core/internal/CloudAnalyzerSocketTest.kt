/*
 * Drives CloudAnalyzerImpl and the DeepFXClient singleton against a local analysis service that
 * records every request. Before each test, the REST and websocket endpoints are pointed at that
 * service and both client singletons are cleared. A fresh RestClient gets a device token store,
 * and the test waits until the socket connects. After each test the socket is disconnected and the
 * service stopped. One test checks that a create-measurement request answered with 401 leads to
 * licence registrations, with no error, for three tries, and that a fourth start reports
 * LICENSE_TOKEN_INVALID. The other test checks that two requests in flight together each get their
 * own reply.
 */
package ai.dordevik.anurasdk.core.internal

import ai.dordevik.anura.sample.utils.DeviceTokenStore
import ai.dordevik.anurasdk.core.CloudAnalyzerListener
import ai.dordevik.anurasdk.error.AnuraError
import ai.dordevik.anurasdk.network.DeepAffexDataSpec
import ai.dordevik.anurasdk.network.DeepFXClient
import ai.dordevik.anurasdk.network.RestClient
import ai.dordevik.anurasdk.network.TokenStore
import com.ai.ai_anura_android.utils.SharedPreferencesHelper
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AnalysisServiceStandIn
import standin.PlatformHttpURLConnection

@RunWith(RobolectricTestRunner::class)
class CloudAnalyzerSocketTest {
    private lateinit var service: AnalysisServiceStandIn
    private lateinit var dfxClient: DeepFXClient
    private val errors = LinkedBlockingQueue<AnuraError>()

    @Before
    fun connect() {
        PlatformHttpURLConnection.install()
        service = AnalysisServiceStandIn.start()
        DeepAffexDataSpec.REST_SERVER = service.restUrl()
        DeepAffexDataSpec.WS_SERVER = service.wsUrl()
        // Setting the private static instance field to null makes the next getInstance() build a
        // new RestClient instead of returning one kept from an earlier test.
        RestClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // a socket client left reconnecting by an earlier test class is not this test's: it stops
        // analyzing, so when it reconnects here no analyzer of that class recreates its measurement
        DeepFXClient.getInstance().cleanupForStopAnalyzing()
        // The old client is stopped first and only then dropped, so the getInstance() call on the
        // next line creates a client connected to this test's service.
        DeepFXClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        dfxClient = DeepFXClient.getInstance()
        SharedPreferencesHelper.initialize(RuntimeEnvironment.getApplication())
        val tokenStore = DeviceTokenStore(RuntimeEnvironment.getApplication())
        tokenStore.tokenUsed = TokenStore.TokenType.Device
        RestClient.getInstance().setTokenStore(tokenStore)
        // as MeasurementPipelineBase does when it is made
        dfxClient.tryConnect()
        // tryConnect only starts the connection, so the test polls until the socket reports
        // connected.
        waitFor { dfxClient.isConnected() }
    }

    @After
    fun disconnect() {
        dfxClient.disconnect()
        waitFor { !dfxClient.isConnected() }
        service.close()
    }

    /**
     * Polls every 10 ms for up to 20 s, then asserts the condition once more, so a timeout fails
     * the test instead of returning quietly.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(condition())
    }

    /**
     * Each call builds a new analyzer on the shared client, with a listener that puts its errors
     * into the errors queue, and starts analyzing study-1.
     */
    private fun startAnalyzing() = CloudAnalyzerImpl(null, dfxClient, object : CloudAnalyzerListener {
        override fun onError(error: AnuraError) {
            errors.add(error)
        }
    }).startAnalyzing("study-1", "")

    /**
     * Counts the licence-registration POSTs the service has recorded so far.
     */
    private fun licenceRegistrations() = service.requests("POST /organizations/licenses").size

    @Test
    fun refusedCreateRequestIsLeftToRestClientUntilThreeTriesThenLicenseTokenInvalid() {
        // Each start must add exactly one licence registration and report no error: after try n,
        // the count is n and the errors queue stays empty for 200 ms.
        for (tries in 1..3) {
            startAnalyzing()
            waitFor { licenceRegistrations() == tries }
            assertNull(errors.poll(200, TimeUnit.MILLISECONDS))
        }
        val create = service.requests.first()
        assertEquals("WS", create.method)
        // The first recorded request is the websocket create: its path is 504, then seven
        // lowercase letters or digits, then 504 again.
        assertTrue(create.path.matches(Regex("504 [a-z0-9]{7}504")))
        assertEquals("study-1", create.field("StudyID"))

        // A fourth start, after three registrations, must not register again and must report
        // LICENSE_TOKEN_INVALID to the listener.
        startAnalyzing()

        assertEquals(AnuraError.Network.LICENSE_TOKEN_INVALID, errors.poll(20, TimeUnit.SECONDS))
        assertEquals(3, licenceRegistrations())
        // All four starts sent a create for study-1, and the service answered each one with 401.
        assertEquals(4, service.requests.count { it.method == "WS" && it.status == 401 && it.field("StudyID") == "study-1" })
    }

    @Test
    fun requestsSentTogetherEachGetTheirOwnReply() {
        val replies = LinkedBlockingQueue<String>()
        dfxClient.setupForStartAnalyzing(object : DeepFXClient.Listener {
            override fun onDfxConnect() {}
            override fun onDfxMessage(bytes: ByteBuffer) {
                // The reply is read through a duplicate, so the buffer handed to the listener
                // keeps its own position.
                replies.add(String(ByteArray(bytes.remaining()).also { bytes.duplicate().get(it) }))
            }
            override fun onDfxError(ex: Exception) {}
            override fun onDfxDisconnect(code: Int, reason: String, remote: Boolean) {}
        })

        // replies wait for the client's lock, so both requests are in flight before either is answered
        synchronized(dfxClient) {
            dfxClient.createMeasurement("study-1", null, 0)
            dfxClient.subscribeMeasurementsResults("m1")
            // The sleep holds the lock for a second, long enough for both frames to reach the
            // service before any reply can be handled.
            Thread.sleep(1000)
        }

        // the stand-in answers each frame at once with its id, so neither should wait for a timeout
        val actions = List(2) { replies.poll(5, TimeUnit.SECONDS)!!.substring(7, 10) }
        assertEquals(listOf("504", "510"), actions.sorted())
    }
}
