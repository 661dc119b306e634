/*
 * Stand-in for the ads SDK (com.bytedance.sdk.openadsdk) with its mediation layer (not served by any registry):
 * only the members that com.ws.face_diagnostic_android uses, written from those callers. It serves
 * placeholder ads: init needs an app id, a load needs a code id, and show, render, click and close
 * reach the listeners as a user's actions on the placeholder would.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdManager;

/**
 * A splash ad: a full-screen placeholder with a "Skip" button. Its view reaching a window is its
 * show and starts a countdown of SPLASH_MS; a tap is a click; Skip closes it with type 1, the
 * countdown's end with type 2.
 */
public class CSJSplashAd {
    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);

        void onSplashAdClick(CSJSplashAd ad);
    }

    static final int CLOSE_SKIP = 1;
    static final int CLOSE_COUNTDOWN_END = 2;

    private final FrameLayout splashView;
    private final MediationAdManager mediationManager = new MediationAdManager(false) {
        @Override
        public void destroy() {
            super.destroy();
            AdPlaceholder.cancel(countdownEnd);
        }
    };
    private final Runnable countdownEnd = () -> close(CLOSE_COUNTDOWN_END);
    private SplashAdListener listener;

    CSJSplashAd(Context context) {
        splashView = new FrameLayout(context);
        View ad = AdPlaceholder.view(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ad.setOnClickListener(v -> listener.onSplashAdClick(this));
        splashView.addView(ad);
        TextView skip = new TextView(context);
        skip.setText("Skip");
        skip.setOnClickListener(v -> close(CLOSE_SKIP));
        splashView.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        AdPlaceholder.onFirstAttach(splashView, () -> {
            mediationManager.shown();
            listener.onSplashAdShow(this);
            AdPlaceholder.post(countdownEnd, AdPlaceholder.SPLASH_MS);
        });
    }

    private void close(int closeType) {
        AdPlaceholder.cancel(countdownEnd);
        listener.onSplashAdClose(this, closeType);
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public View getSplashView() {
        return splashView;
    }

    public MediationAdManager getMediationManager() {
        return mediationManager;
    }
}
