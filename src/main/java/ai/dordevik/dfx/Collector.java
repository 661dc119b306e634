/*
 * Wraps a native collector that turns video frames into data chunks and decodes measurement
 * results, forwarding every public method to a static native with the stored handle as its first
 * argument. A caller makes Frame objects from VideoFrames through createFrame, passes them to
 * checkConstraints, defineRegions and extractChannels, and reads CollectorState values or
 * isChunkReady to learn when getChunkData has a chunk. Configuration, constraints, properties and
 * face attributes are set on the same native object, so they are shared by every call on this
 * collector. The native library must be loaded before any of these methods run, as JNI requires.
 */
package ai.dordevik.dfx;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;

public class Collector implements Closeable
{
    /**
     * Address of the native collector, supplied by DFXFactory.createCollector; close and finalize
     * reset it to zero after destroying it.
     */
    private long handle;

    /**
     * States reported by startCollection, getState, defineRegions and extractChannels; native code
     * returns these constants directly.
     */
    public enum CollectorState {
        Waiting, Collecting,
        ChunkReady, Completed,
        Error
    }

    /**
     * Package-private so collectors are made through DFXFactory.createCollector, which passes the
     * handle from the native factory.
     */
    Collector(long handle) {
        this.handle = handle;
    }

    /**
     * The zero check makes close idempotent, and zeroing afterwards keeps finalize from destroying
     * the same native object again.
     */
    public void close() {
        if (handle != 0) {
            dfx_collector_destroy(handle);
            handle = 0;
        }
    }

    /**
     * Releases the native collector only when close was never called, since close leaves the
     * handle at zero.
     */
    protected void finalize() {
        if (handle != 0) {
            dfx_collector_destroy(handle);
            handle = 0;
        }
    }

    // Frame
    public Frame createFrame(VideoFrame videoFrame) { return dfx_collector_create_frame(handle, videoFrame); }

    // Life Cycle
    public CollectorState startCollection() { return dfx_collector_start_collection(handle); }
    /**
     * The configuration is an opaque byte array passed straight to native code; the boolean result
     * comes back from native code unchanged.
     */
    public boolean prepareMeasurement(byte[] measurementConfig) { return dfx_collector_prepare_measurement(handle, measurementConfig); }
    /**
     * Reads the current state without supplying a frame, unlike defineRegions and extractChannels,
     * which also report the state after processing one.
     */
    public CollectorState getState() { return dfx_collector_get_state(handle); }

    // Mode
    public String getMode() { return dfx_collector_get_mode(handle); }

    // Config
    public boolean setTargetFPS(float value) { return dfx_collector_set_target_fps(handle, value); }
    /**
     * Duration is in seconds as a float; the setter reports through its boolean whether native
     * code accepted the value.
     */
    public boolean setChunkDurationSeconds(float value) { return dfx_collector_set_chunk_duration_seconds(handle, value); }
    public float getChunkDurationSeconds() { return dfx_collector_get_chunk_duration_seconds(handle); }
    /**
     * The chunk count is a long and goes to native code as is.
     */
    public boolean setNumberChunks(long value) { return dfx_collector_set_number_chunks(handle, value); }
    public long getNumberChunks() { return dfx_collector_get_number_chunks(handle); }

    // Constraints
    public boolean enableConstraint(String constraint) { return dfx_collector_enable_constraint(handle, constraint); }
    /**
     * Constraints are addressed by name; getAvailableConstraints lists the names native code
     * knows, and getEnabledConstraints the ones currently active.
     */
    public boolean disableConstraint(String constraint) { return dfx_collector_disable_constraint(handle, constraint); }
    public ArrayList<String> getEnabledConstraints() { return dfx_collector_get_enabled_constraints(handle); }
    public ArrayList<String> getAvailableConstraints() { return dfx_collector_get_available_constraints(handle); }
    /**
     * The result carries one overall ConstraintStatus plus a map from each constraint name to its
     * own status.
     */
    public ConstraintResult checkConstraints(Frame frame) { return dfx_collector_check_constraints(handle, frame); }
    /**
     * Takes a constraint name, such as a key from the map in a ConstraintResult, and returns the
     * text native code holds for it.
     */
    public String getConstraintErrorMessage(String constraintName) { return dfx_collector_get_constraint_error_message(handle, constraintName); }
    /**
     * Constraint tuning is a flat string key and value pair, separate from the general properties
     * set by setProperty.
     */
    public boolean setConstraintsConfig(String key, String value) { return dfx_collector_set_constraints_config(handle, key, value); }
    public String getConstraintsConfig(String key) { return dfx_collector_get_constraints_config(handle, key); }

    // ROI
    public ArrayList<String> getRequiredPosePointIDs() { return dfx_collector_get_required_pose_point_ids(handle); }
    /**
     * Both region steps take the same Frame and return the collector state, letting the caller
     * see, for example, ChunkReady after extraction.
     */
    public CollectorState defineRegions(Frame frame) { return dfx_collector_define_regions(handle, frame); }
    public CollectorState extractChannels(Frame frame) { return dfx_collector_extract_channels(handle, frame); }
    /**
     * Lets a caller poll for a finished chunk and ask how many more frames the native collector
     * still needs.
     */
    public boolean isChunkReady() { return dfx_collector_is_chunk_ready(handle); }
    public long numberFramesNeeded() { return dfx_collector_number_frames_needed(handle); }
    /**
     * The returned ChunkData is Closeable; closing it frees its native object at once instead of
     * waiting for finalize.
     */
    public ChunkData getChunkData() { return dfx_collector_get_chunk_data(handle); }

