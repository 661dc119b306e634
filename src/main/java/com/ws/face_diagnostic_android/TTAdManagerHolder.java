/*
 * Initializes and starts the ad SDK once per process and reports the outcome through InitCallback.
 * A static flag records a successful start, so later calls skip the SDK and answer success at
 * once.
 */
package com.ws.face_diagnostic_android;

import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class TTAdManagerHolder {

    private static boolean sInit;

    private static final String TAG = "TTAdManagerHolder";

    /**
     * The callback must be non-null, because every path calls it.
     */
    public static void init(Context context, String appId, InitCallback callback) {
        doInit(context, appId, callback);
    }

    //穿山甲广告sdk的初始化操作，只执行一次
    private static void doInit(Context context, String appId, InitCallback callback) {
        // sInit is set only when the start succeeds, so a call after a failed start tries again,
        // and a call after a successful one is answered at once.
        if (!sInit) {
            TTAdSdk.init(context, buildConfig(context, appId));
            // The result arrives asynchronously, so callers must wait for the callback before
            // loading ads.
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    Log.d("TTAdSdkCallback", TTAdSdk.isInitSuccess() + "");
                    sInit = true;
                    callback.success();
                }

                @Override
                public void fail(int code, String msg) {
                    Log.d("TTAdSdkCallback", "fail:  code = " + code + " msg = " + msg);
                    callback.fail(code, msg);
                }
            });
        } else {
            callback.success();
        }
    }

    /**
     * Builds the config with the given app id, multi-process support, debug logging and mediation
     * all switched on.
     */
    private static TTAdConfig buildConfig(Context context, String appId) {
        return new TTAdConfig.Builder().appId(appId).appName("驾考点点通").supportMultiProcess(true).debug(
                true).useMediation(true).build();
    }

    /**
     * Exactly one method is called for each init call: success at once when already started,
     * otherwise whichever the SDK start reports.
     */
    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }
}
