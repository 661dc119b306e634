/*
 * Runs RestClient against a local HTTP service started for each test, with a device token store.
 * The tests check how a refused token is renewed, how the licence is registered again, which error
 * finally reaches the listener, and how a silent server or a renew that fails on the network is
 * reported. Setup points the REST base URL at the service and clears the RestClient singleton by
 * reflection so each test gets a new client. It also sets a listener that fails on any success and
 * queues every error. Tests read the requests the service received, in order, as method and path.
 */
package ai.dordevik.anurasdk.network

import ai.dordevik.anura.sample.utils.DeviceTokenStore
import ai.dordevik.anurasdk.error.AnuraError
import com.ai.ai_anura_android.utils.SharedPreferencesHelper
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AnalysisServiceStandIn
import standin.PlatformHttpURLConnection

@RunWith(RobolectricTestRunner::class)
class RestClientTokenTest {
    private lateinit var service: AnalysisServiceStandIn
    private lateinit var restClient: RestClient
    private lateinit var tokenStore: DeviceTokenStore
    /**
     * Errors arrive on the client's threads, so a blocking queue hands them to the test thread.
     */
    private val errors = LinkedBlockingQueue<AnuraError.NetworkErrorInfo>()

    @Before
    fun startService() {
        PlatformHttpURLConnection.install()
        service = AnalysisServiceStandIn.start()
        DeepAffexDataSpec.REST_SERVER = service.restUrl()
        // Clearing the singleton field makes getInstance below build a new client with this test's
        // token store and listener.
        RestClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        SharedPreferencesHelper.initialize(RuntimeEnvironment.getApplication())
        tokenStore = DeviceTokenStore(RuntimeEnvironment.getApplication())
        tokenStore.tokenUsed = TokenStore.TokenType.Device
        // This lifetime of 3600 is what each renew sends as RefreshTokenExpiresIn.
        tokenStore.tokenExpirySettings = TokenStore.TokenExpirySetting(refreshTokenExpiresIn = 3600)
        restClient = RestClient.getInstance()
        restClient.setTokenStore(tokenStore)
        restClient.setListener(object : RestClient.Listener {
            // Any success fails the test, since every call in these tests is expected to end in an
            // error.
            override fun onResult(reqCode: Int, result: String) = throw AssertionError("no success expected")
            override fun onError(errorInfo: AnuraError.NetworkErrorInfo) {
                errors.add(errorInfo)
            }
        })
    }

    @After
    fun stopService() = service.close()

    private fun calls() = service.requests.map { it.method + " " + it.path }

    /** The one error the listener gets for a call, then no more. */
    private fun error(): AnuraError.NetworkErrorInfo {
        // Waits up to 30 s for the first error, then 300 ms more to show that no second error
        // follows.
        val error = errors.poll(30, TimeUnit.SECONDS)!!
        assertNull(errors.poll(300, TimeUnit.MILLISECONDS))
        return error
    }

    private fun storeTokens(token: String, refreshToken: String) {
        // Saves a token and a refresh token as a login reply would carry them, so the client has
        // both to renew with.
        tokenStore.extractTokensAndSave("""{"Token":"$token","RefreshToken":"$refreshToken"}""",
            TokenStore.TokenType.Device)
    }

    @Test
    fun refusedTokenIsRenewedThenTheLicenceReRegisteredAndItsRefusalHandedOn() {
        storeTokens("t1", "r1")

        // After the service refuses t1, the client renews, then registers the licence again, and
        // only that last refusal reaches the listener.
        restClient.getUser("t1")

        val error = error()
        assertEquals(RestClient.ACTION_REGISTER_LICENSE, error.actionId)
        assertEquals("INVALID_LICENSE", error.errorCode)
        assertEquals(listOf("GET /users", "POST /auths/renew", "POST /organizations/licenses"), calls())
        // The renew sends the old token, the refresh token and the lifetime in its body, without
        // an Authorization header.
        val renew = service.requests[1]
        assertEquals("t1", renew.field("Token"))
        assertEquals("r1", renew.field("RefreshToken"))
        assertEquals("3600", renew.field("RefreshTokenExpiresIn"))
        assertNull(renew.headers["Authorization"])
        // The stored token ends up empty, which is how the next test reaches a try with no tokens
        // left.
        assertEquals("", tokenStore.token)
    }

    @Test
    fun withoutTokensTheLicenceIsReRegisteredAndAfterThreeTriesTheTokenErrorHandedOn() {
        storeTokens("t1", "r1")
        restClient.getUser("t1")          // tries 1 and 2: renew, then re-register
        error()
        restClient.updateUser("", "F", "1990-01-01", "170", "60", "Ann") // try 3: no tokens left, re-register
        assertEquals(RestClient.ACTION_REGISTER_LICENSE, error().actionId)
        // Clears the request record so the next call's requests are read on their own.
        service.requests.clear()

        // After the three tries the client neither renews nor registers again: the DELETE goes out
        // once and its 401 INVALID_TOKEN is handed on unchanged.
        restClient.deleteUser("", hashMapOf("ID" to "u1"))

        val error = error()
        assertEquals(RestClient.ACTION_USER_DELETE, error.actionId)
        assertEquals(AnuraError.INVALID_TOKEN, error.errorCode)
        assertEquals(401, error.responseCode)
        assertEquals(listOf("DELETE /users"), calls())
        assertEquals("u1", service.requests[0].field("ID"))
    }

    @Test
    fun patchToAServerThatNeverAnswersIsReportedAsAnError() {
        // accepts the connection and never answers
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            DeepAffexDataSpec.REST_SERVER = "http://127.0.0.1:${silent.localPort}"

            restClient.updateUser("t1", "F", "1990-01-01", "170", "60", "Ann")

            // error() waits at most 30 s, so the client has to give up on the silent server within
            // that time.
            val error = error()
            assertEquals(RestClient.ACTION_UPDATE_USER, error.actionId)
            assertEquals("IO_EXCEPTION", error.errorCode)
        }
    }

    @Test
    fun loginAfterARenewLostOnTheNetworkReachesTheListener() {
        storeTokens("t1", "r1")
        val results = LinkedBlockingQueue<Int>()
        restClient.setListener(object : RestClient.Listener {
            override fun onResult(reqCode: Int, result: String) {
                results.add(reqCode)
            }
            override fun onError(errorInfo: AnuraError.NetworkErrorInfo) {
                errors.add(errorInfo)
            }
        })
        // HttpClient's listener is read from its static field so the test can feed it an error and
        // a result directly, without sending a request.
        val http = HttpClient::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(null) as HttpClient.Listener
        // nothing listens there, so the renew fails on the network
        DeepAffexDataSpec.REST_SERVER = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

        // A faked 401 on get-user makes the client try a renew, and that renew fails on the closed
        // port and is reported as ACTION_RENEW_TOKEN.
        http.onError(RestClient.ACTION_GET_USER, AnuraError.INVALID_TOKEN, "", 401)
        assertEquals(RestClient.ACTION_RENEW_TOKEN, error().actionId)
        // A login reply that arrives after the failed renew must still be passed to the listener.
        http.onResult(RestClient.ACTION_LOGIN, """{"Token":"u1","RefreshToken":"ur1"}""")

        assertEquals(RestClient.ACTION_LOGIN, results.poll(5, TimeUnit.SECONDS))
    }
}
