package ai.dordevik.anuracream.utils

import android.app.Activity
import android.view.WindowManager

object DisplayUtil {

    /**
     * Maximize screen brightness.
     */
    @JvmStatic
    fun maximizeScreenBrightness(activity: Activity) {
        // The window only applies a brightness change once the attributes are assigned back.
        val layoutParams: WindowManager.LayoutParams = activity.window.attributes
        // Full brightness applies to this window only and not to the system setting.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL

        activity.window.attributes = layoutParams
    }

    @JvmStatic
    fun resumeScreenBrightness(activity: Activity) {
        val layoutParams: WindowManager.LayoutParams = activity.window.attributes
        // Removing the override sends the window back to the user's brightness setting.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE

        activity.window.attributes = layoutParams
    }
}
