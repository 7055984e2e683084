// Stand-in for Google Sign-In of Google Play services (a sign-in service that can't be had here):
// only what the app calls.
package com.google.android.gms.common.api;

public class Status {

    public static final int SUCCESS = 0;
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
