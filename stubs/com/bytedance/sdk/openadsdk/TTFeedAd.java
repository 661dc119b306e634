/*
 * Stand-in for the ads SDK (com.bytedance.sdk.openadsdk) with its mediation layer (not served by any registry):
 * only the members that com.ws.face_diagnostic_android uses, written from those callers. It serves
 * placeholder ads: init needs an app id, a load needs a code id, and show, render, click and close
 * reach the listeners as a user's actions on the placeholder would.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;

/** A feed ad: a placeholder rendered from its template. */
public class TTFeedAd extends ExpressAd {
    private MediationExpressRenderListener listener;

    TTFeedAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public void setExpressRenderListener(MediationExpressRenderListener listener) {
        this.listener = listener;
    }

    public View getAdView() {
        return view;
    }

    @Override
    void onRenderSuccess(float widthDp, float heightDp) {
        listener.onRenderSuccess(view, widthDp, heightDp, true);
    }

    @Override
    void onRenderFail(String msg, int code) {
        listener.onRenderFail(view, msg, code);
    }

    @Override
    void onClick() {
        listener.onAdClick();
    }

    @Override
    void onShow() {
        listener.onAdShow();
    }
}
