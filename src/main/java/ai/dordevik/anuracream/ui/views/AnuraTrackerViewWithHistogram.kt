/*
 * Draws a camera overlay: a dimmed mask with a cut-out face outline (oval or circle), a progress
 * trace with a dot and countdown, and four groups of histogram bars, each joined by a line to a
 * face-region point. onSizeChanged builds the outline geometry (circle, ovalRect with its
 * PathMeasure, or circleRect), and onDraw, drawMask and drawMeasurementProgress read it. setup
 * fills every paint from density and measurementUIConfig, so setMeasurementUIConfiguration calls
 * it again after swapping the config. setHistograms supplies the bar values and region centres,
 * and the colour setters and flip methods only choose or replace paints that the next frame uses.
 */
package ai.dordevik.anuracream.ui.views

import ai.dordevik.anuracream.utils.AnuraColor
import ai.dordevik.anurasdk.utils.ImageUtils
import ai.dordevik.anurasdk.views.AbstractTrackerView
import ai.dordevik.anurasdk.views.utils.MeasurementUIConfiguration
import ai.dordevik.anurasdk.views.utils.MeasurementUIConfiguration.MeasurementOutlineStyle
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet

/**
 * See [ai.dordevik.anurasdk.views.AbstractTrackerView].
 *
 * @see [ai.dordevik.anurasdk.views.AbstractTrackerView]
 */
