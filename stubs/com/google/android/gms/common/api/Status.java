// Stand-in for Google Play services' Status (com.google.android.gms.common.api), written from
// this project's callers. Obfuscated member names are kept as the callers use them.
package com.google.android.gms.common.api;

public class Status {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    /**
     * getStatus
     */
    public Status a() {
        return this;
    }

    /**
     * getStatusMessage
     */
    public String c() {
        return statusMessage;
    }

    /**
     * isSuccess: codes of 0 and below are successes.
     */
    public boolean e() {
        return statusCode <= 0;
    }

    /**
     * getStatusCode
     */
    public int f() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
