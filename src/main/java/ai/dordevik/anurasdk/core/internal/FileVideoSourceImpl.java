/*
 * Decodes the video track of a media file with an asynchronous MediaCodec and feeds each decoded
 * picture into the core as a video frame. The constructor points a MediaExtractor at a URI, and
 * setFileSource can repoint it at a path or an asset descriptor. sessionStarted selects the first
 * video track and configures and starts a decoder whose callbacks run on the core's file-source
 * handler. Input callbacks copy samples from the extractor. Output callbacks pace delivery to 30
 * frames per second, convert the image to RGBA or BGRA, fill an empty frame from the core and post
 * it to listeners. sessionStopped releases the decoder so the next session builds a new one, and
 * close releases the remaining resources.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.config.Configuration;
import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.FileVideoSource;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.utils.AnuLogUtil;
import ai.dordevik.anurasdk.utils.AnuraYUVUtil;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@Deprecated(since = "2.4.0")
public class FileVideoSourceImpl extends VideoSourceImpl implements FileVideoSource {

  private static final String TAG = FileVideoSourceImpl.class.getSimpleName();

  /**
   * Written into the track format before configuring and used as the pacing rate, whatever rate
   * the file reports.
   */
  private final int FRAME_RATE = 30;
  /**
   * Counts output buffers and is not reset by sessionStopped; startMs records when the first one
   * arrived.
   */
  private int frameCount;
  private long startMs;

  private FileInputStream fis;
  private MediaCodec videoCodec;
  MediaExtractor videoExtractor;
  MediaFormat mediaFormat;
  private MediaCodecInfo codecInfo;
  private ByteBuffer pixelData;
  private AnuraYUVUtil yuvConverter;
  private Handler codecHandler;
  /**
   * close() closes fis only when this flag and fis are both set.
   */
  private boolean needClose;

  public FileVideoSourceImpl(String name, Core core, VideoFormat videoFormat, Uri videoUri) {
    super(name, core, videoFormat);
    codecHandler = core.getFileVideoSourceHandler();
    needClose = false;
    initExtractor(videoUri);
  }

  private MediaFormat getMediaFormat() {
    AnuLogUtil.d(TAG, "Video format: " + mediaFormat.toString());
    return mediaFormat;
  }

  private void initExtractor(Uri videoUri) {
    videoExtractor = new MediaExtractor();
    Context context = core.getContext();
    try {
      // Set before setDataSource, so it is true even when that call throws.
      needClose = true;
      videoExtractor.setDataSource(context, videoUri, null);
    } catch (Exception ex) {
      AnuLogUtil.e(TAG, "videoUri: " + videoUri + " can not access");
    }
  }

  private AnuraError openCodec() {
    try {
      // mediaFormat is the track format stored by selectVideoTrack, which therefore has to run
      // first.
      mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
      String mime = mediaFormat.getString(MediaFormat.KEY_MIME);

      videoCodec = MediaCodec.createDecoderByType(mime);
      // No surface is given, so output is read back as Image objects and released without
      // rendering.
      videoCodec.configure(mediaFormat, null /* surface */, null /* crypto */, 0);

      videoCodec.setCallback(
          new MediaCodec.Callback() {

            @Override
            public void onInputBufferAvailable(
                MediaCodec codec, int inputBufferId) {
              try {
                ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferId);
                int sampleSize = videoExtractor.readSampleData(inputBuffer, 0);
                long presentationTimeUs = videoExtractor.getSampleTime();

                // Once the extractor runs out, readSampleData returns -1 and the buffer is neither
                // queued nor flagged as end of stream, and the extractor is not advanced.
                if (sampleSize != -1 && presentationTimeUs != -1) {
                  codec.queueInputBuffer(
                      inputBufferId, 0, sampleSize, presentationTimeUs, videoExtractor.getSampleFlags());
                  videoExtractor.advance();
                }
              } catch (Exception e) {
                e.printStackTrace();
                AnuLogUtil.w(TAG, "onInputBufferAvailable Exception:" + e.getMessage());
              }
            }

            @Override
            public void onOutputBufferAvailable(
                MediaCodec codec, int outputBufferId, MediaCodec.BufferInfo bufferInfo) {

              // Pacing sleeps on the codec handler thread before the image is fetched, which holds
              // back every later callback on that handler.
              sleepThreadToMaintainFrameRate();
              try {
                Image image = codec.getOutputImage(outputBufferId);
                processVideoFrame(image, bufferInfo);
                codec.releaseOutputBuffer(outputBufferId, false /* render */);
              } catch (Exception e) {
                e.printStackTrace();
                AnuLogUtil.w(TAG, "onOutputBufferAvailable Exception:" + e.getMessage());
              }
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
              AnuLogUtil.e(TAG, "onError " + e.getMessage());
            }

            @Override
            public void onOutputFormatChanged(
                MediaCodec codec, MediaFormat format) {}
          },
          codecHandler);
      videoCodec.start();
    } catch (IOException ex) {
      // A decoder created before the IOException is released and nulled so sessionStopped and
      // close skip it.
      if (videoCodec != null) {
        videoCodec.release();
        videoCodec = null;
      }

      AnuLogUtil.d(TAG, "Can not initialize video codec: " + ex.getMessage());
      return AnuraError.Core.ERROR;
    }

    return AnuraError.Core.OK;
  }

  /**
   * Scans the codec list in order and returns the first decoder that lists the mime type, compared
   * case-insensitively, or null when none does.
   */
  private MediaCodecInfo selectCodec(String mime) {
    int numCodecs = MediaCodecList.getCodecCount();
    for (int i = 0; i < numCodecs; i++) {
      MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

      if (codecInfo.isEncoder()) {
        continue;
      }

      String[] types = codecInfo.getSupportedTypes();
      for (int j = 0; j < types.length; j++) {
        if (types[j].equalsIgnoreCase(mime)) {
          AnuLogUtil.d(TAG, "Found codec info: " + codecInfo.getName());
          return codecInfo;
        }
      }
    }
    return null;
  }

  /**
   * Picks the first track whose mime starts with "video". When none matches, mediaFormat is left
   * holding the last track examined and ERROR is returned.
   */
  private AnuraError selectVideoTrack() {
    int trackNum = videoExtractor.getTrackCount();
    for (int index = 0; index < trackNum; ++index) {
      mediaFormat = videoExtractor.getTrackFormat(index);

      String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
      if (mime.startsWith("video")) {
        videoExtractor.selectTrack(index);
        return AnuraError.Core.OK;
      }
    }

    return AnuraError.Core.ERROR;
  }

  /**
   * Frame n is due n*1000/30 ms after the first. For frame 3 that is 100 ms; if 70 ms have passed,
   * the thread sleeps 30 ms. The first frame itself waits 33 ms, since 1000/30 truncates to 33.
   */
  private void sleepThreadToMaintainFrameRate() {
    frameCount++;

    if (frameCount == 1) {
      startMs = System.currentTimeMillis();
    }

    long now = System.currentTimeMillis();
    long should = frameCount * 1000L / FRAME_RATE;

    long netTime = should - (now - startMs);
    if (netTime > 0) {
      try {
        Thread.sleep(netTime);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void close() throws IOException {
    if (needClose && fis != null) {
      fis.close();
    }
    if (videoCodec != null) videoCodec.release();
    videoExtractor.release();
    super.close();
  }

  @Override
  protected boolean isFormatSupported(VideoFormat videoFormat) {
    // Requires a decoder for the configured codec's mime that supports the configured width,
    // height and frequency; only then does the base check run.
    codecInfo = selectCodec(format.getCodecFormat().getMimeType());
    if (codecInfo == null) {
      AnuLogUtil.e(TAG, "There is no compatible codec for: " + format.getCodecFormat().getMimeType());
      return false;
    }

    MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(format.getCodecFormat().getMimeType());
    if (codecCapabilities == null) {
      AnuLogUtil.e(TAG, "There is no compatible codec capability for: " + format.getCodecFormat().getMimeType());
      return false;
    }

    MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
    if (videoCapabilities == null) {
      AnuLogUtil.e(TAG, "There is no compatible video capability for: " + format.getCodecFormat().getMimeType());
      return false;
    }

    if(!videoCapabilities.areSizeAndRateSupported(format.getWidth(), format.getHeight(), format.getFrequency())){
      AnuLogUtil.e(TAG, "There is no compatible video capability for: " + format.getCodecFormat().getMimeType());
      return false;
    }

    return super.isFormatSupported(videoFormat);
  }

  void processVideoFrame(Image image, MediaCodec.BufferInfo bufferInfo) {
    // Logs every 90th frame, about once every three seconds at 30 fps.
    if (frameCount % 90 == 0) {
      AnuLogUtil.d(
          TAG,
          "processVideoFrame Image width: "
              + image.getWidth()
              + " height: "
              + image.getHeight()
              + " Data size in buffer: "
              + bufferInfo.size);
    }

    // Allocated once from the first image at 4 bytes per pixel, so 640x480 gives 1,228,800 bytes;
    // later images reuse it.
    if (pixelData == null) {
      int width = image.getWidth();
      int height = image.getHeight();
      int size = width * height;
      pixelData = ByteBuffer.allocate(size * 4);
    }
    VideoFormat.ColorFormat colorFormat = format.getColorFormat();
    if(colorFormat == VideoFormat.ColorFormat.BGRA){
      yuvConverter.yuv420pToBGRA(image, pixelData, false, 0);
    } else {
      yuvConverter.yuv420pToRGBA(image, pixelData, false, 0);
    }


    // The format's size is set to the converted buffer length before a frame is requested with it.
    format.setSize(pixelData.array().length);
    final AnuraVideoFrame frame = core.requestEmptyFrame(format);
    // When the core has no empty frame, unused frames are flushed and this decoded image is
    // dropped.
    if(frame == null){
      core.flushUnusedFrames();
      return;
    }

    frame.setPixelData(pixelData);
    // Presentation time is converted from microseconds to nanoseconds, so 33,333 becomes
    // 33,333,000.
    frame.setTimestamp(bufferInfo.presentationTimeUs * 1000);

    final var videoFormat = frame.getVideoFormat();
    videoFormat.setWidth(image.getWidth());
    videoFormat.setHeight(image.getHeight());

    // ISO is fixed at 100 for decoded file frames
    frame.setISO(100);

    // notify listeners on the handler thread
    handler.post(
        () -> {
          // The frame is released in the posted task only after listeners have been notified.
          this.notifyFrameAvailable(frame);
          frame.release();
        });
  }

  // Event handler functions
  @Override
  public void sessionStarted(String invokerInfo) {
    // A failure at either step returns before super.sessionStarted, so the base session start
    // never runs.
    if (selectVideoTrack() != AnuraError.Core.OK) {
      AnuLogUtil.e(TAG, "There is no video track in file.");
      return;
    }

    if (openCodec() != AnuraError.Core.OK) {
      AnuLogUtil.e(TAG, "Can not open codec for file.");
      return;
    }
    // The converter exists only from here on; processVideoFrame depends on it.
    yuvConverter = new AnuraYUVUtil();
    super.sessionStarted(invokerInfo);
  }

  @Override
  public void sessionStopped(String invokerInfo, boolean forced) {
    // The next sessionStarted opens a new codec, so the stopped one is released here.
    if (videoCodec != null) {
      // The decoder is stopped before it is released, and the field is nulled so close does not
      // release it again.
      videoCodec.stop();
      videoCodec.release();
      videoCodec = null;
    }
    super.sessionStopped(invokerInfo, forced);
  }

  @Override
  public AnuraError setFileSource(String videoPath) {
    try {
      // This replaces the extractor's source; the next sessionStarted selects its track from the
      // new source.
      videoExtractor.setDataSource(videoPath);
    } catch (IOException e) {
      AnuLogUtil.e(TAG, "File: " + videoPath + " can not access");
      return AnuraError.Core.ERROR;
    }

    return AnuraError.Core.OK;
  }

  @Override
  public AnuraError setFileSource(AssetFileDescriptor assetFD) {
    try {
      // The stream is kept so close() can close it; the extractor reads only the descriptor's
      // range of the file.
      fis = assetFD.createInputStream();
      videoExtractor.setDataSource(assetFD);
    } catch (IOException e) {
      // fis is still null in this message when createInputStream is what failed.
      AnuLogUtil.e(TAG, "File: " + fis + " can not access");
      return AnuraError.Core.ERROR;
    }

    return AnuraError.Core.OK;
  }

  @Override
  public Configuration getConfiguration() {
    return null;
  }
}
