/*
 * Stand-in for the Flutter Android embedding (not served by any registry): only the members that the
 * plug-ins here use, so that they run under Robolectric with a host that plays the Flutter engine.
 */
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

/** The view factories by view type; the engine creates a view through the factory of its type. */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    /** Registering a view type again replaces its factory. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        // Flutter keeps the first factory here and returns false.
        factories.put(viewTypeId, factory);
        return true;
    }

    public PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
