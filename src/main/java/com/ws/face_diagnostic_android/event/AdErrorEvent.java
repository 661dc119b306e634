/*
 * Carries an ad error: a posId event with the onAdError action, plus the SDK's error code and
 * message.
 */
package com.ws.face_diagnostic_android.event;

import java.util.HashMap;

public class AdErrorEvent extends AdEvent {

    private final int errCode;
    private final String errMsg;

    public AdErrorEvent(String posId, int errCode, String errMsg) {
        super(posId, AdEventAction.onAdError);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    @Override
    public HashMap<String, Object> toMap() {
        // Adds errCode and errMsg keys to the map built by the base event.
        HashMap<String, Object> map = super.toMap();
        map.put("errCode", errCode);
        map.put("errMsg", errMsg);
        return map;
    }

}
