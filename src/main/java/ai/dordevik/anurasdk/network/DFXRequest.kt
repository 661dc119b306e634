package ai.dordevik.anurasdk.network

import ai.dordevik.anurasdk.utils.AnuLogUtil

abstract class DFXRequest {

    private val TAG = "DFXRequest"

    /**
     * The last generated request id, empty until one is generated.
     */
    var requestId = ""

    /**
     * The id is seven random characters followed by the decimal actionId; for example, action 12
     * gives "k3x9a0b12".
     */
    fun generateRequestId(actionId: Int): String {
        requestId = getRandomString(7) + actionId
        AnuLogUtil.d(TAG, "Generate requestID:$requestId")
        return requestId
    }

    var actionId = 0

    // Byte range of the request id inside byteArray
    private val identifierStartIndex = 4
    private val identifierEndIndex = 10

    lateinit var byteArray: ByteArray
        protected set

    /**
     * Requires byteArray to be set first, or the lateinit access throws. Bytes 4..10 take the
     * first seven id characters, only the random part; the actionId digits already in byteArray
     * stay unchanged.
     */
    fun updateRequestId() {
        val identifier = generateRequestId(actionId)
        for (i in identifierStartIndex..identifierEndIndex) {
            // identifier characters are placed starting at identifierStartIndex
            byteArray[i] = identifier[i - identifierStartIndex].toByte()
        }
    }
}

/**
 * Draws from 36 characters (a-z, 0-9), so seven characters give 36^7, about 7.8e10 values. A
 * length of 0 yields an empty string.
 */
fun getRandomString(length: Int): String {
    val chars = ('a'..'z') + ('0'..'9')
    return (1..length)
        .map { chars.random() }
        .joinToString("")
}
