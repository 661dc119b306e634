package com.ws.face_diagnostic_android.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Screen sizes and unit conversions for the ad pages, and view helpers.
 */
public class UIUtils {

    /**
     * Hides the navigation bar; it comes back on a swipe and hides again (immersive sticky).
     */
    public static void hideBottomUIMenu(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static int getScreenWidthInPx(Context context) {
        // The width available to the app, unlike the full display height that getRealHeight
        // returns.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The display's full height in px, system bars included.
     */
    public static int getRealHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the system bars, unlike getMetrics.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int dp2px(Context context, float dp) {
        // +0.5 rounds to the nearest px for positive values: 10 dp at density 2.75 is 27.5 + 0.5,
        // so 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Detaches the view from its parent, if it has one, so that it can be added elsewhere.
     */
    public static void removeFromParent(View view) {
        // instanceof is false for a null parent, so a detached view is left alone.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
