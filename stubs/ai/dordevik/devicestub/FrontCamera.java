// Stand-in for a phone's front camera (a device, not to be had on a host), for Robolectric runs.
// install() registers camera "1" with the characteristics a front camera reports (LENS_FACING front,
// SENSOR_ORIENTATION 270, LIMITED hardware level, AE fps ranges, YUV_420_888 output sizes, AE/AWB
// modes and ranges, capture request keys). While a repeating request runs (ShadowCaptureSessionStandIn), each target
// ImageReader gets frames at the request's frame rate as YUV_420_888 planes laid out like a
// device's (row padding, interleaved V/U chroma with pixel stride 2). The scene (drawScene) is a
// light, face-sized oval on a darker background whose brightness pulses a little from frame to frame.
// The shadows are listed in src/test/resources/robolectric.properties.
package ai.dordevik.devicestub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class FrontCamera {
    public static final String CAMERA_ID = "1";
    /** Row padding of the planes, as camera buffers are aligned. */
    private static final int ROW_ALIGN = 64;

    private FrontCamera() {
    }

    @SuppressWarnings("unchecked")
    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristicsStandIn shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            new Range[]{new Range<>(15, 15), new Range<>(15, 30), new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
            .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
            .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
            .build());
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(10_000L, 100_000_000L));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_MODE_OFF,
            CameraMetadata.CONTROL_MODE_AUTO, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE});
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AE_MODE_OFF,
            CameraMetadata.CONTROL_AE_MODE_ON});
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AWB_MODE_OFF,
            CameraMetadata.CONTROL_AWB_MODE_AUTO});
        shadow.setAvailableCaptureRequestKeys(Arrays.asList(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_AE_MODE,
            CaptureRequest.CONTROL_AE_LOCK, CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
            CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_LOCK,
            CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.SENSOR_SENSITIVITY, CaptureRequest.SENSOR_EXPOSURE_TIME,
            CaptureRequest.SENSOR_FRAME_DURATION, CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_GAINS));
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(CAMERA_ID, characteristics);
    }

    /** A captured frame: YUV_420_888 planes and the capture time. */
    static final class Frame {
        final Image.Plane[] planes;
        final long timestampNs;

        Frame(Image.Plane[] planes, long timestampNs) {
            this.planes = planes;
            this.timestampNs = timestampNs;
        }
    }

    /**
     * Captures frame number index of the scene at width x height: Y, then U and V sharing one
     * interleaved V/U buffer.
     */
    static Frame capture(int width, int height, long index, long timestampNs) {
        // A width of 100 gives a rowStride of 128. All the listed sizes are multiples of 64, so
        // their rows get no padding.
        final int rowStride = (width + ROW_ALIGN - 1) / ROW_ALIGN * ROW_ALIGN;
        // The last row has no padding, so the buffer holds fewer than rowStride * height bytes.
        final byte[] y = new byte[rowStride * (height - 1) + width];
        final byte[] vu = new byte[rowStride * (height / 2 - 1) + width];
        drawScene(index, width, height, y, rowStride, vu, 1, 0, rowStride, 2);
        return new Frame(new Image.Plane[]{
            new Plane(ByteBuffer.wrap(y), rowStride, 1),
            new Plane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), rowStride, 2),
            new Plane(ByteBuffer.wrap(vu, 0, vu.length - 1).slice(), rowStride, 2)}, timestampNs);
    }

    /**
     * Draws frame number index of the scene: a light oval in the middle, 37% of the height across
     * and 36% of the width long (a portrait face once the front camera's landscape frames are
     * turned upright), on a darker background; the face's brightness pulses at 1.2 Hz by +-2
     * levels at 30 frames a second. Y goes to y[row * yRowStride + col], U and V to chroma at
     * uOffset and vOffset plus (row / 2) * cRowStride + (col / 2) * cPixelStride.
     */
    static void drawScene(long index, int width, int height, byte[] y, int yRowStride, byte[] chroma,
                          int uOffset, int vOffset, int cRowStride, int cPixelStride) {
        final double cx = width / 2.0;
        final double cy = height / 2.0;
        final double ax = 0.18 * width;
        final double ay = 0.185 * height;
        final int pulse = (int) Math.round(2 * Math.sin(2 * Math.PI * 1.2 * index / 30.0));
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                final double dx = (col - cx) / ax;
                final double dy = (row - cy) / ay;
                final boolean face = dx * dx + dy * dy <= 1;
                y[row * yRowStride + col] = (byte) (face ? 170 + pulse : 50);
                if (row % 2 == 0 && col % 2 == 0) {
                    final int o = row / 2 * cRowStride + col / 2 * cPixelStride;
                    chroma[uOffset + o] = (byte) (face ? 112 : 128);
                    chroma[vOffset + o] = (byte) (face ? 150 : 128);
                }
            }
        }
    }

    static final class Plane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
