// Stand-in for Facebook's SDK (a sign-in service that can't be had here): only what the app calls.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
