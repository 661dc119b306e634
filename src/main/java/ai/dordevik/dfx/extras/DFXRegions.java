/*
 * Wraps a native regions object held through an opaque handle. The constructor creates that
 * object, then reads every region name and, for each region, its point names and render flag into
 * Java-side maps, so those lookups never call native code again. The other methods pass the handle
 * and the caller's images, masks, polygons or point positions straight to native routines that
 * return polygons, masks, histograms and means. Both close and finalize destroy the native object
 * behind the same nonzero check, so it is released at most once.
 */
package ai.dordevik.dfx.extras;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Scalar;

public class DFXRegions implements Closeable {
	/**
	 * Native pointer from dfx_extras_regions_create; 0 marks it as released.
	 */
	private long handle;
	
	private Vector<String> _regionNamesCache;
	private Map<String, Vector<String>> _regionPointNameCache;
	private Map<String, Boolean> _regionRenderCache;
	
	public DFXRegions() {
		handle = dfx_extras_regions_create();
		
		//String
		int nameCount = dfx_extras_regions_name_count(handle);

		// Names are fetched by index from 0 to count minus one, so the cache keeps the native
		// order; a count of 3 reads indexes 0, 1 and 2.
		_regionNamesCache = new Vector<>();
		for (int i = 0; i < nameCount; i++) {
			_regionNamesCache.add(dfx_extras_regions_name(handle, i));
		}
		
		//String -> Vector<String>
		_regionPointNameCache = new HashMap<>();
		
		//String -> bool
		_regionRenderCache = new HashMap<>();

		// Both maps are keyed by region name, so if two regions share a name, only the last one's
		// entries remain.
		for (String name : _regionNamesCache) {
			
			Vector<String>pointNames = new Vector<>();
			int pointNameCount = dfx_extras_regions_point_name_count(handle, name);
			for (int i = 0; i < pointNameCount; i++) {
				pointNames.add(dfx_extras_regions_point_name(handle, name, i));
			}
			_regionPointNameCache.put(name, pointNames);
			
			boolean render_polygon = dfx_extras_regions_render_polygon(handle, name);
			_regionRenderCache.put(name, render_polygon);
		}
	}
	
	@Override
	public String toString() {
		return "DFXRegions";
	}
	
	@Override
	protected void finalize() {
		// Zeroing the handle after destroy keeps a later close from freeing the same native object
		// twice.
		if (handle != 0) {
			dfx_extras_regions_destroy(handle);
			handle = 0;
		}
	}

	@Override 
	public void close() {
		if (handle != 0) {
			dfx_extras_regions_destroy(handle);
			handle = 0;
		}
	}
	
	//Returns vector<string>
	public Vector<String> getRegionNames() {
		// Returns the cached Vector itself, so a caller's edits change what later calls return.
		return _regionNamesCache;
	}
	//Returns vector<string>
	public Vector<String> getPointNames(String name) {
		// Returns null for a name that is not in the cache.
		return _regionPointNameCache.get(name);
	}
	//Returns vector<Point>
	public Vector<Point> getRegionPolygon(String name, Map<String, Point3> point_positons) {
		// Unlike the name lookups, the polygon is computed natively on each call from the supplied
		// point positions.
		return dfx_extras_regions_get_region_polygon(handle, name, point_positons);
	}
	
	public boolean getDFXRenderPolygon(String name) {
		// Unboxes the cached Boolean, so an unknown name throws NullPointerException instead of
		// returning false.
		return _regionRenderCache.get(name);
	}

	public Mat getRegionHistogram(String name, Mat image, Map<String, Point3> point_positons) {
		return dfx_extras_regions_get_region_histogram(handle, name, image, point_positons);
	}
	
	public Mat getHistogram(Mat image, Vector<Point> polygon) {
		return dfx_extras_regions_get_histogram(handle, image, polygon);
	}
	
	public Mat getMask(Mat image, Vector<Point> polygon) {
		return dfx_extras_regions_get_mask(handle, image, polygon);
	}
	
	/**
	 * This overload takes a ready-made mask, for example one from getMask, instead of a polygon.
	 */
	public Mat getHistogram(Mat image, Mat mask) {
		return dfx_extras_regions_get_histogram_using_mask(handle, image, mask);
	}
	
	public Scalar getMean(Mat image, Mat mask)
	{
		return dfx_extras_regions_get_mean(handle, image, mask);		
	}
	
	public Scalar getMean(Mat hist)
	{
		return dfx_extras_regions_get_mean_using_histogram(handle, hist);		
	}

	/**
	 * All native calls are static and receive the handle explicitly, which is why every instance
	 * method passes its handle field.
	 */
	private static native long dfx_extras_regions_create();
	private static native void dfx_extras_regions_destroy(long handle);
	
	private static native int dfx_extras_regions_name_count(long handle);
	private static native String dfx_extras_regions_name(long handle, int index);

	private static native int dfx_extras_regions_point_name_count(long handle, String name);
	private static native String dfx_extras_regions_point_name(long handle, String name, int point_name_index);
	
	private static native Vector<Point> dfx_extras_regions_get_region_polygon(long handle, String name, Map<String, Point3> point_positons);
	private static native boolean dfx_extras_regions_render_polygon(long handle, String name); 
	private static native Mat dfx_extras_regions_get_region_histogram(long handle, String name, Mat image, Map<String, Point3> point_positons);
	
	private static native Mat dfx_extras_regions_get_histogram(long handle, Mat image, Vector<Point> polygon);
	private static native Mat dfx_extras_regions_get_histogram_using_mask(long handle, Mat image, Mat mask);

	private static native Mat dfx_extras_regions_get_mask(long handle, Mat image, Vector<Point> polygon);
	private static native Scalar dfx_extras_regions_get_mean(long handle, Mat image, Mat mask);

	private static native Scalar dfx_extras_regions_get_mean_using_histogram(long handle, Mat image);
	
}
