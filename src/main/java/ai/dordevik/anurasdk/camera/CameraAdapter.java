package ai.dordevik.anurasdk.camera;

import ai.dordevik.anurasdk.config.CameraConfiguration;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.output.camera.Camera2Adapter;
import ai.dordevik.anurasdk.output.camera.MockCameraAdapter;

import android.hardware.camera2.params.RggbChannelVector;
import android.media.Image;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;

/**
 * Contract for a camera source feeding frames into the core. Methods returning AnuraError report
 * failure through the returned value, with AnuraError.SUCCESS meaning the call worked.
 */
public interface CameraAdapter {

  // Camera states
  public static final int IDLE_STATE = 0;
  /**
   * State codes passed to CameraAdapterListener.onStateChange. Callers compare against these exact
   * ints, so renumbering them changes what listeners see.
   */
  public static final int OPENED_STATE = 1;
  public static final int PREVIEWING_STATE = 2;
  /**
   * Reported after a preview is stopped, which is separate from CLOSED_STATE; the open camera is
   * still held at this point.
   */
  public static final int PREVIEWING_STOPPED = 3;
  public static final int CLOSED_STATE = 4;
  /**
   * Distinct from every other state, so a listener can tell a failure apart from a normal close.
   */
  public static final int ERROR_STATE = 5;

  // adjustCameraFlip() flip states
  public static final int ADJUST_CAMERA_FLIP_AUTO = -1;
  /**
   * The three flip values accepted by adjustCameraFlip. AUTO is -1, so code that treats the value
   * as a boolean or an index must handle it first.
   */
  public static final int ADJUST_CAMERA_FLIP_NO_FLIP = 0;
  public static final int ADJUST_CAMERA_FLIP_FLIP = 1;

  /**
   * create camera adapter
   * @param core  anura core obj
   * @param previewSurface    preview surface, cannot be null.
   */
  static CameraAdapter createAndroidCamera2Adapter(final Core core, final Surface previewSurface) {
    // Passes null for the first and last arguments, so this is the same as the cameraId overload
    // with no camera id and no callback handler.
    return new Camera2Adapter(null, core, previewSurface, null);
  }

  /**
   * create camera adapter
   * @param cameraConfig camera configurations
   * @param core         anura core obj
   * @param previewSurface    preview surface, cannot be null.
   */
  static CameraAdapter createAndroidCamera2Adapter(final CameraConfiguration cameraConfig, final Core core, final Surface previewSurface) {
    // Uses a constructor taking a configuration, not a camera id string, so the camera choice
    // comes from cameraConfig.
    return new Camera2Adapter(cameraConfig, core, previewSurface);
  }

  /**
   * create camera adapter using the cameraId to create adapter
   * @param cameraId      camera id
   * @param core          anura core obj
   * @param previewSurface preview surface, cannot be null.
   * @param userCallbackHandler   user callback handler.
   */
  static CameraAdapter createAndroidCamera2Adapter(final String cameraId, final Core core, final Surface previewSurface, final Handler userCallbackHandler) {
    // Both cameraId and userCallbackHandler are passed through unchanged; this overload is the
    // only one that lets the caller supply a handler.
    return new Camera2Adapter(cameraId, core, previewSurface, userCallbackHandler);
  }

  /**
   * create mock camera adapter for simulating camera and video input
   * @param cameraConfig camera configurations
   */
  static CameraAdapter createMockCameraAdapter(final CameraConfiguration cameraConfig) {
    // Needs no Core and no Surface, unlike the Camera2 factories, so it can run with no camera
    // hardware present.
    return new MockCameraAdapter(cameraConfig);
  }

  /**
   * open camera with preview format and callback listeners
   * @param previewVideoFormat video format
   * @param cameraListener     camera adapter listener
   * @return AnuraError.SUCCESS if success, otherwise AnuraError object
   */
  AnuraError open(final VideoFormat previewVideoFormat, final CameraAdapterListener cameraListener);

  /**
   * start capturing from camera
   * @return AnuraError.SUCCESS if success, otherwise AnuraError object
   */
  AnuraError start();

  /**
   * stop capturing from camera
   * @return AnuraError.SUCCESS if success, otherwise AnuraError object
   */
  AnuraError stop();

  /**
   * close camera
   * @return AnuraError.SUCCESS if success, otherwise AnuraError object
   */
  AnuraError close();

  /**
   * Turn off auto exposure compensation
   * @return AnuraError.SUCCESS if success
   */
  AnuraError lockExposure(boolean enable);

  /**
   * Turn off auto focus
   * @return AnuraError.SUCCESS if success
   */
  AnuraError lockFocus(boolean enable);

  /**
   * Turn off auto while balance
   * @return AnuraError.SUCCESS if success
   */
  AnuraError lockWhiteBalance(boolean enable);

  /**
   * Sets the auto exposure compensation of the camera.
   */
  AnuraError setAECompensation(int value);

  /**
   * Gets the most recent image from the camera (YUV_420_888)
   * @return The most recent YUV_420_888 image in Camera2 API Format
   */
  Image getCurrentImage();

  /**
   * Gets the most recent RGB gains from the camera
   * @return The most recent RGB gains from Camera2
   */
  RggbChannelVector getRGBGains();

  /**
   * Sets the GainsMap for ColorCorrection.
   */
  AnuraError setColorCorrectionGains(float R, float Ge, float Go, float B);

  /**
   * Sets the ISO and exposure time for the camera.
   */
  AnuraError setISOAndExposureDuration(int iso, long exposureDuration);

  /**
   * Gets the ISO sensitivity of the camera.
   *
   * @return  the ISO sensitivity of the camera.
   */
  int getISO();

  /**
   * Get ISO range, iso range depends on device and camera itself
   * @return Range object of iso
   */
  Range<Integer> getISORange();

  /**
   * Gets the exposure duration of the camera.
   *
   * @return  the exposure duration of the camera.
   */
  long getExposureDuration();

  /**
   * Resets the ISO and exposure time.
   */
  AnuraError resetISOAndExposureDuration();

  /**
   * Gets the exposure compensation index that may have been changed by calling {@link #setAECompensation(int)}
   */
  int getAECompensation();

  /**
   * Gets the active camera configuration object
   * @return CameraConfiguration object
   */
  CameraConfiguration getConfiguration();

  /**
   * Set to false if some device with incorrect camera preview surface. set to true to render surface frame correctly.
   * @param newCameraFlipValue -1: auto, 0: no flip, 1: flip
   */
  void adjustCameraFlip(int newCameraFlipValue);

  /**
   * Set camera rotate angle, making sure valid rotation angle.
   */
  void adjustCameraRotate(int rotate);

  /**
   * Sets the enhancement to control camera and to receive raw YUV data before it's converted to Bitmap and RGB mean
   * @param enhancement   enhancement object
   * @deprecated from 2.4.0
   */
  @Deprecated(forRemoval = true, since = "2.4.0")
  void setEnhancementInterface(final CameraAdapterEnhancement enhancement);

  /**
   * Custom callback to receive raw YUV data
   * @param listener      callback object
   * @deprecated from 2.4.0
   */
  @Deprecated(forRemoval = true, since = "2.4.0")
  void setOnYuvAvailableListener(final OnYuvAvailableListener listener);

}
