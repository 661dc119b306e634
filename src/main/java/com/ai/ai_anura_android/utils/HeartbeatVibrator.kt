/*
 * Plays a repeating vibration pattern from the main looper until told to stop. Starting sets a
 * flag and posts a runnable. Each run fetches the vibrator, plays the waveform once and posts
 * itself again after the waveform's total length. Stopping clears the flag, removes pending posts
 * and cancels the vibration in progress. Calling start again while it is running does nothing.
 */
package com.ai.ai_anura_android.utils

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

class HeartbeatVibrator(private val context: Context) {
    // 震动控制器（兼容新旧API）
    private var vibrator: Vibrator? = null
    // 主线程Handler（延迟/循环任务）
    private val handler = Handler(Looper.getMainLooper())
    // 震动状态标记
    private var isVibrating = false

    /**
     * 启动心跳模拟震动（扑通扑通）
     */
    fun startHeartbeatVibration() {
        // 避免重复启动
        if (isVibrating) return
        // Set before posting so that the runnable's first check passes.
        isVibrating = true

        // 心跳震动循环任务：每次波形结束后触发一次心跳模式
        handler.post(heartbeatRunnable)
    }

    /**
     * 停止心跳震动
     */
    fun stopHeartbeatVibration() {
        // With the flag cleared, any run that still executes returns at once, without vibrating or
        // posting itself again.
        isVibrating = false
        // 清除循环任务
        handler.removeCallbacks(heartbeatRunnable)
        // 停止当前震动
        vibrator?.cancel()
    }

    /**
     * 心跳震动核心逻辑：三次短促震动模拟「扑通」
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            // Returning here ends the loop, because the repost at the end is skipped.
            if (!isVibrating) return

            // 兼容Android 12+震动API
            val vibratorManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and later the default vibrator comes from VibratorManager. Older
                // versions use VIBRATOR_SERVICE.
                context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            } else {
                null
            }
            // Looked up again on every tick and kept in the field, so that stop can cancel the
            // current waveform.
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                vibratorManager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }

            // 心跳震动模式：
            // 等待600ms → 震动50ms，共重复三次
            val pattern = longArrayOf(600, 50, 600, 50, 600, 50)
            // 不重复（-1），由Runnable控制循环
            val repeat = -1

            // 兼容不同Android版本的震动调用
            vibrator?.let {
                // The waveform lasts 1950 ms (3 × (600 + 50)); the next tick is posted after it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android 8.0+：VibrationEffect
                    val effect = VibrationEffect.createWaveform(pattern, repeat)
                    it.vibrate(effect)
                } else {
                    // Android 8.0以下：兼容旧API
                    @Suppress("DEPRECATION")
                    it.vibrate(pattern, repeat)
                }
            }

            // Re-triggered once the whole waveform has played
            handler.postDelayed(this, pattern.sum())
        }
    }

}
