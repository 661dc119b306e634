// Stand-in for a phone's video decoders (devices, not to be had on a host), for Robolectric runs, over
// Robolectric's MediaCodec, MediaCodecList and MediaExtractor shadows. install() lists a decoder for
// MPEG-4 and raw video that passes each sample, one packed I420 frame, through as the decoded frame;
// ShadowMediaCodecStandIn hands it out as a YUV_420_888 image, as a device decoder does.
// makeRawVideo() stores a short raw I420 video of the front camera's scene under a uri, for
// MediaExtractor to read one frame per sample (ShadowMediaExtractorStandIn gives the sample times).
package ai.dordevik.devicestub;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

public final class VideoDecoder {
    public static final int FRAME_RATE = 30;
    private static final String[] TYPES = {MediaFormat.MIMETYPE_VIDEO_MPEG4, MediaFormat.MIMETYPE_VIDEO_RAW};

    private VideoDecoder() {
    }

    /** Registers the decoder for frames up to maxWidth x maxHeight, in either orientation. */
    public static void install(int maxWidth, int maxHeight) {
        final MediaCodecInfo.CodecCapabilities[] capabilities = new MediaCodecInfo.CodecCapabilities[TYPES.length];
        final int frameSize = maxWidth * maxHeight * 3 / 2;
        // either orientation
        final int maxSide = Math.max(maxWidth, maxHeight);
        for (int i = 0; i < TYPES.length; i++) {
            final MediaFormat format = MediaFormat.createVideoFormat(TYPES[i], maxSide, maxSide);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // MPEG-4 Simple Profile level 5: up to 720x576 at 30 fps
            final MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimple;
            level.level = MediaCodecInfo.CodecProfileLevel.MPEG4Level5;
            capabilities[i] = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setProfileLevels(TYPES[i].equals(MediaFormat.MIMETYPE_VIDEO_MPEG4)
                    ? new MediaCodecInfo.CodecProfileLevel[]{level} : new MediaCodecInfo.CodecProfileLevel[0])
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                .build();
            // The codec copies each input sample to its output untouched, so an MPEG-4 sample
            // comes out still encoded, where a device decoder would give the decoded frame.
            ShadowMediaCodec.addDecoder(TYPES[i], new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("standin.video.decoder")
            .setCapabilities(capabilities).build());
    }

    /** Stores frames frames of the scene as a raw I420 video of width x height at uri. */
    public static void makeRawVideo(Context context, Uri uri, int width, int height, int frames) {
        final int frameSize = width * height * 3 / 2;
        final byte[] video = new byte[frames * frameSize];
        final byte[] frame = new byte[frameSize];
        for (int i = 0; i < frames; i++) {
            FrontCamera.drawScene(i, width, height, frame, width, frame, width * height, width * height * 5 / 4, width / 2, 1);
            System.arraycopy(frame, 0, video, i * frameSize, frameSize);
        }
        final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_RAW, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameSize);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null), format, video);
    }

    /** A decoded frame: packed I420 in a decoder's output buffer, seen as YUV_420_888 planes. */
    static final class DecodedImage extends Image {
        private final int width;
        private final int height;
        private final long timestampNs;
        private final Image.Plane[] planes;

        DecodedImage(ByteBuffer i420, int width, int height, long timestampNs) {
            this.width = width;
            this.height = height;
            this.timestampNs = timestampNs;
            final int ySize = width * height;
            final int cSize = ySize / 4;
            planes = new Image.Plane[]{new FrontCamera.Plane(slice(i420, 0, ySize), width, 1),
                new FrontCamera.Plane(slice(i420, ySize, cSize), width / 2, 1),
                new FrontCamera.Plane(slice(i420, ySize + cSize, cSize), width / 2, 1)};
        }

        private static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
            final ByteBuffer view = buffer.duplicate();
            view.limit(offset + length).position(offset);
            return view.slice();
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestampNs;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Image.Plane[] getPlanes() {
            return planes.clone();
        }

        /**
         * Closing frees nothing and leaves the planes readable, unlike Android's Image, whose
         * methods throw IllegalStateException once it is closed.
         */
        @Override
        public void close() {
        }
    }
}
