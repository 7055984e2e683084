/*
 * Static helpers used across screens: a connectivity check, a color lookup that works on old and
 * new API levels, and an emoticon-to-character swap for message text.
 */
package com.brivero.sintages;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Small helpers shared by the screens.
 */
public class SintagesHelper {

    /**
     * Emoticon codes of private messages and the characters they are shown as; longer codes come
     * first so that ":-)" is not read as ":-" followed by ")".
     */
    private static final String[][] EMOTICONS = {
            {":-)", "\uD83D\uDE42"}, {":)", "\uD83D\uDE42"},
            {":-(", "\uD83D\uDE41"}, {":(", "\uD83D\uDE41"},
            {";-)", "\uD83D\uDE09"}, {";)", "\uD83D\uDE09"},
            {":-D", "\uD83D\uDE04"}, {":D", "\uD83D\uDE04"},
            {":-P", "\uD83D\uDE1B"}, {":P", "\uD83D\uDE1B"},
            {":-O", "\uD83D\uDE2E"}, {":O", "\uD83D\uDE2E"},
            {"<3", "\u2764"}};

    /**
     * No active network gives null info, which counts as offline.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int colorId) {
        // From API 23 on the color comes from the Context; older levels use the Resources call,
        // whose deprecation warning is suppressed above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(colorId);
        }
        return context.getResources().getColor(colorId);
    }

    /**
     * Each pair replaces every occurrence in turn, so "hi :) <3" gets two swaps. A null message
     * throws on the first replace.
     */
    public static String messageWithEmoticons(String message) {
        for (String[] emoticon : EMOTICONS) {
            message = message.replace(emoticon[0], emoticon[1]);
        }
        return message;
    }
}
