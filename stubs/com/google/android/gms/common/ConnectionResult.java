// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common),
// written from this project's callers.
package com.google.android.gms.common;

public class ConnectionResult {
    /**
     * A service the client needs is missing on this device.
     */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
