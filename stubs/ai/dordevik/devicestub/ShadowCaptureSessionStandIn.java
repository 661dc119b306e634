// Stand-in for the camera's repeating capture (part of the front-camera stand-in, see FrontCamera).
// Extends Robolectric's capture session shadow: setRepeatingRequest starts the sensor, which writes a
// frame into each ImageReader the request targets at the upper bound of the request's AE target fps
// range (30 fps without one) until the request is replaced, stopped, aborted or the session closed.
package ai.dordevik.devicestub;

import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSessionStandIn extends ShadowCameraCaptureSessionImpl {
    private ScheduledExecutorService sensor;
    private int sequenceId;

    @Override
    @Implementation
    protected synchronized int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
        stopRepeating();
        final Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        // 15 fps gives a period of 66,666,666 ns. The callback and handler are unused, so no
        // capture results arrive, unlike on a device.
        final long periodNs = 1_000_000_000L / (fps != null ? fps.getUpper() : 30);
        final List<Surface> targets = new ArrayList<>(request.getTargets());
        final long[] index = {0};
        sensor = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread thread = new Thread(r, "camera_sensor");
            thread.setDaemon(true);
            return thread;
        });
        sensor.scheduleAtFixedRate(() -> {
            for (Surface surface : targets) {
                final ShadowImageReaderStandIn reader = ShadowImageReaderStandIn.of(surface);
                if (reader != null) {
                    reader.deliver(surface, FrontCamera.capture(reader.getWidth(), reader.getHeight(), index[0], System.nanoTime()));
                }
            }
            index[0]++;
        }, 0, periodNs, TimeUnit.NANOSECONDS);
        return ++sequenceId;
    }

    @Implementation
    protected synchronized void stopRepeating() {
        if (sensor != null) {
            sensor.shutdownNow();
            sensor = null;
        }
    }

    @Implementation
    protected void abortCaptures() {
        stopRepeating();
    }

    @Override
    @Implementation
    protected void close() {
        stopRepeating();
        super.close();
    }
}
