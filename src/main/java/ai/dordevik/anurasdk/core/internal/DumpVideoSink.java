/*
 * A sink that discards video: it returns each received frame to the core for recycling right away
 * and supplies no configuration, returning null.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.config.Configuration;
import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.VideoFormat;

public class DumpVideoSink extends VideoSinkImpl {
  public DumpVideoSink(String name, Core core, VideoFormat videoFormat) {
    super(name, core, videoFormat);
  }

  @Override
  public void onFrameReceived(AnuraVideoFrame frame) {
    core.recycleFrame(frame);
  }

  @Override
  public Configuration getConfiguration() {
    return null;
  }
}
