package ai.dordevik.anuracream.ui.views

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.widget.TextView
import ai.dordevik.anurasdk.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The measurement screen's views, made and drawn as the screen does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeasurementViewsTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A canvas over a bitmap that also notes the texts and outline colours drawn on it. */
    private class Recorder(val bitmap: Bitmap) : Canvas(bitmap) {
        val texts = mutableListOf<String>()
        val outlines = mutableListOf<Int>()
        // .let { } makes the override return Unit instead of add's Boolean.
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) = texts.add(text).let { }
        override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) = outlines.add(paint.color).let { }
    }

    /**
     * Draws the view onto a recorder of the given size and returns it.
     */
    private fun draw(view: android.view.View, w: Int, h: Int) =
        Recorder(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)).also { view.draw(it) }

    @Test
    fun trackerMaskFollowsEachSize() {
        val tracker = AnuraTrackerView(context)
        tracker.showMask(true)
        // first laid out at 480x640, then at twice that (a rotation or layout change)
        tracker.layout(0, 0, 480, 640)
        // The mask must be rebuilt for the second size, not kept at the first.
        tracker.layout(0, 0, 960, 1280)
        val mask = draw(tracker, 960, 1280).bitmap
        // the white overlay covers the whole view, the face outline is cut out at its middle
        assertEquals(Color.WHITE, mask.getPixel(20, 20))
        assertEquals(Color.WHITE, mask.getPixel(940, 1260))
        // A point inside the face outline at 960x1280, where the overlay is cut out.
        assertEquals(Color.TRANSPARENT, mask.getPixel(480, 546))
    }

    @Test
    fun countdownCountsDownTheConfiguredDuration() {
        val tracker = AnuraTrackerView(context)
        tracker.layout(0, 0, 480, 640)
        tracker.showMeasurementProgress(true)
        tracker.setMeasurementDuration(60.0)
        tracker.setMeasurementProgress(25f)
        // 25 percent of a 60-second measurement has passed, so 45 seconds remain and only "45" is
        // drawn.
        assertEquals(listOf("45"), draw(tracker, 480, 640).texts.distinct())
    }

    @Test
    fun customTrackerColourShowsOnTheOutline() {
        val tracker = AnuraTrackerViewWithHistogram(context)
        tracker.layout(0, 0, 480, 640)
        tracker.setTrackerColor(Color.MAGENTA)
        tracker.flipTrackerColor(true)
        // Both the Int and the Paint setters must reach the outline once flipTrackerColor(true) is
        // called.
        assertEquals(listOf(Color.MAGENTA), draw(tracker, 480, 640).outlines)
        tracker.setTrackerColor(Paint().apply { color = Color.CYAN })
        tracker.flipTrackerColor(true)
        assertEquals(listOf(Color.CYAN), draw(tracker, 480, 640).outlines)
    }

    @Test
    fun measurementViewMadeInCode() {
        val view = MeasurementView(context)
        view.setCountdown("3")
        view.startHeartBeating()
        // !! fails the test if the inflated layout has no label_countdown.
        assertEquals("3", view.findViewById<TextView>(R.id.label_countdown)!!.text.toString())
    }
}
