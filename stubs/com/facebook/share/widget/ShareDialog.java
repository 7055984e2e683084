// Stand-in for Facebook's SDK (a sign-in service that can't be had here): nothing is posted; the
// last content shown is kept in lastContentShown, where a run can read it.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public static ShareLinkContent lastContentShown;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareLinkContent> contentType) {
        return true;
    }

    public void show(ShareLinkContent content) {
        lastContentShown = content;
    }
}
