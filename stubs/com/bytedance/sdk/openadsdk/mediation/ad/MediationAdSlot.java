/*
 * Stand-in for the ads SDK (com.bytedance.sdk.openadsdk) with its mediation layer (not served by any registry):
 * only the members that com.ws.face_diagnostic_android uses, written from those callers. It serves
 * placeholder ads: init needs an app id, a load needs a code id, and show, render, click and close
 * reach the listeners as a user's actions on the placeholder would.
 */
package com.bytedance.sdk.openadsdk.mediation.ad;

/** The mediation part of an ad request: sound, bidding and the splash fallback. */
public class MediationAdSlot {
    private final MediationSplashRequestInfo splashRequestInfo;
    private final boolean muted;
    private final float volume;
    private final boolean bidNotify;
    private final boolean splashPreLoad;

    private MediationAdSlot(Builder builder) {
        splashRequestInfo = builder.splashRequestInfo;
        muted = builder.muted;
        volume = builder.volume;
        bidNotify = builder.bidNotify;
        splashPreLoad = builder.splashPreLoad;
    }

    public static class Builder {
        private MediationSplashRequestInfo splashRequestInfo;
        private boolean muted;
        private float volume = 1f;
        private boolean bidNotify;
        private boolean splashPreLoad;

        public Builder setMediationSplashRequestInfo(MediationSplashRequestInfo splashRequestInfo) {
            this.splashRequestInfo = splashRequestInfo;
            return this;
        }

        public Builder setMuted(boolean muted) {
            this.muted = muted;
            return this;
        }

        public Builder setVolume(float volume) {
            this.volume = volume;
            return this;
        }

        public Builder setBidNotify(boolean bidNotify) {
            this.bidNotify = bidNotify;
            return this;
        }

        public Builder setSplashPreLoad(boolean splashPreLoad) {
            this.splashPreLoad = splashPreLoad;
            return this;
        }

        public MediationAdSlot build() {
            return new MediationAdSlot(this);
        }
    }
}
