package com.ws.face_diagnostic_android.event;

import java.util.HashMap;

/**
 * An ad event for Flutter: the ad position and the action (see AdEventAction). It reaches Dart as
 * the map of toMap, under the keys posId and action.
 */
public class AdEvent {

    private final String posId;
    private final String action;

    public AdEvent(String posId, String action) {
        this.posId = posId;
        this.action = action;
    }

    /**
     * A new map each call; the keys must match what the Dart side reads.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("posId", posId);
        map.put("action", action);
        return map;
    }

}
