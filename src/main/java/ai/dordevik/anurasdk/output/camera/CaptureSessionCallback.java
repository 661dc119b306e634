/*
 * Reacts to state changes of a Camera2Adapter's capture session. When a session is configured, it
 * stores the session and applies preview settings on the adapter's request builder. It then builds
 * one request and starts it repeating with the adapter's capture result callback on its background
 * handler, which moves the adapter to the previewing state. When the current session closes, it
 * clears the reference and steps the state through previewing-stopped back to opened while the
 * device remains.
 */
package ai.dordevik.anurasdk.output.camera;

import ai.dordevik.anurasdk.camera.CameraAdapter;
import ai.dordevik.anurasdk.utils.AnuLogUtil;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;

public final class CaptureSessionCallback extends CameraCaptureSession.StateCallback {
    public final Camera2Adapter controller;

    public CaptureSessionCallback(Camera2Adapter adapter) {
        controller = adapter;
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        AnuLogUtil.d("d", "Camera: " + controller.cameraId + " session onConfigured!");
        controller.captureSession = session;
        // Both locks are cleared so auto-exposure and auto-white-balance keep adjusting during
        // preview.
        controller.checkAndSetRequestValue(CaptureRequest.CONTROL_AE_LOCK, false);
        controller.checkAndSetRequestValue(CaptureRequest.CONTROL_AWB_LOCK, false);


        // Each setIfAvailable call passes the characteristics key listing the modes the device
        // offers, the request key to set and the wanted mode: here face-priority scene and full
        // face detection are requested, and edge, aberration, hot pixel and shading processing are
        // turned off.
        controller.setIfAvailable(
                CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES,
                CaptureRequest.CONTROL_SCENE_MODE,
                CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY);
        controller.setIfAvailable(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES,
                CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL);
        controller.setIfAvailable(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, CaptureRequest.EDGE_MODE,
                CaptureRequest.EDGE_MODE_OFF);
        controller.setIfAvailable(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
        controller.setIfAvailable(CameraCharacteristics.CONTROL_AVAILABLE_MODES,
                CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
        controller.setIfAvailable(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES,
                CaptureRequest.CONTROL_AWB_MODE,
                CaptureRequest.CONTROL_AWB_MODE_AUTO);
        controller.setIfAvailable(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES,
                CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON);
        controller.checkAndSetRequestValue(CaptureRequest.CONTROL_CAPTURE_INTENT,
                CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);

        controller.setIfAvailable(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES,
                CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
                CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF);

        controller.setIfAvailable(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES,
                CaptureRequest.HOT_PIXEL_MODE, CaptureRequest.HOT_PIXEL_MODE_OFF);
        controller.setIfAvailable(CameraCharacteristics.SHADING_AVAILABLE_MODES,
                CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_OFF);

        // Without a target range the device's own auto-exposure frame rate stays in effect; the
        // device callback's onError may set a new range before reopening.
        if (null != controller.targetFpsRange) {
            controller.checkAndSetRequestValue(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, controller.targetFpsRange);
        }

        // build() snapshots the builder, so every setting must be applied before this line; later
        // builder changes need a new repeating request.
        final CaptureRequest request = controller.requestBuilder.build();

        if (null != controller.captureSession) {
            try {
                controller.captureSession
                        .setRepeatingRequest(request, controller.captureResultCallback, controller.backgroundHandler);
                controller.setState(CameraAdapter.PREVIEWING_STATE);
            } catch (CameraAccessException e) {
                // A failed repeating request leaves no usable session, so the session is cleared
                // and the state goes to closed.
                controller.setState(CameraAdapter.CLOSED_STATE);
                controller.captureSession = null;
                AnuLogUtil.e("d", e);
            }
        }
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        AnuLogUtil.d("d", "Camera: " + controller.cameraId + " session onConfigureFailed!");
    }

    @Override
    public final void onClosed(CameraCaptureSession session) {
        // Acts only when the closed session is the adapter's current one, so a stale session that
        // closes after a newer one was stored does not clear the newer reference or its state.
        if (controller.captureSession == session) {
            controller.captureSession = null;
            controller.setState(CameraAdapter.PREVIEWING_STOPPED);
            // the device is still open, so go back to the opened state
            if (controller.cameraDevice != null) {
                controller.setState(CameraAdapter.OPENED_STATE);
            }
        }
    }
}
