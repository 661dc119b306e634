/*
 * Stand-in for the Flutter Android embedding (not served by any registry): only the members that the
 * plug-ins here use, so that they run under Robolectric with a host that plays the Flutter engine.
 */
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

/** Creates the platform views of one view type from their creation arguments. */
public abstract class PlatformViewFactory {
    /** The creation arguments come decoded with createArgsCodec; the stand-in hands them on as they are. */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
