/*
 * Stand-in for the ads SDK (com.bytedance.sdk.openadsdk) with its mediation layer (not served by any registry):
 * only the members that com.ws.face_diagnostic_android uses, written from those callers. It serves
 * placeholder ads: init needs an app id, a load needs a code id, and show, render, click and close
 * reach the listeners as a user's actions on the placeholder would.
 */
package com.bytedance.sdk.openadsdk.mediation.manager;

/** The mediation side of one loaded ad: whether it can still be shown, and its release. */
public class MediationAdManager {
    private final boolean express;
    private boolean ready = true;

    public MediationAdManager(boolean express) {
        this.express = express;
    }

    /** A loaded ad is ready until it is shown or destroyed. */
    public boolean isReady() {
        return ready;
    }

    /** Whether the ad is rendered from its template (the placeholder ads here all are). */
    public boolean isExpress() {
        return express;
    }

    /** A shown ad is spent. */
    public void shown() {
        ready = false;
    }

    public void destroy() {
        ready = false;
    }
}
