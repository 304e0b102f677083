/*
 * Shows a modal dialog for editing one scan record's notes. showDialog fills the title and text
 * from the record and wires the buttons. OK saves through DBHelper and reports OnOk only when the
 * text differs from the stored notes; otherwise it reports OnCancel, as the Cancel button does.
 * Tapping the date label puts the current date text at the cursor.
 */
package com.calveno;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calveno.model.ScanRecord2;
import com.calveno.server.DBHelper;

import java.util.Date;

public class ScanNotesDialog {

    public interface ScanNotesResults {
        void OnOk(ScanRecord2 scanRecord2);
        void OnCancel(ScanRecord2 scanRecord2);
    }

    public ScanNotesDialog() {

    }

    public void showDialog(Activity activity, final ScanNotesResults onDismiss, final ScanRecord2 scanRecord2) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        String name = scanRecord2.getNameString();
        String title = name + " Scan Notes";
        // The dialog cannot be dismissed with back or by tapping outside, so every close goes
        // through one of the two buttons and its callback.
        dialog.setCancelable(false);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.scan_notes_dialog);

        final EditText text = dialog.findViewById(R.id.text_dialog);
        final TextView date = dialog.findViewById(R.id.insertdate_tv);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);

        tvTitle.setText(title);
        text.setText(scanRecord2.getNotes());

        Button dialogButton = dialog.findViewById(R.id.btn_OK);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String prevNotes = scanRecord2.getNotes();
                String newNotes = text.getText().toString();
                // The text from toString is never null, so this means the stored notes are null or
                // differ; stored null with empty text still counts as changed and is saved.
                if ( (prevNotes == null && newNotes != null) ||
                     (newNotes == null && prevNotes != null) ||
                     (newNotes != null && prevNotes != null && prevNotes.equals(newNotes) == false) ) {
                    scanRecord2.setNotes(text.getText()
                            .toString());
                    DBHelper dbHelper = new DBHelper(activity);
                    dbHelper.updateNotes(scanRecord2);

                    // The dialog is dismissed before the caller is notified.
                    dialog.dismiss();
                    onDismiss.OnOk(scanRecord2);
                } else {
                    dialog.dismiss();
                    onDismiss.OnCancel(scanRecord2);
                }
            }
        });

        Button cancel = dialog.findViewById(R.id.btn_Cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onDismiss.OnCancel(scanRecord2);

            }
        });
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strDate = new Date().toString();
                // A missing selection can be -1, so both ends are clamped to 0; min and max handle
                // a selection made backwards, and any selected text is replaced by the date.
                int start = Math.max(text.getSelectionStart(), 0);
                int end = Math.max(text.getSelectionEnd(), 0);
                text.getText().replace(Math.min(start, end), Math.max(start, end),
                        strDate, 0, strDate.length());
            }
        });

        dialog.show();
        // The width is set after show so that the dialog spans the screen.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }
}
