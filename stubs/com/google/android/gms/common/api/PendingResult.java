// Stand-in for Google Sign-In of Google Play services (a sign-in service that can't be had here):
// the result is there at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
