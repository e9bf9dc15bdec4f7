// Stand-in for the Ticwear (Mobvoi) SDK's ConnectionResult under its obfuscated name
// com.mobvoi.android.common.a_2, written from this project's callers.
package com.mobvoi.android.common;

public class a_2 {
    /**
     * A service the client needs is missing on this device.
     */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public a_2(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
