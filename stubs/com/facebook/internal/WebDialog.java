// Stand-in for Facebook's SDK (a sign-in service that can't be had here): there is no web feed
// dialog, so showing one reports a cancel.
package com.facebook.internal;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;

public class WebDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final OnCompleteListener listener;

    private WebDialog(OnCompleteListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (listener != null) {
            listener.onComplete(new Bundle(), new FacebookOperationCanceledException("No web dialog"));
        }
    }

    public static class Builder {
        private OnCompleteListener listener;

        public Builder(Context context, String action, Bundle parameters) {
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(listener);
        }
    }
}
