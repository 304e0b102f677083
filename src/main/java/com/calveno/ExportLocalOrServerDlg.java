/*
 * Shows a three-button dialog and reports which button was pressed through an ExportResults
 * callback, after closing the dialog.
 */
package com.calveno;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

public class ExportLocalOrServerDlg {
    View container;
    public String title;

    public void showDialog(Activity activity, ExportResults onDismiss) {
        final Dialog dialog = new Dialog(activity);
        // A null or empty title removes the title bar instead of showing an empty one.
        if (title != null && title.length() > 0) {
            dialog.setTitle(title);
        } else {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Back and outside taps do not close it, so each showing ends in exactly one callback.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.exportlocalorserver_layout);

        Button btn = dialog.findViewById(R.id.btn_OK);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onDismiss.OnServer();

            }
        });
        btn = dialog.findViewById(R.id.btn_Cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onDismiss.OnCancel();
            }
        });
        // The button with id btn_REMOVE calls OnDefault, not a separately named method.
        btn = dialog.findViewById(R.id.btn_REMOVE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onDismiss.OnDefault();
            }
        });
        dialog.show();
        // The window size is set after show so the dialog spans the screen width.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * onDismiss must not be null, since each click calls it without a check.
     */
    public interface ExportResults {
        void OnServer();
        void OnDefault();

        void OnCancel();
    }


}
