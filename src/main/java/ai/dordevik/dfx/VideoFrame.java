/*
 * Plain mutable holder pairing one OpenCV image with its frame number, nanosecond timestamp and
 * channel layout.
 */
package ai.dordevik.dfx;

import org.opencv.core.Mat;

public class VideoFrame {
	public enum ChannelOrder {
		BGR, RGB, BGRA, RGBA,
		Infrared, Infrared888, BGR_Infrared, RGB_Infrared,
		Gray
	}

	public long number;
	public Mat image;
	public long timestamp_ns;
	public ChannelOrder channelOrder;
}
