/*
 * Draws a dimmed overlay with a face-shaped hole, plus a progress stroke, a round handle and a
 * countdown that move along the outline. setup() builds the outline in a 480x640 reference frame
 * and sets the paints from measurementUIConfig. onSizeChanged scales and mirrors a copy of that
 * outline and paints the mask bitmap, which happens only when the size changes. On each frame,
 * onDraw blits the mask and draws the progress, depending on the showMask and
 * showMeasurementProgress flags.
 */
package ai.dordevik.anuracream.ui.views

import ai.dordevik.anuracream.utils.AnuraColor
import ai.dordevik.anurasdk.utils.AnuLogUtil
import ai.dordevik.anurasdk.views.AbstractTrackerView
import ai.dordevik.anurasdk.views.utils.MeasurementUIConfiguration
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import kotlin.math.max

/**
 * The constructor overloads all run the init block. That calls setup(), so the paints and the
 * outline exist before the first onSizeChanged or onDraw.
 */
@SuppressLint("ViewConstructor")
class AnuraTrackerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractTrackerView(context, attrs, defStyleAttr) {
    companion object {
        private val logTag = "AnuraTrackerView"
    }

    /**
     * The bitmap is view-sized, ARGB_8888 and null until the first size change; while it is null,
     * drawMask draws nothing.
     */
    private var maskBitmap: Bitmap? = null
    /**
     * The CLEAR transfer mode sets the pixels it covers to transparent, which punches the outline
     * hole through the overlay colour.
     */
    private var clearPaint: Paint? = null
    /**
     * Both are rebuilt from the scaled outline on every progress frame, so pathLength is in view
     * pixels.
     */
    private var pathMeasure: PathMeasure? = null
    private var pathLength: Float = 0f
    private val redPaint = Paint()
    private val activeDashPaint = Paint()
    private val handlePaint = Paint()
    private val timerTextPaint = Paint()
    private val progressPaint = Paint()
    private val inactiveDashPaint = Paint()

    /**
     * Supplies the overlay, timer text and active and inactive outline colours read by setup() and
     * onSizeChanged.
     */
    override var measurementUIConfig = MeasurementUIConfiguration()

    private val trackerPath = Path()
    private val textBounds = Rect()
    /**
     * getPosTan writes the x and y of the handle's centre into this array.
     */
    private var position = FloatArray(2)
    /**
     * Converts dp to pixels; at density 3, the 6 dp strokes below come out at 3 * 6 + 0.05 = 18.05
     * px.
     */
    private val density = resources.displayMetrics.density

    init {
        setup()
    }

    override fun drawMask(canvas: Canvas) {
        maskBitmap?.let {
            canvas.drawBitmap(it, 0F, 0F, null)
            // Requests another frame, so the overlay is drawn again on every pass while the mask
            // is shown.
            invalidate()
        }
    }

