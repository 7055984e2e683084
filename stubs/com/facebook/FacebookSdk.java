// Stand-in for Facebook's SDK (a sign-in service that can't be had here): only what the app calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /**
     * The request code of the stand-in LoginButton's login requests.
     */
    public static final int LOGIN_REQUEST_CODE = 0xFB01;

    public static void sdkInitialize(Context applicationContext) {
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        // One code only, unlike the SDK, which accepts a range of codes.
        return requestCode == LOGIN_REQUEST_CODE;
    }
}
