// Stand-in for a device decoder's output images (part of the video decoder stand-in, see
// VideoDecoder). Extends Robolectric's MediaCodec shadow, whose output buffers hold the decoded packed
// I420 frames, with getOutputImage: the frame in output buffer index as a YUV_420_888 image; and, as
// on a device, a callback set after configure still runs the codec asynchronously.
package ai.dordevik.devicestub;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class ShadowMediaCodecStandIn extends ShadowMediaCodec {

    /**
     * A device's codec takes a callback up to start, also after configure; Robolectric's shadow
     * only runs asynchronously if it had the callback at configure.
     */
    @Override
    @Implementation
    protected void native_setCallback(MediaCodec.Callback callback) {
        super.native_setCallback(callback);
        ReflectionHelpers.setField(this, "isAsync", callback != null);
    }

    @Implementation
    protected Image getOutputImage(int index) {
        final MediaFormat format = getInputFormat();
        final ByteBuffer buffer = getBuffer(false, index);
        if (format == null || buffer == null) {
            return null;
        }
        final MediaCodec.BufferInfo[] infos = ReflectionHelpers.getField(this, "outputBufferInfos");
        // A missing buffer info gives timestamp 0. Otherwise 33,333 µs becomes 33,333,000 ns.
        final long timestampNs = infos[index] != null ? infos[index].presentationTimeUs * 1000 : 0;
        return new VideoDecoder.DecodedImage(buffer, format.getInteger(MediaFormat.KEY_WIDTH),
            format.getInteger(MediaFormat.KEY_HEIGHT), timestampNs);
    }
}
