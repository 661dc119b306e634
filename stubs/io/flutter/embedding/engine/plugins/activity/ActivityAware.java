/*
 * Stand-in for the Flutter Android embedding (not served by any registry): only the members that the
 * plug-ins here use, so that they run under Robolectric with a host that plays the Flutter engine.
 */
package io.flutter.embedding.engine.plugins.activity;

/** A plug-in that wants the activity the engine runs in. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
