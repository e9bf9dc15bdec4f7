// Stand-in for the Ticwear (Mobvoi) SDK's ConnectionResult (com.mobvoi.android.common), written
// from this project's callers.
package com.mobvoi.android.common;

public class ConnectionResult {
    /**
     * A service the client needs is missing on this device.
     */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
