/*
 * Wraps one native measurement data object, obtained from MeasurementResult.getMeasurementData,
 * and exposes its string properties and numeric values. It is not Closeable, so the native object
 * is freed only when finalize runs.
 */
package ai.dordevik.dfx;

import java.util.ArrayList;

public class MeasurementData 
{
    /**
     * Address of the native data object; it is never reset, since finalize is its only release
     * path.
     */
    private long handle;

    MeasurementData(long handle) {
        this.handle = handle;
    }

    /**
     * Release happens here alone, when the garbage collector finalizes the object.
     */
    @Override
    protected void finalize() {
        dfx_measurement_data_destroy(handle);
    }

    /**
     * Property keys listed here are the valid arguments for getDataProperty.
     */
    public ArrayList<String> getDataPropertyKeys()
    {
        return dfx_measurement_data_get_data_property_keys(handle);
    }

    public String getDataProperty(String property)
    {
        return dfx_measurement_data_get_data_property(handle, property);
    }

    /**
     * Returns the measured values as a double array built by native code.
     */
    public double[] getData()
    {
        return dfx_measurment_data_get_data(handle);
    }

    private static native void dfx_measurement_data_destroy(long measurementData);
    private static native ArrayList<String> dfx_measurement_data_get_data_property_keys(long measurementData);
    private static native String dfx_measurement_data_get_data_property(long measurementData, String key);
    private static native double[] dfx_measurment_data_get_data(long measurementData);
}
