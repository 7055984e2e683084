// Stand-in for Google Sign-In of Google Play services (a sign-in service that can't be had here):
// only what the app calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new String[]{"profile"});
    private final String[] scopes;

    private GoogleSignInOptions(String[] scopes) {
        this.scopes = scopes;
    }

    public String[] getScopeArray() {
        return scopes;
    }

    public static class Builder {
        private String[] scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = options.scopes;
        }

        public Builder requestEmail() {
            scopes = new String[]{"profile", "email"};
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes);
        }
    }
}