    // Measurement
    public MeasurementResult decodeMeasurementResult(byte[] result) { return dfx_collector_decode_measurement_result(handle, result); }

    // Properties
    public boolean setProperty(String key, String value) { return dfx_collector_set_property(handle, key, value); }
    /**
     * Properties are string key and value pairs stored on the native collector; getProperties
     * returns them all as a HashMap.
     */
    public String getProperty(String key) { return dfx_collector_get_property(handle, key); }
    public void removeProperty(String key) { dfx_collector_remove_property(handle, key); }
    public HashMap<String, String> getProperties() { return dfx_collector_get_properties(handle); }

    // Error
    public String getLastErrorMessage() { return dfx_collector_get_last_error_message(handle); }

    /**
     * Both calls return nothing, so their outcome can only be seen afterwards through getState or
     * getLastErrorMessage.
     */
    public void stopCollection() { dfx_collector_stop_collection(handle); }
    public void resetCollection() { dfx_collector_reset_collection(handle); }
    /**
     * Enumerated values go through their own native, while numeric values go through a native that
     * takes a double.
     */
    public boolean setFaceAttribute(String face, FaceAttribute attribute, FaceValue value) { return dfx_collector_set_face_attribute_with_enum(handle, face, attribute, value); }
    public boolean setFaceAttribute(String face, FaceAttribute attribute, double value) { return dfx_collector_set_face_attribute_with_value(handle, face, attribute, value); }
    /**
     * Booleans are sent as numbers on the double path: true becomes 1.0 and false 0.0, so
     * DFX_SMOKER set to true sends 1.0.
     */
    public boolean setFaceAttribute(String face, FaceAttribute attribute, boolean value) { return dfx_collector_set_face_attribute_with_value(handle, face, attribute, value ? 1.0 : 0.0); }
    /**
     * Feedback is handed over as a JSON string without any parsing on the Java side.
     */
    public boolean setCloudResultsFeedback(String json) { return dfx_collector_set_cloud_results_feedback(handle, json); }
    /**
     * The model is chosen by an int and initialized from raw bytes, both passed to native code
     * unchanged.
     */
    public boolean initializeModel(int model, byte[] data) { return dfx_collector_initialize_model(handle, model, data); }


    /**
     * Each native is static and receives the collector address as a long, so the Java object
     * itself is never seen by native code except as returned results.
     */
    private static native Frame dfx_collector_create_frame(long collector, VideoFrame videoFrame);
    private static native void dfx_collector_destroy(long collector);
    private static native CollectorState dfx_collector_start_collection(long collector);
    private static native boolean dfx_collector_prepare_measurement(long collector, byte[] measurementConfig);
    private static native CollectorState dfx_collector_get_state(long collector);
    private static native String dfx_collector_get_mode(long collector);
    private static native boolean dfx_collector_set_target_fps(long collector, float value);
    private static native boolean dfx_collector_set_chunk_duration_seconds(long collector, float value);
    private static native float dfx_collector_get_chunk_duration_seconds(long collector);
    private static native boolean dfx_collector_set_number_chunks(long collector, long value);
    private static native long dfx_collector_get_number_chunks(long collector);
    private static native boolean dfx_collector_enable_constraint(long collector, String constraint);
    private static native boolean dfx_collector_disable_constraint(long collector, String constraint);
    private static native ArrayList<String> dfx_collector_get_enabled_constraints(long collector);
    private static native ConstraintResult dfx_collector_check_constraints(long collector, Frame frame);
    private static native String dfx_collector_get_constraint_error_message(long collector, String constraint);
    private static native boolean dfx_collector_set_constraints_config(long collector, String key, String value);
    private static native String dfx_collector_get_constraints_config(long collector, String key);
    private static native ArrayList<String> dfx_collector_get_required_pose_point_ids(long collector);
    private static native ArrayList<String> dfx_collector_get_available_constraints(long collector);
    private static native CollectorState dfx_collector_define_regions(long collector, Frame frame);
    private static native CollectorState dfx_collector_extract_channels(long collector, Frame frame);
    private static native boolean dfx_collector_is_chunk_ready(long collector);
    private static native long dfx_collector_number_frames_needed(long collector);
    private static native ChunkData dfx_collector_get_chunk_data(long collector);
    private static native MeasurementResult dfx_collector_decode_measurement_result(long collector, byte[] result);
    private static native boolean dfx_collector_set_property(long collector, String key, String value);
    private static native String dfx_collector_get_property(long collector, String key);
    private static native void dfx_collector_remove_property(long collector, String key);
    private static native HashMap<String, String> dfx_collector_get_properties(long collector);
    private static native String dfx_collector_get_last_error_message(long collector);
    private static native void dfx_collector_stop_collection(long collector);
    private static native void dfx_collector_reset_collection(long collector);
    /**
     * The enum overload forwards the FaceAttribute and FaceValue constants themselves rather than
     * their ordinals.
     */
    private static native boolean dfx_collector_set_face_attribute_with_enum(long collector, String faceIdentifier, FaceAttribute name, FaceValue value);
    private static native boolean dfx_collector_set_face_attribute_with_value(long collector, String faceIdentifier, FaceAttribute name, double value);
    private static native boolean dfx_collector_set_cloud_results_feedback(long collector, String json);
    private static native boolean dfx_collector_initialize_model(long collector, int model, byte[] data);
}
