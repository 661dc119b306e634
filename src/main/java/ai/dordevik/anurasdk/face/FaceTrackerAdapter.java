package ai.dordevik.anurasdk.face;

import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.error.AnuraError;

import android.os.Handler;

/**
 * Implementations wrap a concrete tracker; only track, stopTrack, open, close and
 * setTrackingRegion must be written, the rest default to doing nothing.
 */
public interface FaceTrackerAdapter {
    /**
     * Sets the handler used by the face tracker
     *
     * @param handler Face tracker handler
     */
    default void setFaceTrackerHandler(Handler handler) {

    }

    /**
     * Tracks face in the input frame
     *
     * @param image         Video frame
     * @param trackedPoints : Point types to track
     */
    AnuraError track(AnuraVideoFrame image, String[] trackedPoints);

    /**
     * Stops tracking
     */
    void stopTrack();

    /**
     * Resets the tracker
     */
    default void reset() {

    }

    /**
     * Initializes the tracker
     *
     * @param listener FaceTracker Listener
     */
    AnuraError open(FaceTrackerAdapterListener listener);

    /**
     * Stops the tracker
     */
    void close();

    /**
     * Sets the tracking region
     *
     * @param vLeft   Left margin
     * @param vTop    Top margin
     * @param vRight  Right margin
     * @param vBottom Bottom margin
     */
    void setTrackingRegion(int vLeft, int vTop, int vRight, int vBottom);
}
