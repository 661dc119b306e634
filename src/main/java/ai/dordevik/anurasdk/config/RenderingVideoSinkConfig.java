/*
 * Configuration with four startup keys that hold face and filter strings and four runtime flags
 * for image, region, line and histogram updates. The constructor follows the same order as
 * DfxPipeConfiguration: it parses the string, then passes jsonConfig to initInternal.
 */
package ai.dordevik.anurasdk.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class RenderingVideoSinkConfig extends Configuration<RenderingVideoSinkConfig.StartupKey, RenderingVideoSinkConfig.RuntimeKey> {
    public static final String NO_FILTER = "*";
    public static final String DEFAULT_REGION_FACE = "1";
    /**
     * The filter defaults are '#'-separated lists of four numbers. The region and histogram
     * settings share the same list and the same face value "1".
     */
    public static final String DEFAULT_REGION_FILTER = "3#17#12#10";
    public static final String DEFAULT_HISTOGRAM_FACE = "1";
    public static final String DEFAULT_HISTOGRAM_FILTER = "3#17#12#10";

    public RenderingVideoSinkConfig(Context context, String configLoaded) {
        super(context, configLoaded);
        createConfigJSONObject(configLoaded);
        initInternal(jsonConfig);
    }

    @Override
    protected Map<RuntimeKey, Object> getDefaultRuntimeConfig() {
        // Builds a new map on each call; every RuntimeKey is present, each with the string "true".
        Map<RuntimeKey, Object> map = new HashMap<>();
        map.put(RuntimeKey.UPDATE_IMAGE, Boolean.TRUE.toString());
        map.put(RuntimeKey.UPDATE_REGIONS, Boolean.TRUE.toString());
        map.put(RuntimeKey.UPDATE_HISTOGRAM, Boolean.TRUE.toString());
        map.put(RuntimeKey.UPDATE_LINE, Boolean.TRUE.toString());

        return map;
    }

    @Override
    protected Map<StartupKey, String> getDefaultStartupConfig() {
        Map<StartupKey, String> map = new HashMap<>();
        map.put(StartupKey.REGION_FACE, DEFAULT_REGION_FACE);
        map.put(StartupKey.REGION_FILTER, DEFAULT_REGION_FILTER);
        map.put(StartupKey.HISTOGRAM_FACE, DEFAULT_HISTOGRAM_FACE);
        map.put(StartupKey.HISTOGRAM_FILTER, DEFAULT_HISTOGRAM_FILTER);
        return map;
    }

    @Override
    public String getId() {
        return "RenderingVideoSink";
    }

    @Override
    protected RuntimeKey runtimeValueOf(String name) {
        // An unknown name throws IllegalArgumentException from Enum.valueOf.
        return RuntimeKey.valueOf(name);
    }

    @Override
    protected StartupKey startupValueOf(String name) {
        return StartupKey.valueOf(name);
    }

    @Override
    protected String loadConfig() {
        // Returns null, and saveConfig below stores nothing, so no stored text is read or written
        // by this class itself.
        return null;
    }

    @Override
    public void saveConfig() {

    }

    public enum StartupKey {
        REGION_FACE,
        REGION_FILTER,
        HISTOGRAM_FACE,
        HISTOGRAM_FILTER
    }

    public enum RuntimeKey {
        UPDATE_IMAGE,
        UPDATE_REGIONS,
        UPDATE_LINE,
        UPDATE_HISTOGRAM,
    }
}
