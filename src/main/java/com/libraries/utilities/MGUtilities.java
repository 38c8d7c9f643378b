/*
 * Two helpers for screens: read a string resource, and show a titled message with one OK button
 * that only closes it.
 */
package com.libraries.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class MGUtilities {

    public static String getStringFromResource(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * The activity must still be showing, because the dialog is attached to its window.
     */
    public static void showAlertView(Activity activity, int titleId, int messageId) {
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
