/*
 * Stand-in for the ads SDK (com.bytedance.sdk.openadsdk) with its mediation layer (not served by any registry):
 * only the members that com.ws.face_diagnostic_android uses, written from those callers. It serves
 * placeholder ads: init needs an app id, a load needs a code id, and show, render, click and close
 * reach the listeners as a user's actions on the placeholder would.
 */
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

/** One ad request: the code id of the ad position, the size in px and how many ads. */
public class AdSlot {
    private final String codeId;
    private final int imgAcceptedWidth;
    private final int imgAcceptedHeight;
    private final int adCount;
    private final int orientation;
    private final TTAdLoadType adLoadType;
    private final MediationAdSlot mediationAdSlot;

    private AdSlot(Builder builder) {
        codeId = builder.codeId;
        imgAcceptedWidth = builder.imgAcceptedWidth;
        imgAcceptedHeight = builder.imgAcceptedHeight;
        adCount = builder.adCount;
        orientation = builder.orientation;
        adLoadType = builder.adLoadType;
        mediationAdSlot = builder.mediationAdSlot;
    }

    public String getCodeId() {
        return codeId;
    }

    public int getImgAcceptedWidth() {
        return imgAcceptedWidth;
    }

    public int getImgAcceptedHeight() {
        return imgAcceptedHeight;
    }

    public int getAdCount() {
        return adCount;
    }

    public static class Builder {
        private String codeId;
        private int imgAcceptedWidth;
        private int imgAcceptedHeight;
        private int adCount = 1;
        private int orientation = TTAdConstant.VERTICAL;
        private TTAdLoadType adLoadType = TTAdLoadType.LOAD;
        private MediationAdSlot mediationAdSlot;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            imgAcceptedWidth = width;
            imgAcceptedHeight = height;
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType adLoadType) {
            this.adLoadType = adLoadType;
            return this;
        }

        public Builder setMediationAdSlot(MediationAdSlot mediationAdSlot) {
            this.mediationAdSlot = mediationAdSlot;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
