/*
 * Builds a dialog titled with the app name that shows the cookpad_message text. Its OK button has
 * no listener, so a tap only dismisses it; newInstance just returns an instance with no arguments.
 */
package com.brivero.sintages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A short note about Cookpad with one button that closes it.
 */
public class CookpadDialogFragment extends DialogFragment {

    public static CookpadDialogFragment newInstance() {
        return new CookpadDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.cookpad_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
