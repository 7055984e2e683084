/*
 * Shows the Cookpad dialog through the given FragmentManager. It skips the call when a fragment
 * tagged cookpad_dialog is already present, so repeated calls don't stack copies.
 */
package com.brivero.sintages;

import android.support.v4.app.FragmentManager;

public class CookpadDialogImpl implements CookpadDialogShowable {
    @Override
    public void show(FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag("cookpad_dialog") == null) {
            CookpadDialogFragment cookpadDialogFragment = CookpadDialogFragment.newInstance();
            cookpadDialogFragment.show(fragmentManager, "cookpad_dialog");
        }
    }
}
