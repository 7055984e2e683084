// Stand-in for Google Sign-In of Google Play services (a sign-in service that can't be had here):
// only what the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
}
