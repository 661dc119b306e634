// Stand-in for a video file's sample times (part of the video decoder stand-in, see VideoDecoder).
// Extends Robolectric's MediaExtractor shadow, which reads a track's data in samples of the reader's
// buffer size, with getSampleTime: the sample's number, counted in KEY_MAX_INPUT_SIZE bytes, over the
// track's KEY_FRAME_RATE, in microseconds.
package ai.dordevik.devicestub;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractorStandIn extends ShadowMediaExtractor {

    @Implementation
    protected long getSampleTime() {
        final int track = getSampleTrackIndex();
        if (track < 0) {
            return -1;
        }
        final MediaFormat format = getTrackFormat(track);
        final int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        final long sample = positions[track] / format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        return sample * 1_000_000L / format.getInteger(MediaFormat.KEY_FRAME_RATE);
    }

    /**
     * Every sample counts as a sync frame here; a device sets SAMPLE_FLAG_SYNC only on samples the
     * file marks as sync frames.
     */
    @Implementation
    protected int getSampleFlags() {
        return MediaExtractor.SAMPLE_FLAG_SYNC;
    }
}
