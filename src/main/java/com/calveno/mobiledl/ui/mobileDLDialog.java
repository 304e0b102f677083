/*
 * Shows a progress dialog for a mobileDL transfer and, as a VerificationHelper.Listener, turns
 * each verification event into a status message. showDialog must run before any callback, because
 * it creates the dialog and the views that every callback writes to. A decoded record reaches the
 * caller through onMobileDlResult. The dialog is dismissed only in complete, which also cancels
 * the timeout and calls onMobileDlCompleted. The connected and cancelling flags are shared by the
 * callbacks and the close button: they decide whether the timeout fires and whether a click or an
 * error closes the dialog.
 */
package com.calveno.mobiledl.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.identity.ConnectionMethod;
import com.android.identity.VerificationHelper;
import com.calveno.R;
import com.calveno.mobiledl.TransferManager;
import com.calveno.model.ScanRecord2;

import java.util.List;

public class mobileDLDialog implements VerificationHelper.Listener {
    /**
     * onMobileDlResult receives the decoded record, or null when the 60 second timeout fires.
     * onMobileDlCompleted follows each time complete runs.
     */
    public interface mobileDLResult
    {
        public void onMobileDlResult(ScanRecord2 idRecord);
        public void onMobileDlCompleted();
    }

    Dialog dialog;
    Activity activity;
    View container;
    TextView tvMessage;
    ProgressBar progressBar;
    mobileDLResult resultCallback;
    /**
     * Set by the first close click or by an error; once it is set, the next click or error closes
     * the dialog instead of starting another cancel.
     */
    boolean cancelling = false;
    boolean connected = false;
    Button closeButton = null;
    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread and can touch the
     * views and the callback.
     */
    Handler timeoutHandler = new Handler(Looper.getMainLooper());

    public mobileDLDialog()
    {

    }

    public void showDialog(Activity activity, mobileDLResult resultCallback)
    {
        this.activity = activity;
        dialog = new Dialog(activity);
        this.resultCallback = resultCallback;
        dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps do not close it, so the close button and the listener
        // events are the only way out.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.mobiledl_transfer_dlg);

        tvMessage = dialog.findViewById(R.id.text_dob);
        tvMessage.setText("Waiting for configuration...");

        closeButton = dialog.findViewById(R.id.btn_Cancel);
        closeButton.setOnClickListener(v->{
            // A first click asks TransferManager to stop and keeps the dialog open; it closes on a
            // second click or when onError arrives with cancelling set.
            TransferManager.Companion.getInstance(activity).stopVerification(true, true);
            if (cancelling)
                complete();
            else {
                tvMessage.setText("Cancelling request...");
                cancelling = true;
            }
        });

        progressBar = dialog.findViewById(R.id.progressBar10);

        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onReaderEngagementReady(byte[] readerEngagement) {
        tvMessage.setText("Waiting for Device engagement...");
        connected = false;
    }

    @Override
    public void onMoveIntoNfcField() {
    }

    @Override
    public void onDeviceEngagementReceived(List<ConnectionMethod> connectionMethods) {
        tvMessage.setText("Device engagement received...");
        // The delay is 60*1000L = 60000 ms. If onDeviceConnected has not set connected by then,
        // the transfer is stopped, null is reported and the dialog closes.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    TransferManager.Companion.getInstance(activity).stopVerification(true, true);
                    resultCallback.onMobileDlResult(null);
                    complete();
                }
            }
        }, 60*1000L);
    }

    @Override
    public void onDeviceConnected() {
        tvMessage.setText("Remote device connected...");
        connected = true;
    }

    /**
     * Closes without calling onMobileDlResult, so the caller gets only onMobileDlCompleted.
     */
    @Override
    public void onDeviceDisconnected(boolean transportSpecificTermination) {
        complete();
    }

    @Override
    public void onResponseReceived(byte[] deviceResponseBytes) {
        tvMessage.setText("Message data received...");
    }

    @Override
    public void onMessageProcessed(ScanRecord2 idRecord) {
        tvMessage.setText("Message data decoded...");
        resultCallback.onMobileDlResult(idRecord);
        complete();

    }

    @Override
    public void onError(Throwable error) {
        if (cancelling) {
            complete();
            return;
        }
        tvMessage.setText("Error in transaction. " + error.getMessage());
        // Setting cancelling here means the button, relabelled Close, ends the dialog on its next
        // click after stopping the transfer again.
        cancelling = true;
        progressBar.setVisibility(View.GONE);
        closeButton.setText("Close");
    }

    void complete()
    {
        // A null token removes every pending runnable, including the 60 second timeout, so the
        // timeout cannot report after close.
        timeoutHandler.removeCallbacksAndMessages(null);
        resultCallback.onMobileDlCompleted();
        dialog.dismiss();
    }
}
