/*
 * Supplies camera settings on top of the shared Configuration base. Default colour-channel bounds,
 * exposure, ISO, flip, rotation and minimum frame rate become runtime parameters, keyed by enum
 * name. The constructor parses the given JSON string and keeps only its "CameraAdapter" sub-object
 * if one is present. It then copies that object's entries into the parameter maps, so JSON values
 * override the defaults. Nothing is loaded or saved, so the settings live only in this object.
 */
package ai.dordevik.anurasdk.config;

import ai.dordevik.anurasdk.utils.AnuLogUtil;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A Configuration class for the camera subsystem.
 */
public class CameraConfiguration extends Configuration<CameraConfiguration.StartupKey, CameraConfiguration.RuntimeKey> {
    public static final int DEFAULT_CAMERA_ROTATION = -1;
    public static final int DEFAULT_CAMERA_FLIP = -1;
    public static final int DEFAULT_MAX_ISO = 1000;
    public static final int DEFAULT_MIN_ISO = 50;
    public static final int DEFAULT_MAX_EXPOSURE_TIME = 2000000000;
    public static final int DEFAULT_MIN_EXPOSURE_TIME = 50000;
    public static final int DEFAULT_MAX_BLUE = 135;
    public static final int DEFAULT_MIN_BLUE = 105;
    public static final int DEFAULT_MAX_GREEN = 135;
    public static final int DEFAULT_MIN_GREEN = 105;
    public static final int DEFAULT_MAX_RED = 100;
    public static final int DEFAULT_MIN_RED = 40;
    public static final int DEFAULT_CAMERA_FRAME_RATE_MIN = 25;

    /**
     * Empty, so startupValueOf throws IllegalArgumentException for every name and
     * nullableStartupValueOf returns null.
     */
    public enum StartupKey {
    }

    /**
     * CAMERA_ID has no default, so reading it yields null unless the JSON or setRuntimeParameter
     * supplies it.
     */
    public enum RuntimeKey {
        CAMERA_ID,
        MIN_RED,
        MAX_RED,
        MIN_GREEN,
        MAX_GREEN,
        MIN_BLUE,
        MAX_BLUE,
        MIN_EXPOSURE_TIME,
        MAX_EXPOSURE_TIME,
        MIN_ISO,
        MAX_ISO,
        CAMERA_FLIP,
        CAMERA_ROTATION,
        CAMERA_FRAME_RATE_MIN,
    }

    public CameraConfiguration(Context context, String cameraConfig) {
        super(context, cameraConfig);
        AnuLogUtil.d("CameraConfiguration", "cameraConfig: " + cameraConfig);
        // Must run before initInternal, which reads the jsonConfig it sets; a null cameraConfig
        // ends in an empty object, leaving only the defaults.
        createConfigJSONObject(cameraConfig);
        initInternal(this.jsonConfig);
    }

    @Override
    protected Map<RuntimeKey, Object> getDefaultRuntimeConfig() {
        // Called from the superclass constructor before this constructor's body runs, and again on
        // each lookup miss, so it relies only on static constants and builds a fresh map each
        // time.
        HashMap<RuntimeKey, Object> config = new HashMap<>();
        config.put(RuntimeKey.MIN_RED, DEFAULT_MIN_RED);
        config.put(RuntimeKey.MAX_RED, DEFAULT_MAX_RED);
        config.put(RuntimeKey.MIN_GREEN, DEFAULT_MIN_GREEN);
        config.put(RuntimeKey.MAX_GREEN, DEFAULT_MAX_GREEN);
        config.put(RuntimeKey.MIN_BLUE, DEFAULT_MIN_BLUE);
        config.put(RuntimeKey.MAX_BLUE, DEFAULT_MAX_BLUE);
        config.put(RuntimeKey.MIN_EXPOSURE_TIME, DEFAULT_MIN_EXPOSURE_TIME);
        config.put(RuntimeKey.MAX_EXPOSURE_TIME, DEFAULT_MAX_EXPOSURE_TIME);
        config.put(RuntimeKey.MIN_ISO, DEFAULT_MIN_ISO);
        config.put(RuntimeKey.MAX_ISO, DEFAULT_MAX_ISO);
        config.put(RuntimeKey.CAMERA_FLIP, DEFAULT_CAMERA_FLIP);
        config.put(RuntimeKey.CAMERA_ROTATION, DEFAULT_CAMERA_ROTATION);
        config.put(RuntimeKey.CAMERA_FRAME_RATE_MIN, DEFAULT_CAMERA_FRAME_RATE_MIN);
        return config;
    }

    /**
     * The camera configuration has no startup parameters.
     */
    @Override
    protected Map<StartupKey, String> getDefaultStartupConfig() {
        return new HashMap<>();
    }

    @Override
    public String getId() {
        // Names the JSON sub-object read at construction and the top-level key written by
        // toJSONObject.
        return "CameraAdapter";
    }

    @Override
    protected RuntimeKey runtimeValueOf(String key) {
        return RuntimeKey.valueOf(key);
    }

    @Override
    protected StartupKey startupValueOf(String key) {
        return StartupKey.valueOf(key);
    }


    /**
     * {@inheritDoc}
     *
     * Nothing is loaded for the camera configuration.
     */
    @Override
    protected String loadConfig() {
        return null;
    }

    @Override
    public void saveConfig() {
    }
}
