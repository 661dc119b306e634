package ai.dordevik.anurasdk.camera;

import android.hardware.camera2.CaptureRequest;

/**
 * Camera enhancement (callback interface) that you can set to camera adapter:
 * 1. Optionally pass CaptureRequest configuration before session starts
 * 2. Optionally we deliver your onYuvAvailable(...) before dropping/exporting frame
 * @see CameraAdapter#setEnhancementInterface(CameraAdapterEnhancement)
 * @deprecated from 2.4.0
 */
@Deprecated( forRemoval = true, since = "2.4.0")
public interface CameraAdapterEnhancement {

  /**
   * Optionally configure camera before session start
   *
   * @param builder while starting capture session use this builder.
   */
  default void onConfigureCamera(final CaptureRequest.Builder builder) {
  }

  /**
   * The callback before deliver the YUV available callback
   */
  default void onYuvAvailable(byte[] yuv, int width, int height, long timestamp) {
  }

}
