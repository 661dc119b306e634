/*
 * Stand-in for the Flutter Android embedding (not served by any registry): only the members that the
 * plug-ins here use, so that they run under Robolectric with a host that plays the Flutter engine.
 */
package io.flutter.plugin.common;

/**
 * Carries messages between the platform side and Dart, by channel name. Messages are Java objects
 * here (no byte encoding): a {@link MethodCall} for a call, the reply's value for a reply.
 */
public interface BinaryMessenger {
    /** Handles what Dart sends on a channel; a handler set again replaces the first, null removes it. */
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Sends a message from the platform side to Dart's listener of that channel. */
    void send(String channel, Object message);

    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
