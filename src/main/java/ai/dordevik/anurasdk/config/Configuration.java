package ai.dordevik.anurasdk.config;

import ai.dordevik.anurasdk.error.AnuraRuntimeError;
import ai.dordevik.anurasdk.utils.AnuLogUtil;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide a common base class for Configuration classes.
 *
 * A Configuration is made up of two parts:
 *
 *  - startup config parameters, read from the {@code startupConfig} JSON object.
 *  - runtime config parameters, read from the {@code runtimeConfig} JSON object, which can also
 *    be updated at runtime. Subclasses implement {@code loadConfig()} and {@code saveConfig()}.
 *
 *  @param <StartupEnumType> an enum type to identify the {@code startupConfig} parameters.
 *  @param <RuntimeEnumType> an enum type to identify the {@code runtimeConfig} parameters.
 */
public abstract class Configuration<StartupEnumType extends Enum<StartupEnumType>, RuntimeEnumType extends Enum<RuntimeEnumType>> implements Cloneable {
    private Map<String, String> startupParameters;
    private Map<String, Object> runtimeParameters;
    protected boolean isLoadedFromDisk;

    protected JSONObject jsonConfig;

    public static final String STARTUP_CONFIG_KEY = "startupConfig";
    public static final String RUNTIME_CONFIG_KEY = "runtimeConfig";

    public Configuration(Context context) {
        this(context, null);
    }

    /**
     * Initializes a {@code Configuration} object with default values taken from {@link
     * #getDefaultStartupConfig()} and {@link #getDefaultRuntimeConfig()}.
     *
     * @param initializationConfig Optional JSON config of parameters to be used for initialization.
     */
    public Configuration(Context context, String initializationConfig) {
        // Subclass overrides run here, before the subclass's own fields are initialized, so they
        // may rely only on static state.
        Map<StartupEnumType, String> defaultStartupConfig = getDefaultStartupConfig();
        Map<RuntimeEnumType, Object> defaultRuntimeConfig = getDefaultRuntimeConfig();

        // Both maps are keyed by enum name(), so the String and enum accessors share the same
        // entries.
        startupParameters = Collections.synchronizedMap(new HashMap<>());
        runtimeParameters = Collections.synchronizedMap(new HashMap<>());

        if (defaultStartupConfig != null) {
            for (StartupEnumType key : defaultStartupConfig.keySet()) {
                startupParameters.put(key.name(), defaultStartupConfig.get(key));
            }
        }
        if (defaultRuntimeConfig != null) {
            for (RuntimeEnumType key : defaultRuntimeConfig.keySet()) {
                runtimeParameters.put(key.name(), defaultRuntimeConfig.get(key));
            }
        }
    }

    /**
     * An explicit config string takes precedence over loadConfig, and an empty or null result
     * yields an empty object. Malformed JSON is rethrown as AnuraRuntimeError.
     */
    protected void createConfigJSONObject(String config) {
        try {
            if(config != null) {
                jsonConfig = new JSONObject(config);
            } else {
                String loadedConfig = this.loadConfig();
                AnuLogUtil.d("Configuration","---"+getId()+"--- loadedConfig="+loadedConfig);
                if(loadedConfig != null && !loadedConfig.isEmpty()) {
                    jsonConfig = new JSONObject(loadedConfig);
                } else {
                    jsonConfig = new JSONObject();
                }
            }
        } catch (JSONException e) {
            AnuLogUtil.e("Configuration", e);
            throw new AnuraRuntimeError(e.getMessage());
        }
        // {"CameraAdapter":{"runtimeConfig":{...}}} is narrowed to {"runtimeConfig":{...}}. The
        // value under getId() must be a JSON object, because optJSONObject returns null otherwise.
        if(jsonConfig.has(getId())){
            // extract the sub-configuration object
            jsonConfig = jsonConfig.optJSONObject(getId());
        } else if (!this.isLoadedFromDisk) {
            jsonConfig = new JSONObject();
        }
    }

    /**
     * Matching is case-insensitive: y/yes/true and n/no/false. Any other text, including "", gives
     * null so callers fall back to their default.
     */
    private static Boolean parseBoolean(String runtimeParameterString) {
        if(runtimeParameterString == null) {
            return null;
        }
        if (runtimeParameterString.equalsIgnoreCase("y") ||
                runtimeParameterString.equalsIgnoreCase("yes") ||
                runtimeParameterString.equalsIgnoreCase("true")) {
            return true;
        }
        else if ((runtimeParameterString.equalsIgnoreCase("n")) ||
                runtimeParameterString.equalsIgnoreCase("no") ||
                runtimeParameterString.equalsIgnoreCase("false")) {
            return false;
        }
        else {
            // Indicate that it couldn't be parsed as a boolean.
            return null;
        }
    }

