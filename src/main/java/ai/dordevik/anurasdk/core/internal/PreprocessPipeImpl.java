/*
 * Pipeline stage that converts each infrared frame's OpenCV image in place from RGBA to RGB and
 * then hands the frame on through the base pipe; other frames pass through unchanged. It exposes
 * no configuration, and close also frees a held OpenCV matrix if one is set.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.config.Configuration;
import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.error.AnuraError;

import java.io.IOException;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class PreprocessPipeImpl extends VideoPipeImpl
{
    private Mat cvImage;

    public PreprocessPipeImpl(String name, Core core, VideoFormat format)
    {
        super(name, core, format);
    }

    /**
     * Works in place and returns the same Mat. OpenCV flip code 1 mirrors left to right, 0 flips
     * top to bottom, and -1 does both. At 0 or 360 degrees only front images are mirrored. At 90
     * the image is transposed, and back images are also mirrored. At 180, front images flip
     * vertically and back images flip both ways. Any other angle, such as 270, is transposed, then
     * flipped vertically for back images and both ways for front images.
     */
    private Mat mirrorAndRotate(int cameraRotation, boolean cameraFacingFront, Mat cvImage)
    {
        if (cameraRotation == 0 || cameraRotation == 360)
        {
            if (cameraFacingFront)
            {
                org.opencv.core.Core.flip(cvImage, cvImage, 1);
            }
        }
        else if (cameraRotation == 90)
        {
            org.opencv.core.Core.transpose(cvImage, cvImage);
            if (!cameraFacingFront)
            {
                org.opencv.core.Core.flip(cvImage, cvImage, 1);
            }
        }
        else if (cameraRotation == 180)
        {
            org.opencv.core.Core.flip(cvImage, cvImage, cameraFacingFront ? 0 : -1);
        }
        else
        {
            org.opencv.core.Core.transpose(cvImage, cvImage);
            org.opencv.core.Core.flip(cvImage, cvImage, !cameraFacingFront ? 0 : -1);
        }
        return cvImage;
    }

    private AnuraError process(AnuraVideoFrame frame)
    {
        // The retain and release pair holds the frame while its image is changed; OK is returned
        // in every case.
        frame.retain();

        {
            Mat cvImage = frame.getCvImage();

            if (getFormat().getColorFormat() == VideoFormat.ColorFormat.INFRARED) {
                Imgproc.cvtColor(cvImage, cvImage, Imgproc.COLOR_RGBA2RGB);
            }
        }

        frame.release();
        return AnuraError.Core.OK;
    }

    @Override
    public void close() throws IOException
    {
        super.close();
        if (cvImage != null)
        {
            cvImage.release();
            cvImage = null;
        }
    }

    @Override
    public void onFrameReceived(AnuraVideoFrame frame)
    {
        // Runs before the base call, so downstream stages receive the converted image.
        process(frame);
        super.onFrameReceived(frame);
    }

    @Override
    public Configuration getConfiguration()
    {
        return null;
    }
}
