/*
 * Named palette of packed ARGB color ints; each constant keeps its int in the public value field,
 * which callers read directly to color views.
 */
package ai.dordevik.anuracream.utils;

import android.graphics.Color;

public enum AnuraColor {
  DARK_GREEN(0xFF00DE93),
  LIGHT_GREEN(0xFF72E9B4),
  YELLOW_DARK(0xFFDEAA2F),
  YELLOW(0xFFFFEB78),
  LIGHT_RED(0xFFFF8286),
  DARK_RED(0xFFFF444F),
  DARK_BLUE(0xFF364665),
  LIGHT_GRAY(0xFFCCCCCC),
  DARK_BLACK(0xFF000000),
  DARK_TRANSPARENT_BLACK(Color.argb(192, 0, 0, 0)),
  RED(Color.argb(255, 255, 4, 92)),
  WHITE(0xFFFFFFFF);

  public int value;

  AnuraColor(int value) {
    this.value = value;
  }
}
