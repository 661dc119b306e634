/*
 * Implements CameraCapability with fixed answers: both list methods return null and the camera
 * check returns false, so callers must handle a null list.
 */
package ai.dordevik.anurasdk.output.camera;

import ai.dordevik.anurasdk.camera.CameraCapability;

import java.util.List;

public final class CameraCapabilityStub implements CameraCapability {
    @Override
    public final List getAnuraSupportedCameras(int checkFlags) {
        return null;
    }

    @Override
    public final List getCameraInfos() {
        return null;
    }

    @Override
    public final boolean checkAnuraSupportedCamera(String cameraId, int checkFlags) {
        return false;
    }

    public CameraCapabilityStub() {
    }
}