class AnuraTrackerViewWithHistogram @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleArray: Int = 0
) : AbstractTrackerView(
    context, attributeSet,
    defStyleArray
) {
    /**
     * Read at indices 0 to 127 in blocks of 32, one block per region, and each value scales
     * histogramNullHeight into a bar length. Null until setHistograms and after destroy, and
     * onDraw skips histograms while it is null.
     */
    private var histogramValues: FloatArray? = null
    private var histogramsShown = false
    /**
     * True selects the custom or red histogram paint, false the inactive or white one.
     */
    private var histoColorFlipped = false
    private var density = 0f
    private var circle: ImageUtils.Circle? = null
    private var ovalRect: RectF? = null
    private var circleRect: RectF? = null
    private var pathMeasure: PathMeasure? = null
    private var circleCenterX = 0f
    private var circleCenterY = 0f
    private var circleRadius = 0f
    /**
     * Built once, reset and refilled on each oval resize, and wrapped by pathMeasure.
     */
    private val ovalPathLazy: Lazy<Path?> = lazy { Path() }
    private val clearPaint = Paint()
    private val redHistogramPaint = Paint()
    private val whiteHistogramPaint = Paint()
    /**
     * Set by setTrackerColor and, when not null, used instead of activeTrackerPaint once a face is
     * detected.
     */
    private var customTrackerPaint: Paint? = null
    private var customHistogramPaint: Paint? = null
    private var histogramInactivePaint: Paint? = null

    /**
     * Declared var because setTrackerColor(Int) swaps in new Paint objects, but setup later
     * restyles whatever object is held here with config colours.
     */
    private var progressPaint = Paint()
    private var dotPaint = Paint()

    private val timerPaint = Paint()
    private val inactiveTrackerPaint = Paint()
    private val activeTrackerPaint = Paint()
    override var measurementUIConfig: MeasurementUIConfiguration = MeasurementUIConfiguration()
    private val textBounds = Rect()
    /**
     * Four x,y pairs in image pixel coordinates, one per region, read at indices 0 to 7.
     */
    private var regionCenters = FloatArray(8)
    private var currentTrackerPaint = Paint()
    private val trackPath = Path()

    /**
     * For example, a density of 2 gives 28.5 px.
     */
    private val dotRadius: Float = resources.displayMetrics.density * 14f + 0.5f

    private val segmentPath = Path()
    private val wrapPath = Path()
    /**
     * Reused buffers for PathMeasure.getPosTan so each frame allocates nothing.
     */
    private val position = FloatArray(2)
    private val tangent = FloatArray(2)

    init {
        setup()
    }

    /**
     * Called from init and from setMeasurementUIConfiguration, so paint colours follow the config
     * current at the last call. A stroke of 6 dp plus 0.05 gives 18.05 px at density 3. Dashes are
     * 8 px on, 8 px off.
     */
    override fun setup() {
        density = context.resources.displayMetrics.density
        clearPaint.apply {
            // CLEAR erases the pixels it covers to transparent, which is how drawMask cuts the
            // outline window out of the overlay colour.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            isAntiAlias = true
        }
        redHistogramPaint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = 3f
            color = AnuraColor.RED.value
        }
        whiteHistogramPaint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = 3f
            color = AnuraColor.WHITE.value
        }
        currentTrackerPaint.apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 6f * density + 0.05f
            color = measurementUIConfig.measurementOutlineInactiveColor
            pathEffect = DashPathEffect(floatArrayOf(8f, 8f), 0f)
        }

        timerPaint.apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            textSize = 14f * density + 0.5f
            color = measurementUIConfig.timerTextColor
        }

        dotPaint.apply {
            isAntiAlias = true
            color = measurementUIConfig.measurementOutlineActiveColor
        }


        progressPaint.apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 6f * density + 0.05f
            color = measurementUIConfig.measurementOutlineActiveColor
        }


        inactiveTrackerPaint.apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 6f * density + 0.05f
            color = measurementUIConfig.measurementOutlineInactiveColor
            pathEffect = DashPathEffect(floatArrayOf(8f, 8f), 0f)
        }

        activeTrackerPaint.apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 6f * density + 0.05f
            color = measurementUIConfig.measurementOutlineActiveColor
            pathEffect = DashPathEffect(floatArrayOf(8f, 8f), 0f)
        }
    }

    /**
     * The mask goes down first, then the outline over the cut, then progress, and the histograms
     * are drawn last on top of everything.
     */
    override fun onDraw(canvas: Canvas) {
        if (measurementUIConfig.showOverlay) {
            if (showMask) drawMask(canvas)

            when (measurementUIConfig.measurementOutlineStyle) {
                MeasurementOutlineStyle.OVAL -> {
                    // Corner radii of half the width round off the short ends, so a 400 px wide
                    // rect gets 200 px radii.
                    ovalRect?.let { rect ->
                        canvas.drawRoundRect(
                            rect,
                            rect.width() / 2,
                            rect.width() / 2,
                            currentTrackerPaint
                        )
                    }
                }

                MeasurementOutlineStyle.CIRCLE -> {
                    circle?.let { circleObj ->
                        canvas.drawCircle(
                            circleObj.centerX,
                            circleObj.centerY,
                            circleObj.radius,
                            currentTrackerPaint
                        )
                    }
                }

                else -> {
                    // do nothing
                }
            }

            if (showMeasurementProgress) drawMeasurementProgress(canvas)
        }

        if (histogramsShown && histogramValues != null) {
            // The else branch covers the whole Elvis chain: flipped picks custom or red, otherwise
            // inactive or white.
            val histoPaint =
                if (histoColorFlipped) customHistogramPaint ?: redHistogramPaint else histogramInactivePaint
                    ?: whiteHistogramPaint
            // With an oval outline the histogram layout uses 85% of the view in both directions.
            val histogramViewWidthRatio =
                if (measurementUIConfig.measurementOutlineStyle == MeasurementOutlineStyle.OVAL) 0.85f else 1f
            val histogramViewWidth = width * histogramViewWidthRatio
            val histogramViewHeight = height * histogramViewWidthRatio
            // Worked case for a 1080×1920 view with an oval: viewWidth 918, viewHeight 1632, bar
            // height unit 136, bar width 918/8/32 ≈ 3.59, and spaceBetweenBars ≈ 114.75, which is
            // the width of one 32-bar group.
            val histogramNullHeight = histogramViewHeight / 12
            val histogramBarWidth = histogramViewWidth / 8 / REGION_SIZE
            val spaceBetweenBars = histogramBarWidth * REGION_SIZE
            val scaledImageWidth = imageWidth / imageHeight * histogramViewHeight

            // vertical distance between the top and bottom rows of regions
            val regionSpacingRatio =
                if (measurementUIConfig.measurementOutlineStyle == MeasurementOutlineStyle.OVAL) 0.6f else 0.45f
            // Spacing is taken from the smaller side. In the portrait oval case, 0.6 × 918 = 550.8
            // becomes 550.
            val regionSpacing = (if (histogramViewWidth > histogramViewHeight) {
                regionSpacingRatio * histogramViewHeight
            } else {
                regionSpacingRatio * histogramViewWidth
            }).toInt()

            // The oval puts the right column at the full layout width (918 above). The circle puts
            // it at nine tenths of the width minus one bar group.
            val endingHorizontal =
                if (measurementUIConfig.measurementOutlineStyle == MeasurementOutlineStyle.OVAL) {
                    histogramViewWidth
                } else {
                    histogramViewWidth * 9f / 10 - spaceBetweenBars
                }

            // Continuing the example, leftX is 91, topY is 1632 × 0.18 = 293.76, which becomes
            // 293, and bottomY is 293.76 + 1100, which becomes 1393.
            val leftX = (histogramViewWidth / 10f).toInt()
            val rightX = endingHorizontal.toInt()
            val topYExact = histogramViewHeight * 0.18f
            val topY = topYExact.toInt()
            val bottomY = (topYExact + regionSpacing * 2).toInt()

            // Each region pairs a centre pair (0,1 / 2,3 / 4,5 / 6,7) with a bar block starting at
            // 0, 32, 64 or 96. The marker is drawn before its bars.
            drawMarker(
                canvas, leftX, topY, regionCenters[0], regionCenters[1],
                scaledImageWidth, histogramViewWidth, histogramViewHeight, spaceBetweenBars, histoPaint
            )
            drawHistogramBars(canvas, 0, leftX, topY, histogramNullHeight, histogramBarWidth, histoPaint)

            drawMarker(
                canvas, rightX, topY, regionCenters[2], regionCenters[3],
                scaledImageWidth, histogramViewWidth, histogramViewHeight, spaceBetweenBars, histoPaint
            )
            drawHistogramBars(canvas, 32, rightX, topY, histogramNullHeight, histogramBarWidth, histoPaint)

            drawMarker(
                canvas, leftX, bottomY, regionCenters[4], regionCenters[5],
                scaledImageWidth, histogramViewWidth, histogramViewHeight, spaceBetweenBars, histoPaint
            )
            drawHistogramBars(canvas, 64, leftX, bottomY, histogramNullHeight, histogramBarWidth, histoPaint)

            drawMarker(
                canvas, rightX, bottomY, regionCenters[6], regionCenters[7],
                scaledImageWidth, histogramViewWidth, histogramViewHeight, spaceBetweenBars, histoPaint
            )
            drawHistogramBars(canvas, 96, rightX, bottomY, histogramNullHeight, histogramBarWidth, histoPaint)

            // Requesting another frame from inside onDraw keeps the view redrawing while
            // histograms are shown, so new values from setHistograms appear without an outside
            // invalidate.
            invalidate()
        }
    }

    /**
     * Bars are vertical lines rising from y: a value of 1 reaches height pixels up, and 0 draws
     * nothing. Setting strokeWidth persists on the shared paint, so the marker lines drawn after
     * the first group use the bar width. If histogramValues is null, every index is skipped.
     */
    private fun drawHistogramBars(
        canvas: Canvas,
        start: Int,
        x: Int, y: Int, height: Float, barWidth: Float, histoPaint: Paint
    ) {
        var ax = x
        // Room for 32 lines of four floats (x0, y0, x1, y1).
        val lines = FloatArray(128)
        histoPaint.strokeWidth = barWidth
        for (i in start until start + REGION_SIZE) {
            val yOffset = histogramValues?.get(i) ?: continue
            val startY = y.toFloat()
            val index = 4 * (i - start)
            lines[index] = ax.toFloat()
            lines[index + 1] = startY
            lines[index + 2] = lines[index]
            // For example, y 293, value 0.5 and height 136 end the bar at y 225.
            lines[index + 3] = (startY - yOffset * height).toInt().toFloat()
            // The step is the bar width truncated to whole pixels, so 3.59 advances by 3.
            ax += barWidth.toInt()
            canvas.drawLines(lines, histoPaint)
        }
    }

    /**
     * Converts an image-space point to view space, draws a line from the middle of the bar group
     * (left plus half the group width) to it, and marks it with a 10 px circle.
     */
    private fun drawMarker(
        canvas: Canvas,
        left: Int, top: Int,
        px: Float,
        py: Float,
        scaledImageWidth: Float,
        viewWidth: Float,
        viewHeight: Float,
        spaceBetweenBars: Float,
        histoPaint: Paint
    ) {
        val xRatio = px / imageWidth
        val yRatio = py / imageHeight

        // Maps x into an image band scaledImageWidth wide, centred on the view. This allows for
        // horizontal cropping when the scaled image is wider than the view.
        val cx = ((scaledImageWidth) * xRatio - ((scaledImageWidth) - viewWidth) / 2f).toInt().toFloat()
        // For example, scaledImageWidth 1224, viewWidth 918 and xRatio 0.5 give cx = 612 − 153 =
        // 459, the view centre. A yRatio of 0.25 gives cy = 408 when viewHeight is 1632.
        val cy = (viewHeight * yRatio).toInt().toFloat()

        canvas.drawLine(left + spaceBetweenBars / 2, top.toFloat(), cx, cy, histoPaint)
        canvas.drawCircle(cx, cy, 10f, histoPaint)
    }

    /**
     * Traces the completed share of the outline clockwise, then places the dot at the trace end
     * with the remaining seconds centred on it. If no geometry is available, the dot and text sit
     * at 0,0.
     */
    override fun drawMeasurementProgress(canvas: Canvas) {
        canvas.save()

        circle?.let {
            circleCenterX = it.centerX
            circleCenterY = it.centerY
            circleRadius = it.radius
        }

        trackPath.reset()

        var px = 0f
        var py = 0f

        when (measurementUIConfig.measurementOutlineStyle) {
            MeasurementOutlineStyle.CIRCLE -> {
                // Angle 270 is twelve o'clock in canvas angles. For example, 25% gives a sweep of
                // 90, so drawAngle is 360° and the dot lands at (centerX + radius, centerY).
                val sweepAngle = 360 * progressPercent / 100f

                circleRect?.let {
                    trackPath.arcTo(it, 270f, sweepAngle.toFloat(), true)
                }

                val drawAngle = (270 + sweepAngle) * Math.PI / 180
                px = (circleCenterX + circleRadius * Math.cos(drawAngle)).toFloat()
                py = (circleCenterY + circleRadius * Math.sin(drawAngle)).toFloat()

                trackPath.moveTo(px, py)
            }

            MeasurementOutlineStyle.OVAL -> {
                val pm = pathMeasure

                if (pm != null) {
                    ovalRect?.let {
                        // phaseOffset is the distance along the closed outline where the trace
                        // begins: a quarter of the length plus half the height-minus-width
                        // difference.
                        val phaseOffset = pm.length / 4 + (it.height() - it.width()) / 2
                        val lengthToEnd = pm.length - phaseOffset
                        val pathLength = (pm.length * progressPercent / 100f).toFloat()

                        segmentPath.reset()

                        // Once start plus progress passes the path's end, the trace is split in
                        // two. With length 1000, phaseOffset 300 and 80% progress, the segments
                        // are 300–1000 and 0–100, and the dot sits at 100.
                        if (pathLength + phaseOffset >= pm.length) {
                            wrapPath.reset()
                            pm.getSegment(phaseOffset, pm.length, segmentPath, true)
                            pm.getSegment(0f, pathLength - lengthToEnd, wrapPath, true)
                            segmentPath.addPath(wrapPath)
                            pm.getPosTan(pathLength - lengthToEnd, position, tangent)
                        } else {
                            pm.getSegment(phaseOffset, pathLength + phaseOffset, segmentPath, true)
                            pm.getPosTan(pathLength + phaseOffset, position, tangent)
                        }

                        trackPath.addPath(segmentPath)
                    }

                    // If ovalRect is null, position keeps whatever the last getPosTan wrote.
                    px = position[0]
                    py = position[1]
                }
            }
        }
        // draw progress
        canvas.drawPath(trackPath, progressPaint)

        // draw dot position
        canvas.drawCircle(px, py, dotRadius, dotPaint)

        // draw timer text
        val timerText =
            "${(measurementDurationSecs - measurementDurationSecs * progressPercent / 100).toInt()}"
        // The countdown is truncated to whole seconds, so 30 s at 50% shows 15. Subtracting
        // exactCenterY, which is negative for text above the baseline, centres the digits on the
        // dot vertically.
        timerPaint.getTextBounds(timerText, 0, timerText.length, textBounds)

        canvas.drawText(
            timerText,
            px,
            py - textBounds.exactCenterY(),
            timerPaint
        )
        canvas.restore()
    }

    /**
     * Fills the whole canvas with the overlay colour, then clears the outline shape so the content
     * beneath shows through. An unmatched style leaves the full overlay.
     */
    override fun drawMask(canvas: Canvas) {
        canvas.drawColor(measurementUIConfig.overlayBackgroundColor)

        when (measurementUIConfig.measurementOutlineStyle) {
            MeasurementOutlineStyle.OVAL -> {
                ovalRect?.let {
                    canvas.drawRoundRect(it, it.width() / 2, it.width() / 2, clearPaint)
                }
            }

            MeasurementOutlineStyle.CIRCLE -> {
                circle?.let {
                    canvas.drawCircle(it.centerX, it.centerY, it.radius, clearPaint)
                }
            }

            else -> {
                // do nothing
            }
        }
    }

    /**
     * Geometry is rebuilt only when the size really changes, and the outline style at that moment
     * decides what is built: ovalRect and pathMeasure for OVAL, circleRect otherwise. The other
     * style's fields keep their earlier values.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        if (w != oldw || h != oldh) {
            circle = ImageUtils.getCircle(w, h, 0.45f)

            circle?.let { circleObj ->

                if (measurementUIConfig.measurementOutlineStyle == MeasurementOutlineStyle.OVAL) {
                    ovalRect =
                        ImageUtils.getOvalRectBasedOnCircle(circleObj, h, 0.6f)

                    ovalPathLazy.value?.apply {
                        reset()
                        ovalRect?.let {
                            addRoundRect(it, circleObj.radius, circleObj.radius, Path.Direction.CW)
                        }
                    }

                    // forceClosed true treats the outline as a loop, which the wrap-around in
                    // drawMeasurementProgress relies on.
                    pathMeasure = PathMeasure(ovalPathLazy.value, true)
                } else {
                    circleRect = circleObj.run {
                        RectF(
                            centerX - radius,
                            centerY - radius,
                            centerX + radius,
                            centerY + radius
                        )
                    }
                }
            }
        }

        // The listener is told on every call, even when the size did not change.
        listener?.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * Replaces the face-detected outline, progress and dot paints with the same stroke settings as
     * setup. A later setMeasurementUIConfiguration restyles the progress and dot paints back to
     * config colours.
     */
    override fun setTrackerColor(color: Int) {
        customTrackerPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 6f * density + 0.05f
            setColor(color)
            pathEffect = DashPathEffect(floatArrayOf(8f, 8f), 0f)
        }

        progressPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 6f * density + 0.05f
            setColor(color)
        }

        dotPaint = Paint().apply {
            isAntiAlias = true
            setColor(color)
        }
    }

    /**
     * Only the outline paint changes here, and progress and dot keep their colours.
     */
    override fun setTrackerColor(trackerColor: Paint) {
        customTrackerPaint = trackerColor
    }

    /**
     * The histogram paints are built from the new config first, then setup restyles the remaining
     * paints. Outline geometry is not rebuilt here.
     */
    override fun setMeasurementUIConfiguration(measurementUIConfiguration: MeasurementUIConfiguration) {
        measurementUIConfig = measurementUIConfiguration
        histogramsShown = measurementUIConfig.showHistograms
        setHistogramColor(measurementUIConfiguration.histogramActiveColor)
        histogramInactivePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = 3f
            color = measurementUIConfiguration.histogramInactiveColor
        }

        setup()
    }

    /**
     * No invalidate here. The change shows on the next onDraw, which repeats by itself while
     * histograms are shown.
     */
    override fun flipHistoColor(flipped: Boolean) {
        histoColorFlipped = flipped
    }

    /**
     * Switches which paint the outline uses; a custom tracker colour takes the active one's place.
     * onDraw picks it up on the next frame.
     */
    override fun flipTrackerColor(isFaceDetected: Boolean) {
        // Switches which paint the outline uses; a custom tracker colour takes the active one's
        // place. onDraw picks it up on the next frame.
        currentTrackerPaint = if (isFaceDetected) {
            customTrackerPaint ?: activeTrackerPaint
        } else {
            inactiveTrackerPaint
        }
        invalidate()
    }

    /**
     * Also controlled by setMeasurementUIConfiguration, and whichever of the two calls comes last
     * wins.
     */
    override fun showHistograms(isShown: Boolean) {
        histogramsShown = isShown
    }

    override fun setHistogramColor(color: Int) {
        customHistogramPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = 3f
            setColor(color)
        }
    }

    override fun setHistogramColor(histogramColor: Paint) {
        customHistogramPaint = histogramColor
    }

    /**
     * Both arrays are kept as given, without copying, so later writes by the caller show in the
     * next frame. onDraw expects 128 values and 8 coordinates.
     */
    override fun setHistograms(histograms: FloatArray, regionCenters: FloatArray) {
        histogramValues = histograms
        this.regionCenters = regionCenters
    }

    /**
     * Clearing the values stops histogram drawing. The centres become an array of zeros.
     */
    override fun destroy() {
        super.destroy()
        histogramValues = null
        regionCenters = FloatArray(128)
    }

    /**
     * Sets bar width and spacing in onDraw, and matches the literal block offsets 32, 64 and 96
     * used there.
     */
    companion object {
        // number of histogram bars per face region
        private const val REGION_SIZE = 32
    }
}
