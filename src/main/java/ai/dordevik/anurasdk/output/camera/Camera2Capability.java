/*
 * Answers camera capability questions by reading each camera's static characteristics from the
 * system camera service and filtering cameras against a bit mask of requirements. getCameraInfos
 * builds one CameraInfo per camera id through the per-camera getters and caches the list.
 * getAnuraSupportedCameras and checkAnuraSupportedCamera both read that cache and apply the same
 * checks, but they call isIsoAdjustable and isRgbGainAdjustable, which query the service again
 * rather than use stored fields. Every getter catches CameraAccessException, logs it and returns a
 * fallback such as null, an empty list, FACING_OTHERS, UNKNOWN or false.
 */
package ai.dordevik.anurasdk.output.camera;

import ai.dordevik.anurasdk.camera.CameraCapability;
import ai.dordevik.anurasdk.camera.CameraInfo;
import ai.dordevik.anurasdk.camera.CameraInfo.CameraFacing;
import ai.dordevik.anurasdk.camera.CameraInfo.CameraLevel;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.VideoFormat.ColorFormat;
import ai.dordevik.anurasdk.utils.AnuLogUtil;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class Camera2Capability implements CameraCapability {
  /**
   * Obtained once from the context in the constructor; every getter reads characteristics through
   * it.
   */
  public final CameraManager cameraManager;

  /**
   * Raw list of CameraInfo filled by getCameraInfos and handed back directly to callers; an empty
   * list means it has not been filled or no camera id could be read, so the next call queries
   * again.
   */
  public final ArrayList cachedCameraInfos = new ArrayList();

  public Camera2Capability(@NonNull Context context) {
    this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  /**
   * Returns the sizes the stream configuration map offers for the pixel format that VideoFormat
   * maps colorFormat to; getCameraInfos asks only for YUV_420.
   */
  public final Size[] getOutputSizes(String cameraId, ColorFormat colorFormat) {
    final CameraCharacteristics cameraCharacteristics;
    try {
      cameraCharacteristics = this.cameraManager.getCameraCharacteristics(cameraId);

      StreamConfigurationMap streamConfigurationMap;
      streamConfigurationMap = cameraCharacteristics
              .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      if (null != streamConfigurationMap) {
        int targetFormat = VideoFormat.convertToImageFormat(colorFormat);
        return  streamConfigurationMap.getOutputSizes(targetFormat);
      }

    } catch (CameraAccessException e) {
      AnuLogUtil.e("e", e);
    }
    // Reached when the device reports no stream configuration map or the characteristics cannot be
    // read, so callers must expect null.
    return null;
  }

  /**
   * Exposure time range in nanoseconds as the sensor reports it, or null when the characteristics
   * cannot be read.
   */
  public final Range getExposureTimeRange(String cameraId) {
    final CameraCharacteristics cameraCharacteristics;
    try {
      cameraCharacteristics = this.cameraManager.getCameraCharacteristics(cameraId);
      return cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
    } catch (CameraAccessException e) {
      AnuLogUtil.e("e", e);
      return null;
    }
  }

  /**
   * Sensor sensitivity (ISO) range, or null when the characteristics cannot be read.
   */
  public final Range getIsoRange(String cameraId) {
    final CameraCharacteristics cameraCharacteristics;
    try {
      cameraCharacteristics = this.cameraManager.getCameraCharacteristics(cameraId);
      return cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
    } catch (CameraAccessException e) {
      AnuLogUtil.e("e", e);
      return null;
    }
  }

  /**
   * Unlike the other getters, a failed read yields an empty list rather than null, so callers can
   * iterate the result directly.
   */
  public final List getAvailableRequestKeys(String cameraId) {
    final CameraCharacteristics cameraCharacteristics;
    try {
      cameraCharacteristics = this.cameraManager.getCameraCharacteristics(cameraId);
      return cameraCharacteristics.getAvailableCaptureRequestKeys();
    } catch (CameraAccessException e) {
      AnuLogUtil.e("e", e);
      return Collections.emptyList();
    }
  }

  /**
   * Target frame rate ranges the auto-exposure routine accepts; getCameraInfos stores them as
   * CameraInfo.fpsRanges, which isFpsRangeSupported later tests, and a failed read gives null.
   */
  public final Range[] getFpsRanges(String cameraId) {
    final CameraCharacteristics cameraCharacteristics;
    try {
      cameraCharacteristics = this.cameraManager.getCameraCharacteristics(cameraId);
      return cameraCharacteristics.get(
              CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

    } catch (CameraAccessException e) {
      AnuLogUtil.e("e", e);
      return null;
    }
  }

  /**
   * Maps the lens facing to CameraFacing; any value other than front or back, such as an external
   * lens, becomes FACING_OTHERS, as does a failed read.
   */
  public final CameraFacing getCameraFacing(String cameraId) {
    try {
      final CameraCharacteristics cameraCharacteristics = this.cameraManager.getCameraCharacteristics(cameraId);
      Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
      if (facing == CameraMetadata.LENS_FACING_FRONT) {
        return CameraFacing.FACING_FRONT;
      } else {
        return  facing == CameraMetadata.LENS_FACING_BACK ? CameraFacing.FACING_BACK : CameraFacing.FACING_OTHERS;
      }

    } catch (CameraAccessException e) {
      AnuLogUtil.e("e", e);
      return CameraFacing.FACING_OTHERS;
    }

  }

  public final CameraLevel getDeviceLevel(String cameraId) {
    try {
      CameraCharacteristics cameraCharacteristics = this.cameraManager.getCameraCharacteristics(cameraId);
      Integer deviceHardwareLevel = cameraCharacteristics
              .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
      if (null == deviceHardwareLevel) {
        AnuLogUtil.w("e", "Can not get camera device level");
        return CameraLevel.UNKNOWN;
      }

      // A level value that matches none of the cases leaves the result UNKNOWN, the same as a
      // missing value or a failed read.
      CameraLevel ret = CameraLevel.UNKNOWN;
      switch (deviceHardwareLevel) {
        case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
          AnuLogUtil.d("e", "hardware supported level:LEVEL_LIMITED");
          ret = CameraLevel.LIMITED;
          break;
        case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
          AnuLogUtil.d("e", "hardware supported level:LEVEL_FULL");
          ret = CameraLevel.FULL;
          break;
        case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
          AnuLogUtil.w("e", "hardware supported level:LEVEL_LEGACY");
          ret = CameraLevel.LEGACY;
          break;
        case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3:
          AnuLogUtil.d("e", "hardware supported level:LEVEL_3");
          ret = CameraLevel.LEVEL_3;
          break;
        case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL:
          AnuLogUtil.d("e", "hardware supported level:EXTERNAL");
          ret = CameraLevel.EXTERNAL;
          break;
      }

      return ret;

    } catch (CameraAccessException e) {
      AnuLogUtil.e("e", e);
      return CameraLevel.UNKNOWN;
    }

  }


  /**
   * True only when the camera lists CaptureRequest.SENSOR_SENSITIVITY among its settable request
   * keys; the loop logs each key up to the match, and the characteristics are read afresh on every
   * call.
   */
  public final boolean isIsoAdjustable(String cameraId) {
    try {
      final CameraCharacteristics cameraCharacteristics = this.cameraManager.getCameraCharacteristics(cameraId);
      final List<CaptureRequest.Key<?>> captureRequestKeys = cameraCharacteristics.getAvailableCaptureRequestKeys();
      for (CaptureRequest.Key<?> key : captureRequestKeys) {
        AnuLogUtil.d("e", "availableCaptureRequestKey=" + key);
        if (CaptureRequest.SENSOR_SENSITIVITY.equals(key)) {
          return true;
        }
      }
      return false;
    } catch (CameraAccessException e) {
      AnuLogUtil.e("e", e);
      return false;
    }
  }

  /**
   * True only when both COLOR_CORRECTION_GAINS and COLOR_CORRECTION_MODE are settable; the loop
   * scans every key because either may come first, and the two flags are combined at the end.
   */
  public final boolean isRgbGainAdjustable(String cameraId) {
    try {
      final CameraCharacteristics cameraCharacteristics = this.cameraManager.getCameraCharacteristics(cameraId);

      boolean hasGainsKey = false;
      boolean hasModeKey = false;
      final List<CaptureRequest.Key<?>> captureRequestKeys = cameraCharacteristics.getAvailableCaptureRequestKeys();
      for (CaptureRequest.Key<?> key : captureRequestKeys) {
        AnuLogUtil.d("e", "availableCaptureRequestKey=" + key);
        if (CaptureRequest.COLOR_CORRECTION_GAINS.equals(key)) {
          hasGainsKey = true;
        }

        if (CaptureRequest.COLOR_CORRECTION_MODE.equals(key)) {
          hasModeKey = true;
        }
      }

      return hasGainsKey & hasModeKey;
    } catch (CameraAccessException e) {
      AnuLogUtil.e("e", e);
      return false;
    }
  }

  /**
   * 获取相机信息，过滤不满足要求的相机
   */
  @Override
  public List getAnuraSupportedCameras(int checkFlags) {
    // Works on the cached camera list, so the first call may trigger the full query in
    // getCameraInfos; the returned list is new on each call and keeps the cache order.
    List cameraInfos = this.getCameraInfos();
    ArrayList supportedCameras = new ArrayList();

    for (CameraInfo cameraInfo : (List<CameraInfo>) cameraInfos) {
      // With the legacy flag set, a camera is dropped both when it is LEGACY and when its level
      // could not be determined (UNKNOWN).
      if ((CameraInfo.CAMERA_CHECK_LEGACY_FLAG & checkFlags) > 0) {
        CameraLevel deviceLevel = cameraInfo.deviceLevel;
        if (deviceLevel == CameraLevel.LEGACY || deviceLevel == CameraLevel.UNKNOWN) {
          continue;
        }
      }

      if ((CameraInfo.CAMERA_CHECK_FPS_FLAG & checkFlags) > 0 && !isFpsRangeSupported(cameraInfo.fpsRanges)) {
        continue;
      }

      // The ISO and RGB gain checks query the camera service again for each camera instead of
      // reading CameraInfo.
      if ((CameraInfo.CAMERA_CHECK_ISO_ADJUSTABLE_FLAG & checkFlags) > 0 && !this.isIsoAdjustable(cameraInfo.cameraId)) {
        continue;
      }

      if ((CameraInfo.CAMERA_CHECK_RGBGAIN_ADJUSTABLE_FLAG & checkFlags) > 0
              && !this.isRgbGainAdjustable(cameraInfo.cameraId)) {
        continue;
      }

      if ((CameraInfo.CAMERA_CHECK_MIN_PIXEL_FLAG & checkFlags) > 0) {
        // Passes when any single output size reaches 640 * 480 = 307200 pixels: 1280x720 passes
        // and 320x240 (76800) does not; a null or empty size array fails.
        boolean hasMinPixels = false;
        Size[] outputSizes = cameraInfo.outputSizes;
        if (null != outputSizes && outputSizes.length > 0) {
          for (Size size : outputSizes) {
            // at least 640x480 pixels
            if (size.getWidth() * size.getHeight() >= 640L * 480) {
              hasMinPixels = true;
              break;
            }
          }
        }
        if (!hasMinPixels) {
          continue;
        }
      }

      supportedCameras.add(cameraInfo);
    }
    return supportedCameras;
  }

  /**
   * 获取相机信息
   */
  @Override
  public final List getCameraInfos() {
    // A filled cache is returned as is, so cameras attached or removed later are not seen through
    // this method.
    if (this.cachedCameraInfos.size() > 0) {
      return this.cachedCameraInfos;
    } else {
      ArrayList<String> cameraIds = new ArrayList<String>();

      // Any Throwable from listing ids is logged and swallowed, leaving the id list empty, so the
      // method then returns an empty list instead of failing.
      try {
        String[] cameraIdList = this.cameraManager.getCameraIdList();
        if (null != cameraIdList && cameraIdList.length > 0) {
          for (String cameraId : cameraIdList) {
            AnuLogUtil.d("e", "getAvailableCameras cameraId=" + cameraId);
            cameraIds.add(cameraId);
          }
        } else {
          AnuLogUtil.e("e", "null == cameraIdList || cameraIdList.length <= 0");
        }
      } catch (Throwable e) {
        AnuLogUtil.e("e", e);
      }

      // Each field comes from a separate getter with its own characteristics query, and when that
      // query fails the getter's fallback (a null range, UNKNOWN level or FACING_OTHERS) is stored
      // as is.
      for (String cameraId : cameraIds) {
        CameraInfo cameraInfo = new CameraInfo();
        cameraInfo.cameraId = cameraId;
        cameraInfo.cameraFacing = this.getCameraFacing(cameraId);
        cameraInfo.deviceLevel = this.getDeviceLevel(cameraId);
        cameraInfo.isoRange = this.getIsoRange(cameraId);
        cameraInfo.exposureTimeRange = this.getExposureTimeRange(cameraId);
        cameraInfo.fpsRanges = this.getFpsRanges(cameraId);
        cameraInfo.outputSizes = this.getOutputSizes(cameraId, ColorFormat.YUV_420);

        AnuLogUtil.d("e", "cameraInfo=" + cameraInfo.toString());
        this.cachedCameraInfos.add(cameraInfo);
      }
      return this.cachedCameraInfos;
    }
  }

  /**
   * 检查相机是否满足要求
   */
  @Override
  public boolean checkAnuraSupportedCamera(String cameraId, int checkFlags) {
    // Walks the cached list until an id matches cameraId ignoring case; when the iterator runs
    // out, cameraInfo is set to null and break leaves the do-while, so an unknown id returns
    // false.
    Iterator iterator = this.getCameraInfos().iterator();

    CameraInfo cameraInfo;
    do {
      if (!iterator.hasNext()) {
        cameraInfo = null;
        break;
      }

      cameraInfo = (CameraInfo) iterator.next();
    } while (!cameraInfo.cameraId.equalsIgnoreCase(cameraId));

    if (null == cameraInfo) {
      return false;
    } else {
      CameraLevel deviceLevel;
      // Together these two legacy-flag checks reject the same LEGACY and UNKNOWN levels that
      // getAnuraSupportedCameras drops.
      if ((CameraInfo.CAMERA_CHECK_LEGACY_FLAG & checkFlags) > 0) {
        deviceLevel = cameraInfo.deviceLevel;
        if (deviceLevel == CameraLevel.LEGACY) {
          return false;
        }
      }

      if ((CameraInfo.CAMERA_CHECK_LEGACY_FLAG & checkFlags) > 0) {
        deviceLevel = cameraInfo.deviceLevel;
        if (deviceLevel == CameraLevel.UNKNOWN) {
          return false;
        }
      }

      // Flags are tested in turn and the first failing check returns false; a checkFlags of zero
      // skips them all, so any camera that is found is accepted.
      if ((CameraInfo.CAMERA_CHECK_FPS_FLAG & checkFlags) > 0) {
        Range[] fpsRanges = cameraInfo.fpsRanges;
        if (!isFpsRangeSupported(fpsRanges)) {
          return false;
        }
      }

      if ((CameraInfo.CAMERA_CHECK_ISO_ADJUSTABLE_FLAG & checkFlags) > 0) {
        if (!this.isIsoAdjustable(cameraInfo.cameraId)) {
          return false;
        }
      }

      if ((CameraInfo.CAMERA_CHECK_RGBGAIN_ADJUSTABLE_FLAG & checkFlags) > 0) {
        if (!this.isRgbGainAdjustable(cameraInfo.cameraId)) {
          return false;
        }
      }

      if ((CameraInfo.CAMERA_CHECK_MIN_PIXEL_FLAG & checkFlags) > 0) {
        Size[] outputSizes = cameraInfo.outputSizes;
        // An absent or empty size list fails the pixel check at once; otherwise one size of at
        // least 640x480 is enough.
        if (null == outputSizes || outputSizes.length <= 0) {
          return false;
        }

        boolean hasMinPixels = false;
        for (Size size : outputSizes) {
          // at least 640x480 pixels
          if (size.getWidth() * size.getHeight() >= 640L * 480) {
            hasMinPixels = true;
            break;
          }
        }

        if (!hasMinPixels) {
          return false;
        }
      }

      return true;
    }
  }

  /**
   * Accepts when any range has both ends at 30 or more: (30, 30) and (30, 60) pass, while (15, 30)
   * and (24, 60) fail; null or empty input fails.
   */
  public static boolean isFpsRangeSupported(Range[] fpsRanges) {
    if (null != fpsRanges && fpsRanges.length > 0) {
      for (Range<Integer> range : fpsRanges) {
        if (range.getLower() >= 30 && range.getUpper() >= 30) {
          return true;
        }
      }
    }
    return false;
  }
}
