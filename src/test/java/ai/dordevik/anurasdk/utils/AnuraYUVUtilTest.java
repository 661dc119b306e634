package ai.dordevik.anurasdk.utils;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Camera images to upright I420 (mirror, then a clockwise turn) and I420 to RGBA/BGRA. */
@RunWith(RobolectricTestRunner.class)
public class AnuraYUVUtilTest {

    /**
     * A 4x2 image laid out as a camera gives it: Y rows padded to 6 bytes, then one chroma row
     * with V and U interleaved (pixel stride 2): U = 10, 20 and V = 30, 40.
     */
    private static Image cameraImage() {
        byte[] vu = {30, 10, 40, 20};
        // The V plane starts at vu[0] and the U plane at vu[1] in one shared array, each 3 bytes
        // long, so two samples at pixel stride 2 end at the last byte; the last Y row has no
        // padding after it.
        Image.Plane[] planes = {plane(ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 0, 0, 5, 6, 7, 8}), 6, 1),
            plane(ByteBuffer.wrap(vu, 1, 3).slice(), 4, 2), plane(ByteBuffer.wrap(vu, 0, 3).slice(), 4, 2)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return 4; }
            @Override public int getHeight() { return 2; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Test
    public void quarterTurnsGivePortraitI420() {
        AnuraYUVUtil util = new AnuraYUVUtil();
        // back camera: turned clockwise, 2 wide and 4 high
        assertArrayEquals(new byte[]{5, 1, 6, 2, 7, 3, 8, 4, 10, 20, 30, 40},
            util.preHandleYUV420(cameraImage(), false, 90).clone());
        // front camera: mirrored, then turned
        assertArrayEquals(new byte[]{8, 4, 7, 3, 6, 2, 5, 1, 20, 10, 40, 30},
            util.preHandleYUV420(cameraImage(), true, 90).clone());
        // Half a turn reverses the Y bytes and each chroma row: 8..1, U 20, 10, V 40, 30.
        assertArrayEquals(new byte[]{8, 7, 6, 5, 4, 3, 2, 1, 20, 10, 40, 30},
            util.preHandleYUV420(cameraImage(), false, 180).clone());
        util.close();
    }

    @Test
    public void bt601VideoRangeToRgbaAndBgra() {
        // 4x2: the left 2x2 block is red (Y 81, U 90, V 240), the right one mid grey (Y 126)
        byte[] i420 = {81, 81, 126, 126, 81, 81, 126, 126, 90, (byte) 128, (byte) 240, (byte) 128};
        // Opaque red; mid grey is 128 in every colour with alpha 255.
        byte[] red = {(byte) 255, 0, 0, (byte) 255};
        byte[] grey = {(byte) 128, (byte) 128, (byte) 128, (byte) 255};
        byte[] rgba = new byte[32];
        // Grey comes from video-range luma: (126 - 16) x 255/219 is about 128.
        AnuraYUVUtil.yuv420ToRGBA(i420, rgba, 4, 2, false, 0);
        assertArrayEquals(concat(red, red, grey, grey, red, red, grey, grey), rgba);
        byte[] bgra = new byte[32];
        AnuraYUVUtil.yuv420ToBGRA(i420, bgra, 4, 2, false, 0);
        byte[] blueFirst = {0, 0, (byte) 255, (byte) 255};
        // BGRA swaps red and blue, so the red block comes out blue first.
        assertArrayEquals(concat(blueFirst, blueFirst, grey, grey, blueFirst, blueFirst, grey, grey), bgra);
    }

    private static byte[] concat(byte[]... pixels) {
        ByteBuffer out = ByteBuffer.allocate(4 * pixels.length);
        for (byte[] pixel : pixels) {
            out.put(pixel);
        }
        return out.array();
    }
}
