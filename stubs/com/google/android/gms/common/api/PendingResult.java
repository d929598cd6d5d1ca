// Stand-in for Google Play services' PendingResult (common API), which no package registry
// serves: the result of a call, handed to its callback on the main thread.
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {

    /**
     * The callback is told once, on the main looper, never inside this call.
     */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
