/*
 * Owns the native factory object that creates collectors and holds the mode, properties and study
 * data they are made from. The constructor creates the native object, every public method forwards
 * to a static native with the handle, and close or finalize destroys it once. Study data can be
 * given as bytes or as a file path, either replacing the study or adding to it. The native library
 * must be loaded before the constructor runs, as main shows.
 */
package ai.dordevik.dfx;

import java.io.Closeable;
import java.util.ArrayList;

public class DFXFactory implements Closeable
{
    /**
     * Base name handed to System.loadLibrary; System.mapLibraryName turns it into the platform
     * file name, such as libdfx.so on Linux or dfx.dll on Windows.
     */
    public static String NATIVE_LIBRARY_NAME = "dfx";

    // pointer to the native object
    private long handle;

    /**
     * Creates the native factory immediately, so constructing one without the library loaded fails
     * with an UnsatisfiedLinkError.
     */
    public DFXFactory() {
        handle = dfx_factory_create();
    }

    /**
     * The zero check makes close idempotent and keeps finalize from destroying the factory a
     * second time.
     */
    @Override
    public void close() {
        if (handle != 0) {
            dfx_factory_destroy(handle);
            handle = 0;
        }
    }

    /**
     * Frees the native factory only if close was never called.
     */
    @Override
    protected void finalize() {
        if (handle != 0) {
            dfx_factory_destroy(handle);
            handle = 0;
        }
    }

    /**
     * Calls into native code through getVersion, so printing the factory needs the library loaded.
     */
    @Override
    public String toString() {
        return "DFXFactory [" + getVersion() + "]";
    }

    // Factory
    public String getVersion() { return dfx_factory_get_version(handle); }
    public String getSdkID() { return dfx_factory_get_sdk_id(handle); }
    /**
     * The boolean result tells whether native code accepted the mode name.
     */
    public boolean setMode(String mode) { return dfx_factory_set_mode(handle, mode); }
    public String getMode() { return dfx_factory_get_mode(handle); }
    public String getLastErrorMessage() { return dfx_factory_get_last_error_message(handle); }
    /**
     * Unlike Collector.setProperty, this setter returns nothing, so success can only be checked by
     * reading the property back or via getLastErrorMessage.
     */
    public void setProperty(String key, String value) { dfx_factory_set_property(handle, key, value); }
    public String getProperty(String key) { return dfx_factory_get_property(handle, key); }
    public void removeProperty(String key) { dfx_factory_remove_property(handle, key); }
    /**
     * Lists the property keys the native factory recognizes.
     */
    public ArrayList<String> getValidProperties() { return dfx_factory_get_valid_properties(handle); }
    /**
     * The two byte forms either start the study over or extend it; the file forms do the same from
     * a path read by native code.
     */
    public boolean initializeStudy(byte[] study) { return dfx_factory_initialize_study(handle, study); }
    public boolean addToStudy(byte[] study) { return dfx_factory_add_to_study(handle, study); }
    public boolean initializeStudyFromFile(String path) { return dfx_factory_initialize_study_from_file(handle, path); }
    public boolean addToStudyFromFile(String path) { return dfx_factory_add_to_study_from_file(handle, path); }
    /**
     * Each call wraps a new native collector in its own Collector, which must be closed separately
     * from the factory.
     */
    public Collector createCollector() { return new Collector(dfx_factory_create_collector(handle)); }

    private static native long dfx_factory_create();
    private static native void dfx_factory_destroy(long factory);
    private static native String dfx_factory_get_version(long factory);
    private static native String dfx_factory_get_sdk_id(long factory);
    private static native boolean dfx_factory_set_mode(long factory, String mode);
    private static native String dfx_factory_get_mode(long factory);
    private static native String dfx_factory_get_last_error_message(long factory);
    private static native void dfx_factory_set_property(long factory, String key, String value);
    private static native String dfx_factory_get_property(long factory, String key);
    private static native void dfx_factory_remove_property(long factory, String key);
    private static native ArrayList<String> dfx_factory_get_valid_properties(long factory);
    private static native boolean dfx_factory_initialize_study(long factory, byte[] studyData);
    private static native boolean dfx_factory_add_to_study(long factory, byte[] studyData);
    private static native boolean dfx_factory_initialize_study_from_file(long factory, String path);
    private static native boolean dfx_factory_add_to_study_from_file(long factory, String path);
    private static native long dfx_factory_create_collector(long factory);

    /**
     * Prints the platform library file name, loads the library, then builds a factory and prints
     * its version; loading has to come first because the constructor calls native code.
     */
    public static void main(String[] args) {

        System.out.println("DFXFactory loading: " + System.mapLibraryName(NATIVE_LIBRARY_NAME));
        System.loadLibrary(NATIVE_LIBRARY_NAME);
        DFXFactory factory = new DFXFactory();
        System.out.println(factory.getVersion());
    }

}
