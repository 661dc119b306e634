package ai.dordevik.anurasdk.camera;

import android.util.Range;
import android.util.Size;

import java.util.Arrays;

/**
 * Camera info contains public camera info including camera facing, camera device level, camera id, output sizes, ISO range
 * and frame rate range and other general metrics. you may get camera info to help you choose camera.
 */
public class CameraInfo {

    /**
     * The check flags take the low bits and fit inside this mask. For example, LEGACY | FPS is 1 |
     * 4 = 5.
     */
    public static int CAMERA_CHECK_MASK = 0x000000FF;
    public static int CAMERA_CHECK_LEGACY_FLAG = 1 << 0;
    public static int CAMERA_CHECK_ISO_RANGE_FLAG = 1 << 1;
    public static int CAMERA_CHECK_FPS_FLAG = 1 << 2;
    public static int CAMERA_CHECK_MIN_PIXEL_FLAG = 1 << 3;
    /**
     * The last two flags are bits 4 and 5. The javadoc of the capability methods leaves them out,
     * but they still fall within the mask.
     */
    public static int CAMERA_CHECK_ISO_ADJUSTABLE_FLAG = 1 << 4;
    public static int CAMERA_CHECK_RGBGAIN_ADJUSTABLE_FLAG = 1 << 5;

    /**
     * android device and camera2 facing type
     * <p>
     * For some device(Built-In) FACING_OTHERS may not valid, you should mark this as valid due to
     * we may redirect it as back camera or front camera. Thus, never expose the type to user
     */
    public enum CameraFacing {
        /**
         * The comments give each constant a value, and those values match the ordinal order.
         * Reordering the constants would break that match.
         */
        FACING_FRONT,   // front camera with 0 value
        FACING_BACK,    // back camera with 1 value
        /**
         * Per the class note above, this value stays internal and should not be shown to users.
         */
        FACING_OTHERS // other camera with 2 value  (should't be produced outside)
    }

    /**
     * Camera device hardware level. Used to indicate the overall camera capability and basic camera feature
     * support.
     *
     * @see android.hardware.camera2.CameraCharacteristics#INFO_SUPPORTED_HARDWARE_LEVEL
     * @see android.hardware.camera2.CameraCharacteristics#INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
     * @see android.hardware.camera2.CameraCharacteristics#INFO_SUPPORTED_HARDWARE_LEVEL_FULL
     * @see android.hardware.camera2.CameraCharacteristics#INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
     * @see android.hardware.camera2.CameraCharacteristics#INFO_SUPPORTED_HARDWARE_LEVEL_3
     * @see android.hardware.camera2.CameraCharacteristics#INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL
     */
    public enum CameraLevel {
        /**
         * Order follows the list in this file, not the platform's numeric hardware-level
         * constants, so ordinal() is not the Camera2 value.
         */
        LEGACY,     // Legacy camera
        LIMITED,    // Level 0
        FULL,       // Level 1
        LEVEL_3,    // Level 3
        EXTERNAL,   // External camera
        /**
         * Fallback for a hardware level that matches none of the others.
         */
        UNKNOWN     // invalid level
    }

    /**
     * Public mutable fields with no defaults. Any of them may be null until filled in, and
     * toString allows for that.
     */
    public String cameraId;
    public CameraFacing cameraFacing;
    public CameraLevel deviceLevel;
    public Range<Integer> isoRange;
    public Range<Long> exposureTimeRange;
    public Range<Integer>[] fpsRanges;
    public Size[] outputSizes;

    @Override
    public String toString() {
        // A null isoRange is printed as "not available" and not dereferenced. The other fields go
        // through string concatenation or Arrays.toString, which print "null" for null.
        return "CameraInfo{" +
                "cameraId='" + cameraId + '\'' +
                ", cameraFacing=" + cameraFacing +
                ", deviceLevel=" + deviceLevel +
                ", ISO: " + (isoRange == null ? "not available" : "max " + isoRange.getUpper() + " - min " + isoRange.getLower()) +
                ", exposureTimeRange=" + exposureTimeRange +
                ", fpsRanges=" + Arrays.toString(fpsRanges) +
                ", outputSizes=" + Arrays.toString(outputSizes) +
                '}';
    }

}
