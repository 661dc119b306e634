/*
 * Process-wide entry point for sending ad events to Flutter: each event is turned into a map and
 * passed to the shared PluginDelegate's channel.
 */
package com.ws.face_diagnostic_android.event;

import android.util.Log;

import com.ws.face_diagnostic_android.PluginDelegate;

public class AdEventHandler {

    private static volatile  AdEventHandler _instance;

    public static AdEventHandler getInstance() {
        if (_instance == null) {
            synchronized (AdEventHandler.class) {
                _instance = new AdEventHandler();
            }
        }
        return _instance;
    }

    public void sendEvent(AdEvent event) {
        if (event != null) {
            Log.d("zzzSendEvent", "EventChannel addEvent event:" + event.toMap());
            // A PluginDelegate must have been constructed first, since getInstance is called
            // without a null check.
            PluginDelegate.getInstance().addEvent(event.toMap());
        }

    }

}
