/*
 * Shows the total number of scans and the male and female shares as whole percentages, read from
 * DBHelper counts. A clear-history link asks for confirmation twice, then deletes the scan history
 * and recomputes the labels from the database.
 */
package com.calveno;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calveno.server.DBHelper;

public class StatasticsFragment extends TabBaseFragment {

    /**
     * Created in onCreateView, then used both to read the counts and to delete the history.
     */
    DBHelper dbh;

    TextView malePercTv;
    TextView femalePercTv;
    TextView totalScanTv;

    private AlertDialog.Builder alertDialogBuilder;
    TextView clearHistoryTv;
    private Context context;

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.stastatics_fragment_layout, container, false);


        dbh = new DBHelper(getActivity());

        totalScanTv = v.findViewById(R.id.total_scan_tv);
        malePercTv = v.findViewById(R.id.male_perc_tv);
        femalePercTv = v.findViewById(R.id.female_perc_tv);
        clearHistoryTv =v.findViewById(R.id.clear_history_tv);

        context = v.getContext();
        // One builder serves both dialogs. showLastWarning overwrites its title, message and
        // buttons before building the second dialog.
        alertDialogBuilder = new AlertDialog.Builder(context);

        clearHistoryTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialogBuilder
                        .setTitle("Clear History")
                        .setMessage("Clear Scan History?")
                        .setCancelable(false)
                        .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog and leaves the history untouched.
                            public void onClick(DialogInterface dialog,int id) {

                            }
                        })
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // The first OK only opens a second confirmation. History is
                                // deleted only after both OKs.
                                showLastWarning();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        setLabelValue();
        return v;
    }

    private void showLastWarning() {
        alertDialogBuilder
                .setTitle("Clear History")
                .setMessage("Are You Sure?")
                .setCancelable(false)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dbh.deleteScanHistory();
                        // The counts are read again after the delete, so the labels show the
                        // database's new state.
                        setLabelValue();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void setLabelValue() {
        int maleCount = dbh.getMaleCount();
        int femaleCount = dbh.getFemaleCount();
        int totalCount = dbh.getTotalCount();

        int malePer = 0;
        int femalePer = 0;
        // With no scans, both percentages stay 0, which also avoids dividing by zero.
        if(totalCount > 0){
            // Integer division truncates each share. With 2 female and 1 male out of 3, this gives
            // 66% and 33%, so the two can sum to less than 100.
            femalePer = 100*femaleCount/totalCount;
            malePer = 100*maleCount/totalCount;
        }
        malePercTv.setText(malePer+"%");
        femalePercTv.setText(femalePer+"%");
        totalScanTv.setText(String.valueOf(totalCount));
    }

}
