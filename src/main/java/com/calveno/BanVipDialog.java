/*
 * Shows one ban or VIP record in a modal dialog where the notes can be edited, and reports the
 * user's choice through a BanVipResults callback. OK copies the edited notes into the record
 * before calling back, and Cancel calls back with the record untouched. Remove is offered only
 * when editing an existing record and asks for confirmation first. Each callback is made after the
 * dialog has been dismissed.
 */
package com.calveno;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calveno.model.BanVipRecord;

public class BanVipDialog {

    /**
     * Optional title; when it is null or empty, the dialog is built without a title bar.
     */
    public String title;
    View container;



    public interface BanVipResults {
        void OnOk_BanVip(BanVipRecord rec);

        void OnCancel_BanVip(BanVipRecord rec);

        void OnRemove_BanVip(BanVipRecord rec);
    }

    public void showDialog(Activity activity, BanVipResults onDismiss, BanVipRecord banVipRec, boolean adding) {
        final Dialog dialog = new Dialog(activity);
        if (title != null && title.length() > 0)
            dialog.setTitle(title);
        else
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is not cancelable, so the back key does not close it and only the buttons
        // below can end it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.ban_vip_dialog);
        TextView name_tv = dialog.findViewById(R.id.text_name);
        final EditText notes_et = dialog.findViewById(R.id.text_dialog);
        TextView dob_tv = dialog.findViewById(R.id.text_dob);
        TextView date_added_tv = dialog.findViewById(R.id.added_tv);

        notes_et.setText(banVipRec.notes);
        dob_tv.setText("DOB: " + banVipRec.dateofbirth);
        String nameText = banVipRec.lastname + ", " + banVipRec.firstname;
        name_tv.setText(nameText);
        date_added_tv.setText("Added: " + banVipRec.dateadded + "  ");

        ImageView iconImageView = dialog.findViewById(R.id.image);
        if (banVipRec.banned)
            iconImageView.setImageResource(R.drawable.icon_banned);
        else
            iconImageView.setImageResource(R.drawable.icon_vip);

        Button okBtn = dialog.findViewById(R.id.btn_OK);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notes are written into the same record object that was passed in, so the
                // caller sees the edit through its own reference as well as through the callback
                // argument.
                banVipRec.notes = notes_et.getText().toString();
                dialog.dismiss();
                onDismiss.OnOk_BanVip(banVipRec);
            }
        });

        Button cancelBtn = dialog.findViewById(R.id.btn_Cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Any text typed into the notes field is discarded here, because nothing is copied
                // into the record.
                onDismiss.OnCancel_BanVip(banVipRec);
            }
        });

        Button removeBtn = dialog.findViewById(R.id.btn_REMOVE);
        // In add mode the Remove button is hidden and OK reads "Add". Otherwise OK reads "Update"
        // and Remove is wired to a confirmation.
        if (adding) {
            removeBtn.setVisibility(View.GONE);
            okBtn.setText("Add");
        } else {
            okBtn.setText("Update");
            removeBtn.setText("Remove");
            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The confirmation title names the list: "Remove Ban " for a banned record and
                    // "Remove VIP " otherwise.
                    String title = "Remove";
                    if (banVipRec.banned)
                        title += " Ban ";
                    else
                        title += " VIP ";

                    final String message = "Are you sure this record should be removed from the list?";

                    // Only a yes answer closes the edit dialog and reports the removal. A no
                    // answer leaves the dialog open and makes no callback.
                    BCS_App.alertYesNo( activity, title, message, (di, i) -> {
                        dialog.dismiss();
                        onDismiss.OnRemove_BanVip(banVipRec);
                    }, (di, i) -> {});
                }
            });
        }

        dialog.show();
        // The window size is set after show(), making the dialog fill the screen width while its
        // height follows the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        notes_et.setCursorVisible(true);
        // Focus goes to the notes field with a visible cursor so editing can start at once.
        notes_et.requestFocus();
    }
}