    /**
     * The outline is built and placed with the same numbers as in onSizeChanged, so the progress
     * stroke lies on the hole. For a 1080x1920 view, max(2.25, 3) gives proportions = 3, so the
     * frame covers the whole view.
     */
    @SuppressLint("DefaultLocale")
    override fun drawMeasurementProgress(canvas: Canvas) {
        // Outline coordinates are laid out for a 480x640 reference frame
        val proportions: Float = max(width / 480f, height / 640f)
        canvas.save()

        val path = Path()
        path.moveTo(107.958f, 3.059f)
        path.cubicTo(107.958f, 3.059f, -0.806f, -3.91f, 3.103f, 133.117f)
        path.cubicTo(5.397f, 158.112f, 9.392f, 182.921f, 15.060f, 207.370f)
        path.cubicTo(15.060f, 207.370f, 19.746f, 238.810f, 22.878f, 247.494f)
        path.cubicTo(22.878f, 247.494f, 36.464f, 313.159f, 106.118f, 324.975f)
        path.cubicTo(106.118f, 324.975f, 163.558f, 328.535f, 193.037f, 250.722f)
        path.cubicTo(197.421f, 234.100f, 200.344f, 217.124f, 201.775f, 199.991f)
        path.cubicTo(201.453f, 204.071f, 206.160f, 175.098f, 212.813f, 133.578f)
        path.cubicTo(212.813f, 133.578f, 222.207f, 3.517f, 107.958f, 3.059f)
        path.close()

        val matrix = Matrix()
        // A negative x scale mirrors the outline across x = 0, so all of its points end up at
        // negative x before the offset.
        matrix.setScale(-1f * proportions, 1 * proportions, 0f, 0f)
        path.transform(matrix)

        path.fillType = Path.FillType.EVEN_ODD
        val rect  = RectF()
        // With exact set to false, the bounds include control points, so the box runs from about
        // -222.2 to 0.8 reference units. Adding half its width to the view centre roughly centres
        // the outline; at proportions 3 on a 1080-wide view, it spans about 208 to 877 px.
        path.computeBounds(rect, false)
        path.offset(width / 2f + rect.width() / 2, 108 * proportions)
        canvas.drawPath(path, activeDashPaint)

        // The path is already closed, so forceClosed is false.
        pathMeasure = PathMeasure(path, false)
        pathLength = pathMeasure?.length!!
        position = FloatArray(2)
        // The distance starts at the outline's first point, the top of the face. At 25% of a 2000
        // px outline, the handle sits 500 px along it.
        pathMeasure?.getPosTan((progressPercent / 100f * pathLength).toFloat(), position, null)

        val progressPath = Path()
        // startWithMoveTo set to true makes the segment its own subpath, beginning at the
        // outline's first point.
        pathMeasure?.getSegment(0f, (pathLength * progressPercent.toFloat() / 100f), progressPath, true)

        // A zero-length line keeps the extracted segment visible on hardware-accelerated canvases
        // of older Android releases.
        progressPath.rLineTo(0f, 0f)

        canvas.drawPath(progressPath, progressPaint)
        // The radius is 14 dp plus half a pixel, which matches the timer text size so the digits
        // fit inside the handle.
        canvas.drawCircle(position[0], position[1], density * 14f + 0.5f, handlePaint)
        canvas.drawPoint(position[0], position[1], handlePaint)

        // The countdown starts at measurementDurationSecs; at 30 seconds and 50% progress it shows
        // 30 - 15 = 15.
        val timeText = "${measurementDurationSecs.toInt() - (measurementDurationSecs * progressPercent / 100).toInt()}"
        timerTextPaint.getTextBounds(timeText, 0, timeText.length, textBounds)
        // exactCenterY is negative, because the bounds are measured from the baseline. Subtracting
        // it lowers the baseline by half the text height, which centres the digits vertically in
        // the handle.
        canvas.drawText(timeText, position[0], position[1] - textBounds.exactCenterY(), timerTextPaint)
        canvas.restore()

        // Schedules the next frame, so the stroke and the handle follow changes to
        // progressPercent.
        invalidate()
    }

