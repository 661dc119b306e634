/*
 * Stands in for a camera adapter without driving camera hardware. Control calls do nothing,
 * readings return fixed values, and each call that returns AnuraError reports Core.OK. The only
 * state is an ImageReader for YUV_420_888 frames: open creates it at the requested size,
 * getCurrentImage reads from it and close releases it. The listener passed to open is not kept.
 */
package ai.dordevik.anurasdk.output.camera

import ai.dordevik.anurasdk.camera.CameraAdapter
import ai.dordevik.anurasdk.camera.CameraAdapterEnhancement
import ai.dordevik.anurasdk.camera.CameraAdapterListener
import ai.dordevik.anurasdk.camera.OnYuvAvailableListener
import ai.dordevik.anurasdk.config.CameraConfiguration
import ai.dordevik.anurasdk.core.VideoFormat
import ai.dordevik.anurasdk.error.AnuraError
import ai.dordevik.anurasdk.error.AnuraError.Core

import android.graphics.ImageFormat
import android.hardware.camera2.params.RggbChannelVector
import android.media.Image
import android.media.ImageReader
import android.util.Range

internal class MockCameraAdapter(private val cameraConfiguration: CameraConfiguration) : CameraAdapter {

    /**
     * Assigned only in open; close releases it but keeps the reference.
     */
    private lateinit var mockImageReader: ImageReader

    override fun setOnYuvAvailableListener(listener: OnYuvAvailableListener?) = Unit

    override fun adjustCameraRotate(cameraDisplayOrientation: Int) = Unit

    override fun adjustCameraFlip(newCameraFlipValue: Int) = Unit

    override fun lockExposure(lock: Boolean): AnuraError = Core.OK

    override fun lockFocus(lock: Boolean): AnuraError = Core.OK

    override fun setColorCorrectionGains(r: Float, ggEven: Float, ggOdd: Float, b: Float): AnuraError = Core.OK

    override fun lockWhiteBalance(lock: Boolean): AnuraError = Core.OK

    /**
     * Fixed reading; setISOAndExposureDuration and resetISOAndExposureDuration never change it.
     */
    override fun getExposureDuration(): Long = 19888402

    override fun setISOAndExposureDuration(iso: Int, exposureTime: Long): AnuraError = Core.OK

    override fun getISO(): Int = 200

    override fun setAECompensation(progress: Int): AnuraError = Core.OK

    override fun getAECompensation(): Int = 0

    /**
     * Fails with UninitializedPropertyAccessException if open has not run yet. Returns null when
     * no frame is queued.
     */
    override fun getCurrentImage(): Image? {
        return mockImageReader.acquireLatestImage()
    }

    override fun resetISOAndExposureDuration(): AnuraError = Core.OK

    override fun getISORange(): Range<Int> = Range(50, 3000)

    override fun getConfiguration(): CameraConfiguration {
        return cameraConfiguration
    }

    /**
     * Unit gains on all four channels, whatever setColorCorrectionGains received.
     */
    override fun getRGBGains(): RggbChannelVector = RggbChannelVector(1.0f, 1.0f, 1.0f, 1.0f)

    override fun open(format: VideoFormat,
            listener: CameraAdapterListener?): AnuraError {
        // Closing the previous reader first means a repeated open does not leave the old reader's
        // buffers held.
        if (::mockImageReader.isInitialized) mockImageReader.close()
        // The last argument, 2, caps how many images can be acquired from this reader at once;
        // each image from getCurrentImage counts until the caller closes it.
        mockImageReader = ImageReader.newInstance(
                format.width,
                format.height,
                ImageFormat.YUV_420_888,
                2)
        return Core.OK
    }

    /**
     * No stream exists, so stop and start report Core.OK in any state, even before open.
     */
    override fun stop(): AnuraError {
        return Core.OK
    }

    override fun start(): AnuraError {
        return Core.OK
    }

    override fun close(): AnuraError {
        // The guard lets close run before any open without throwing.
        if (::mockImageReader.isInitialized) mockImageReader.close()
        return Core.OK
    }

    override fun setEnhancementInterface(enhancementInterface: CameraAdapterEnhancement) = Unit
}
