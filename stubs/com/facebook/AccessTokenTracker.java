// Stand-in for Facebook's SDK (a sign-in service that can't be had here): it keeps no current
// token, so it never reports a change.
package com.facebook;

public abstract class AccessTokenTracker {

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                                        AccessToken currentAccessToken);

    public void stopTracking() {
    }
}
