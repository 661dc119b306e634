package ai.dordevik.anurasdk.error

/**
 * The type of error that has occurred
 */
interface AnuraError {
    /**
     * The two string constants are plain error codes kept apart from the enums, so they can be
     * compared with text codes such as NetworkErrorInfo.errorCode rather than with enum values.
     */
    companion object {
        /**
         * Indicates that the Anura SDK is unable to validate the token passed in with the request
         */
        const val INVALID_TOKEN = "INVALID_TOKEN"

        /**
         * Indicates that the Anura SDK token expired. Please generate a new token
         */
        const val TOKEN_EXPIRED = "TOKEN_EXPIRED"
    }

    /**
     *
     * Indicates the core error codes of the camera system
     *
     * @property OK No error occurred
     * @property ERROR There was an error with the library during a measurement scan or preparing to perform a measurement scan.
     * @property FACE_TRACKER_ERROR The camera can not track the face.
     * @property CAMERA_NOT_SUPPORTED The camera feed is from an unsupported source.
     * @property WARNING Measurement Scan is still underway but there is a warning
     * @property INVALID_INPUT Due to .Local restrictions, measurement has been canceled
     */
    enum class Core : AnuraError {
        /**
         * OK is the first constant, so its ordinal is 0. Inserting or reordering entries shifts
         * every ordinal and changes any ordinal-based mapping of these codes.
         */
        OK,
        ERROR,
        FACE_TRACKER_ERROR,
        CAMERA_NOT_SUPPORTED,
        WARNING,
        INVALID_INPUT,
    }

    /**
     *
     * Indicates the error codes that might occur due to different network requests issued by SDK
     *
     * @property LOW_SNR   Valid finger is not detected during measurement
     * @property LICENSE_EXPIRED  The license has expired
     * @property LICENSE_TOKEN_EXPIRED  The token has expired
     * @property LICENSE_TOKEN_INVALID  The token is invalid
     * @property DFX_REQUEST_TIMEOUT  The server request timed out
     * @property DFX_GENERAL_ERROR  There was a general error with the measurement service please contact service support
     * @property DFX_VALIDATION_ERROR  One of the fields in the information provided was invalid. Please contact service support
     * @property DFX_DISCONNECTED_ERROR  The network connection has been disconnected please contact service support
     * @property DFX_RESTRICTED_ACCESS_ERROR  Measurements and studies cannot be retrieved, therefore access to the measurement services has been denied because of restricted access. To have access, please contact technical support
     * @property MEASUREMENT_ACCESS_DENIED  You do not have access to view the measurement, the organization hierarchy has to be managed so that a service user is able to access the measurement. For this case, additional role may be required
     * @property NETWORK_UNAVAILABLE  The DFX servers are unavailable, service may be offline or inaccessible
     */
    enum class Network : AnuraError {
        /**
         * Each name here is a stable identifier, and renaming one changes its valueOf and toString
         * results. Any caller matching these codes by name would then stop matching.
         */
        LOW_SNR,
        LICENSE_EXPIRED,
        LICENSE_TOKEN_EXPIRED,
        LICENSE_TOKEN_INVALID,
        DFX_REQUEST_TIMEOUT,
        DFX_GENERAL_ERROR,
        DFX_VALIDATION_ERROR,
        DFX_DISCONNECTED_ERROR,
        DFX_RESTRICTED_ACCESS_ERROR,
        MEASUREMENT_ACCESS_DENIED,
        NETWORK_UNAVAILABLE,
    }

    /**
     *
     * Used to provide more data about an encountered error
     *
     * @property actionId   The type of request made
     * @property errorCode  Text to identify error Code
     * @property errorMessage  Text to provide details about the error
     * @property responseCode  Provides the status code
     */
    data class NetworkErrorInfo(val actionId: Int = -1, var errorCode: String? = "", val errorMessage: String? = "", val responseCode: Int = -1) : AnuraError
}
