// Stand-in for Google Play services ads (an ad service that can't be had here): only what the app
// calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
