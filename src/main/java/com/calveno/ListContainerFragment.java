/*
 * Hosts a tabbed pager of lists with a sort spinner, a sort-direction toggle, a name filter and an
 * export button. Each control is forwarded to the page the adapter reports as current, but only
 * when that page implements ExportableListInterface. Selecting a tab resets the sort and filter on
 * the new page. Export runs the page's CSV writer on a background thread while a main-thread
 * poller shows its status. It then either shares the file through the system send sheet or uploads
 * it, and finally hides the overlay and re-enables the list on the main thread.
 */
package com.calveno;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calveno.model.BanVipListManager;
import com.calveno.model.CustomListManager;
import com.calveno.model.ExportableListInterface;
import com.calveno.server.DBHelper;
import com.calveno.server.ExportUpload;
import com.calveno.server.ScanUploadListener;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ListContainerFragment extends TabBaseFragment {

    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * The inflated root is kept so that ExportScans and mailCSV, which run after onCreateView has
     * returned, can still find the progress overlay and its text view.
     */
    View view;
    EditText editNameFilter;
    TextView txtFilterClear, sortDirection;
    ListContainerTabAdapter adapter;
    Spinner spinnerSort;
    TabLayout.Tab currentTab;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view =  inflater.inflate(R.layout.history_fragment_layout, container, false);
        // Used only to read the scan total for the first tab's label.
        DBHelper db = new DBHelper(getActivity());

        spinnerSort = view.findViewById(R.id.spinnerSort);

        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);
        // The counts in the labels are read once, here, for example "Scans (12)" when
        // getTotalCount returns 12.
        TabLayout.Tab listTab = tabLayout.newTab().setText("Scans (" + db.getTotalCount() + ")");
        tabLayout.addTab(listTab);
        listTab = tabLayout.newTab().setText("Ban (" + BanVipListManager.getInstance().getBannedCount() + ")");
        tabLayout.addTab(listTab);
        listTab = tabLayout.newTab().setText("VIP (" + BanVipListManager.getInstance().getVIPCount() + ")");
        tabLayout.addTab(listTab);

        // Each custom group gets one tab after the three fixed ones, in getGroups order, labelled
        // for example "Staff(4)" for a group named Staff with four members.
        // ListContainerTabAdapter maps positions from 3 onward back to this same order, so both
        // must see the same group list.
        for (CustomListManager.CustomGroup group : CustomListManager.getInstance().getGroups()) {
            listTab = tabLayout.newTab().setText(group.getName() + "(" + group.getMemberCount() + ")");
            tabLayout.addTab(listTab);
        }

        //create adapter
        adapter = new ListContainerTabAdapter(getActivity(), getChildFragmentManager(), tabLayout.getTabCount());
        // The page count is fixed to the tab count at this point, so a group added later gets no
        // tab or page here.
        viewPager.setAdapter(adapter);
        // Pager swipes move the tab highlight, and the tab listener below moves the pager, so the
        // two stay in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Added after the tabs, so the automatic selection of the first tab during addTab does not
        // reach this listener. That matters because the listener uses editNameFilter, which is
        // only assigned further down.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                //reset the sort order and clear the filter
                spinnerSort.setSelection(3);
                // Setting the text also fires afterTextChanged below, which passes the empty
                // filter to whichever page is current at that moment.
                editNameFilter.setText("");
                // getCurrentFragment is null until the pager first sets a primary item; the
                // instanceof check also covers that case.
                Fragment current = adapter.getCurrentFragment();
                if (current instanceof ExportableListInterface) {
                    ExportableListInterface export = (ExportableListInterface)current;
                    export.SetSortOrder("Date Added");
                    export.SetFilter("");
                }

                currentTab = tab;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        Button btnExport = view.findViewById(R.id.btnExport);
        // The page's filename is read before the dialog opens. The chosen branch then passes the
        // same page object to ExportScans, with toServer true for the server choice and false for
        // the default one; cancelling does nothing.
        btnExport.setOnClickListener(view -> {
            Fragment fragment = adapter.getCurrentFragment();
            if (fragment instanceof ExportableListInterface) {
                ExportableListInterface export = (ExportableListInterface) fragment;
                String filename = export.getExportFilename();
                new ExportLocalOrServerDlg().showDialog(getActivity(), new ExportLocalOrServerDlg.ExportResults() {
                    @Override
                    public void OnServer() {
                        ExportScans(export, filename, true);
                    }

                    @Override
                    public void OnDefault() {
                        ExportScans(export, filename, false);
                    }

                    @Override
                    public void OnCancel() {

                    }
                });
            } else {
                // Reached when the current page does not implement ExportableListInterface or
                // there is no current page yet.
                BCS_App.alert(getActivity(), "Export List Error", "Selected list does not support exporting.", null);
            }
        });

        spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
             @Override
             public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                 spinnerSort.getChildAt(0);
                 // The spinner's first child is the view that shows the selected entry, and its
                 // displayed text, not the position, becomes the sort order sent to the page.
                 // Before the spinner is laid out this child is null and nothing is sent.
                 TextView tv = (TextView)spinnerSort.getChildAt(0);
                 if (tv != null) {
                     tv.setTextColor(Color.WHITE);
                     Fragment current = adapter.getCurrentFragment();
                     if (current instanceof ExportableListInterface) {
                         ExportableListInterface export = (ExportableListInterface)current;
                         export.SetSortOrder(tv.getText().toString());
                     }
                 }
             }

             @Override
             public void onNothingSelected(AdapterView<?> parent) {
                 spinnerSort.getChildAt(0);
                 TextView tv = (TextView)spinnerSort.getChildAt(0);
                 if (tv != null) {
                     tv.setTextColor(Color.WHITE);
                 }

             }
         });

        //default sort order
        spinnerSort.setSelection(3);

        //If user clicks on the sort order, then toggle into reverse order.
        sortDirection = view.findViewById(R.id.sortdirection);
        sortDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag, updates the symbol and then sends the spinner's current
                // text again so the page sorts anew. SetSortOrder receives only the sort text, not
                // the direction.
                boolean ascending = BCS_App.getBoolPreferences("sortascending");
                BCS_App.savePreferences("sortascending", !ascending);
                ascending = !ascending;
                sortDirection.setText(ascending? "\u2B06\uFE0F" : "\u2B07\uFE0F");
                //sort new list
                Fragment current = adapter.getCurrentFragment();
                if (current instanceof ExportableListInterface) {
                    ExportableListInterface export = (ExportableListInterface)current;
                    TextView tvSort = (TextView) spinnerSort.getChildAt(0);
                    export.SetSortOrder(tvSort.getText().toString());
                }
            }
        });
        // The symbol shown on open follows the saved preference, so the chosen direction persists
        // across visits.
        boolean sortdir_ascending = BCS_App.getBoolPreferences("sortascending");
        sortDirection.setText(sortdir_ascending? "\u2B06\uFE0F" : "\u2B07\uFE0F");

        editNameFilter = view.findViewById(R.id.editNameFilter);
        txtFilterClear = view.findViewById(R.id.txtFilterClear);
        txtFilterClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field runs afterTextChanged, which clears the page's filter, so
                // nothing else is needed here.
                editNameFilter.setText("");
            }
        });
        editNameFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //called when user enters characters on the filter edittext
                Fragment current = adapter.getCurrentFragment();
                // Every change sends the whole current text; for example, typing "an" sends "a"
                // and then "an".
                if (current instanceof ExportableListInterface) {
                    ExportableListInterface export = (ExportableListInterface)current;
                    export.SetFilter(s.toString());
                }

            }
        });

        return view;
    }

    /**
     * Shows the overlay, disables the page's list, starts a status poller on the main thread and
     * writes the CSV on a new single-thread executor. The list stays locked until mailCSV or the
     * error branch enables it again.
     */
    private void ExportScans(ExportableListInterface export, String fileName, boolean toServer) {
        //show the progress loader
        View progress = view.findViewById(R.id.progressFrame);
        progress.setVisibility(View.VISIBLE);

        TextView tv = view.findViewById(R.id.tvProgressText);
        tv.setText("Starting export....");

        //Disable the list items for the duration of export.
        export.setListEnabled(false);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Posts back to the main thread, where views may be touched; the background task uses it
        // on the error path.
        Handler handler = new Handler(Looper.getMainLooper());

        //So besides exporting we will show text status of the export on the loader.
        //We need a flag to indicate we are done exporting now transitioning to other task
        AtomicBoolean exporting = new AtomicBoolean(true);
        // Polls once a second. While exporting is true, it copies the page's status text and
        // reschedules itself. The first run after the flag turns false writes the closing message
        // and stops. If the export finishes within the first second, the page's status text is
        // never shown.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (exporting.get()) {
                    tv.setText(export.getStatusText());
                    h.postDelayed(this, 1000);
                } else {
                    tv.setText("Sending file to final destination...");
                }
            }
        }, 1000);

        //Run in background.
        executor.execute(() -> {
            //Background work here
            File exportedFile;
            // mailCSV is called from inside this block and so runs on the background thread, which
            // is why it posts its own view changes to the main looper.
            try {
                // createTempFile puts a generated part between prefix and suffix in the app cache,
                // for example VIPList1234567.csv, so repeated exports do not overwrite each other.
                String filePath = File.createTempFile(fileName, ".csv", getActivity().getCacheDir()).getAbsolutePath();
                // The fragment writes its CSV to this path and returns the file, or null when it
                // could not write it.
                exportedFile = export.exportList(filePath);
                // A null result is turned into an IOException so that a write failure takes the
                // same error branch as a failure to create the file.
                if (exportedFile == null)
                    throw new IOException("The list could not be written.");

                //Ok clear flag that we are done so status text does not update.
                exporting.set(false);

                //Send the file locally or upload it to the server
                mailCSV(exportedFile, exportedFile.getName(), toServer);
            } catch (IOException e) {
                // Stops the status poller, and hides the overlay and enables the list again on
                // the main thread, where the alert has to be shown.
                exporting.set(false);
                handler.post(() -> {
                    progress.setVisibility(View.GONE);
                    export.setListEnabled(true);
                    BCS_App.alert(getActivity(), "Export List Error", "Error creating export file. " + e.getLocalizedMessage(), null);
                });
            }

            handler.post(()-> {

            });
        });


    }

    /**
     * Either shares the file or uploads it. In each branch the overlay is hidden and the current
     * page's list enabled again only on the main thread: right after the send intent starts, or
     * once the upload listener reports back.
     */
    private void mailCSV(File file, String filename, boolean toServer) {
        View progress = view.findViewById(R.id.progressFrame);
        if (!toServer) {
            // The authority is the package name plus ".provider", for example
            // com.calveno.provider. It has to match the FileProvider declared for the app,
            // or getUriForFile throws.
            Uri path = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
            Intent fileIntent = new Intent(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content URI, since it cannot read
            // this app's cache directory itself.
            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileIntent.putExtra(Intent.EXTRA_SUBJECT, "BCS Scans");
            fileIntent.putExtra(Intent.EXTRA_STREAM, path);
            fileIntent.setType("text/html");
            // startActivity only launches the chooser or target and returns at once, so the
            // cleanup below does not wait for the share to finish.
            startActivity(fileIntent);
            //Clean up the UI on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    //hide progress screen
                    progress.setVisibility(View.GONE);

                    //enable list again, it was disabled while exporting
                    Fragment current = adapter.getCurrentFragment();
                    if (current instanceof ExportableListInterface) {
                        ExportableListInterface export = (ExportableListInterface)current;
                        export.setListEnabled(true);
                    }
                }
            });
        } else {
            // Completion arrives through the listener. Both outcomes post to the main looper
            // before touching views or showing an alert, whatever thread calls them.
            ExportUpload.getInstance().UploadCSV(file, filename, "token", new ScanUploadListener() {
                @Override
                public void onSuccess(int statusCode, Object response) {
                    //Need to make sure we are showing alert on UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            // The page to re-enable is looked up again at callback time instead of
                            // being carried over from ExportScans.
                            Fragment current = adapter.getCurrentFragment();
                            if (current instanceof ExportableListInterface) {
                                ExportableListInterface export = (ExportableListInterface) current;
                                export.setListEnabled(true);
                            }
                            BCS_App.alert(getActivity(), "Export Sent", "The Export file was sent to the BCS Server and will be mailed to your account email address shortly.", null);
                        }
                    });
                }

                @Override
                public void onFailure(Object response, Throwable error) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            Fragment current = adapter.getCurrentFragment();
                            if (current instanceof ExportableListInterface) {
                                ExportableListInterface export = (ExportableListInterface) current;
                                export.setListEnabled(true);
                            }
                            BCS_App.alert(getActivity(), "Export Error", "The Export file could not be sent to the BCS Server, try again later, or contact us at support@help.example for additional help.", null);
                        }
                    });
                }

            });
        }
    }
}
