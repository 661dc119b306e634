/*
 * Exercises Camera2Adapter's open and close over the FrontCamera device installed into the
 * Robolectric application, plus the mock adapter from CameraAdapter. The tests cover closing an
 * adapter that was never opened, opening again after close, dropping a device reported as
 * disconnected, and the mock having no image before a frame. Every open of a Camera2Adapter gets a
 * listener that closes each frame's image as soon as it arrives.
 */
package ai.dordevik.anurasdk.output.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import ai.dordevik.anurasdk.camera.CameraAdapter;
import ai.dordevik.anurasdk.camera.CameraAdapterListener;
import ai.dordevik.anurasdk.config.CameraConfiguration;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.devicestub.FrontCamera;

import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.media.Image;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera adapters' open and close over the front camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraAdapterTest {
    /**
     * RGBA at 30 fps with sizes 640 and 480, used for every open in this class.
     */
    private static final VideoFormat FORMAT = new VideoFormat(VideoFormat.ColorFormat.RGBA, 30, 640, 480);

    @Test
    public void closeOfAnAdapterNeverOpenedReturns() {
        Context context = RuntimeEnvironment.getApplication();
        // Built without FrontCamera.install and never opened, yet close must still return OK.
        Camera2Adapter adapter = new Camera2Adapter(new CameraConfiguration(context, null), Core.createAnuraCore(context), null);
        assertEquals(AnuraError.Core.OK, adapter.close());
    }

    @Test
    public void adapterOpensAgainAfterClose() {
        Camera2Adapter adapter = frontCameraAdapter();
        assertEquals(AnuraError.Core.OK, adapter.open(FORMAT, new ClosingListener(adapter)));
        assertEquals(AnuraError.Core.OK, adapter.close());
        // A second open on the same adapter must succeed, so close has to leave the adapter ready
        // to open again.
        assertEquals(AnuraError.Core.OK, adapter.open(FORMAT, new ClosingListener(adapter)));
        assertEquals(AnuraError.Core.OK, adapter.close());
    }

    @Test
    public void lostDeviceIsClosedAndDropped() throws Exception {
        Camera2Adapter adapter = frontCameraAdapter();
        assertEquals(AnuraError.Core.OK, adapter.open(FORMAT, new ClosingListener(adapter)));
        // The open device is read from the adapter's field so the disconnect callback can be fired
        // with it.
        CameraDevice device = adapter.cameraDevice;
        adapter.deviceCallback.onDisconnected(device);
        // Once disconnected, the device is closed, so creating a request on it throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        // the closed device reports back on the camera thread, and the camera can be opened again
        for (int i = 0; i < 200 && adapter.cameraDevice != null; i++) Thread.sleep(10);
        // The loop above polls at most 200 times 10 ms, about 2 s, and by then the field must be
        // null.
        assertNull(adapter.cameraDevice);
        // A new open after the loss must succeed on the same adapter.
        assertEquals(AnuraError.Core.OK, adapter.open(FORMAT, new ClosingListener(adapter)));
        adapter.close();
    }

    @Test
    public void mockAdapterHasNoImageBeforeAFrameArrives() {
        CameraAdapter adapter = CameraAdapter.createMockCameraAdapter(
            new CameraConfiguration(RuntimeEnvironment.getApplication(), null));
        // The mock adapter opens with no listener at all.
        assertEquals(AnuraError.Core.OK, adapter.open(FORMAT, null));
        // Before any frame is captured, the mock holds no current image.
        assertNull(adapter.getCurrentImage());
        adapter.close();
    }

    /**
     * The front camera is installed into the application before the adapter is built, so the
     * adapter finds it when it opens.
     */
    private static Camera2Adapter frontCameraAdapter() {
        Context context = RuntimeEnvironment.getApplication();
        FrontCamera.install(context);
        return new Camera2Adapter(new CameraConfiguration(context, null), Core.createAnuraCore(context), null);
    }

    /** Hands each frame's image back, as the camera source does. */
    private static final class ClosingListener implements CameraAdapterListener {
        private final Camera2Adapter adapter;

        ClosingListener(Camera2Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onStateChange(int state) {
        }

        @Override
        public void onVideoFrameCaptured(ByteBuffer videoFrame, int width, int height, long timeInNanosecond) {
            Image image = adapter.getCurrentImage();
            // getCurrentImage can return null, as the mock shows before any frame.
            if (image != null) {
                image.close();
            }
        }

        @Override
        public void onFrameRateEvent(float frameRate) {
        }
    }
}
