/*
 * Stand-in for the Flutter Android embedding (not served by any registry): only the members that the
 * plug-ins here use, so that they run under Robolectric with a host that plays the Flutter engine.
 */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

/** The system channel "flutter/navigation" that tells Dart its routes. */
public class NavigationChannel {
    private final BinaryMessenger messenger;

    public NavigationChannel(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public void setInitialRoute(String initialRoute) {
        messenger.send("flutter/navigation", new MethodCall("setInitialRoute", initialRoute));
    }
}
