package ai.dordevik.anurasdk.camera;

import java.nio.ByteBuffer;

/**
 * Listener to be used to receive camera adapter callback events:
 *  1. camera status can be changed.
 *  2. camera can export video frames.
 *  3. camera can export frame rate.
 */
public interface CameraAdapterListener {

  /**
   * Camera adapter state has changed. you can show some error/UI based on states.
   * @param state camera state from camera adapter.
   */
  void onStateChange(int state);

  /**
   * Videos frame captured
   * @param videoFrame        binary video frame.
   * @param rowStride         video frame stride (heightStride = 1)
   * @param pixelStride       video frame pixel stride, used for plane sampling when format is YUV. bitmap/rgb has no use.
   * @param timeInNanosecond  video frame timestamp in ns
   */
  void onVideoFrameCaptured(ByteBuffer videoFrame, int rowStride, int pixelStride, long timeInNanosecond);

  /**
   * Frame rate change event
   */
  void onFrameRateEvent(float frameRate);

}
