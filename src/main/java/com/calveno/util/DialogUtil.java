/*
 * Shows AlertDialogs built from plain arguments. showDialog gives an OK button with no action and
 * an optional cancel button. showDialogOK lets the caller handle the OK press.
 */
package com.calveno.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {

    /**
     * An icon of 0 means no icon, because 0 is never a valid resource id.
     */
    public static void showDialog(Context activity, String title, String message, int icon, String okButtonText, String cancelButtonText) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        if (icon != 0) {
            builder.setIcon(icon);
        }
        // The listener is empty: pressing the button just closes the dialog, since builder buttons
        // dismiss it automatically.
        builder.setPositiveButton(okButtonText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });

        // A null cancelButtonText gives a single-button dialog.
        if (cancelButtonText != null) {
            builder.setNegativeButton(cancelButtonText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
        }

        builder.show();
    }

    /**
     * The caller's listener decides what happens on OK; the dialog closes either way, and it has
     * no second button.
     */
    public static void showDialogOK(Context activity, String title, String message, int icon, String okButtonText, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        if (icon != 0) {
            builder.setIcon(icon);
        }
        builder.setPositiveButton(okButtonText, listener);

        builder.show();
    }

}