    /**
     * A null, empty or unparseable value gives null. For example, "25" gives 25, while "25.0" and
     * "3000000000" (beyond int range) give null.
     */
    private static Integer parseInteger(String runtimeParameterString) {
        if (runtimeParameterString == null || runtimeParameterString.isEmpty()) {
            AnuLogUtil.w("Can not convert null to Integer");
            return null;
        }
        Integer value = null;
        try {
            value = Integer.parseInt(runtimeParameterString);
        }
        catch (NumberFormatException e) {
            AnuLogUtil.w("Can not convert '" + runtimeParameterString + "' to Integer");
        }
        return value;
    }

    /**
     * Same rules as parseInteger, but "3000000000" parses because it fits in a long.
     */
    private static Long parseLong(String runtimeParameterString) {
        if (runtimeParameterString == null || runtimeParameterString.isEmpty()) {
            AnuLogUtil.w("Configuration","Can not convert null to Long");
            return null;
        }
        Long value = null;
        try {
            value = Long.parseLong(runtimeParameterString);
        }
        catch (NumberFormatException e) {
            AnuLogUtil.w("Configuration", "Can not convert '" + runtimeParameterString + "' to Long");
        }
        return value;
    }

    public JSONObject getJsonConfiguration() {
        return this.jsonConfig;
    }

    /**
     * @return the default String values of the startup parameters
     */
    protected abstract Map<StartupEnumType, String> getDefaultStartupConfig();

    /**
     * @return the configuration's unique identifier
     */
    public abstract String getId();

    /**
     * Provide an implementation specific loading routine.
     *
     * @return JSON configuration string to be used for initialization.
     */
    protected abstract String loadConfig();

    /**
     * Loads the startup and runtime parameters of the given JSON config into memory.
     *
     * @param jsonConfiguration JSON config to be loaded
     */
    protected void initInternal(JSONObject jsonConfiguration) {
        // Values are stored as the strings getString returns; the typed getters parse them again
        // on each read.
        JSONObject startupObject = jsonConfiguration.optJSONObject(STARTUP_CONFIG_KEY);
        JSONObject runtimeObject = jsonConfiguration.optJSONObject(RUNTIME_CONFIG_KEY);

        if(startupObject != null) {
            for (Iterator<String> iterator = startupObject.keys(); iterator.hasNext(); ) {
                String startUpKey = iterator.next();
                try {
                    startupParameters.put(startUpKey, startupObject.getString(startUpKey));
                } catch (JSONException je) {
                    AnuLogUtil.w("Skipping start " + startUpKey + " due to: \n" + Log.getStackTraceString(je));
                } catch (IllegalArgumentException ex) {
                }
            }
        } else {
            // In the flat form, with no startupConfig object, every top-level key is copied into
            // both the startup and the runtime maps.
            Iterator<String> iterator = jsonConfiguration.keys();
            if (iterator != null) {
                AnuLogUtil.d("Configuration","---"+getId()+"--- start put");
                for (; iterator.hasNext(); ) {
                    String startUpKey = iterator.next();
                    try {
                        AnuLogUtil.d("Configuration","      put key="+startUpKey+",value="+jsonConfiguration.getString(startUpKey));
                        startupParameters.put(startUpKey, jsonConfiguration.getString(startUpKey));
                        runtimeParameters.put(startUpKey, jsonConfiguration.getString(startUpKey));
                    } catch (JSONException je) {
                        AnuLogUtil.w("Skipping start "+" " + startUpKey + " due to: \n" + Log.getStackTraceString(je));
                    } catch (IllegalArgumentException ex) {
                    }
                }
                AnuLogUtil.d("Configuration","---"+getId()+"--- end put");
            }
        }

        // This runs last, so runtimeConfig entries override same-named runtime values set above.
        if(runtimeObject != null) {
            for (Iterator<String> iterator = runtimeObject.keys(); iterator.hasNext(); ) {
                String runtimeKey = iterator.next();
                try {
                    runtimeParameters.put(runtimeKey, runtimeObject.getString(runtimeKey));
                } catch (JSONException je) {
                    AnuLogUtil.w("Skipping runtime " + runtimeKey + " due to: \n" + Log.getStackTraceString(je));
                } catch (IllegalArgumentException ex) {
                }
            }
        }
    }

    public boolean isLoadedFromDisk() {
        return this.isLoadedFromDisk;
    }

    /**
     * @param key identifier string of the startup parameter of interest
     * @return the startup parameter represented by {@code key}
     */
    public String getStartupParameter(String key) {
        // Unlike the enum overload, this returns null on a miss and does not consult the defaults.
        Objects.requireNonNull(key);
        return this.startupParameters.get(key);
    }