    /**
     * The mask is drawn before the progress, so the outline, the handle and the timer sit on top
     * of the overlay.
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

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        AnuLogUtil.d(
            logTag,
            "old w: $oldw h: $oldh new w: $w and h: $h"
        )

        // The mask is rebuilt only when the size really changes.
        if (w != oldw || h != oldh) {
            // A new bitmap is made whenever the size differs from the last one, so it covers the view.
            if (maskBitmap?.width != w || maskBitmap?.height != h) {
                maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            }
            // Clears whatever the bitmap held before it is repainted.
            maskBitmap?.eraseColor(Color.TRANSPARENT)

            val canvas = Canvas(maskBitmap!!)
            canvas.drawColor(measurementUIConfig.overlayBackgroundColor)

            // Uses the same proportions as drawMeasurementProgress, so the hole and the progress
            // outline line up.
            val proportions: Float = max(w / 480f, h / 640f)
            val matrix = Matrix()
            matrix.setScale(-1 * proportions, 1 * proportions, 0f, 0f)
            // trackerPath stays in reference coordinates; each size scales and mirrors a copy.
            val path = Path(trackerPath)
            path.transform(matrix)
            val rect  = RectF()
            path.computeBounds(rect, false)
            path.offset(w / 2f + rect.width() / 2, 108 * proportions)
            path.fillType = Path.FillType.EVEN_ODD

            // Cut the face outline out of the overlay, then draw the dashed outline over it
            canvas.drawPath(path, clearPaint!!)
            canvas.drawPath(path, inactiveDashPaint)

            AnuLogUtil.d(logTag, "draw white dashes")
            invalidate()
        }
        // The listener is told about every call, even when the size is unchanged.
        listener?.onSizeChanged(w, h, oldw, oldh)
    }

    override fun setMeasurementUIConfiguration(measurementUIConfiguration: MeasurementUIConfiguration) {
        // setup() runs again so the paints pick up the new colours; it also resets trackerPath.
        measurementUIConfig = measurementUIConfiguration
        setup()
    }

    @SuppressLint("DefaultLocale")
    override fun setup() {
        AnuLogUtil.d(logTag, "Set up drawing tools...")

        clearPaint = Paint().apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        // Anti-aliasing softens the edge of the hole.
        clearPaint?.isAntiAlias = true

        // Reset first, because the points below are in 480x640 reference coordinates and must not
        // pile onto the outline of an earlier call.
        trackerPath.reset()
        trackerPath.moveTo(107.958f, 3.059f)
        trackerPath.cubicTo(107.958f, 3.059f, -0.806f, -3.91f, 3.103f, 133.117f)
        trackerPath.cubicTo(5.397f, 158.112f, 9.392f, 182.921f, 15.060f, 207.370f)
        trackerPath.cubicTo(15.060f, 207.370f, 19.746f, 238.810f, 22.878f, 247.494f)
        trackerPath.cubicTo(22.878f, 247.494f, 36.464f, 313.159f, 106.118f, 324.975f)
        trackerPath.cubicTo(106.118f, 324.975f, 163.558f, 328.535f, 193.037f, 250.722f)
        trackerPath.cubicTo(197.421f, 234.100f, 200.344f, 217.124f, 201.775f, 199.991f)
        trackerPath.cubicTo(201.453f, 204.071f, 206.160f, 175.098f, 212.813f, 133.578f)
        trackerPath.cubicTo(212.813f, 133.578f, 222.207f, 3.517f, 107.958f, 3.059f)
        trackerPath.close()

        redPaint.isAntiAlias = true
        redPaint.style = Paint.Style.FILL_AND_STROKE
        redPaint.strokeWidth = 3f
        redPaint.color = AnuraColor.RED.value

        timerTextPaint.isAntiAlias = true
        timerTextPaint.textAlign = Paint.Align.CENTER
        // At density 2, the text size is 28.5 px.
        timerTextPaint.textSize = density * 14F + 0.5f
        timerTextPaint.color = measurementUIConfig.timerTextColor

        handlePaint.isAntiAlias = true
        handlePaint.color = measurementUIConfig.measurementOutlineActiveColor


        progressPaint.isAntiAlias = true
        progressPaint.style = Paint.Style.STROKE
        progressPaint.color = measurementUIConfig.measurementOutlineActiveColor
        progressPaint.strokeJoin = Paint.Join.ROUND
        progressPaint.strokeWidth = (density * 6F + 0.05f)

        inactiveDashPaint.isAntiAlias = true
        inactiveDashPaint.style = Paint.Style.STROKE
        inactiveDashPaint.strokeWidth = density * 6F + 0.05f
        inactiveDashPaint.color = measurementUIConfig.measurementOutlineInactiveColor
        // The 8-on, 8-off dash lengths are in pixels and are not multiplied by density.
        inactiveDashPaint.pathEffect =  DashPathEffect(floatArrayOf(8f, 8f), 0f)

        // This paint differs from inactiveDashPaint only in colour. It is drawn over the mask's
        // inactive dashes on each progress frame.
        activeDashPaint.isAntiAlias = true
        activeDashPaint.style = Paint.Style.STROKE
        activeDashPaint.strokeWidth = density * 6F + 0.05f
        activeDashPaint.color = measurementUIConfig.measurementOutlineActiveColor
        activeDashPaint.pathEffect =  DashPathEffect(floatArrayOf(8f, 8f), 0f)
    }
}
