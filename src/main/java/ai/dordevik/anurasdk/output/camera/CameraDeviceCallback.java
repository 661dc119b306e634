package ai.dordevik.anurasdk.output.camera;

import ai.dordevik.anurasdk.camera.CameraAdapter;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.utils.AnuLogUtil;

import android.hardware.camera2.CameraDevice;
import android.util.Range;

/**
 * Drives the adapter's state from camera device events; on an open error it retries with the next
 * FPS range from the selector until none is left.
 */
public final class CameraDeviceCallback extends CameraDevice.StateCallback {
    public final Camera2Adapter controller;

    public CameraDeviceCallback(Camera2Adapter adapter) {
        controller = adapter;
    }

    @Override
    public final void onOpened(CameraDevice cameraDevice) {
        AnuLogUtil.d("d", "Camera: " + controller.cameraId + " onOpened!");
        // The device must be stored before the state changes, so code reacting to the opened state
        // can already use it.
        controller.cameraDevice = cameraDevice;
        controller.setState(CameraAdapter.OPENED_STATE);
    }

    @Override
    public void onError(CameraDevice cameraDevice, int errorCode) {
        AnuLogUtil.d("d", "CameraId Opened: " + controller.cameraId + " onError! cameraDevice with Error: " + cameraDevice.getId());
        AnuLogUtil.d("d", "Error: " + errorCode);
        //ask controller to try with the next fps Range here.
        AnuLogUtil.e("d", "Camera Error: Failed to open at FPS range:" + controller.targetFpsRange);
        // Stops the adapter and drops the device reference before closing it, so nothing uses the
        // failed device while it shuts down.
        controller.stop();
        controller.cameraDevice = null;

        cameraDevice.close();
        controller.setState(CameraAdapter.CLOSED_STATE);

        // A null result means every candidate range has been tried, and the adapter then ends in
        // the error state.
        CameraFpsRange cameraFpsRange = controller.fpsSelector.getNextTargetFpsRangeIfAvailable();
        if (null != cameraFpsRange) {
            controller.targetFpsRange = new Range<>(cameraFpsRange.getLower(), cameraFpsRange.getUpper());
        } else {
            controller.targetFpsRange = null;
        }

        // Any failure on the retry path, whether in open or start, leads to the error state without a
        // further retry from here.
        if (null != controller.targetFpsRange) {
            AnuraError error = controller.open(controller.videoFormat, controller.adapterListener);
            if (AnuraError.Core.OK == error) {
                if (AnuraError.Core.OK != controller.start()) {
                    controller.setState(CameraAdapter.ERROR_STATE);
                }
            } else {
                controller.setState(CameraAdapter.ERROR_STATE);
            }
        } else {
            controller.setState(CameraAdapter.ERROR_STATE);
        }
    }

    @Override
    public final void onDisconnected(CameraDevice cameraDevice) {
        AnuLogUtil.d("d", "Camera: " + controller.cameraId + " onDisconnected!");
        // The reference stays until onClosed, which drops it and the session and moves the
        // adapter to closed, so it can be opened again.
        cameraDevice.close();
    }

    @Override
    public final void onClosed(CameraDevice cameraDevice) {
        // Only reacts when the closed device is the current one, so a late close of an earlier
        // device cannot clear a newer one.
        if (controller.cameraDevice == cameraDevice) {
            AnuLogUtil.d("d", "Camera: " + controller.cameraId + " onClose!");
            controller.cameraDevice = null;
            controller.captureSession = null;
            controller.setState(CameraAdapter.CLOSED_STATE);
        }
    }
}
