/*
 * Holds the face-tracker overlay state and leaves the drawing itself to subclasses. That state is
 * the target box, the camera image size, the measurement progress and duration, and two visibility
 * flags. The public setters that change what is shown (target box, progress, mask and progress
 * visibility) call postInvalidate, so the next onDraw reads the new state and calls drawMask and
 * drawMeasurementProgress according to the flags. The configuration, colour and histogram hooks
 * are empty here, so they only take effect in subclasses that override them. The listener is held
 * until destroy clears it.
 */
package ai.dordevik.anurasdk.views

import ai.dordevik.anurasdk.utils.ImageUtils.FaceTargetBox
import ai.dordevik.anurasdk.views.utils.MeasurementUIConfiguration
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * This view draws the face tracker mask and the measurement progress.
 */
abstract class AbstractTrackerView @JvmOverloads constructor(context: Context,
                                                             attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    /**
     * Stays 0 until setImageDimension supplies the camera image size.
     */
    @JvmField
    protected var imageHeight = 0f
    @JvmField
    protected var imageWidth = 0f
    @JvmField
    protected var listener: TrackerViewListener? = null
    @JvmField
    protected var measurementDurationSecs = 0.0
    @JvmField
    protected var progressPercent = 0.0
    @JvmField
    protected var showMask = false
    @JvmField
    protected var showMeasurementProgress = false
    /**
     * Replaced as a whole by setFaceTargetBox and never null, so subclasses can read it in
     * drawMask without a check.
     */
    private var targetBox: FaceTargetBox = FaceTargetBox()

    /**
     * This public accessor passes straight to the subclass's measurementUIConfig.
     */
    fun getMeasurementUIConfiguration(): MeasurementUIConfiguration {
        return measurementUIConfig
    }

    /**
     * Supplied by each subclass and returned unchanged by the public getter above.
     */
    protected abstract var measurementUIConfig: MeasurementUIConfiguration

    /**
     * The base class does not store the configuration, so a subclass that needs it must override
     * this method.
     */
    open fun setMeasurementUIConfiguration(measurementUIConfiguration: MeasurementUIConfiguration) {}

    open fun showHistograms(show: Boolean) {}


    open fun setTrackerColor(trackerColor: Paint) {}

    open fun setHistogramColor(histogramColor: Paint) {}

    open fun flipTrackerColor(swapColor: Boolean) {}

    open fun flipHistoColor(swapColor: Boolean) {}

    open fun setTrackerColor(trackerColor: Int) {}

    open fun setHistogramColor(histogramColor: Int) {}

    open fun setHistograms(histograms: FloatArray, regionCenters: FloatArray) {}

    protected abstract fun setup()

    protected fun getShowMask(): Boolean {
        return showMask
    }

    protected fun getProgressPercent(): Double {
        return progressPercent
    }

    protected fun getTargetBox(): FaceTargetBox {
        return targetBox
    }

    protected fun getMeasurementDurationSecs(): Double {
        return measurementDurationSecs
    }

    protected fun getShowMeasurementProgress(): Boolean {
        return showMeasurementProgress
    }

    protected fun setShowMask(showMask: Boolean) {
        this.showMask = showMask
    }

    protected  fun setProgressPercent(progressPercent: Double) {
        this.progressPercent = progressPercent
    }

    protected fun setTargetBox(targetBox: FaceTargetBox) {
        this.targetBox = targetBox
    }

    protected  fun setMeasurementDurationSecs(measurementDurationSecs: Double) {
        this.measurementDurationSecs = measurementDurationSecs
    }

    protected  fun setShowMeasurementProgress(showMeasurementProgress: Boolean) {
        this.showMeasurementProgress = showMeasurementProgress
    }

    protected  fun getImageWidth(): Float {
        return imageWidth
    }

    protected  fun getImageHeight(): Float {
        return imageHeight
    }

    protected  fun setImageWidth(imageWidth: Float) {
        this.imageWidth = imageWidth
    }

    protected  fun setImageHeight(imageHeight: Float) {
        this.imageHeight = imageHeight
    }

    /**
     * Runs after any postInvalidate from the setters below. The mask is drawn first, so the
     * progress is painted on top of it when both flags are set.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (showMask) {
            drawMask(canvas)
        }
        if (showMeasurementProgress) {
            drawMeasurementProgress(canvas)
        }
    }

    protected abstract fun drawMask(canvas: Canvas)
    protected abstract fun drawMeasurementProgress(canvas: Canvas)

    /**
     * Subclasses that override this should call super so the listener is still released.
     */
    open fun destroy() {
        listener = null
    }

    fun setListener(listener: TrackerViewListener) {
        this.listener = listener
    }

    fun setFaceTargetBox(targetBox: FaceTargetBox) {
        this.targetBox = targetBox
        // postInvalidate is used because updates may come from a non-UI thread; it schedules a
        // redraw with the new box.
        postInvalidate()
    }

    /**
     * Only stores the sizes and does not request a redraw, so they take effect at the next
     * invalidation.
     */
    fun setImageDimension(imageWidth: Float, imageHeight: Float) {
        this.imageWidth = imageWidth
        this.imageHeight = imageHeight
    }

    fun setMeasurementDuration(measurementDuration: Double) {
        measurementDurationSecs = measurementDuration
    }

    fun setMeasurementProgress(measurementProgress: Float) {
        // The value is capped at 100 but has no lower bound: 120f becomes 100.0, while -5f stays
        // -5.0.
        progressPercent = min(measurementProgress.toDouble(), 100.0)
        postInvalidate()
    }

    fun showMask(showMask: Boolean) {
        setShowMask(showMask)
        postInvalidate()
    }

    fun showMeasurementProgress(showMeasurementProgress: Boolean) {
        this.setShowMeasurementProgress(showMeasurementProgress)
        postInvalidate()
    }


    interface TrackerViewListener {
        fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)
    }

    companion object {
        private const val TAG = "AbstractTrackerView"
    }
}