    /**
     * @param key identifier of the startup parameter of interest
     * @return the startup parameter represented by {@code key}
     */
    public String getStartupParameter(StartupEnumType key) {
        Objects.requireNonNull(key);
        String value = this.startupParameters.get(key.name());
        if (value == null) {
            // Only a missing or null entry falls back to the default. A stored value that fails to
            // parse does not fall back.
            value = this.getDefaultStartupConfig().get(key);
        }
        return value;
    }

    /**
     * defaultValue is used both when the key is absent and when its text does not parse.
     */
    public Integer getStartupParameterInt(StartupEnumType key, Integer defaultValue) {
            Integer intValue = this.getStartupParameterInt(key);
            return intValue != null ? intValue : defaultValue;
    }

    public Integer getStartupParameterInt(StartupEnumType key) {
        return parseInteger(this.getStartupParameter(key));
    }

    public Long getStartupParameterLong(StartupEnumType key) {
        return parseLong(this.getStartupParameter(key));
    }

    public Long getStartupParameterLong(StartupEnumType key, Long defaultValue) {
        Long longValue = this.getStartupParameterLong(key);
        return longValue != null ? longValue : defaultValue;
    }

    /**
     * @param key identifier of the parameter of interest
     * @return the startup parameter represented by {@code key} as a {@code boolean}, or {@code
     * false}
     */
    public boolean getStartupParameterBoolean(StartupEnumType key) {
        Boolean booleanValue = this.getStartupParameterBooleanObject(key);
        return booleanValue != null ? booleanValue : false;
    }

    public Boolean getStartupParameterBooleanObject(StartupEnumType key) {
        return parseBoolean(this.getStartupParameter(key));
    }

    /**
     * @param key identifier of the parameter of interest
     * @return the startup parameter represented by {@code key} as a {@code boolean}, or {@code
     * defaultValue}
     */
    public boolean getStartupParameterBoolean(StartupEnumType key, boolean defaultValue) {
        Boolean booleanValue = this.getStartupParameterBooleanObject(key);
        return booleanValue != null ? booleanValue : defaultValue;
    }

    /**
     * Any failure, whether an unknown name or a null name, is turned into null instead of an
     * exception.
     */
    public StartupEnumType nullableStartupValueOf(String name) {
        StartupEnumType result = null;
        try {
            result = startupValueOf(name);
        } catch (Exception ignored) {
        }
        return result;
    }

    protected abstract StartupEnumType startupValueOf(String name);

    /**
     * @param key identifier of the runtime parameter of interest
     * @return the runtime parameter represented by {@code key}
     */
    public Object getRuntimeParameter(String key) {
        return this.runtimeParameters.get(key);
    }

    /**
     * @param key identifier of the runtime parameter of interest
     * @return the runtime parameter represented by {@code key}
     */
    public Object getRuntimeParameter(RuntimeEnumType key) {
        Objects.requireNonNull(key);
        // Defaults are stored as objects, such as an Integer, while values from JSON are strings.
        // Both read back through toString in the typed getters.
        Object value = this.runtimeParameters.get(key.name());
        if (value == null) {
            value = this.getDefaultRuntimeConfig().get(key);
        }
        return value;
    }

    public String getRuntimeParameterString(RuntimeEnumType key) {
        String string = null;
        Object param = this.getRuntimeParameter(key);
        if (param != null) {
            try {
                // For example, an Integer 25 becomes "25", which parseInteger accepts.
                string = param.toString();
            } catch (Exception e) {
                AnuLogUtil.w("Failed to convert runtimeParameter to string due to " + e);
            }
        }
        return string;
    }

    public String getRuntimeParameterString(RuntimeEnumType key, String defaultValue) {
        String stringValue = this.getRuntimeParameterString(key);
        return stringValue != null ? stringValue : defaultValue;
    }

    public Integer getRuntimeParameterInt(RuntimeEnumType key, Integer defaultValue) {
        Integer integerValue = this.getRuntimeParameterInt(key);
        return integerValue != null ? integerValue : defaultValue;
    }

    public Integer getRuntimeParameterInt(RuntimeEnumType key) {
        return parseInteger(this.getRuntimeParameterString(key));
    }

    public Long getRuntimeParameterLong(RuntimeEnumType key) {
        return parseLong(this.getRuntimeParameterString(key));
    }

    public Long getRuntimeParameterLong(RuntimeEnumType key, Long defaultValue) {
        Long longValue =  this.getRuntimeParameterLong(key);
        return longValue != null ? longValue : defaultValue;
    }

    public Float getRuntimeParameterFloat(RuntimeEnumType key) {
        Float value = null;
        String stringValue = this.getRuntimeParameterString(key);
        if (stringValue == null || stringValue.isEmpty()) {
            AnuLogUtil.w("Can not convert null to Float");
            return null;
        }
        try {
            // Accepts forms such as "1e3", which gives 1000.0.
            value = Float.parseFloat(stringValue);
        }
        catch (NumberFormatException e) {
            AnuLogUtil.w("Can not convert '" + stringValue + "' to Float");
        }
        return value;
    }

