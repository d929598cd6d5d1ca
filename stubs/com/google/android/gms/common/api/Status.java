// Stand-in for Google Play services' Status (common API), which no package registry serves:
// the outcome of a call to the Nearby Connections stand-in. Code 0 is success, any other code
// a failure.
package com.google.android.gms.common.api;

public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
