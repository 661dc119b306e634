package ai.dordevik.anurasdk.camera;

/**
 * If the customer needs to add a YUV reader to do their own processing they can implement this interface.
 * @see CameraAdapter#setOnYuvAvailableListener(OnYuvAvailableListener)
 * @deprecated from 2.4.0
 */

@Deprecated(forRemoval = true, since = "2.4.0")
public interface OnYuvAvailableListener {

    /**
     * If setOnYuvAvailableListener was called on camera adapter, this method is called when a YUV image is available
     * @param yuv the image bytes
     * @param width of the image
     * @param height of the image
     * @param timestamp the timestamp of the image
     */
    void onYuvAvailable(final byte[] yuv, final int width, final int height, final long timestamp);
}
