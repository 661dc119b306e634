package com.ai.ai_anura_android.page

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.ai.ai_anura_android.R
import com.ai.ai_anura_android.utils.HeartbeatVibrator

/**
 * Full-screen loading overlay that also runs a heartbeat vibration while it is shown; show() must
 * be called before dismiss().
 */
class LoadingPopupWindow(private val context: Context) {

    private var popupWindow: PopupWindow? = null
    private lateinit var heartbeatVibrator: HeartbeatVibrator
    private var dismissing = false

    /**
     * 显示全屏加载弹窗（居中、全屏尺寸）
     * @param anchorView 锚点View（用于弹窗定位）
     */
    fun show(anchorView: View) {
        // 1. 绑定加载弹窗布局
        val inflater = LayoutInflater.from(context)
        // Inflated with a null parent, so root layout params from the XML are not applied; the
        // popup size below decides the size.
        val loadingView = inflater.inflate(R.layout.loading_dialog, null)

        // Focusable, so the popup holds the key focus; the back key itself is taken by the popup's
        // frame before the listener below (see dismiss() there).
        loadingView.isFocusable = true
        loadingView.isFocusableInTouchMode = true
        // 2. 创建全屏PopupWindow（宽高填充屏幕）
        popupWindow = object : PopupWindow(
            loadingView,
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        ) {
            // The popup's own frame takes the back key before the listener below and dismisses
            // the popup with it; only dismiss() of this class closes it.
            override fun dismiss() {
                if (dismissing) super.dismiss()
            }
        }.apply {
            // A background drawable is set so the transparent popup still draws over the screen.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        popupWindow?.isOutsideTouchable = false  // 禁止点击外部区域
        popupWindow?.isFocusable = true
        loadingView.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                //拦截返回键
                true
            } else {
                false
            }
        }
        // 设置Activity窗口为非触摸模态
        (context as Activity).window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        // 3. 居中显示弹窗（核心：锚点定位+重力居中）
        popupWindow?.showAtLocation(anchorView, Gravity.CENTER, 0, 0)

        //开启心跳震动
        heartbeatVibrator = HeartbeatVibrator(context)
        heartbeatVibrator.startHeartbeatVibration()
    }

    /**
     * 关闭加载弹窗
     */
    fun dismiss() {
        // heartbeatVibrator is lateinit, so calling dismiss() before show() throws
        // UninitializedPropertyAccessException.
        heartbeatVibrator.stopHeartbeatVibration()
        dismissing = true
        popupWindow?.dismiss()
    }
}
