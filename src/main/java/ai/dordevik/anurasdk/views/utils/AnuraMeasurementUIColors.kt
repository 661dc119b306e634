/*
 * Defines a fixed palette of packed ARGB colour ints for the measurement UI. Each value comes from
 * a hex string or from argb components. DarkTransparentBlack has alpha 192, so it is partly
 * see-through.
 */
package ai.dordevik.anurasdk.views.utils

import android.graphics.Color

enum class AnuraMeasurementUIColors(val color: Int) {

    DarkGreen(Color.parseColor("#FF00de93")),
    LightGreen(Color.parseColor("#FF72e9b4")),
    YellowDark(Color.parseColor("#FFDEAA2F")),
    Yellow(Color.parseColor("#FFffeb78")),
    LightRed(Color.parseColor("#FFff8286")),
    DarkRed(Color.parseColor("#FFff444f")),
    Red(Color.argb(255, 255, 4, 92)),
    DarkBlue(Color.parseColor("#ff2d3f5d")),
    LightGray(Color.parseColor("#ffcccccc")),
    Black(Color.parseColor("#ff000000")),
    DarkTransparentBlack(Color.argb(192, 0, 0, 0)),
    White(Color.parseColor("#ffffffff"));

}
