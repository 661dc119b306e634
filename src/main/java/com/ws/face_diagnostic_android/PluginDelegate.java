/*
 * Bridges native code to a Flutter event channel: Flutter's listen and cancel calls set and clear
 * the stored sink, and addEvent forwards values to Dart only while a listener is attached. The
 * last-constructed instance is kept in a static field, so native code with no reference to the
 * plugin can reach the channel through getInstance.
 */
package com.ws.face_diagnostic_android;

import android.app.Activity;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;

public class PluginDelegate implements EventChannel.StreamHandler {
    private final String TAG = "PluginDelegate";
    private static PluginDelegate _instance;
    public Activity activity;
    public FlutterPlugin.FlutterPluginBinding bind;
    private EventChannel.EventSink eventSink;

    public PluginDelegate(Activity activity, FlutterPlugin.FlutterPluginBinding bind) {
        this.activity = activity;
        this.bind = bind;
        // Each construction replaces the shared instance, so getInstance returns the most recently
        // built delegate, or null before any is built.
        _instance = this;
    }

    public static PluginDelegate getInstance() {
        return _instance;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        Log.d(TAG, "EventChannel onListen arguments:" + arguments);
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        Log.d(TAG, "EventChannel onCancel");
        // Clearing the sink makes later addEvent calls silent no-ops instead of sending to a
        // closed stream.
        eventSink = null;
    }

    public void addEvent(Object event) {
        // Events sent with no listener are dropped, not queued. The event must be non-null,
        // because toString is called on it before sending.
        if (eventSink != null) {
            Log.d(TAG, "EventChannel addEvent event:" + event.toString());
            eventSink.success(event);
        }
    }

}
