/*
 * Single-method contract for showing a dialog through a FragmentManager.
 */
package com.brivero.sintages;

import android.support.v4.app.FragmentManager;

public interface CookpadDialogShowable {
    void show(FragmentManager fragmentManager);
}
