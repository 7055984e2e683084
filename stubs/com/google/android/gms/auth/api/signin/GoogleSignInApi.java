// Stand-in for Google Sign-In of Google Play services (a sign-in service that can't be had here):
// the sign-in result intent carries the account as the extras "id", "email" and "name", and fails
// without one.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    /**
     * The status of a sign-in that named no account.
     */
    private static final int SIGN_IN_FAILED = 12500;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_FAILED));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"),
                data.getStringExtra("email"), data.getStringExtra("name")), new Status(Status.SUCCESS));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }
}
