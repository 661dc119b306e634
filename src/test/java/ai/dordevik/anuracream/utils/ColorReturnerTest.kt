/*
 * Checks that ColorReturner maps a value in the middle of each of the first ten bands to color 1
 * and scales 0 to 9, under both order tables.
 */
package ai.dordevik.anuracream.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorReturnerTest {
    private fun dial(value: Double, order: Int) = ColorReturner(value, order).let { it.getColor() to it.getScale() }

    @Test
    fun firstGroupStepsOneByOne() {
        // the middle of each band of the first group, in both tables
        val values = listOf(5.0, 10.5, 11.4, 12.4, 13.3, 14.2, 15.2, 16.1, 17.1, 18.0)
        for (order in 1..2) {
            // values.indices.map builds the expected pairs (1,0) to (1,9), so 5.0 must give (1,0),
            // 10.5 must give (1,1) and 18.0 must give (1,9) under either order.
            assertEquals(values.indices.map { 1 to it }, values.map { dial(it, order) })
        }
    }
}
