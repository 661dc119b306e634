package ai.dordevik.anurasdk.camera;

import ai.dordevik.anurasdk.output.camera.Camera2Capability;

import android.content.Context;

import java.util.List;

/**
 * Reports which cameras the device has and which of them pass the checks selected by CameraInfo
 * flag bits.
 */
public interface CameraCapability {

    /**
     * Returns a new Camera2-backed instance on every call; the Context is handed to that instance.
     */
    static CameraCapability createCameraCapabilityInstance(final Context context) {
        return new Camera2Capability(context);
    }

    /**
     * get all cameras on this device detected from local platform.
     * @return  list of camera info object
     */
    List<CameraInfo> getCameraInfos();

    /**
     * get anura supported cameras info by specific requirement
     * @see CameraInfo#CAMERA_CHECK_LEGACY_FLAG
     * @see CameraInfo#CAMERA_CHECK_ISO_RANGE_FLAG
     * @see CameraInfo#CAMERA_CHECK_FPS_FLAG
     * @see CameraInfo#CAMERA_CHECK_MIN_PIXEL_FLAG
     * @return camera info list
     */
    List<CameraInfo> getAnuraSupportedCameras(final int checkFlags);

    /**
     * To check a specific camera is detected or not, you should get the capability instance first using
     * {@link #createCameraCapabilityInstance(Context context)}
     * @see CameraInfo#CAMERA_CHECK_LEGACY_FLAG
     * @see CameraInfo#CAMERA_CHECK_ISO_RANGE_FLAG
     * @see CameraInfo#CAMERA_CHECK_FPS_FLAG
     * @see CameraInfo#CAMERA_CHECK_MIN_PIXEL_FLAG
     * @return true if pass check.
     */
    boolean checkAnuraSupportedCamera(final String cameraId, final int checkFlags);

}
