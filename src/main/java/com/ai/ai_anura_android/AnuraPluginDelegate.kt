/*
 * Holds the Flutter event sink for the event stream. It exposes the most recently constructed
 * delegate through a static instance, so code without a plugin reference can push events. An event
 * sent while no listener is active is dropped.
 */
package com.ai.ai_anura_android

import android.app.Activity
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel

class AnuraPluginDelegate(
  private val activity: Activity,
  private val bind: FlutterPlugin.FlutterPluginBinding
) :  EventChannel.StreamHandler {
    companion object {
        /**
         * Overwritten in init by every new delegate; earlier instances are no longer reachable
         * here.
         */
        private var _instance: AnuraPluginDelegate? = null
        val instance: AnuraPluginDelegate?
            get() = _instance
    }

  private var eventSink: EventChannel.EventSink? = null
  private val TAG = "PluginDelegate"
  init {
      _instance = this
    }


  override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
    Log.d(TAG, "EventChannel onListen arguments:"+arguments)
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    Log.d(TAG, "EventChannel onCancel")
    eventSink = null
  }

  fun addEvent(event: Any) {
    val sink = eventSink
    if (sink != null) {
      Log.d(TAG, "EventChannel addEvent event:"+event)
      sink.success(event)
    }
  }
}
