/*
 * Keeps one WebSocket to the DFX server and turns its binary replies into answers for separate
 * requests. Each request runs in its own coroutine: it registers an interceptor under its request
 * id, sends its bytes, and waits with a timeout, retrying a few times under a new id before giving
 * the listener a synthetic 408 message. Incoming frames are matched by the first ten characters of
 * their payload, and chunk-result pushes go straight to the listener. Socket callbacks drive the
 * reconnect logic: closes back off exponentially up to a retry limit. setupForStartAnalyzing
 * should come before any request so that a listener and a fresh scope exist, and
 * cleanupForStopAnalyzing ends the session.
 */
package ai.dordevik.anurasdk.network

import ai.dordevik.anurasdk.utils.AnuLogUtil
import java.nio.ByteBuffer
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class DeepFXClient private constructor(private val webSockClient: WebSockClient) :
    WebSockClient.Listener {

    /**
     * Sent as the Authorization header on each connectWebSocket call, so a new token only takes
     * effect on the next connection.
     */
    private var authorization: String? = null
    private var isCurrentNetworkAvailable = false
    private var isConnected = false
    private var isConnecting = false
    /**
     * Counts reconnects since the last successful open; it is reset in onWebSocketOpen,
     * setTokenAuthorisation and setupForStartAnalyzing, and compared with
     * WEBSOCKET_CONNECT_MAX_RETRY_COUNT in onWebSocketClose.
     */
    private var retryCount: Int = 0
    /**
     * Set when tryConnect is called while a connection is still pending, so that onWebSocketError
     * can try again once that attempt fails.
     */
    private var retryConnectionAttempt: Boolean = false
    /**
     * True after any connectWebSocket call and false after disconnect; onWebSocketClose reconnects
     * only while it is true.
     */
    private var shouldReconnectWebsocket = false

    private var coroutineScope: CoroutineScope? = null

    private var listener: Listener? = null
    // One interceptor per request id in flight, so concurrent requests each get their own reply.
    private val webSocketMessageInterceptors = ConcurrentHashMap<String, WebSocketMessageInterceptor>()

    // Written on the request coroutines' threads and read on the socket's thread.
    private val discardedRequestIdList: MutableList<String> = Collections.synchronizedList(ArrayList())

    /**
     * This is read only when a new scope is built, so changing it does not affect a scope that is
     * already running.
     */
    var coroutineContext: CoroutineContext = Dispatchers.IO

    init {
        webSockClient.setListener(this)
    }

    companion object {
        private const val TAG = "DeepFXClient"
        private const val INITIAL_RETRY_DELAY = 1000L
        const val MAX_RETRY_DELAY = 10000L
        const val WEBSOCKET_CONNECT_MAX_RETRY_COUNT = 8
        const val REQUEST_MAX_RETRY_COUNT = 3
        const val CREATE_MEASUREMENT_REQUEST_TIMEOUT_DELAY = 15_000L
        const val ADD_MEASUREMENT_DATA_REQUEST_TIMEOUT_DELAY = 5_000L
        const val SUBSCRIBE_MEASUREMENT_RESULT_REQUEST_TIMEOUT_DELAY = 5_000L
        @Suppress("MemberVisibilityCanBePrivate")
        const val REQUEST_TIMEOUT_ERROR_CODE = 408
        /**
         * The first getInstance call fixes the WebSockClient; later calls return this instance and
         * ignore their argument.
         */
        private var instance: DeepFXClient? = null

        @JvmStatic
        @JvmOverloads
        fun getInstance(webSockClient: WebSockClient = WebSockClient()): DeepFXClient =
            instance ?: DeepFXClient(webSockClient).apply { instance = this }

        /**
         * Gives "0000000523", which has the same ten-character width as a request id, so a pushed
         * chunk result can be recognised by its id prefix.
         */
        val chunkResultIdentifier: String
            get() = "0000000${Action.ChunkResults.value()}"
    }

    interface Listener {
        fun onDfxConnect()
        fun onDfxMessage(bytes: ByteBuffer)
        fun onDfxError(ex: Exception)
        fun onDfxDisconnect(code: Int, reason: String, remote: Boolean)
    }

    interface WebSocketMessageInterceptor {
        fun onMessage(byteBuffer: ByteBuffer)
    }

    /**
     * Builds a reply laid out like a server response, with the request id, then the code 408, then
     * text, so the listener can parse a timeout the same way it parses real errors.
     */
    private fun assembleTimeoutErrorMessage(request: DFXRequest): ByteBuffer {
        val timeoutErrorMessage = "${request.requestId}${REQUEST_TIMEOUT_ERROR_CODE}Request Timeout Error"
        return ByteBuffer.wrap(timeoutErrorMessage.toByteArray())
    }

    private fun connectWebSocket() {
        AnuLogUtil.d(TAG, "connecting WebSocket...")
        val headers: MutableMap<String, String?> = HashMap()
        headers["Authorization"] = authorization
        webSockClient.connect(DeepAffexDataSpec.WS_SERVER, headers, 5000)
        // Marks the link as wanted, so an unexpected close from here on leads to reconnect
        // attempts.
        shouldReconnectWebsocket = true
        isConnected = false
        isConnecting = true
        retryConnectionAttempt = false
    }

    private fun getCoroutineScope(): CoroutineScope {
        // Reuses the current scope while it is active; after a cancel, a new scope is built on
        // coroutineContext and stored.
        return coroutineScope?.takeIf { it.isActive }
            ?: CoroutineScope(coroutineContext).also { coroutineScope = it }
    }

    private fun getIdFromResponseBuffer(byteBuffer: ByteBuffer): String {
        // slice() reads a view of the remaining bytes, so the caller's buffer position is
        // unchanged and the same buffer can still be passed on whole. A payload shorter than ten
        // characters makes substring throw.
        val byteArray = byteBuffer.slice().let { duplicateBuffer ->
            ByteArray(duplicateBuffer.remaining()).also { byteArray ->
                duplicateBuffer.get(byteArray)
            }
        }
        // The request id is the first 10 characters of the response
        return String(byteArray).substring(startIndex = 0, endIndex = 10)
    }

    /**
     * Doubles from 1 s and caps at 10 s. reConnect increments before calling, so the first retry
     * waits 2000 ms, then 4000 and 8000, and every retry from the fourth on waits 10000.
     */
    private fun getRetryDelay(attempt: Int): Long = min(MAX_RETRY_DELAY.toDouble(), INITIAL_RETRY_DELAY * 2.0.pow(attempt)).toLong() // 遞增重試延遲時間

    private fun reConnect() {
        retryCount++
        val retryDelay = getRetryDelay(retryCount)
        AnuLogUtil.w(TAG, "ReConnect will begin after delay:$retryDelay retryCount=$retryCount")
        // Runs on a Timer thread, so tryConnect is entered outside this object's lock.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                tryConnect()
            }
        }, retryDelay)
    }

    private suspend fun requestWithTimeout(request: DFXRequest, timeout: Long) {
        AnuLogUtil.d(TAG, "requestWithTimeout requestId: ${request.requestId}")
        var retryCount = 0
        val requestWithTimeoutResult = try {
            var response: ByteBuffer? = null
            // Makes at most REQUEST_MAX_RETRY_COUNT attempts, so three timeouts at 5000 ms means
            // about 15 s before the 408 message is sent.
            do {
                response = withTimeoutOrNull(timeout) {
                    AnuLogUtil.d(TAG, "Sending request with requestId: ${request.requestId}, actionId: ${request.actionId}, retryCount=$retryCount")
                    sendRequestWithCoroutine(request)
                }
                if (response == null) {
                    AnuLogUtil.w(TAG, "Sending request with requestId:${request.requestId} timeout, retrying request retryCount=$retryCount")
                    // The id that timed out is recorded before updateRequestId, so a late reply to
                    // it is dropped in onWebSocketMessage and not routed to a later attempt.
                    discardedRequestIdList.add(request.requestId)
                    request.updateRequestId()
                    retryCount++
                }
            } while (response == null && retryCount < REQUEST_MAX_RETRY_COUNT)
            response
        } catch (e: Exception) {
            AnuLogUtil.e(TAG, "requestWithTimeout exception: ${e.message}, stop requestId: ${request.requestId}")
            return
        }
        val result = requestWithTimeoutResult ?: assembleTimeoutErrorMessage(request)
        listener?.onDfxMessage(result)
    }

    private suspend fun sendRequestWithCoroutine(request: DFXRequest): ByteBuffer = suspendCancellableCoroutine { cont ->
        val requestId = request.requestId
        // A timed-out or cancelled attempt stops waiting for its reply.
        cont.invokeOnCancellation { webSocketMessageInterceptors.remove(requestId) }
        // The interceptor is stored before send, so even an immediate reply on the socket thread
        // finds a waiting coroutine.
        webSocketMessageInterceptors[requestId] = object : WebSocketMessageInterceptor {
            override fun onMessage(byteBuffer: ByteBuffer) {
                // A reply that arrives after timeout or cancellation is ignored, because resuming
                // a completed continuation would throw.
                if (cont.isActive) {
                    cont.resume(byteBuffer)
                }
            }
        }
        webSockClient.send(request.byteArray)
    }

    fun cancelAllRequests() {
        discardedRequestIdList.clear()
        // Cancelling the scope cancels each waiting sendRequestWithCoroutine, and their
        // cancellation handlers remove the interceptors.
        coroutineScope?.let { scope ->
            if (scope.isActive) {
                scope.cancel()
                coroutineScope = null
            }
        }
    }

    fun cleanupForStopAnalyzing() {
        // The listener is cleared first, so no reply or timeout message that is still pending
        // reaches it afterwards.
        listener = null
        cancelAllRequests()
    }

    @Suppress("unused")
    @Deprecated("connect() is deprecated, now AnuraCore will connect to websocket automatically." +
            "So it's not necessary to call connect() manually.")
    fun connect() {
        AnuLogUtil.w(TAG, "*** connect() is deprecated, now AnuraCore will connect to websocket automatically." +
                "So it's not necessary to call connect() manually. ***")
        AnuLogUtil.w(TAG, "*** this method will do nothing ***")
    }

    @JvmOverloads
    fun createMeasurement(studyID: String, userProfileId: String?, resolution: Int, partnerID: String? = null) {
        AnuLogUtil.d(TAG, "createMeasurement")
        getCoroutineScope().launch {
            requestWithTimeout(
                DFXRequestCreateMeasurements(studyID, userProfileId, resolution, partnerID),
                CREATE_MEASUREMENT_REQUEST_TIMEOUT_DELAY)
        }
    }

    @Synchronized
    fun disconnect() {
        AnuLogUtil.d(TAG, "disconnect webSockClient")
        // This is cleared before disconnecting, so the resulting onWebSocketClose does not
        // schedule a reconnect.
        shouldReconnectWebsocket = false
        webSockClient.disconnect()
    }

    @Synchronized
    fun isConnected(): Boolean = isConnected

    @Synchronized
    override fun onWebSocketClose(code: Int, reason: String, remote: Boolean) {
        AnuLogUtil.d(TAG, "onWebSocketClose")
        isConnected = false
        isConnecting = false
        // Requests that were waiting on the old socket are cancelled, since their replies cannot
        // come on a new connection.
        cancelAllRequests()
        if (!shouldReconnectWebsocket) {
            AnuLogUtil.w(TAG, "Websocket Closed. shouldReconnectWebsocket = $shouldReconnectWebsocket")
        } else {
            // Retries until retryCount reaches 8; after that the listener gets the close, with the
            // reason replaced by NETWORK_UNAVAILABLE when the last reported network status was
            // down.
            if (retryCount < WEBSOCKET_CONNECT_MAX_RETRY_COUNT) {
                AnuLogUtil.w(TAG, "Websocket temporary Closed. current retry counts = $retryCount")
                reConnect()
            } else {
                AnuLogUtil.e(TAG, "Websocket Closed. current retry counts = $retryCount")
                val errorMessage = if (isCurrentNetworkAvailable) reason else "NETWORK_UNAVAILABLE"
                listener?.onDfxDisconnect(code, errorMessage, remote)
            }
        }
    }

    @Synchronized
    override fun onWebSocketError(ex: Exception) {
        AnuLogUtil.e(TAG, "Web Socket Error! ${ex.message}")
        isConnected = false
        isConnecting = false
        // A tryConnect call that arrived while this connection attempt was pending runs now that
        // isConnecting is false.
        if (retryConnectionAttempt) {
            tryConnect()
        }
    }

    @Synchronized
    override fun onWebSocketMessage(message: String) {
        AnuLogUtil.d(TAG, "onWebSocketMessage: $message")
    }

    @Synchronized
    override fun onWebSocketMessage(bytes: ByteBuffer) {
        val requestId = getIdFromResponseBuffer(bytes)
        AnuLogUtil.d(TAG, "Received response with requestId: $requestId")
        // Ids of requests that timed out are kept here, so a late reply to an abandoned attempt is
        // dropped; each other reply resumes the request waiting under its id.
        if (requestId !in discardedRequestIdList) {
            // The discarded list holds ids that timed out, so a late reply to an abandoned attempt
            // is dropped. Any other reply resumes the request waiting under its id.
            when (requestId) {
                // Chunk results are pushed by the server without a pending request, so they bypass
                // the interceptors and go straight to the listener.
                chunkResultIdentifier -> listener?.onDfxMessage(bytes)
                else -> webSocketMessageInterceptors.remove(requestId)?.onMessage(bytes)
            }
        } else {
            AnuLogUtil.w(TAG, "Discard the response with requestId: $requestId")
        }
    }

    @Synchronized
    override fun onWebSocketOpen() {
        AnuLogUtil.d(TAG, "onWebSocketOpen")
        // A successful open resets the back-off, so the next drop starts again at the shortest
        // delay.
        retryCount = 0
        isConnected = true
        isConnecting = false
        listener?.onDfxConnect()
    }

    fun sendMeasurementsData(measurementID: String, payload: ByteArray?, action: String) {
        getCoroutineScope().launch {
            requestWithTimeout(
                DFXRequestMeasurementData(measurementID, payload, action),
                ADD_MEASUREMENT_DATA_REQUEST_TIMEOUT_DELAY)
        }
    }

    @Synchronized
    fun setTokenAuthorisation(token: String?) {    // Update authorization token and reconnect
        authorization = token
        if (shouldReconnectWebsocket) {
            AnuLogUtil.w(TAG, "Reconnect to the server with the new token")
            retryCount = 0      // 開始重新連線(reconnect)時清零
            // The close callback sees shouldReconnectWebsocket still true and reconnects with the
            // new header after the first back-off delay.
            webSockClient.disconnect()  // It will trigger onWebSocketClose(), then trigger tryConnect()
        } else {
            AnuLogUtil.d(TAG, "Reconnect to the server is not needed. shouldReconnectWebsocket = $shouldReconnectWebsocket")
        }
    }

    fun setupForStartAnalyzing(listener: Listener?) {
        this.listener = listener
        retryCount = 0      // 開始分析時清零
        // tryConnect has its own guards against an open or pending socket; the isConnected check
        // here only skips the call.
        if (!isConnected) { tryConnect() } // Open WebSocket connection if it's not already connected. By the way, tryConnect() will ignore this if the underlying websocket is already connected.
        coroutineScope?.let { scope ->
            if (scope.isActive) {
                scope.cancel()
            }
        }
        // A new scope is always created here, even when the old one was active, so requests from
        // an earlier session cannot carry on.
        coroutineScope = CoroutineScope(coroutineContext)
    }

    fun subscribeMeasurementsResults(measurementID: String) {
        getCoroutineScope().launch {
            requestWithTimeout(
                DFXRequestSubscribeMeasurementsResults(measurementID),
                SUBSCRIBE_MEASUREMENT_RESULT_REQUEST_TIMEOUT_DELAY)
        }
    }

    /**
     * The pending-connection guard records the request in retryConnectionAttempt instead of
     * opening a second socket.
     */
    fun tryConnect() {
        if (isConnected) {
            AnuLogUtil.d(TAG, "Websocket is already connected! No need to connect again.")
            return
        }

        if (isConnecting) {
            retryConnectionAttempt = true
            AnuLogUtil.d(TAG, "Already connecting to DFX server, skip this connection request")
            return
        }
        connectWebSocket()
    }

    fun updateNetworkStatus(isNetworkAvailable: Boolean, isInitialStatus: Boolean = false) {
        // Reconnect when this is not the initial status and the network went from unavailable to available
        if (!isInitialStatus && !isCurrentNetworkAvailable && isNetworkAvailable) {
            AnuLogUtil.w(TAG, "Network back to normal!")
            connectWebSocket()
        }
        // The flag is stored after the check, so the next call compares against this status.
        isCurrentNetworkAvailable = isNetworkAvailable
    }

    enum class Action(private val value: Int) {
        CreateMeasurements(504),
        SubscribeMeasurementsResults(510),
        MeasurementsData(506),
        ChunkResults(523);
        fun value() : Int {
            return value
        }
        fun toByteArray(): ByteArray {
            // Writes the action code followed by a space, for example "504 " for
            // CreateMeasurements.
            return "$value ".toByteArray()
        }
    }

}
