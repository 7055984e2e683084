// Stand-in for Facebook's SDK (a sign-in service that can't be had here): hands a login request's
// result to the registered callback. The result intent carries the account as the extras "id",
// "name" and "email"; RESULT_CANCELED is a cancel.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;

public class CallbackManagerImpl implements CallbackManager {

    private FacebookCallback<LoginResult> loginCallback;

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!FacebookSdk.isFacebookRequestCode(requestCode) || loginCallback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            loginCallback.onCancel();
        } else if (data == null || data.getStringExtra("id") == null) {
            loginCallback.onError(new FacebookException("The login result names no account"));
        } else {
            loginCallback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("id"),
                    data.getStringExtra("name"), data.getStringExtra("email"))));
        }
        return true;
    }
}
