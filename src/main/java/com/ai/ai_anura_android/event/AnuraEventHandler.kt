/*
 * A lazily created, double-checked singleton that forwards events as maps to the current plugin
 * delegate.
 */
package com.ai.ai_anura_android.event

import android.util.Log
import com.ai.ai_anura_android.AnuraPluginDelegate

class AnuraEventHandler private constructor() {
    companion object {
        @Volatile
        private var _instance: AnuraEventHandler? = null

        fun getInstance(): AnuraEventHandler {
            return _instance ?: synchronized(this) {
                _instance ?: AnuraEventHandler().also { _instance = it }
            }
        }
    }

    // 发送事件
    fun sendEvent(event: AnuraEvent?) {
        // Logs before the null check, so a null event is logged as null and nothing is sent.
        Log.d("zzzSendEvent", "EventChannel addEvent event:" + event?.toMap())
        // 添加事件
        event?.let {
            // The event is dropped when no delegate exists or nobody is listening.
            AnuraPluginDelegate.instance?.addEvent(it.toMap())
        }
    }
}
