/*
 * Shows a non-cancelable dialog during an NFC passport read and lets the reading code post status
 * text to it. showDialog must run first on the main thread, because it creates the dialog and
 * finds the message view and button. While closeable is true the button dismisses the dialog;
 * otherwise the button only sets isCancelling, which every setMessage call returns so the reader
 * can poll for a cancel request.
 */
package com.calveno;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calveno.model.ScanRecord2;

public class NfcPassportDlg {
    Dialog dialog;
    View container;
    public TextView tvMessage;
    public String title;
    Button closeButton;
    boolean isCancelling = false;
    boolean closeable = true;
    Activity activity;

    interface NfcPassportScanResult {
        void OnScan(ScanRecord2 sr);
        void OnCancel();
    }

    public void showDialog(Activity activity, NfcPassportScanResult listener, ScanRecord2 sr) {
        this.activity = activity;
        dialog = new Dialog(activity);
        if (title != null && title.length() >0)
            dialog.setTitle(title);
        else
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps cannot close it; only the button or dismiss() can.
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.passport_nfc_dialog);
        String first = sr.getFirst();
        String name = sr.getLast() + ", " + first;

        closeButton = dialog.findViewById(R.id.btn_Cancel);
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (closeable)
                            dialog.dismiss();
                        else
                            isCancelling = true;

                    }
                }
        );
        tvMessage = dialog.findViewById(R.id.tvmessage);

        dialog.show();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Posts the text to the main looper, so it may be called from a background thread. The
     * returned flag tells the caller whether the button was pressed while closing was blocked.
     */
    public boolean setMessage(final String msg) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                tvMessage.setText(msg);
            }
        };
        mainHandler.post(myRunnable);
        return isCancelling;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Sets whether the button closes the dialog (else it asks the reader to cancel); relabels it when it closes.
     */
    public void setCloseable(boolean val) {
        closeable = val;
        // Passing false leaves the current label as it is.
        if (val == true) {
            closeButton.setText("Close");
        }
    }

}
