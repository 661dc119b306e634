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
        // 1f is full brightness. It applies to this window only and not to the system setting.
        layoutParams.screenBrightness = 1f

        activity.window.attributes = layoutParams
    }

    @JvmStatic
    fun resumeScreenBrightness(activity: Activity) {
        val layoutParams: WindowManager.LayoutParams = activity.window.attributes
        // -1f removes the override, so the window goes back to the user's brightness setting.
        layoutParams.screenBrightness = -1f

        activity.window.attributes = layoutParams
    }
}
