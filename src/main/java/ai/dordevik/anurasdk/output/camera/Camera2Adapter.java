/*
 * Drives an Android Camera2 device and turns its frames into converted pixel buffers for SDK
 * listeners. open selects a camera and derives ISO, exposure, AE-compensation and frame-rate
 * ranges from its characteristics and the configuration. It then creates a two-image YUV_420_888
 * ImageReader and opens the device on a private handler thread, waiting on the FrameSync monitor
 * for the opened state. start builds a preview request aimed at the optional preview surface and
 * the reader, then waits for the preview state; while previewing, the exposure, white-balance and
 * gain setters edit that one shared request builder and resubmit it as the repeating request. Each
 * reader image is mirrored, rotated and converted into a reused 4-byte-per-pixel buffer before
 * listeners receive it, and close shuts down the device, thread and reader.
 */
package ai.dordevik.anurasdk.output.camera;

import ai.dordevik.anurasdk.camera.CameraAdapter;
import ai.dordevik.anurasdk.camera.CameraAdapterEnhancement;
import ai.dordevik.anurasdk.camera.CameraAdapterListener;
import ai.dordevik.anurasdk.camera.OnYuvAvailableListener;
import ai.dordevik.anurasdk.config.CameraConfiguration;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.output.sync.FrameSync;
import ai.dordevik.anurasdk.utils.AnuLogUtil;
import ai.dordevik.anurasdk.utils.AnuraYUVUtil;
import ai.dordevik.anurasdk.utils.Helpers;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Rational;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class Camera2Adapter implements CameraAdapter {
    /**
     * State codes that setState publishes to stateMonitor and to the listener's onStateChange;
     * open accepts only idle or closed, start only opened, and the setters only preview.
     */
    public static final int STATE_IDLE = 0;
    private static final int STATE_OPENED = 1;
    private static final int STATE_PREVIEW = 2;
    private static final int STATE_CLOSED = 4;
    /**
     * setState writes published states here and notifies its lock when one matches the requested
     * state; open, start and releaseCamera block on it through awaitCompletion.
     */
    public final FrameSync stateMonitor;
    public final CameraConfiguration configuration;
    public final Surface previewSurface;
    /**
     * Handler on which the reader's image callbacks, and so processImage, run; releaseCamera
     * empties its whole queue.
     */
    public final Handler workerHandler;
    public final CameraDeviceCallback deviceCallback;
    public final CaptureResultCallback captureResultCallback;
    /**
     * Built only when null in openInternal, so a later open reuses both it and the targetFpsRange
     * it produced.
     */
    public FpsPicker fpsSelector;
    public String cameraId;
    /**
     * Volatile so that the state checks in the public methods see values written by setState on
     * another thread.
     */
    public volatile int state;
    @Nullable
    public Core core;
    /**
     * Null when the camera does not report the range; once set in openInternal it is kept across
     * later opens.
     */
    @Nullable
    public Range<Integer> isoRange;
    @Nullable
    public Range<Long> exposureRange;
    @Nullable
    public Range<Integer> compensationRange;
    @Nullable
    public Range<Integer> targetFpsRange;
    /**
     * Current sensor values, -1 until known; setISOAndExposureDuration and setAECompensation
     * refuse to run while their value is still -1.
     */
    public long exposureDuration;
    public int iso;
    public long frameDuration;
    public int aeCompensation;
    /**
     * Both start as unity gains; resetISOAndExposureDuration points rgbGains back at the
     * defaultRgbGains object.
     */
    public RggbChannelVector rgbGains = new RggbChannelVector(1.0f, 1.0f, 1.0f, 1.0f);
    public RggbChannelVector defaultRgbGains = new RggbChannelVector(1.0f, 1.0f, 1.0f, 1.0f);
    /**
     * While false, setColorCorrectionGains rejects every call.
     */
    public boolean rgbGainsSupported = false;
    /**
     * Defaults to the front lens; with no camera id requested, findCameraId picks the first camera
     * facing this way.
     */
    public int lensFacing = CameraCharacteristics.LENS_FACING_FRONT;
    /**
     * Timestamp of the first acquired frame, -1 until then; with frameCount it gives the average
     * frame rate.
     */
    public long firstTimestamp = -1;
    @Nullable
    public HandlerThread backgroundThread;
    @Nullable
    public Handler backgroundHandler;
    @Nullable
    public CameraManager cameraManager;

    @Nullable
    public CameraDevice cameraDevice;
    @Nullable
    public CaptureRequest.Builder requestBuilder;
    @Nullable
    public CameraCharacteristics characteristics;
    @Nullable
    public CameraCaptureSession captureSession;
    @Nullable
    public ImageReader imageReader;
    @Nullable
    public CameraAdapterListener adapterListener;
    @Nullable
    public OnYuvAvailableListener yuvListener;
    @Nullable
    public CameraAdapterEnhancement enhancement;
    @Nullable
    public Image currentImage;
    public VideoFormat videoFormat;
    @Nullable
    public AnuraYUVUtil yuvUtil;
    public int hardwareLevel;
    /**
     * -1 means not yet computed; processImage caches the derived rotation here until releaseCamera
     * resets it.
     */
    public int computedRotation = -1;
    /**
     * Auto mirrors front-facing cameras only; an explicit option overrides the lens check in
     * processImage.
     */
    public int cameraFlip = ADJUST_CAMERA_FLIP_AUTO;
    /**
     * A negative value asks processImage to derive rotation from the display and sensor
     * orientation.
     */
    public int cameraRotation = -1;
    public ByteBuffer outputBuffer = null;
    public Camera2Capability infoHelper;
    /**
     * Counts acquired frames; releaseCamera resets neither this nor firstTimestamp, so the average
     * spans every open of this adapter.
     */
    public long frameCount;

    /**
     * Wraps a non-null camera id into a small JSON document for CameraConfiguration, or passes
     * null so the configuration's own value applies. Flip and rotation keep their field defaults
     * (auto and -1), and a null worker handler falls back to the core's camera worker.
     */
    public Camera2Adapter(@Nullable String cameraId, @NonNull Core core, @Nullable Surface previewSurface,
                   @Nullable Handler workerHandler) {
        // For id "1" this yields {"CameraAdapter": {"CAMERA_ID": "1"}} with the spacing shown.
        String config = cameraId != null
            ? "{\n" +
            "   \"CameraAdapter\": {\n" +
            "    \"CAMERA_ID\": \"" + cameraId + "\"\n" +
            "    } \n" +
            "} \n"
            : null;
        configuration = new CameraConfiguration(core.getContext(), config);
        this.core = core;
        this.workerHandler = workerHandler == null ? core.getCameraWorker() : workerHandler;
        deviceCallback = new CameraDeviceCallback(this);
        captureResultCallback = new CaptureResultCallback(this);
        stateMonitor = new FrameSync();
        this.previewSurface = previewSurface;
        // Read back from the configuration rather than taken from the argument, so a null argument
        // yields whatever id the configuration holds.
        this.cameraId = configuration.getRuntimeParameterString(CameraConfiguration.RuntimeKey.CAMERA_ID);
        this.state = STATE_IDLE;
        this.exposureDuration = -1L;
        this.iso = -1;
        this.frameDuration = -1L;
        this.aeCompensation = -1;
    }

    /**
     * Unlike the id-based constructor, takes flip and rotation from the configuration and always
     * uses the core's camera worker.
     */
    public Camera2Adapter(final @NonNull CameraConfiguration configuration, final @NonNull Core core, final @Nullable Surface previewSurface) {
        this.configuration = configuration;
        this.core = core;
        this.workerHandler = core.getCameraWorker();
        deviceCallback = new CameraDeviceCallback(this);
        captureResultCallback = new CaptureResultCallback(this);
        stateMonitor = new FrameSync();
        this.previewSurface = previewSurface;
        this.cameraId = configuration.getRuntimeParameterString(CameraConfiguration.RuntimeKey.CAMERA_ID);
        this.cameraFlip = configuration.getRuntimeParameterInt(CameraConfiguration.RuntimeKey.CAMERA_FLIP);
        this.cameraRotation = configuration.getRuntimeParameterInt(CameraConfiguration.RuntimeKey.CAMERA_ROTATION);
        this.state = STATE_IDLE;
        this.exposureDuration = -1L;
        this.iso = -1;
        this.frameDuration = -1L;
        this.aeCompensation = -1;
    }

    /**
     * Order matters: the field is written first so woken waiters see it, the monitor is notified,
     * and only then is the listener told.
     */
    public void setState(final int state) {
        this.state = state;
        // The assignment's value is the boxed state, which is compared with the state a waiter
        // requested.
        final Integer current = (Integer) (stateMonitor.published = state);
        // wake up a thread waiting for this state
        synchronized (stateMonitor.lock) {
            if (current.equals(stateMonitor.requested)) {
                stateMonitor.lock.notifyAll();
            }
        }
        // Copied to a local because releaseCamera can null the field on another thread between the
        // check and the call.
        final CameraAdapterListener listener = adapterListener;
        if (listener != null) {
            listener.onStateChange(state);
        }
    }

    @Override
    public void adjustCameraFlip(final int option) {
        cameraFlip = option;
    }

    @Override
    public void adjustCameraRotate(final int option) {
        cameraRotation = option;
    }

    /**
     * Queries the camera manager on every call; returns 0 when characteristics cannot be accessed.
     */
    public int getSensorOrientation() {
        int orientation = 0;
        try {
            final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        } catch (CameraAccessException e) {
            AnuLogUtil.e("d", e);
        }
        return orientation;
    }
    /**
     * Needs cameraDevice and imageReader to be set; if either is null the NullPointerException is
     * caught and ERROR returned.
     */
    @SuppressWarnings("unchecked")
    public AnuraError startCameraPreviewSession() {
        AnuLogUtil.d("d", "startCameraPreviewSession");
        try {
            // This builder is kept and later edited by every setter, so values set here and
            // afterwards stay in force until overwritten.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            if (this.previewSurface != null) {
                requestBuilder.addTarget(this.previewSurface);
            }
            requestBuilder.addTarget(imageReader.getSurface());
            // Camera2 requires every surface a request targets to be an output of the session, so
            // the same surfaces are listed again here.
            List<Surface> outputs = new ArrayList<>();
            if (this.previewSurface != null) {
                outputs.add(this.previewSurface);
            }
            outputs.add(imageReader.getSurface());
            cameraDevice.createCaptureSession(outputs, new CaptureSessionCallback(this), backgroundHandler);
        } catch (CameraAccessException | NullPointerException e) {
            AnuLogUtil.e("d", e);
            return AnuraError.Core.ERROR;
        }
        // Succeeds only if awaitCompletion reports that STATE_PREVIEW was reached.
        return stateMonitor.awaitCompletion(STATE_PREVIEW) ? AnuraError.Core.OK : AnuraError.Core.ERROR;
    }

    /**
     * Allowed from any state except closed, including idle, where releaseCamera finds nothing to
     * close.
     */
    @Override
    public AnuraError close() {
        if (state == STATE_CLOSED) {
            AnuLogUtil.e("d", "Camera " + cameraId + " is already closed.");
            return AnuraError.Core.ERROR;
        }
        if (yuvUtil != null) {
            yuvUtil.close();
        }
        releaseCamera();
        return AnuraError.Core.OK;
    }

    @Override
    public int getAECompensation() {
        return this.aeCompensation;
    }

    @Override
    public CameraConfiguration getConfiguration() {
        return this.configuration;
    }

    @Override
    @Nullable
    public Image getCurrentImage() {
        return currentImage;
    }

    @Override
    public long getExposureDuration() {
        return this.exposureDuration;
    }

    @Override
    public int getISO() {
        return this.iso;
    }

    @Override
    public Range getISORange() {
        return this.isoRange;
    }

    @Override
    public RggbChannelVector getRGBGains() {
        return this.rgbGains;
    }


    /**
     * Fetches the supported keys on each call and silently leaves the builder unchanged for a key
     * the camera does not accept; requires infoHelper and requestBuilder, so only after open and
     * start.
     */
    public void checkAndSetRequestValue(CaptureRequest.Key key, Object value) {
        List<CaptureRequest.Key<?>> requestKeys = infoHelper.getAvailableRequestKeys(cameraId);
        AnuLogUtil.d("d", "checkAndSetCaptureRequest: key:" + key.getName() + "value: " + value.toString());
        if (requestKeys.contains(key)) {
            requestBuilder.set(key, value);
        }
    }

    /**
     * Only in preview; sets the AE lock in the shared builder and resubmits the whole builder, so
     * earlier manual settings are sent again with it.
     */
    @Override
    public AnuraError lockExposure(boolean lock) {
        if (state != STATE_PREVIEW) {
            AnuLogUtil.e("d", "Can not " + (lock ? "lock" : "unlock") + " exposure in wrong state: " + state);
            return AnuraError.Core.ERROR;
        }
        checkAndSetRequestValue(CaptureRequest.CONTROL_AE_LOCK, lock);
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureResultCallback, backgroundHandler);
        } catch (final Exception e) {
            AnuLogUtil.e("d", "Can not " + (lock ? "lock" : "unlock") + " exposure: " + e.getMessage(), e);
            return AnuraError.Core.ERROR;
        }
        return AnuraError.Core.OK;
    }

    @Override
    public AnuraError lockFocus(boolean lock) {
        return AnuraError.Core.OK;
    }

    /**
     * Same pattern as lockExposure, using the auto-white-balance lock.
     */
    @Override
    public AnuraError lockWhiteBalance(boolean lock) {
        if (state != STATE_PREVIEW) {
            AnuLogUtil.e("d", "Can not " + (lock ? "lock" : "unlock") + " white balance in wrong state: " + state);
            return AnuraError.Core.ERROR;
        }
        checkAndSetRequestValue(CaptureRequest.CONTROL_AWB_LOCK, lock);
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureResultCallback, backgroundHandler);
        } catch (final Exception e) {
            AnuLogUtil.e("d", "Can not " + (lock ? "lock" : "unlock") + " white balance: " + e.getMessage(), e);
            return AnuraError.Core.ERROR;
        }
        return AnuraError.Core.OK;
    }

    /**
     * A fresh AnuraYUVUtil is made on every open; close releases it.
     */
    @Override
    public AnuraError open(final @NonNull VideoFormat videoFormat,
                           final @NonNull CameraAdapterListener listener) {
        if (state == STATE_IDLE || state == STATE_CLOSED) {
            this.videoFormat = videoFormat;
            this.adapterListener = listener;
            yuvUtil = new AnuraYUVUtil();
            return openInternal(videoFormat);
        } else {
            AnuLogUtil.e("d", "Camera " + cameraId + " is already opened");
            return AnuraError.Core.ERROR;
        }
    }

    /**
     * Returns capture to automatic control, each mode falling back to the camera's first listed
     * mode if the preferred one is missing. Keys not named here, such as locks or manual sensor
     * values set earlier, keep their last values in the shared builder.
     */
    @Override
    public AnuraError resetISOAndExposureDuration() {
        if (state != STATE_PREVIEW) {
            AnuLogUtil.e("d", "Can't set exposure and ISO in wrong state: " + state);
            return AnuraError.Core.ERROR;
        }
        // Only changes what getRGBGains reports; nothing here sends gains to the camera.
        rgbGains = defaultRgbGains;

        setIfAvailable(CameraCharacteristics.CONTROL_AVAILABLE_MODES, CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        setIfAvailable(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        setIfAvailable(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

        // Compensation 0 means no exposure bias.
        checkAndSetRequestValue(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureResultCallback, backgroundHandler);
        } catch (final Exception e) {
            AnuLogUtil.e("d", "Can not set exposure and ISO: " + e.getMessage(), e);
            return AnuraError.Core.ERROR;
        }
        return AnuraError.Core.OK;
    }

    /**
     * Needs a known current value and a compensation range; a range of exactly (0, 0) is treated
     * as no hardware support.
     */
    @Override
    public AnuraError setAECompensation(final int aeCompensation) {
        if (state != STATE_PREVIEW) {
            AnuLogUtil.e("d", "Can't set exposure duration in wrong state: " + state);
            return AnuraError.Core.ERROR;
        }
        if (this.aeCompensation == -1 || compensationRange == null || compensationRange.equals(new Range<>(0, 0))) {
            AnuLogUtil.e("d", "Hardware is not able to set AE compensation!");
            return AnuraError.Core.ERROR;
        }

        // Requesting the current value returns OK without resubmitting anything.
        if (aeCompensation != this.aeCompensation) {
            // With a range of -12 to 12, a request of 20 is clamped to 12.
            final int clampAeCompensation = compensationRange.clamp(aeCompensation);
            setIfAvailable(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // AE is kept on but locked, so the compensation shifts the locked exposure.
            checkAndSetRequestValue(CaptureRequest.CONTROL_AE_LOCK, true);
            checkAndSetRequestValue(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, clampAeCompensation);

            try {
                captureSession.setRepeatingRequest(requestBuilder.build(), captureResultCallback, backgroundHandler);
            } catch (final Exception e) {
                AnuLogUtil.e("d", "Can not set AE compensation: " + e.getMessage(), e);
                return AnuraError.Core.ERROR;
            }
        }
        return AnuraError.Core.OK;
    }

    /**
     * Manual white balance: AE is locked, AWB turned off and the gains applied through the
     * transform-matrix correction mode.
     */
    @Override
    public AnuraError setColorCorrectionGains(float redGain, float greenEvenGain, float greenOddGain, float blueGain) {
        if (state != STATE_PREVIEW) {
            AnuLogUtil.e("d", "Can't set exposure duration in wrong state: " + state);
            return AnuraError.Core.ERROR;
        }
        RggbChannelVector colorCorrectionGains;
        if (this.rgbGainsSupported) {
            colorCorrectionGains = new RggbChannelVector(redGain, greenEvenGain, greenOddGain, blueGain);
        } else {
            AnuLogUtil.e("d", "Hardware is not able to set RGB gains!");
            return AnuraError.Core.ERROR;
        }
        checkAndSetRequestValue(CaptureRequest.CONTROL_AE_LOCK, true);
        checkAndSetRequestValue(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
        checkAndSetRequestValue(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
        checkAndSetRequestValue(CaptureRequest.COLOR_CORRECTION_GAINS, colorCorrectionGains);
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureResultCallback, backgroundHandler);
        } catch (final Exception e) {
            AnuLogUtil.e("d", "Can not set color correction: " + e.getMessage(), e);
            return AnuraError.Core.ERROR;
        }
        return AnuraError.Core.OK;
    }

    @Override
    public void setEnhancementInterface(@Nullable CameraAdapterEnhancement enhancement) {
        this.enhancement = enhancement;
    }

    /**
     * Changes only one of ISO or exposure per call, keeping the other, unless a clamp forces the
     * other to move. For current ISO 400 and 10 ms, a request of 400 and 20 ms (within range)
     * sends 20 ms at ISO 400; a request of 800 and 40 ms with a 33 ms maximum clamps to 33 ms and
     * sends ISO 800 alone.
     */
    @Override
    public AnuraError setISOAndExposureDuration(final int expectedIso, final long expectedDuration) {
        int iso = expectedIso;
        long duration = expectedDuration;
        if (state != STATE_PREVIEW) {
            AnuLogUtil.e("d", "Can't set exposure duration in wrong state: " + state);
            return AnuraError.Core.ERROR;
        }
        if (this.iso == -1 ||
            this.exposureDuration == -1L) {
            AnuLogUtil.e("d", "Hardware is not able to set ISO or exposure time!");
            return AnuraError.Core.ERROR;
        }
        // An unchanged pair needs no new request.
        if (iso == this.iso && duration == this.exposureDuration) {
            return AnuraError.Core.OK;
        }
        // Counts as an increase when either value goes up, even if the other goes down.
        final boolean increaseAdjustment = iso > this.iso || duration > this.exposureDuration;
        boolean isoClamped = false;
        boolean expClamped = false;
        // Without a reported range the value is sent unclamped and the clamp flag stays false.
        if (isoRange != null) {
            iso = (int) Helpers.clampValue(iso, isoRange.getLower(), isoRange.getUpper());
            // True when the ISO sits at or below the minimum, so lowering it further is
            // impossible.
            isoClamped = iso <= isoRange.getLower();
        } else {
            AnuLogUtil.w("d", "Can't get device ISO range.");
        }
        if (exposureRange != null) {
            duration = (long) Helpers.clampValue(duration, exposureRange.getLower(), exposureRange.getUpper());
            // True when exposure reaches the maximum, so only ISO can raise brightness further.
            expClamped = duration >= (exposureRange.getUpper());
        } else {
            AnuLogUtil.w("d", "Can't get device exposure duration range.");
        }
        // AE is locked and, where supported, turned off, so the manual sensor values take effect.
        checkAndSetRequestValue(CaptureRequest.CONTROL_AE_LOCK, true);
        setIfAvailable(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        // Increase path: lengthen exposure at the current ISO, or raise ISO once exposure is at
        // its maximum. Decrease path: lower ISO at the current exposure, or shorten exposure once
        // ISO is at its minimum.
        if (increaseAdjustment) {
            if (!expClamped) {
                checkAndSetRequestValue(CaptureRequest.SENSOR_EXPOSURE_TIME, duration);
                checkAndSetRequestValue(CaptureRequest.SENSOR_EXPOSURE_TIME, duration);
                checkAndSetRequestValue(CaptureRequest.SENSOR_SENSITIVITY, this.iso);
            } else {
                checkAndSetRequestValue(CaptureRequest.SENSOR_SENSITIVITY, iso);
                AnuLogUtil.w("d", "Adjust ISO up because exposure time reaches max: " + iso);
            }
        } else {
            if (!isoClamped) {
                checkAndSetRequestValue(CaptureRequest.SENSOR_SENSITIVITY, iso);
                checkAndSetRequestValue(CaptureRequest.SENSOR_EXPOSURE_TIME, this.exposureDuration);
            } else {
                checkAndSetRequestValue(CaptureRequest.SENSOR_EXPOSURE_TIME, duration);
                AnuLogUtil.w("d", "Adjust Exposure down because ISO reaches min：" + duration);
            }
        }
        // Uses the stored frame duration, or one frame period in nanoseconds at the format's rate:
        // 30 fps gives 1000000000 / 30 = 33333333 ns.
        checkAndSetRequestValue(CaptureRequest.SENSOR_FRAME_DURATION, frameDuration == -1L ?
            (1000000000L / this.videoFormat.getFrequency()) : frameDuration);
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureResultCallback, backgroundHandler);
        } catch (final Exception e) {
            AnuLogUtil.e("d", "Can not set ISO or exposure time: " + e.getMessage(), e);
            return AnuraError.Core.ERROR;
        }
        return AnuraError.Core.OK;
    }

    @Override
    public void setOnYuvAvailableListener(@Nullable final OnYuvAvailableListener listener) {
        this.yuvListener = listener;
    }

    /**
     * Only from the opened state; a stopped or previewing camera is rejected.
     */
    @Override
    public AnuraError start() {
        if (state != STATE_OPENED) {
            AnuLogUtil.e("d", "Camera " + cameraId + " is not opened yet.");
            return AnuraError.Core.ERROR;
        }
        AnuLogUtil.d("d", "start");
        return startCameraPreviewSession();
    }

    /**
     * Ends the session only; the device, thread and reader stay alive until close.
     */
    @Override
    public AnuraError stop() {
        if (state != STATE_PREVIEW) {
            AnuLogUtil.e("d", "Camera " + cameraId + " is not in previewing state but " + state);
            return AnuraError.Core.ERROR;
        }
        try {
            // abortCaptures discards pending captures before the session is closed and dropped.
            if (null != captureSession) {
                captureSession.abortCaptures();
                captureSession.close();
                captureSession = null;
            }
        } catch (Exception e) {
            AnuLogUtil.e("d", e);
            return AnuraError.Core.ERROR;
        }
        return AnuraError.Core.OK;
    }

    /**
     * Order: start the camera thread, load capability info, select the camera, derive ranges and
     * the fps range, create the reader, then open the device and wait. Returns WARNING rather than
     * ERROR when the wait for the opened state fails.
     */
    public AnuraError.Core openInternal(@NonNull final VideoFormat videoFormat) {
        AnuLogUtil.d("d", "openInternal");
        // Camera device and session callbacks are delivered on this thread's looper, apart from
        // the worker handler used for frames.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        final Context context = core.getContext();

        // checkAndSetRequestValue later asks this helper which request keys each camera accepts.
        infoHelper = new Camera2Capability(context);
        infoHelper.getCameraInfos();

        cameraManager = (CameraManager) core.getContext().getSystemService(Context.CAMERA_SERVICE);
        // Also fills characteristics, hardwareLevel and lensFacing for the chosen camera; the id
        // is stored back so the configuration reports the camera in use.
        cameraId = findCameraId(cameraId);
        // set the selected camera id to the configuration
        configuration.setRuntimeParameter(CameraConfiguration.RuntimeKey.CAMERA_ID, cameraId);

        AnuLogUtil.d("d", "Best fit camera id is: "
            + cameraId + " len facing: " + lensFacing + " device level: " + hardwareLevel);
        // Either can be null when the camera list is empty or its lookup failed.
        if (cameraId == null || characteristics == null) {
            AnuLogUtil.e("d", "Failed to find camera!");
            return AnuraError.Core.ERROR;
        }
        // setup camera frame rate
        final int targetFps = videoFormat.getFrequency();
        AnuLogUtil.d("d", "setupRanges: targetFps:" + targetFps);
        // Intersects the hardware range with the configured limits: hardware 100 to 3200 and
        // configured 50 to 800 give 100 to 800. If the two do not overlap, the Range constructor
        // throws.
        if (this.isoRange == null) {
            this.isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            if (this.isoRange != null) {
                AnuLogUtil.d("d", "Hardware ISO max: " + isoRange.getUpper() + " - min: " + isoRange.getLower());
                this.isoRange = new Range<>(Math.max(isoRange.getLower(), configuration.getRuntimeParameterInt(CameraConfiguration.RuntimeKey.MIN_ISO)),
                    Math.min(isoRange.getUpper(), configuration.getRuntimeParameterInt(CameraConfiguration.RuntimeKey.MAX_ISO)));
                AnuLogUtil.d("d", "ISO max: " + isoRange.getUpper() + " - min: " + isoRange.getLower());
            }
        }
        if (this.exposureRange == null) {
            this.exposureRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            if (this.exposureRange != null) {
                AnuLogUtil.d("d", "Hardware Exposure max: " + exposureRange.getUpper() + " - min: " + exposureRange.getLower());
                // Exposure times are in nanoseconds; the configured int limits widen to long for
                // the comparison.
                this.exposureRange = new Range<>(Math.max(exposureRange.getLower(), configuration.getRuntimeParameterInt(CameraConfiguration.RuntimeKey.MIN_EXPOSURE_TIME)),
                    Math.min(exposureRange.getUpper(), configuration.getRuntimeParameterInt(CameraConfiguration.RuntimeKey.MAX_EXPOSURE_TIME)));
                AnuLogUtil.d("d", "Exposure max: " + exposureRange.getUpper() + " - min: " + exposureRange.getLower());
            }
        }
        // Refreshed on every open, unlike the ISO and exposure ranges; the step is only logged.
        this.compensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        final Rational exposureStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        if (this.compensationRange != null) {
            AnuLogUtil.d("d", "Hardware AE compensation max: " + compensationRange.getUpper() + " - min: " + compensationRange.getLower() + " with step: " + exposureStep.floatValue());
        }
        // Converts each AE target fps range the camera lists into a CameraFpsRange so FpsPicker
        // can choose one against the minimum and target rates.
        if (fpsSelector == null) {
            final Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            //get the stored minimum camera frame rate configuration, otherwise 25fps
            int cameraFPS = configuration.getRuntimeParameterInt(CameraConfiguration.RuntimeKey.CAMERA_FRAME_RATE_MIN, 25);
            ArrayList<CameraFpsRange> fpsRanges = new ArrayList<>();
            for (Range<Integer> range : ranges) {
                Integer lowerBound = range.getLower();
                Integer upperBound = range.getUpper();
                fpsRanges.add(new CameraFpsRange(lowerBound, upperBound));
            }
            // FpsPicker takes the configured minimum rate first and the format's target rate
            // second.
            fpsSelector = new FpsPicker(cameraFPS, targetFps, fpsRanges);
            CameraFpsRange range = fpsSelector.getTargetFpsRange();
            targetFpsRange = range != null ? new Range<>(range.lower, range.upper) : null;
            AnuLogUtil.d("d", "setupRanges: targetFpsRange:" + targetFpsRange);
        }
        // With no usable fps range the camera cannot serve this format.
        if (targetFpsRange == null) {
            AnuLogUtil.e("d", "Failed to find a valid fps range.");
            return AnuraError.Core.CAMERA_NOT_SUPPORTED;
        }
        // setup image reader
        imageReader = ImageReader.newInstance(videoFormat.getWidth(), videoFormat.getHeight(), ImageFormat.YUV_420_888, 2);
        // Frames are processed on workerHandler, so conversion does not block the camera thread.
        imageReader.setOnImageAvailableListener((reader) -> processImage(videoFormat, reader), workerHandler);
        //initialize cameraDevice, which calls onOpened
        try {
            cameraManager.openCamera(cameraId, deviceCallback, backgroundHandler);
        } catch (final Exception e) {
            AnuLogUtil.e("d", e.getMessage(), e);
            return AnuraError.Core.ERROR;
        }
        // The open request was accepted even when this wait fails, which is why the result is a
        // warning.
        if (stateMonitor.awaitCompletion(STATE_OPENED)) {
            return AnuraError.Core.OK;
        }
        AnuLogUtil.w("d", "The camera may not be opened!");
        return AnuraError.Core.WARNING;
    }

    /**
     * With a listener set the image is converted and delivered but not closed here, staying
     * reachable through getCurrentImage; without one it is closed at once.
     */
    public void processImage(final @NonNull VideoFormat videoFormat, final @NonNull ImageReader reader) {
        try {
            // Takes the newest frame and drops older queued ones; throws IllegalStateException
            // when the reader's two images are already held, in which case the frame is skipped.
            currentImage = reader.acquireLatestImage();
        } catch (IllegalStateException e) {
            AnuLogUtil.e("d", "Error Acquiring latest image.", e);
            currentImage = null;
        }
        if (currentImage == null) {
            return;
        }
        ++frameCount;
        final long currentFrameTimestamp = currentImage.getTimestamp();
        // The first frame sets the time base for the average rate.
        if (firstTimestamp < 0) {
            firstTimestamp = currentFrameTimestamp;
        }
        final CameraAdapterListener listener = adapterListener;
        if (listener != null) {
            // Skipped while the elapsed time is zero, which avoids dividing by zero on the first
            // frame.
            if (firstTimestamp != currentFrameTimestamp) {
                // Frames per second from nanoseconds: 31 frames over 1000000000 ns gives 31.0.
                final float averageFps = (1000f * 1000f * 1000f) * frameCount / (currentFrameTimestamp - firstTimestamp);
                listener.onFrameRateEvent(averageFps);
            }
            // An explicit flip option wins, and only FLIP mirrors; in auto mode front cameras are
            // mirrored.
            final boolean isMirrored = cameraFlip != ADJUST_CAMERA_FLIP_AUTO ? cameraFlip == ADJUST_CAMERA_FLIP_FLIP : lensFacing == CameraCharacteristics.LENS_FACING_FRONT;
            int rotation = cameraRotation;
            // A configured rotation of 0 or more is used as-is; otherwise the cached value is
            // used, computed once per open.
            if (cameraRotation < 0) {
                //use the dynamic calculated computedRotation, otherwise.
                if (computedRotation < 0) {
                    int displayRotation = 0;
                    // ROTATION_0 and any unlisted value leave displayRotation at 0.
                    final int rotationValue = ((WindowManager) core.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    switch (rotationValue) {
                        case Surface.ROTATION_90:
                            displayRotation = 90;
                            break;
                        case Surface.ROTATION_180:
                            displayRotation = 180;
                            break;
                        case Surface.ROTATION_270:
                            displayRotation = 270;
                            break;
                    }
                    final int sensorOrientation = getSensorOrientation();
                    // Front lens: (360 - (display + sensor) % 360) % 360, e.g. sensor 270 and
                    // display 0 give 90. Back lens: (360 + sensor - display) % 360, e.g. sensor 90
                    // and display 0 give 90.
                    computedRotation = lensFacing == CameraCharacteristics.LENS_FACING_FRONT ?
                        (360 - (((displayRotation + sensorOrientation) % 360))) % 360 :
                        (360 + (sensorOrientation - displayRotation)) % 360;
                }
                rotation = computedRotation;
            }
            int w = currentImage.getWidth();
            int h = currentImage.getHeight();
            // Quarter turns swap the output dimensions: 640 by 480 at 90 degrees becomes 480 by
            // 640.
            if (rotation == 90 || rotation == 270) {
                w = currentImage.getHeight();
                h = currentImage.getWidth();
            }
            // The buffer is sized once, at 4 bytes per pixel, for the first frame's rotated
            // dimensions. It is reused for every later frame until releaseCamera clears it.
            // releaseCamera may clear the field on another thread meanwhile, so this frame keeps its
            // own reference.
            ByteBuffer buffer = outputBuffer;
            if (buffer == null) {
                buffer = outputBuffer = ByteBuffer.allocate(4 * w * h);
            }
            // These bytes, built with the mirror flag and rotation, are laid out for the swapped w
            // by h and shared by the colour converter and both YUV listeners.
            final byte[] flippedRotatedBytes = yuvUtil.preHandleYUV420(currentImage, isMirrored, rotation);
            // The source YUV format selects the channel order: BGRA output uses the BGRA converter
            // for YUV and the RGBA one otherwise, and any other colour format gets the reverse
            // choice.
            if (videoFormat.getColorFormat() == VideoFormat.ColorFormat.BGRA) {
                if (videoFormat.getSrcYUVFormat() == VideoFormat.YUVFormat.YUV) {
                    AnuraYUVUtil.yuv420ToBGRA(flippedRotatedBytes, buffer.array(), w, h, false, 0);
                } else {
                    AnuraYUVUtil.yuv420ToRGBA(flippedRotatedBytes, buffer.array(), w, h, false, 0);
                }
            } else {
                if (videoFormat.getSrcYUVFormat() == VideoFormat.YUVFormat.YUV) {
                    AnuraYUVUtil.yuv420ToRGBA(flippedRotatedBytes, buffer.array(), w, h, false, 0);
                } else {
                    AnuraYUVUtil.yuv420ToBGRA(flippedRotatedBytes, buffer.array(), w, h, false, 0);
                }
            }
            // Listeners receive the YUV array before the converted frame is delivered.
            if (yuvListener != null) {
                yuvListener.onYuvAvailable(flippedRotatedBytes, w, h, currentImage.getTimestamp());
            }
            if (enhancement != null) {
                enhancement.onYuvAvailable(flippedRotatedBytes, w, h, currentImage.getTimestamp());
            }
            listener.onVideoFrameCaptured(buffer, w, h, currentImage.getTimestamp());
        } else {
            // With no frame listener the frame is released at once so the reader does not run out
            // of images.
            currentImage.close();
        }
    }

    /**
     * Order: close the device and wait for the closed state, stop and join the camera thread so no
     * callbacks remain, detach and close the reader, then reset per-open state.
     */
    public void releaseCamera() {
        AnuLogUtil.d("d", "Camera: " + cameraId + " is closing...");
        // The wait happens only when a device exists, so closing a never-opened adapter returns
        // straight away.
        if (cameraDevice != null) {
            cameraDevice.close();
            stateMonitor.awaitCompletion(STATE_CLOSED);
            cameraDevice = null;
        }

        // quitSafely lets already queued callbacks run before the looper stops; join waits for
        // that to finish.
        try {
            if (backgroundThread != null) {
                backgroundThread.quitSafely();
                backgroundThread.join();
                backgroundThread = null;
            }
            if (backgroundHandler != null) {
                backgroundHandler.removeCallbacksAndMessages(null);
                backgroundHandler = null;
            }
        } catch (Exception e) {
            AnuLogUtil.e("d", "Thread: " + backgroundThread.getName() + "on error: " + e.getMessage(), e);
        }
        AnuLogUtil.d("d", "Camera : " + cameraId + " is closed with its thread shutdown");
        if (imageReader != null) {
            // The listener is detached first so no further processImage calls are scheduled for a
            // closing reader.
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }
        // Forces the next open to recompute rotation and allocate a buffer sized for its frames.
        computedRotation = -1;
        outputBuffer = null;
        adapterListener = null;
        // Removes every pending message on this handler, including frames already queued, and
        // anything else posted to it when it is the core's shared worker.
        workerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Each pass overwrites cameraId and characteristics, so the result describes the matched
     * camera, or the last one checked when none matches. A requested id is matched ignoring case
     * and sets lensFacing; otherwise the first camera facing lensFacing wins. An empty list
     * returns null.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public String findCameraId(@Nullable String camera) {
        String cameraId = null;
        try {
            final String[] cameraIdList = cameraManager.getCameraIdList();
            for (final String id : cameraIdList) {
                cameraId = id;
                characteristics = Objects.requireNonNull(cameraManager.getCameraCharacteristics(id));
                final int deviceLevel = Objects.requireNonNull(characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
                final int facing = Objects.requireNonNull(characteristics.get(CameraCharacteristics.LENS_FACING));
                if (camera != null) {
                    if (camera.equalsIgnoreCase(cameraId)) {
                        hardwareLevel = deviceLevel;
                        lensFacing = facing;
                        break;
                    }
                } else if (lensFacing == facing) {
                    // Here lensFacing already equals this camera's facing, so only the level is
                    // recorded.
                    hardwareLevel = deviceLevel;
                    break;
                }
            }
        } catch (CameraAccessException | NullPointerException e) {
            AnuLogUtil.e("d", e);
        }
        // After an exception the id reached so far is returned, with characteristics possibly
        // unset.
        return cameraId;
    }

    /**
     * Sets the preferred mode if the camera lists it, otherwise the first listed mode, and leaves
     * the request untouched when the camera lists none. For example, preferring AE OFF on a camera
     * listing only ON modes sets its first listed mode.
     */
    public void setIfAvailable(final CameraCharacteristics.Key characteristicKey, final CaptureRequest.Key requestKey, final int preferredStatus) {
        int status = -1;
        AnuLogUtil.d("d", "setIfAvailable: key:" + characteristicKey.getName() + " | preferredMode: " + preferredStatus);
        int[] supportModes = (int[]) characteristics.get(characteristicKey);
        // check if input preferred mode supported, if not, then using default one
        if (supportModes != null) {
            for (final int mode : supportModes) {
                if (mode == preferredStatus) {
                    status = mode;
                    break;
                }
            }
        }
        // -1 marks that the preferred mode was not found.
        if (status == -1 && supportModes != null && supportModes.length > 0) {
            status = supportModes[0];
        }
        AnuLogUtil.d("d", "setIfAvailable: key:" + characteristicKey.getName() + " | preferredMode: " + preferredStatus);
        if (status != -1) {
            AnuLogUtil.d("d", "setIfAvailable: key:" + characteristicKey.getName() + " | preferredMode: " + preferredStatus);
            requestBuilder.set(requestKey, status);
        }
    }
}
