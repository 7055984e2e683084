// Stand-in for Facebook's SDK (a sign-in service that can't be had here): only what the app calls.
package com.facebook.login;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Clears nothing here. The SDK drops the current access token.
     */
    public void logOut() {
    }
}
