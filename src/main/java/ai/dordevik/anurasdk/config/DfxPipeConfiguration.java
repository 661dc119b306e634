/*
 * Holds the tunable settings for a DfxPipe as a Configuration keyed by two enums, RuntimeKey and
 * StartupKey, where StartupKey has no constants. The constructor parses the given config string
 * and passes the result to initInternal. getDefaultRuntimeConfig supplies string defaults for the
 * face, lighting, camera and chunk settings. runtimeValueOf and startupValueOf turn key names from
 * the config back into enum constants. setDefaultConstraints switches five face-related check
 * flags on or off as one group.
 */
package ai.dordevik.anurasdk.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class DfxPipeConfiguration extends Configuration<DfxPipeConfiguration.StartupKey, DfxPipeConfiguration.RuntimeKey> {
    /**
     * Default value of RuntimeKey.MODE; MODE_STREAMING_CONSTANT is the other mode string defined
     * beside it.
     */
    public static String MODE_DISCRETE_CONSTANT = "discrete";
    public static String MODE_STREAMING_CONSTANT = "streaming";

    /**
     * The defaults below are typed numbers, but they go into the runtime map as strings through
     * String.valueOf. For example, the float 20.0f becomes "20.0" and the long 2000L becomes
     * "2000".
     */
    public static final int DEFAULT_BOX_CENTER_X_PCT = 50;
    public static final int DEFAULT_BOX_CENTER_Y_PCT = 75;
    public static final int DEFAULT_BOX_WIDTH_PCT = 100;
    public static final int DEFAULT_BOX_HEIGHT_PCT = 100;
    public static final float DEFAULT_MINIMUM_FRAME_RATE = 20.0f;
    public static final int DEFAULT_DARK_THRESHOLD = 16;
    public static final int DEFAULT_BRIGHT_THRESHOLD = 255;
    public static final float DEFAULT_BACK_LIGHT_THRESHOLD = 255.0f;
    public static final float DEFAULT_BACK_LIGHT_SEARCH_FACTOR = 1.5f;
    public static final float DEFAULT_BACK_LIGHT_MAX_PIXELS_PCT = 85.0f;
    public static final float DEFAULT_MAX_FACE_ROTATE_LR_DEG = 15.0f;
    public static final float DEFAULT_MAX_FACE_ROTATE_UD_DEG = 25.0f;
    public static final float DEFAULT_MIN_INTER_PUPIL_DIST_PX = 100.0f;
    public static final float DEFAULT_MAX_FACE_MOVEMENT_MM = 10.0f;
    /**
     * This is the runtime default for MAX_FACE_MOVEMENT_MM, so the map holds "30.0" for that key
     * rather than the 10.0 of DEFAULT_MAX_FACE_MOVEMENT_MM.
     */
    public static final float DEFAULT_PRE_MEASUREMENT_MAX_FACE_MOVEMENT_MM = 30.0f;
    public static final long DEFAULT_FACE_MOVEMENT_WINDOW_MS = 2000L;
    public static final float DEFAULT_MAX_EYEBROW_MOVEMENT_MM = 6.0f;
    public static final float DEFAULT_CAMERA_ROTATE_CHUNK_THRESHOLD = 0.25f;
    public static final float DEFAULT_CAMERA_ROTATE_WINDOW_THRESHOLD = 0.05f;
    public static final long DEFAULT_TOTAL_NUMBER_CHUNKS = 6L;
    public static final float DEFAULT_DURATION_PER_CHUNK = 5.0f;

    /**
     * createConfigJSONObject runs on the same string before initInternal is handed jsonConfig.
     * Keep this order, because initInternal receives whatever jsonConfig holds at the moment it is
     * called.
     */
    public DfxPipeConfiguration(Context context, String configLoaded) {
        super(context, configLoaded);
        createConfigJSONObject(configLoaded);
        initInternal(jsonConfig);
    }

    @Override
    protected Map<RuntimeKey, Object> getDefaultRuntimeConfig() {
        Map<RuntimeKey, Object> map = new HashMap<>();
        map.put(RuntimeKey.BOX_CENTER_X_PCT, String.valueOf(DEFAULT_BOX_CENTER_X_PCT));
        map.put(RuntimeKey.BOX_CENTER_Y_PCT, String.valueOf(DEFAULT_BOX_CENTER_Y_PCT));
        map.put(RuntimeKey.BOX_WIDTH_PCT, String.valueOf(DEFAULT_BOX_WIDTH_PCT));
        map.put(RuntimeKey.BOX_HEIGHT_PCT, String.valueOf(DEFAULT_BOX_HEIGHT_PCT));
        map.put(RuntimeKey.MINIMUM_FRAME_RATE, String.valueOf(DEFAULT_MINIMUM_FRAME_RATE));
        map.put(RuntimeKey.DARK_THRESHOLD, String.valueOf(DEFAULT_DARK_THRESHOLD));
        map.put(RuntimeKey.BRIGHT_THRESHOLD, String.valueOf(DEFAULT_BRIGHT_THRESHOLD));
        map.put(RuntimeKey.BACK_LIGHT_THRESHOLD, String.valueOf(DEFAULT_BACK_LIGHT_THRESHOLD));
        map.put(RuntimeKey.BACK_LIGHT_SEARCH_FACTOR, String.valueOf(DEFAULT_BACK_LIGHT_SEARCH_FACTOR));
        map.put(RuntimeKey.BACK_LIGHT_MAX_PIXELS_PCT, String.valueOf(DEFAULT_BACK_LIGHT_MAX_PIXELS_PCT));
        map.put(RuntimeKey.MAX_FACE_ROTATE_LR_DEG, String.valueOf(DEFAULT_MAX_FACE_ROTATE_LR_DEG));
        map.put(RuntimeKey.MAX_FACE_ROTATE_UD_DEG, String.valueOf(DEFAULT_MAX_FACE_ROTATE_UD_DEG));
        map.put(RuntimeKey.MIN_INTER_PUPIL_DIST_PX, String.valueOf(DEFAULT_MIN_INTER_PUPIL_DIST_PX));
        map.put(RuntimeKey.MAX_FACE_MOVEMENT_MM, String.valueOf(DEFAULT_PRE_MEASUREMENT_MAX_FACE_MOVEMENT_MM));
        map.put(RuntimeKey.FACE_MOVEMENT_WINDOW_MS, String.valueOf(DEFAULT_FACE_MOVEMENT_WINDOW_MS));
        map.put(RuntimeKey.MAX_EYEBROW_MOVEMENT_MM, String.valueOf(DEFAULT_MAX_EYEBROW_MOVEMENT_MM));
        map.put(RuntimeKey.CAMERA_ROTATE_CHUNK_THRESHOLD, String.valueOf(DEFAULT_CAMERA_ROTATE_CHUNK_THRESHOLD));
        map.put(RuntimeKey.CAMERA_ROTATE_WINDOW_THRESHOLD, String.valueOf(DEFAULT_CAMERA_ROTATE_WINDOW_THRESHOLD));
        map.put(RuntimeKey.TOTAL_NUMBER_CHUNKS, String.valueOf(DEFAULT_TOTAL_NUMBER_CHUNKS));
        map.put(RuntimeKey.DURATION_PER_CHUNK, String.valueOf(DEFAULT_DURATION_PER_CHUNK));
        // Of the ten CHECK_ flags, only the minimum frame rate check starts as "true".
        // setDefaultConstraints can switch five of the others together.
        map.put(RuntimeKey.CHECK_MINIMUM_FRAME_RATE, Boolean.TRUE.toString());
        map.put(RuntimeKey.CHECK_LIGHTING, Boolean.FALSE.toString());
        map.put(RuntimeKey.CHECK_BACK_LIGHT, Boolean.FALSE.toString());
        map.put(RuntimeKey.CHECK_EYEBROW_MOVEMENT, Boolean.FALSE.toString());
        map.put(RuntimeKey.CHECK_CAMERA_MOVEMENT, Boolean.FALSE.toString());
        map.put(RuntimeKey.CHECK_FACE_CENTERED, Boolean.FALSE.toString());
        map.put(RuntimeKey.CHECK_FACE_DIRECTION, Boolean.FALSE.toString());
        map.put(RuntimeKey.CHECK_FACE_MOVEMENT, Boolean.FALSE.toString());
        map.put(RuntimeKey.CHECK_FACE_DISTANCE, Boolean.FALSE.toString());
        map.put(RuntimeKey.CHECK_MAX_FACE_DISTANCE, Boolean.FALSE.toString());
        map.put(RuntimeKey.MODE, MODE_DISCRETE_CONSTANT);

        return map;
    }

    @Override
    protected Map<StartupKey, String> getDefaultStartupConfig() {
        // StartupKey has no constants, so there are no startup defaults to supply.
        return new HashMap<>();
    }

    @Override
    protected RuntimeKey runtimeValueOf(String name) {
        // Enum.valueOf needs the exact constant name: an unknown name throws
        // IllegalArgumentException and null throws NullPointerException.
        return RuntimeKey.valueOf(name);
    }

    @Override
    protected StartupKey startupValueOf(String name) {
        // Because StartupKey is empty, any non-null name throws IllegalArgumentException here.
        return StartupKey.valueOf(name);
    }

    @Override
    protected String loadConfig() {
        // Returns null, and saveConfig below writes nothing, so this class itself reads and writes
        // no stored configuration text.
        return null;
    }

    @Override
    public void saveConfig() {

    }

    @Override
    public String getId() {
        // Fixed identifier "DfxPipe" returned for this configuration.
        return "DfxPipe";
    }

    /**
     * Writes the same flag, as "true" or "false", to CHECK_FACE_CENTERED, CHECK_FACE_DIRECTION,
     * CHECK_FACE_MOVEMENT, CHECK_FACE_DISTANCE and CHECK_MAX_FACE_DISTANCE. The frame-rate,
     * lighting, back-light, camera and eyebrow checks are left as they are.
     */
    public void setDefaultConstraints(boolean isDefault) {
        setRuntimeParameter(RuntimeKey.CHECK_FACE_CENTERED, String.valueOf(isDefault));
        setRuntimeParameter(RuntimeKey.CHECK_FACE_DIRECTION, String.valueOf(isDefault));
        setRuntimeParameter(RuntimeKey.CHECK_FACE_MOVEMENT, String.valueOf(isDefault));
        setRuntimeParameter(RuntimeKey.CHECK_FACE_DISTANCE, String.valueOf(isDefault));
        setRuntimeParameter(RuntimeKey.CHECK_MAX_FACE_DISTANCE, String.valueOf(isDefault));
    }

    public enum StartupKey {

    }

    /**
     * The constant names double as the string keys that runtimeValueOf resolves, so renaming a
     * constant changes which config name it matches.
     */
    public enum RuntimeKey {
        BOX_CENTER_X_PCT,
        BOX_CENTER_Y_PCT,
        BOX_WIDTH_PCT,
        BOX_HEIGHT_PCT,
        MINIMUM_FRAME_RATE,
        DARK_THRESHOLD,
        BRIGHT_THRESHOLD,
        BACK_LIGHT_THRESHOLD,
        BACK_LIGHT_SEARCH_FACTOR,
        BACK_LIGHT_MAX_PIXELS_PCT,
        MAX_FACE_ROTATE_LR_DEG,
        MAX_FACE_ROTATE_UD_DEG,
        MIN_INTER_PUPIL_DIST_PX,
        MAX_INTER_PUPIL_DIST_PX,
        MAX_FACE_MOVEMENT_MM,
        FACE_MOVEMENT_WINDOW_MS,
        MAX_EYEBROW_MOVEMENT_MM,
        CAMERA_ROTATE_CHUNK_THRESHOLD,
        CAMERA_ROTATE_WINDOW_THRESHOLD,
        TOTAL_NUMBER_CHUNKS,
        DURATION_PER_CHUNK,
        CHECK_MINIMUM_FRAME_RATE,
        CHECK_FACE_CENTERED,
        CHECK_FACE_DISTANCE,
        CHECK_MAX_FACE_DISTANCE,
        CHECK_FACE_DIRECTION,
        CHECK_LIGHTING,
        CHECK_FACE_MOVEMENT,
        CHECK_BACK_LIGHT,
        CHECK_CAMERA_MOVEMENT,
        CHECK_EYEBROW_MOVEMENT,
        MODE,
    }
}
