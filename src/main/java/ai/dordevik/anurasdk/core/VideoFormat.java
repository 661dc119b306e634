package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.utils.AnuLogUtil;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;

/**
 * The `VideoFormat` class is used to represent a video format: codec, color format, source YUV format,
 * frequency, height and width.
 *
 * <pre>{@code
 * VideoFormat videoFormat = new VideoFormat(VideoFormat.VideoCodec.MP4, VideoFormat.ColorFormat.RGBA, frequency, previewHeight, previewWidth);
 * }</pre>
 */
public final class VideoFormat {

    private static final String TAG = VideoFormat.class.getSimpleName();

    /**
     * Color Format for the Video Format
     */
    public enum ColorFormat {
        /** Blue Green Red */
        BGR,
        /** Red Green Blue */
        RGB,
        /** Red Green Blue Alpha */
        RGBA,
        /** Blue Green Red Alpha */
        BGRA,
        /** Infrared */
        INFRARED,
        /** Blue Green Red with infrared */
        BGR_INFRARED,
        /** YUV 4:4:4 */
        YUV_444,
        /** YUV 4:2:2 */
        YUV_422,
        /** YUV 4:2:0 */
        YUV_420,
    }

    /**
      * Y U V, Y V U
      */
    public enum YUVFormat {
        /** Y U V */
        YUV,
        /** Y V U */
        YVU
    }

    /**
     * Video Codecs available to use
     */
    public enum VideoCodec {
        /** uncompressed */
        RAW("video/raw"),
        /** video/ mp4v-es */
        MP4("video/mp4v-es"),
        /** video/ 3gpp */
        H263("video/3gpp"),
        /** video/ avc */
        H264("video/avc"),
        /** video/ av01 */
        AV1("video/av01"),
        /** video/ x-vnd.on2.vp8 */
        VP8("video/x-vnd.on2.vp8"),
        /** video/ x-vnd.on2.vp9 */
        VP9("video/x-vnd.on2.vp9");

        private final String mimeType;

        VideoCodec(String mimeType) {
            this.mimeType = mimeType;
        }

        /**
         * Gets the associated mime type.
         *
         * @return Get mime type of video codec
         */
        public String getMimeType() {
            return mimeType;
        }
    }


    private int iFrameInterval;
    private int bitRate;
    private int height;
    private int width;
    private int size;
    private int frequency;


    private VideoCodec codecFormat;
    private ColorFormat colorFormat;
    private YUVFormat srcYUVFormat;

    /**
     * @param colorFormat   Color format
     * @param frequency     Fps
     * @param height        Height
     * @param width         Width
     */
    public VideoFormat(ColorFormat colorFormat, int frequency, int height, int width) {
        // This constructor always produces a RAW codec with the YUV source order, built through
        // the five-argument constructor.
        this(VideoCodec.RAW, colorFormat, frequency, height, width);
    }

    /**
     * Get image format from color format
     * @param colorFormat Color format
     * @return Image format
     */
    public static int convertToImageFormat(ColorFormat colorFormat) {
        // A null color format makes this switch throw NullPointerException before any case is
        // reached.
        switch (colorFormat) {
            case YUV_422:
                return ImageFormat.YUV_422_888;
            case YUV_444:
                return ImageFormat.YUV_444_888;
            case RGB:
                return ImageFormat.FLEX_RGB_888;
            case RGBA:
                return ImageFormat.FLEX_RGBA_8888;
            // BGRA falls through on purpose: it logs a warning and then returns YUV_420_888 like
            // BGR. Formats with no case of their own (INFRARED, BGR_INFRARED, YUV_420) return
            // YUV_420_888 without a warning.
            case BGRA:
                AnuLogUtil.w(TAG, "BGRA is not supported in image format");
            case BGR:
            default:
                return ImageFormat.YUV_420_888;
        }
    }

    /**
     * The copy goes through the six-argument constructor and then sets size, bit rate and I-frame
     * interval, since that constructor leaves those three at zero. A field added later must be
     * copied here too, or clones will lose it.
     */
    @Override
    public Object clone() {
        VideoFormat copy = new VideoFormat(this.codecFormat, this.colorFormat, this.srcYUVFormat, this.frequency, this.height, this.width);
        copy.setSize(getSize());
        copy.setBitRate(getBitRate());
        copy.setIFrameInterval(getIFrameInterval());
        return copy;
    }

    /**
     * Only codec, color format, source YUV format and frequency are compared. Two formats that
     * differ only in width, height, size, bit rate or I-frame interval are equal, for example RGB
     * 30 fps at 640x480 and at 1280x720.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing exact classes means a subclass is never equal to a VideoFormat, although the
        // final class already rules out subclasses.
        if (obj == null || VideoFormat.class != obj.getClass()) {
            return false;
        }

        VideoFormat f = (VideoFormat) obj;

        return codecFormat == f.codecFormat &&
                colorFormat == f.colorFormat &&
                srcYUVFormat == f.srcYUVFormat &&
                frequency == f.frequency;
    }

    /**
     * Gets average bits per second.
     *
     * @return Average bits per second.
     */
    public int getBitRate() {
        return bitRate;
    }

