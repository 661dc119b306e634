/*
 * Stand-in for the ads SDK (com.bytedance.sdk.openadsdk) with its mediation layer (not served by any registry):
 * only the members that com.ws.face_diagnostic_android uses, written from those callers. It serves
 * placeholder ads: init needs an app id, a load needs a code id, and show, render, click and close
 * reach the listeners as a user's actions on the placeholder would.
 */
package com.bytedance.sdk.openadsdk;

/** Why a splash ad failed to load or render. */
public class CSJAdError {
    private final int code;
    private final String msg;

    public CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
