/*
 * One table row: a group, a scale digit and its closed range of values.
 */
package ai.dordevik.anuracream.utils

import android.util.Range

class DialRangeHelper (var group: Int, var scale: Int, var range: Range<Double>)