    /**
     * Gets the codec format.
     *
     * @return The VideoCodec.
     */
    public VideoCodec getCodecFormat() {
        return codecFormat;
    }

    /**
     * Gets the color format.
     *
     * @return The ColorFormat.
     */
    public ColorFormat getColorFormat() {
        return colorFormat;
    }

    /**
     * Gets the frequency.
     *
     * @return Frequency (fps).
     */
    public int getFrequency() {
        return frequency;
    }

    /**
     * Gets the height.
     *
     * @return Height.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Gets the Iframe interval.
     *
     * @return I frame interval.
     */
    public int getIFrameInterval() {
        return iFrameInterval;
    }

    /**
     * Gets the size.
     *
     * @return Size
     */
    public int getSize() {
        return size;
    }

    /**
     * Gets the SrcYUVFormat.
     *
     * @return Source YUV format.
     */
    public YUVFormat getSrcYUVFormat() {
        return srcYUVFormat;
    }

    /**
     * Gets the width.
     *
     * @return Width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * The hash covers the same four fields as equals, so equal formats always have equal hashes. A
     * null enum field makes this throw, because hashCode is called on each field.
     */
    @Override
    public int hashCode() {
        // Standard 17/31 combination; with the fields in a fixed order, swapping the color format
        // and the codec changes the hash.
        int result = 17;
        result = 31 * result + codecFormat.hashCode();
        result = 31 * result + colorFormat.hashCode();
        result = 31 * result + srcYUVFormat.hashCode();
        result = 31 * result + frequency;
        return result;
    }

    /**
     * Sets the average bits per second.
     *
     * @param bitRate Average bits per second
     */
    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    /**
     * Sets the video codec format.
     *
     * @param codecFormat The VideoCodec.
     */
    public void setCodecFormat(VideoCodec codecFormat) {
        this.codecFormat = codecFormat;
    }

    /**
     * Sets the color format.
     *
     * @param colorFormat The ColorFormat.
     */
    public void setColorFormat(ColorFormat colorFormat) {
        this.colorFormat = colorFormat;
    }

    /**
     * Sets the height.
     *
     * @param height Height.
     */
    public void setHeight(int height) {
        this.height = height;
    }


    /**
     * Sets the I frame interval.
     *
     * @param iInterval I frame interval.
     */
    public void setIFrameInterval(int iInterval) {
        this.iFrameInterval = iInterval;
    }

    /**
     * Sets the size.
     *
     * @param size Size.
     */
    public void setSize(int size) {
        this.size = size;
    }


    /**
     * Sets the source YUV format.
     *
     * @param srcYUVFormat Source YUV format.
     */
    public void setSrcYUVFormat(YUVFormat srcYUVFormat) {
        this.srcYUVFormat = srcYUVFormat;
    }

    /**
     * Sets the width.
     *
     * @param width Width.
     */
    public void setWidth(int width) {
        this.width = width;
    }


    /**
     * Get the MediaCodecInfo color format; the same value is returned for every color format.
     * @param colorFormat Color format
     * @return Converted color format
     */
    public static int convertToMediaCodecInfoColorFormat (ColorFormat colorFormat)  {
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Flexible;
    }

    @Override
    public String toString() {
        return "VideoFormat{" +
                "video codec=" + codecFormat +
                ", color format=" + colorFormat +
                ", srcYUVFormat=" + srcYUVFormat +
                ", width=" + width +
                ", height=" + height +
                ", frequency=" + frequency +
                '}';
    }

    /**
     * Constructor for a RAW video format.
     *
     * @param colorFormat   Color format
     * @param srcYUVFormat  Y U V format
     * @param frequency     Fps
     * @param height        Height
     * @param width         Width
     */
    public VideoFormat(ColorFormat colorFormat, YUVFormat srcYUVFormat, int frequency, int height, int width) {
        // The codec is fixed to RAW; use the six-argument constructor for any other codec.
        this(VideoCodec.RAW, colorFormat, srcYUVFormat, frequency, height, width);
    }

    /**
     * Constructor with the default YUV source format.
     *
     * @param videoCodec    Video codec
     * @param colorFormat   Color format
     * @param frequency     Fps
     * @param height        Height
     * @param width         Width
     */
    public VideoFormat(VideoCodec videoCodec, ColorFormat colorFormat, int frequency, int height, int width) {
        // The source YUV format defaults to YUV rather than YVU.
        this(videoCodec, colorFormat, YUVFormat.YUV, frequency, height, width);
    }

    /**
     * Constructor for VideoFormat.
     *
     * @param videoCodec    Video codec
     * @param colorFormat   Color format
     * @param srcYUVFormat  srcYUVFormat
     * @param frequency     Fps
     * @param height        Height
     * @param width         Width
     */
    public VideoFormat(VideoCodec videoCodec, ColorFormat colorFormat, YUVFormat srcYUVFormat, int frequency, int height, int width) {
        // Width and height are stored but not validated, so zero or negative sizes are accepted.
        // Size, bit rate and I-frame interval start at zero until their setters are called.
        this.srcYUVFormat = srcYUVFormat;
        this.codecFormat = videoCodec;
        this.colorFormat = colorFormat;
        this.frequency = frequency;
        this.height = height;
        this.width = width;
    }
}
