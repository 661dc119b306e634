/*
 * Wraps a native decoded measurement returned by Collector.decodeMeasurementResult. A caller
 * checks isValid or getErrorCode, then reads string properties by key and fetches each
 * MeasurementData by one of the keys from getMeasurementDataKeys. The native object is freed only
 * through finalize, as the class has no close method.
 */
package ai.dordevik.dfx;

import java.util.ArrayList;

public class MeasurementResult 
{
    /**
     * Address of the native result; it stays set for the object's whole life.
     */
    private long handle;

    MeasurementResult(long handle) {
        this.handle = handle;
    }

    /**
     * Only release path for the native result, run when the garbage collector finalizes the
     * object.
     */
    @Override
    protected void finalize() {
        dfx_measurement_result_destroy(handle);
    }

    public boolean isValid()
    {
        return dfx_measurement_is_valid(handle);
    }

    /**
     * Keys returned here are the valid arguments for getMeasurementProperty.
     */
    public ArrayList<String> getMeasurementPropertyKeys()
    {
        return dfx_measurement_get_property_keys(handle);
    }

    public String getMeasurementProperty(String property)
    {
        return dfx_measurement_get_measurement_property(handle, property);
    }

    /**
     * Each key returned here names one data series, which getMeasurementData wraps in its own
     * MeasurementData.
     */
    public ArrayList<String> getMeasurementDataKeys()
    {
        return dfx_measurement_get_measurement_data_keys(handle);
    }

    public MeasurementData getMeasurementData(String key)
    {
        return dfx_measurement_get_measurement_data(handle, key);
    }

    /**
     * The error code comes back as a string from native code.
     */
    public String getErrorCode()
    {
        return dfx_measurement_get_error_code(handle);
    }

    private static native boolean dfx_measurement_is_valid(long measurementResult);
    private static native ArrayList<String> dfx_measurement_get_property_keys(long measurementResult);
    private static native String dfx_measurement_get_measurement_property(long measurementResult, String key);
    private static native ArrayList<String> dfx_measurement_get_measurement_data_keys(long measurementResult);
    private static native MeasurementData dfx_measurement_get_measurement_data(long measurementResult, String key);
    private static native void dfx_measurement_result_destroy(long measurementResult);
    private static native String dfx_measurement_get_error_code(long measurementResult);
}
