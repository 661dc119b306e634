/*
 * Stand-in for the Flutter Android embedding (not served by any registry): only the members that the
 * plug-ins here use, so that they run under Robolectric with a host that plays the Flutter engine.
 */
package io.flutter.plugin.common;

/** Marks how a channel's messages are encoded; the stand-in carries objects as they are. */
public interface MessageCodec<T> {
}
