// Stand-in for Google Play services' ConnectionResult (common API), which no package registry
// serves. NearbyGame only names the type, in OnConnectionFailedListener; the in-process
// GoogleApiClient stand-in always connects, so it never makes one.
package com.google.android.gms.common;

public final class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