    public Float getRuntimeParameterFloat(RuntimeEnumType key, float defaultValue) {
        Float floatValue =  this.getRuntimeParameterFloat(key);
        return floatValue != null ? floatValue : defaultValue;
    }

    public boolean getRuntimeParameterBoolean(RuntimeEnumType key) {
        Boolean booleanValue = this.getRuntimeParameterBooleanObject(key);
        return booleanValue != null ? booleanValue : false;
    }

    public boolean getRuntimeParameterBoolean(RuntimeEnumType key, boolean defaultValue) {
        Boolean booleanValue = this.getRuntimeParameterBooleanObject(key);
        return booleanValue != null ? booleanValue : defaultValue;
    }

    public Boolean getRuntimeParameterBooleanObject(RuntimeEnumType key) {
        return parseBoolean(this.getRuntimeParameterString(key));
    }

    public RuntimeEnumType nullableRuntimeValueOf(String name) {
        RuntimeEnumType result = null;
        try {
            result = runtimeValueOf(name);
        } catch (Exception ignored) {
        }
        return result;
    }

    protected abstract RuntimeEnumType runtimeValueOf(String name);

    /**
     * @return the default values of the runtime parameters
     */
    protected abstract Map<RuntimeEnumType, Object> getDefaultRuntimeConfig();

    /**
     * Called to persist this configuration in any style as required by the scope of the
     * configuration.
     */
    public abstract void saveConfig();

    /**
     * @return A map of parameters for this configuration object.
     */
    public Map<String, Object> getRuntimeConfigs() {
        // This returns the live map rather than a copy. Writes through it change this
        // configuration, and updateConfiguration iterates it directly.
        return this.runtimeParameters;
    }

    /**
     * Set the runtime value for a given {@code key}
     *
     * @param key key for target value
     * @param value value to set
     */
    public void setRuntimeParameter(String key, Object value) {
        Objects.requireNonNull(key);
        this.runtimeParameters.put(key, value);
    }

    /**
     * Set the runtime value for a given {@code key}
     *
     * @param key key for target value
     * @param value value to set
     */
    public void setRuntimeParameter(RuntimeEnumType key, Object value) {
        Objects.requireNonNull(key);
        this.runtimeParameters.put(key.name(), value);
    }

    /**
     * Copy the 'runtime' parameters of the given configuration into this one.
     *
     * @param config configuration to copy 'runtime' parameters from
     */
    public void updateConfiguration(Configuration config) {
        // Every entry from config overwrites the same key here. Keys that exist only in this
        // configuration are kept.
        Map<String, Object> runtimeParameters = config.getRuntimeConfigs();
        for (Map.Entry<String, Object> entry : runtimeParameters.entrySet()) {
            if (runtimeParameters.containsKey(entry.getKey())) {
                this.setRuntimeParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    /*
     * Get the JSON representation of this object
     */
    public JSONObject toJSONObject() {
        // The output has the shape {id:{startupConfig:{...},runtimeConfig:{...}}}.
        // createConfigJSONObject and initInternal read this shape back.
        JSONObject base = new JSONObject();
        JSONObject innerObj = new JSONObject();
        JSONObject startupObj = new JSONObject();
        JSONObject runtimeObj = new JSONObject();
        try {
            Iterator<String> iterator = startupParameters.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                startupObj.put(key, getStartupParameter(key));
            }
            innerObj.put(STARTUP_CONFIG_KEY, startupObj);
            iterator = runtimeParameters.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // JSONObject.put with a null value removes the key, so null-valued parameters do
                // not appear in the output.
                runtimeObj.put(key, getRuntimeParameter(key));
            }
            innerObj.put(RUNTIME_CONFIG_KEY, runtimeObj);
            base.put(this.getId(), innerObj);
        } catch (Exception ex) {
            // JSON failures are rethrown unchecked, so callers never see JSONException.
            throw new AnuraRuntimeError(ex.getMessage(), ex);
        }

        return base;
    }

    /*
     * Return a copy of this object
     */
    @Override
    public Configuration clone() throws CloneNotSupportedException {
        // super.clone is shallow, so jsonConfig and the parameter values themselves are shared
        // with the original.
        Configuration clone = (Configuration) super.clone();

        // Fresh maps mean that changes to the clone's parameters do not reach the original. Unlike
        // the constructor's maps, these are plain HashMaps without synchronization.
        clone.startupParameters = new HashMap<>();
        Iterator<String> iterator = startupParameters.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            clone.startupParameters.put(key, startupParameters.get(key));
        }

        clone.runtimeParameters = new HashMap<>();
        iterator = runtimeParameters.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            clone.runtimeParameters.put(key, runtimeParameters.get(key));
        }

        return clone;
    }
}
