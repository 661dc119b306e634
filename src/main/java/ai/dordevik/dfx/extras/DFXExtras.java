/*
 * Reports the version string of the native extras library through a static JNI call. The main
 * method loads that library and OpenCV's native library, then prints the version.
 */
package ai.dordevik.dfx.extras;

import java.io.Closeable;

import org.opencv.core.Core;

public class DFXExtras implements Closeable {
	public static String NATIVE_LIBRARY_NAME = "dfxextras";

	public DFXExtras() {
	}

	@Override
	public String toString() {
		return "DFXExtras [" + getVersion() + "]";
	}

	@Override
	protected void finalize() {
	}

	@Override 
	public void close() {
	}
	
	public static String getVersion() {
		return dfx_extras_extras_get_version();
	}

	public static void main(String[] args) {
		System.out.println("DFXExtras loading: " + System.mapLibraryName(NATIVE_LIBRARY_NAME));
		// The native extras library must be loaded before getVersion runs, because its native
		// method cannot be resolved until then.
		System.loadLibrary(NATIVE_LIBRARY_NAME);
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		
		new DFXExtras();

		System.out.println(getVersion());
	}

	private static native String dfx_extras_extras_get_version();
}
