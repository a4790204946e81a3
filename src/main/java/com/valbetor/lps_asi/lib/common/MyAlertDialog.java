/*
 * Builds and shows a dialog with a single OK button while the object is being constructed. The
 * dialog cannot be dismissed with back or an outside tap, and no reference to it is kept.
 */
package com.valbetor.lps_asi.lib.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows an OK dialog as soon as it is made.
 */
public class MyAlertDialog {
    public MyAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", listener)
                .show();
    }
}
