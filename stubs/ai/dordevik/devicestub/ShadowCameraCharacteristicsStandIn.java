// Stand-in for a camera's characteristics (part of the front-camera stand-in, see FrontCamera).
// Extends Robolectric's shadow, whose values are set key by key, with the list of capture request
// keys the camera reports; the platform would derive it from the device's native metadata.
package ai.dordevik.devicestub;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;

import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@Implements(CameraCharacteristics.class)
public class ShadowCameraCharacteristicsStandIn extends ShadowCameraCharacteristics {
    /**
     * The list stays empty until setAvailableCaptureRequestKeys is called.
     */
    private List<CaptureRequest.Key<?>> requestKeys = Collections.emptyList();

    public void setAvailableCaptureRequestKeys(List<CaptureRequest.Key<?>> keys) {
        requestKeys = Collections.unmodifiableList(keys);
    }

    @Implementation
    protected List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys() {
        return requestKeys;
    }
}
