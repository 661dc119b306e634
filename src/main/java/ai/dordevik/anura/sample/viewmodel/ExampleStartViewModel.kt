package ai.dordevik.anura.sample.viewmodel

import ai.dordevik.anura.sample.utils.DeviceTokenStore
import ai.dordevik.anurasdk.error.AnuraError
import ai.dordevik.anurasdk.network.DeepFXClient
import ai.dordevik.anurasdk.network.RestClient
import ai.dordevik.anurasdk.network.TokenStore
import ai.dordevik.dfx.DFXFactory
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ai.ai_anura_android.utils.DFX_STUDY_ID
import com.ai.ai_anura_android.utils.KEY_DFX_EXTRACTION_LIBRARY_STUDY_CONFIG
import com.ai.ai_anura_android.utils.KEY_STUDY_HASH
import com.ai.ai_anura_android.utils.SharedPreferencesHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Gets the app a device token and the study file before a measurement: the token from the stored one
 * or from the licence, the study file (Base64, under the key the measurement screen reads) when the
 * study's hash changed. Needs SharedPreferencesHelper initialized before the verification runs.
 * The hash reply is read as {"MD5Hash": ...} and the study file reply as {"ConfigFile": Base64}.
 */
class ExampleStartViewModel : ViewModel() {

    companion object {
        private const val TAG = "ExampleStartViewModel"

        val factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ExampleStartViewModel() as T
        }
    }

    private var studyFile: String by SharedPreferencesHelper(KEY_DFX_EXTRACTION_LIBRARY_STUDY_CONFIG, "")
    private var studyHash: String by SharedPreferencesHelper(KEY_STUDY_HASH, "")

    /** How the service answered a request: its result body, or the error that ended it. */
    private class Reply(val body: String?, val error: AnuraError.NetworkErrorInfo?)

    /**
     * Written on the IO thread by ask and read by listener callbacks on the main thread and on
     * RestClient's worker thread.
     */
    @Volatile
    private var pending: CompletableDeferred<Reply>? = null

    /**
     * Lazy, so SharedPreferencesHelper.context is first read at verification time, not when the
     * view model is made.
     */
    private val tokenStore by lazy { DeviceTokenStore(SharedPreferencesHelper.context) }
    /**
     * The last token given to the socket client; handToken skips a repeat so the client does not
     * reconnect for nothing.
     */
    private var handedToken: String? = null

    // RestClient reports results on the main thread and errors on its worker thread.
    private val restListener = object : RestClient.Listener {
        override fun onResult(reqCode: Int, result: String) {
            // Tokens that RestClient got anew after a refused socket request arrive here too.
            if (reqCode == RestClient.ACTION_REGISTER_LICENSE || reqCode == RestClient.ACTION_RENEW_TOKEN) {
                handToken()
            }
            // With no request pending the result is dropped; completing an already completed reply
            // does nothing.
            pending?.complete(Reply(result, null))
        }

        override fun onError(errorInfo: AnuraError.NetworkErrorInfo) {
            // Read once, so the check and the completion act on the same request.
            val request = pending
            if (request != null) {
                request.complete(Reply(null, errorInfo))
            } else if (errorInfo.actionId == RestClient.ACTION_REGISTER_LICENSE || errorInfo.actionId == RestClient.ACTION_RENEW_TOKEN) {
                // A refused socket request went to RestClient, which could get no new token: the
                // socket client reconnects with the one it has, and the analyzer tries again until
                // RestClient gives up and the refusal reaches the measurement.
                DeepFXClient.getInstance().setTokenAuthorisation(tokenStore.token)
            }
        }
    }

    /**
     * Verifies the stored device token, or registers the licence when none is stored; with a valid
     * token, hands it to the socket client and fetches the study hash and, when it changed, the
     * study file. Main-safe; returns once the service has answered; a refusal is logged and leaves
     * the stored values as they were. Never throws.
     */
    suspend fun verifyDeepAffexTokenAndStudyFile() {
        // Cancellation is rethrown so the caller's scope still cancels; any other failure, such as
        // a reply missing ConfigFile, is logged and nothing more is stored.
        try {
            withContext(Dispatchers.IO) { verify() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Token and study file verification failed", e)
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    private suspend fun verify() {
        tokenStore.tokenUsed = TokenStore.TokenType.Device
        val restClient = RestClient.getInstance()
        restClient.setTokenStore(tokenStore)
        restClient.setListener(restListener)

        // A refused stored token is renewed or re-registered by RestClient before it answers.
        val storedToken = tokenStore.token
        // An empty stored token means none is stored, so the licence is registered instead.
        val tokenReply = if (storedToken.isNotEmpty()) {
            ask { verifyToken(storedToken) }
        } else {
            ask { registerLicense(tokenStore.deviceName, tokenStore.versionName, tokenStore.license) }
        }
        // A refusal returns before handToken, so the socket client keeps whatever token it had.
        if (refused("token", tokenReply)) return
        handToken()
        // Read after the reply, as RestClient may have saved a renewed or newly registered token
        // meanwhile.
        val token = tokenStore.token

        // "" when the DFX library cannot load; the hash is still requested with it.
        val sdkId = sdkId()
        val hashReply = ask { getHash(token, DFX_STUDY_ID, sdkId) }
        if (refused("study hash", hashReply)) return
        // body is set whenever error is null, as onResult always passes a result.
        val hash = JSONObject(hashReply.body!!).optString("MD5Hash")
        // An empty hash never counts as a match, so the file is fetched again.
        if (hash.isNotEmpty() && hash == studyHash && studyFile.isNotEmpty()) {
            Log.d(TAG, "Study file is up to date")
            return
        }

        val fileReply = ask { getStudyFile(tokenStore.token, DFX_STUDY_ID, sdkId) }
        if (refused("study file", fileReply)) return
        // The service sends the file as Base64 that may hold line breaks; it is stored without them.
        val file = Base64.Mime.decode(JSONObject(fileReply.body!!).getString("ConfigFile"))
        // The file is saved before its hash, so if only the file is written the stale hash makes
        // the next run fetch it again.
        studyFile = Base64.encode(file)
        studyHash = hash
        Log.d(TAG, "Study file stored: ${file.size} bytes")
    }

    /** The socket client reconnects with a token it has not had yet. */
    @Synchronized
    private fun handToken() {
        // Synchronized because verify calls this on the IO thread and onResult on the main thread.
        val token = tokenStore.token
        if (token.isNotEmpty() && token != handedToken) {
            handedToken = token
            DeepFXClient.getInstance().setTokenAuthorisation(token)
        }
    }

    /**
     * Requests must not overlap: pending holds one reply, and a second ask would take the first
     * one's answer.
     */
    private suspend fun ask(request: RestClient.() -> Unit): Reply {
        val reply = CompletableDeferred<Reply>()
        pending = reply
        RestClient.getInstance().request()
        return reply.await().also { pending = null }
    }

    private fun refused(what: String, reply: Reply): Boolean {
        val error = reply.error ?: return false
        // RestClient may register the licence in place of a refused renewal; that refusal is named
        // as the licence's.
        val refusal = if (error.actionId == RestClient.ACTION_REGISTER_LICENSE) "licence" else what
        Log.e(TAG, "The service refused the $refusal: action ${error.actionId}, " +
            "${error.responseCode} ${error.errorCode}: ${error.errorMessage}")
        return true
    }

    private fun sdkId(): String = try {
        // The native library is loaded before DFXFactory is made; a failed load is a LinkageError,
        // and use closes the factory.
        System.loadLibrary(DFXFactory.NATIVE_LIBRARY_NAME)
        DFXFactory().use { it.sdkID }
    } catch (e: LinkageError) {
        Log.e(TAG, "DFX library is not available: ${e.message}")
        ""
    }
}
