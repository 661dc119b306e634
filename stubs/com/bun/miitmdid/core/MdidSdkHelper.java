/*
 * Stand-in for the OAID SDK (com.bun.miitmdid) (not served by any registry): only the members that
 * com.ws.face_diagnostic_android uses, written from those callers. The SDK runs only under a
 * licence certificate of its maker; this stand-in holds none of the maker's trust, so it accepts
 * no certificate and InitSdk refuses with INIT_ERROR_CERT: the caller falls back to its own ids.
 */
package com.bun.miitmdid.core;

import android.content.Context;

/** Initialises the SDK under a certificate and asks it for the device's OAID. */
public final class MdidSdkHelper {
    /** InitSdk's answer when no certificate has been accepted. */
    public static final int INIT_ERROR_CERT = -1;

    /** Gets the OAID once the SDK has it (null where the device offers none). */
    public interface OaidListener {
        void onOaid(String oaid);
    }

    private static long globalTimeoutMs;

    private MdidSdkHelper() {
    }

    /** Checks the app's licence certificate: none passes here, see the file's head. */
    public static boolean InitCert(Context context, String cert) {
        return false;
    }

    public static void setGlobalTimeout(long timeoutMs) {
        globalTimeoutMs = timeoutMs;
    }

    /** No certificate has been accepted, so the SDK refuses and never calls the listener. */
    public static int InitSdk(Context context, boolean isLogOn, OaidListener listener) {
        return INIT_ERROR_CERT;
    }
}
