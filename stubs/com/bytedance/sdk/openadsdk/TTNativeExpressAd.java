/*
 * Stand-in for the ads SDK (com.bytedance.sdk.openadsdk) with its mediation layer (not served by any registry):
 * only the members that com.ws.face_diagnostic_android uses, written from those callers. It serves
 * placeholder ads: init needs an app id, a load needs a code id, and show, render, click and close
 * reach the listeners as a user's actions on the placeholder would.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

/** A banner ad: a placeholder rendered from its template. */
public class TTNativeExpressAd extends ExpressAd {
    /** How the ad answers a tap: it opens its landing page. */
    static final int INTERACTION_TYPE_LANDING_PAGE = 2;

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public View getExpressAdView() {
        return view;
    }

    @Override
    void onRenderSuccess(float widthDp, float heightDp) {
        listener.onRenderSuccess(view, widthDp, heightDp);
    }

    @Override
    void onRenderFail(String msg, int code) {
        listener.onRenderFail(view, msg, code);
    }

    @Override
    void onClick() {
        listener.onAdClicked(view, INTERACTION_TYPE_LANDING_PAGE);
    }

    @Override
    void onShow() {
        listener.onAdShow(view, INTERACTION_TYPE_LANDING_PAGE);
    }
}
