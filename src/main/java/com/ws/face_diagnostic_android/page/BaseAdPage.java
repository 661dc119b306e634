/*
 * Base for ad pages driven by a Flutter method call. showAd records the activity and posId and
 * creates an SDK loader, then hands the call to the subclass's loadAd. Subclasses implement the
 * SDK load, render and interaction callbacks. The sendEvent helpers tag each outgoing event with
 * the stored posId.
 */
package com.ws.face_diagnostic_android.page;

import android.app.Activity;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.ws.face_diagnostic_android.event.AdErrorEvent;
import com.ws.face_diagnostic_android.event.AdEvent;
import com.ws.face_diagnostic_android.event.AdEventHandler;

import io.flutter.plugin.common.MethodCall;

import java.util.List;

public abstract class BaseAdPage {

    protected TTAdNative adNativeLoader;
    protected AdSlot adslot;
    protected Activity activity;
    protected String posId;

    /**
     * 展示广告
     *
     * @param activity
     * @param call     参数
     */
    public void showAd(Activity activity, MethodCall call) {
        // These fields are set before loadAd runs, so a subclass's load and callbacks can use
        // adNativeLoader, activity and posId.
        this.activity = activity;
        this.posId = (String) call.argument("posId");
        // A fresh loader is created on each showAd call, tied to the given activity.
        this.adNativeLoader = TTAdSdk.getAdManager().createAdNative(activity);
        loadAd(call);
    }

    /**
     * Runs after the shared fields are set. It should build the slot and start the request.
     */
    public abstract void loadAd(MethodCall call);

    public abstract void onShow();

    public abstract void onCancel();

    public abstract void onError(int code, String msg);

    /**
     * Called with the SDK's list of loaded express ads; the list may hold several ads.
     */
    public abstract void onNativeExpressAdLoad(List<TTNativeExpressAd> value);

    public abstract void onRenderSuccess(View view, float width, float height);

    public abstract void onRenderFail(View view, String msg, int code);

    /**
     * Gets the index and enforce values of a selection, plus whether it was selected.
     */
    public abstract void onSelected(int index, String enforce, boolean isSelected);

    public abstract void onAdShow(View view, int type);

    public abstract void onAdClicked(View view, int type);

    public abstract void dispose();

    public abstract View getView();

    /**
     * 发送事件
     *
     * @param event 广告事件
     */
    protected void sendEvent(AdEvent event) {
        AdEventHandler handler = AdEventHandler.getInstance();
        handler.sendEvent(event);
    }

    /**
     * 发送事件
     *
     * @param action 事件
     */
    protected void sendEvent(String action) {
        // Uses the posId from the last showAd call, so events sent before showAd carry a null
        // posId.
        this.sendEvent(new AdEvent(this.posId, action));
    }

    /**
     * 发送事件
     *
     * @param errorCode 错误码
     * @param errorMsg   错误消息
     */
    protected void sendErrorEvent(int errorCode, String errorMsg) {
        // Sends an onAdError event whose map includes errCode and errMsg besides the posId.
        this.sendEvent(new AdErrorEvent(this.posId, errorCode, errorMsg));
    }

}
