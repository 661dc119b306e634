/*
 * Stand-in for the Flutter Android embedding (not served by any registry): only the members that the
 * plug-ins here use, so that they run under Robolectric with a host that plays the Flutter engine.
 */
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * The engine's messenger. There is no Dart VM here: the host plays Dart's side, sending with
 * {@link #sendFromDart} and listening with {@link #setDartListener}.
 */
public class DartExecutor implements BinaryMessenger {
    /** The entry point of a Dart program. */
    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }

    /** Dart's side of a channel: what the platform side sends there. */
    public interface DartListener {
        void onMessage(Object message);
    }

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final Map<String, DartListener> dartListeners = new HashMap<>();
    /** There is no Dart program to run: the host plays Dart's side. */
    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
    }

    @Override
    public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message) {
        DartListener listener;
        synchronized (this) {
            listener = dartListeners.get(channel);
        }
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    /** Delivers a message from Dart to the handler of the channel; with none, the reply is null. */
    public void sendFromDart(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    public synchronized void setDartListener(String channel, DartListener listener) {
        dartListeners.put(channel, listener);
    }
}
