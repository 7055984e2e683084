// Stand-in for Google Sign-In of Google Play services (a sign-in service that can't be had here):
// a plain button.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public static final int SIZE_WIDE = 1;
    public static final int COLOR_DARK = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Size and color are ignored here, unlike Play services.
     */
    public void setSize(int buttonSize) {
    }

    public void setColorScheme(int colorScheme) {
    }

    public void setScopes(String[] scopes) {
    }
}
