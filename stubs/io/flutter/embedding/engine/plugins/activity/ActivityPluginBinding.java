/*
 * Stand-in for the Flutter Android embedding (not served by any registry): only the members that the
 * plug-ins here use, so that they run under Robolectric with a host that plays the Flutter engine.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** What the engine hands an {@link ActivityAware} plug-in. */
public interface ActivityPluginBinding {
    Activity getActivity();
}
