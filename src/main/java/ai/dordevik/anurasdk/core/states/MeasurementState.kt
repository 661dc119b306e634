package ai.dordevik.anurasdk.core.states

/**
 *  This enum is used to provide the state of the measurement
 */
enum class MeasurementState {
    /**
     *
     * Attributes used if the SDK has not been started
     */
    Off,

    /**
     * The library has an invalid token
     */
    Locked,

    /**
     * The SDK is not searching for a face
     */
    Idle,

    /**
     * The SDK is searching for the face
     */
    Extracting,

    /**
     * The user is not positioned within the required area
     */
    Hold,

    /**
     * The camera needs calibration before starting scan, ambient light level is below the recommended level, requesting camera calibration values.
     */
    Calibrating,

    /** The face is in the correct position and it is ready to begin a measurement
     */
    ReadyToMeasure,

    /**
     * The camera is currently measuring the blood flow of the face
     */
    Measuring,

    /**
    * The camera is done the vid recording and is now validating if the DFX service was able to process the vid
    */
    Analyzing,

    /**
     * The measurement has completed
     */
    Complete,
    /**
     * There was an error with the measurement and it has been stopped
     */

    Failure,

}
