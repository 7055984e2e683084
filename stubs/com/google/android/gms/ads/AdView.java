// Stand-in for Google Play services ads (an ad service that can't be had here): no ad ever loads,
// so each request reports a failure to its listener and the banner stays hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    /**
     * What a failed request reports: no ad to show.
     */
    private static final int ERROR_CODE_NO_FILL = 3;
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
