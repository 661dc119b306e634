/*
 * Bridges a Flutter app to a native measurement screen over the "ai_anura_android" method channel
 * and the "ai_anura_android_event" event channel. Attaching to the engine stores the binding and
 * application context and registers the method handler. Attaching to an activity creates the
 * delegate that serves the event stream. "initAiAnuraSdk" needs an attached activity and verifies
 * the token and study file in a main-thread coroutine before it replies. "startAiAnuraPage" opens
 * the measurement activity with the call's map arguments.
 */
package com.ai.ai_anura_android

import ai.dordevik.anura.sample.viewmodel.ExampleStartViewModel
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.ai.ai_anura_android.page.AnuraMeasurementActivity
import com.ai.ai_anura_android.utils.SharedPreferencesHelper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AiAnuraAndroidPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
  private lateinit var channel: MethodChannel
  private lateinit var eventChannel: EventChannel

  private var activity: Activity? = null
  private var delegate : AnuraPluginDelegate? = null
  private lateinit var bind: FlutterPlugin.FlutterPluginBinding
  private lateinit var context :Context

  /**
   * Parent job of coroutineScope; every verification launched by initAiAnuraSdk runs as its child.
   */
  private val job = Job()

  // Creating Coroutine Scope using job and Main Dispatcher
  private val coroutineScope = CoroutineScope(Dispatchers.Main + job)

  /**
   * Runs before any activity binding. The event channel is created here, but it gets a stream
   * handler only once an activity attaches.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    bind = flutterPluginBinding
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ai_anura_android")
    channel.setMethodCallHandler(this)
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "ai_anura_android_event");
  }

  /**
   * Each attach, including a reattach after a configuration change, builds a new delegate. That
   * delegate replaces the static instance that AnuraEventHandler sends events through.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    delegate = AnuraPluginDelegate(binding.activity, bind)
    eventChannel.setStreamHandler(delegate)
  }

  /**
   * onDetachedFromActivity has an empty body, so the activity and delegate stay set until a
   * reattach replaces them.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {

    if (call.method == "initAiAnuraSdk") {
      val activityInner = activity

      // With no attached activity, the call replies false and initializes nothing.
      if (activityInner != null) {
        val viewModel = getExampleStartViewModel()
        // Initialized with the application rather than the activity, before the verification
        // coroutine starts.
        SharedPreferencesHelper.initialize(activityInner.application)
        // Runs on the main dispatcher and replies true only after verifyDeepAffexTokenAndStudyFile
        // returns.
        coroutineScope.launch {
          viewModel.verifyDeepAffexTokenAndStudyFile()
          result.success(true)
        }
      } else {
        result.success(false)
      }
    }else if (call.method == "startAiAnuraPage") {
      startAiAnuraPage(call, result)
    }
  }

  /**
   * A new ViewModelStore is made on each call, so each init builds a fresh ExampleStartViewModel
   * from the factory that no other owner shares.
   */
  private fun getExampleStartViewModel(): ExampleStartViewModel {
    return ViewModelProvider(
      ViewModelStore(),
      ExampleStartViewModel.factory
    ).get(ExampleStartViewModel::class.java)
  }

  fun startAiAnuraPage(call: MethodCall, result: Result) {
    var args = call.arguments
    // Non-map arguments are logged and answered with an error.
    if (args is Map<*, *>) {
      // 传递参数map
      val bundle = Bundle()
      // The map is copied into a HashMap so it can go into the Bundle as a Serializable. The
      // bundle is then stored under the same "argumentsMap" key, so the receiver must read the
      // bundle first.
      bundle.putSerializable("argumentsMap", HashMap(args))
      val intent = Intent(context, AnuraMeasurementActivity::class.java).apply {
        putExtra("argumentsMap", bundle)
        // The intent is built from the application context, and NEW_TASK lets it start outside an
        // existing task.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
      }
      activity?.startActivity(intent)
      // Replies as soon as the start is requested; measurement results are not returned through
      // this reply.
      result.success(null)
    } else {
      Log.d("call.arguments", "error1")
      result.error("INVALID_ARGUMENTS", "startAiAnuraPage takes a map of arguments", null)
    }
  }

  /**
   * Clears both handlers so the engine stops routing calls and stream listens to this plugin.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
  }

  override fun onDetachedFromActivity() {
  }
}
