// Stand-in for Facebook's SDK (a sign-in service that can't be had here): only what the app calls.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
