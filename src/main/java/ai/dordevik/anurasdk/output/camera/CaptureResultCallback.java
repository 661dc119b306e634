/*
 * Copies values from each completed capture result onto the shared Camera2Adapter, so the adapter
 * holds the last ISO, exposure time, frame duration, exposure compensation and color gains the
 * device reported.
 */
package ai.dordevik.anurasdk.output.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.RggbChannelVector;

public final class CaptureResultCallback extends CameraCaptureSession.CaptureCallback {
    public final Camera2Adapter controller;

    public CaptureResultCallback(Camera2Adapter adapter) {
        controller = adapter;
    }

    @Override
    public final void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        // Each field is updated only when the result carries that key; a missing key keeps the
        // value from an earlier frame instead of clearing it.
        if (result.get(CaptureResult.SENSOR_SENSITIVITY) != null) {
            controller.iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        }
        if (result.get(CaptureResult.SENSOR_EXPOSURE_TIME) != null) {
            controller.exposureDuration = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        }
        if (result.get(CaptureResult.SENSOR_FRAME_DURATION) != null) {
            controller.frameDuration = result.get(CaptureResult.SENSOR_FRAME_DURATION);
        }

        if (result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION) != null) {
            controller.aeCompensation = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        }
        if (result.get(CaptureResult.COLOR_CORRECTION_GAINS) != null) {
            RggbChannelVector rggbChannelVector = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
            if (null != rggbChannelVector) {
                controller.rgbGainsSupported = true;
                controller.rgbGains = rggbChannelVector;

                // defaultRgbGains is taken only from the first result that carries gains and then
                // kept, while rgbGains follows every frame, and rgbGainsSupported turns true on
                // the first such result.
                if (null == controller.defaultRgbGains) {
                    controller.defaultRgbGains = rggbChannelVector;
                }
            }
        }
    }
}
