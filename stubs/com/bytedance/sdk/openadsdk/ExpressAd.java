/*
 * Stand-in for the ads SDK (com.bytedance.sdk.openadsdk) with its mediation layer (not served by any registry):
 * only the members that com.ws.face_diagnostic_android uses, written from those callers. It serves
 * placeholder ads: init needs an app id, a load needs a code id, and show, render, click and close
 * reach the listeners as a user's actions on the placeholder would.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdManager;

/**
 * An ad rendered from its template into one view (feed and banner): render answers with the view,
 * the view reaching a window is its show, a tap its click, a long press opens the dislike dialog.
 */
abstract class ExpressAd {
    /** Error code of a render without a width to render in. */
    static final int ERROR_NO_SIZE = 4100;

    final View view;
    private final int width;
    private final int height;
    private final MediationAdManager mediationManager = new MediationAdManager(true);
    private Activity dislikeActivity;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;

    /** The slot's width in px, and its height, or 9/16 of the width when it gives none. */
    ExpressAd(Context context, AdSlot slot) {
        width = slot.getImgAcceptedWidth();
        height = slot.getImgAcceptedHeight() > 0 ? slot.getImgAcceptedHeight() : width * 9 / 16;
        view = AdPlaceholder.view(context, width, height);
        view.setOnClickListener(v -> onClick());
        view.setOnLongClickListener(v -> {
            if (dislikeCallback == null) {
                return false;
            }
            AdPlaceholder.dislike(dislikeActivity, dislikeCallback);
            return true;
        });
        AdPlaceholder.onFirstAttach(view, this::onShow);
    }

    public MediationAdManager getMediationManager() {
        return mediationManager;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        dislikeActivity = activity;
        dislikeCallback = callback;
    }

    public void render() {
        AdPlaceholder.post(() -> {
            if (width <= 0) {
                onRenderFail("no width to render in", ERROR_NO_SIZE);
            } else {
                float density = view.getResources().getDisplayMetrics().density;
                onRenderSuccess(width / density, height / density);
            }
        }, 0);
    }

    abstract void onRenderSuccess(float widthDp, float heightDp);

    abstract void onRenderFail(String msg, int code);

    abstract void onClick();

    abstract void onShow();
}
