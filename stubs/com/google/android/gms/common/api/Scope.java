// Stand-in for Google Play services' Scope (com.google.android.gms.common.api), written from this
// project's callers: an access scope handed to GoogleApiClient.Builder. This client has no
// accounts, so a scope grants nothing here.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
