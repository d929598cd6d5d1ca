// Stand-in for Google Play services' ResultCallback (common API), which no package registry
// serves: told, on the main thread, of the result of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
