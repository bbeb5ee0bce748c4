/*
 * Shows a string resource as a long Snackbar anchored on the given view.
 */
package com.dordevan.instantcamtranslator.utils;

import android.support.design.widget.Snackbar;
import android.view.View;

public class SnackbarUtil {
    public static void showError(int resId, View view) {
        Snackbar.make(view, resId, Snackbar.LENGTH_LONG).show();
    }
}
