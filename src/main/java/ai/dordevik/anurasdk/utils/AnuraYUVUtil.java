package ai.dordevik.anurasdk.utils;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * YUV 4:2:0 helpers for camera and decoder images. An image's YUV_420_888 planes are gathered into
 * a packed I420 buffer (Y, then U, then V) that is mirrored left to right first, when asked, and
 * then turned clockwise by the rotation (0, 90, 180 or 270 degrees); a quarter turn swaps the
 * width and height. The colour conversions use BT.601 video-range coefficients.
 */
public class AnuraYUVUtil {
    /**
     * Reused across frames of the same size; the bytes returned by preHandleYUV420 stay valid
     * until the next call.
     */
    private byte[] i420;

    public AnuraYUVUtil() {
    }

    public void close() {
        i420 = null;
    }

    /**
     * @return the image as packed I420 bytes, mirrored, then rotated clockwise by rotation degrees.
     */
    public byte[] preHandleYUV420(Image image, boolean mirror, int rotation) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        // Chroma planes round up for odd sizes; 641x481 gives 308,321 Y bytes plus 2 x 321 x 241 =
        // 154,722 chroma, 463,043 in all.
        final int size = w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2);
        // Frames of the same size share the array, so a caller must copy the bytes before the next
        // call to keep them.
        if (i420 == null || i420.length != size) {
            i420 = new byte[size];
        }
        final Image.Plane[] planes = image.getPlanes();
        int offset = 0;
        for (int i = 0; i < 3; i++) {
            // Planes 0, 1 and 2 are Y, U and V; the chroma planes are half size, rounded up.
            final int pw = i == 0 ? w : (w + 1) / 2;
            final int ph = i == 0 ? h : (h + 1) / 2;
            transformPlane(planes[i].getBuffer(), planes[i].getRowStride(), planes[i].getPixelStride(),
                pw, ph, i420, offset, mirror, rotation);
            // A plane's packed size is the same turned or not, so the offsets do not depend on
            // rotation.
            offset += pw * ph;
        }
        return i420;
    }

    /**
     * Copies one plane of pw x ph samples from plane (rowStride bytes from row to row, pixelStride
     * bytes from sample to sample, starting at index 0) into dst at offset, packed, mirrored and
     * rotated clockwise.
     */
    private static void transformPlane(ByteBuffer plane, int rowStride, int pixelStride, int pw, int ph,
                                       byte[] dst, int offset, boolean mirror, int rotation) {
        // Any rotation other than 90, 180 or 270 is treated as 0.
        final boolean quarterTurn = rotation == 90 || rotation == 270;
        final int dw = quarterTurn ? ph : pw;
        final int dh = quarterTurn ? pw : ph;
        // A duplicate moves its own position, leaving the image buffer's position as it was.
        final ByteBuffer src = plane.duplicate();
        final byte[] row = new byte[rowStride];
        for (int y = 0; y < ph; y++) {
            // The last row of a plane may be shorter than the row stride.
            final int rowStart = y * rowStride;
            final int length = Math.min(rowStride, src.limit() - rowStart);
            src.position(rowStart);
            src.get(row, 0, length);
            for (int x = 0; x < pw; x++) {
                // Mirroring is applied before the turn.
                final int mx = mirror ? pw - 1 - x : x;
                final int dx;
                final int dy;
                switch (rotation) {
                    case 90:
                        // Clockwise: in a 4x2 plane the top-left sample (x 0, y 0) lands at dx 1,
                        // dy 0, the top-right of the 2x4 result.
                        dx = ph - 1 - y;
                        dy = mx;
                        break;
                    case 180:
                        dx = pw - 1 - mx;
                        dy = ph - 1 - y;
                        break;
                    case 270:
                        dx = y;
                        dy = pw - 1 - mx;
                        break;
                    default:
                        dx = mx;
                        dy = y;
                        break;
                }
                // A pixel stride of 2, as in interleaved chroma, takes every other byte of the
                // row.
                dst[offset + dy * dw + dx] = row[x * pixelStride];
            }
        }
    }

    /**
     * Converts packed I420 of w x h (after the rotation) into RGBA bytes, 4 per pixel.
     */
    public static void yuv420ToRGBA(byte[] i420, byte[] out, int w, int h, boolean mirror, int rotation) {
        toRGB(i420, out, w, h, mirror, rotation, 0, 2);
    }

    /**
     * Converts packed I420 of w x h (after the rotation) into BGRA bytes, 4 per pixel.
     */
    public static void yuv420ToBGRA(byte[] i420, byte[] out, int w, int h, boolean mirror, int rotation) {
        toRGB(i420, out, w, h, mirror, rotation, 2, 0);
    }

    /**
     * Converts a decoder's YUV 4:2:0 image into RGBA bytes in out, 4 per pixel.
     */
    public void yuv420pToRGBA(Image image, ByteBuffer out, boolean mirror, int rotation) {
        fromImage(image, out, mirror, rotation, 0, 2);
    }

    /**
     * Converts a decoder's YUV 4:2:0 image into BGRA bytes in out, 4 per pixel.
     */
    public void yuv420pToBGRA(Image image, ByteBuffer out, boolean mirror, int rotation) {
        fromImage(image, out, mirror, rotation, 2, 0);
    }

    private void fromImage(Image image, ByteBuffer out, boolean mirror, int rotation, int red, int blue) {
        final boolean quarterTurn = rotation == 90 || rotation == 270;
        final int w = quarterTurn ? image.getHeight() : image.getWidth();
        final int h = quarterTurn ? image.getWidth() : image.getHeight();
        // out must be backed by an array, as array() throws for a direct buffer; w and h are the
        // turned size.
        convert(preHandleYUV420(image, mirror, rotation), out.array(), w, h, red, blue);
    }

    private static void toRGB(byte[] i420, byte[] out, int w, int h, boolean mirror, int rotation, int red, int blue) {
        // Neither mirror nor turn: converted in place, without a copy.
        if (!mirror && rotation == 0) {
            convert(i420, out, w, h, red, blue);
            return;
        }
        // w and h are the turned size; the source is h x w for a quarter turn.
        final boolean quarterTurn = rotation == 90 || rotation == 270;
        final int sw = quarterTurn ? h : w;
        final int sh = quarterTurn ? w : h;
        // A new buffer each call; it has the source's length, as turning keeps each plane's size.
        final byte[] turned = new byte[i420.length];
        int offset = 0;
        for (int i = 0; i < 3; i++) {
            final int pw = i == 0 ? sw : (sw + 1) / 2;
            final int ph = i == 0 ? sh : (sh + 1) / 2;
            // A packed plane has row stride pw and pixel stride 1; the slice starts index 0 at the
            // plane.
            transformPlane(ByteBuffer.wrap(i420, offset, pw * ph).slice(), pw, 1, pw, ph, turned, offset, mirror, rotation);
            offset += pw * ph;
        }
        convert(turned, out, w, h, red, blue);
    }

    /**
     * BT.601 video range: R = 1.164 (Y - 16) + 1.596 (V - 128), G = 1.164 (Y - 16) - 0.813 (V - 128)
     * - 0.391 (U - 128), B = 1.164 (Y - 16) + 2.018 (U - 128), in 8-bit fixed point. red and blue
     * are the byte positions of those channels in each 4-byte pixel.
     */
    private static void convert(byte[] i420, byte[] out, int w, int h, int red, int blue) {
        final int cw = (w + 1) / 2;
        final int uOffset = w * h;
        final int vOffset = uOffset + cw * ((h + 1) / 2);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // 298, 409, 100, 208 and 516 are the coefficients times 256; +128 rounds before >>
                // 8. Y 235 with U and V 128 gives (298 x 219 + 128) >> 8 = 255.
                final int c = 298 * ((i420[y * w + x] & 0xff) - 16);
                // One U and one V sample serve each 2x2 block of pixels.
                final int chroma = (y / 2) * cw + x / 2;
                final int u = (i420[uOffset + chroma] & 0xff) - 128;
                final int v = (i420[vOffset + chroma] & 0xff) - 128;
                final int o = 4 * (y * w + x);
                out[o + red] = clamp((c + 409 * v + 128) >> 8);
                out[o + 1] = clamp((c - 100 * u - 208 * v + 128) >> 8);
                out[o + blue] = clamp((c + 516 * u + 128) >> 8);
                out[o + 3] = (byte) 0xff;
            }
        }
    }

    private static byte clamp(int value) {
        // Out-of-range sums are clamped to 0..255 before the byte cast, so they cannot wrap.
        return (byte) Math.max(0, Math.min(255, value));
    }
}
