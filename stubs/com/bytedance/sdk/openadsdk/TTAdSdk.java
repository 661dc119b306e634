/*
 * Stand-in for the ads SDK (com.bytedance.sdk.openadsdk) with its mediation layer (not served by any registry):
 * only the members that com.ws.face_diagnostic_android uses, written from those callers. It serves
 * placeholder ads: init needs an app id, a load needs a code id, and show, render, click and close
 * reach the listeners as a user's actions on the placeholder would.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

/** The SDK's entry: init with a config, start, then the ad manager. */
public final class TTAdSdk {
    /** Error code of a start without an app id. */
    public static final int ERROR_NO_APP_ID = 4000;

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    private static final TTAdManager AD_MANAGER = new TTAdManager();
    private static TTAdConfig config;
    private static boolean initSuccess;

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig config) {
        TTAdSdk.config = config;
        initSuccess = false;
    }

    /** Succeeds once init was given an app id; fails without one. */
    public static void start(Callback callback) {
        initSuccess = config != null && !TextUtils.isEmpty(config.getAppId());
        if (initSuccess) {
            callback.success();
        } else {
            callback.fail(ERROR_NO_APP_ID, "app id is missing");
        }
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }
}
