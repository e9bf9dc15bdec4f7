// Stand-in for Google Play services' Status (com.google.android.gms.common.api), written from
// this project's callers.
package com.google.android.gms.common.api;

public class Status {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public Status getStatus() {
        return this;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Codes of 0 and below are successes.
     */
    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
