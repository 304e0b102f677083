/*
 * Shows stored scans in a list view backed by a database cursor, and exports them to a CSV file or
 * a zip archive. onCreateView runs the first query and builds the adapter; SetFilter stores a name
 * filter and calls SetSortOrder, which closes the current cursor and swaps a freshly queried one
 * into the adapter. The broadcast receiver re-queries in date order whenever it is notified.
 * exportList runs its own query, builds the CSV text in memory while writing each scan's photos
 * into the archive, and updates exportStatus as it goes so getStatusText can report progress.
 */
package com.calveno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calveno.adapter.HistoryListAdapter;
import com.calveno.model.ExportableListInterface;
import com.calveno.model.PhotoRecord;
import com.calveno.model.ScanRecord2;
import com.calveno.server.DBHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

public class ListScansFragment extends TabBaseFragment implements ExportableListInterface {

    HistoryListAdapter historyListAdapter;

    ListView historyLv;
    Context context;
    DBHelper dbHelper;
    /**
     * Passed to every query as the name filter; empty until SetFilter sets it.
     */
    String nameFilter = "";
    /**
     * Compared against "Age", "First Name" and "Last Name" in SetSortOrder; any other value,
     * including this default, selects date order.
     */
    String sortOrder = "Date Added";
    /**
     * Written at each stage of exportList and read back by getStatusText.
     */
    String exportStatus = "Processing Export....";

    /**
     * The cursor currently shown by the adapter; it is closed and replaced on every re-sort,
     * filter change or broadcast, and closed in onDestroy.
     */
    Cursor cursor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_scans_fragment, container, false);
        // The sort direction comes from the stored "sortascending" preference rather than from
        // this fragment's fields.
        boolean ascending = BCS_App.getBoolPreferences("sortascending");

        dbHelper = new DBHelper(getActivity());
        // The first load always uses date order with the current filter, which matches the default
        // sortOrder.
        cursor = dbHelper.getAllScansOrderByDate(ascending, nameFilter);
        // On a null cursor only an alert is shown, so the adapter and list view fields stay unset.
        if (cursor == null) {
            BCS_App.alert(getContext(), "List Error", "Unable to load scans from database.", null);
        } else {
            historyListAdapter = new HistoryListAdapter(rootView.getContext(), cursor);
            // tabBarLayout is inherited from TabBaseFragment.
            historyListAdapter.setTabBarLayout(tabBarLayout);
            historyLv = rootView.findViewById(R.id.paired_listview);
            historyLv.setAdapter(historyListAdapter);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters through the application-level context from BCS_App.
        LocalBroadcastManager.getInstance(BCS_App.getContext()).unregisterReceiver(
                broadcastReceiver);
        if (cursor != null) {
            cursor.close();
        }
        cursor = null;
    }

    @Override
    public void setListEnabled(boolean enable) {
        historyLv.setEnabled(enable);
    }

    /**
     * Re-runs the date-ordered query with the current filter on each broadcast, ignoring
     * sortOrder; the adapter check skips the refresh when the initial load failed.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (historyListAdapter != null) {
                cursor.close();
                cursor = null;
                boolean ascending = BCS_App.getBoolPreferences("sortascending");
                cursor = dbHelper.getAllScansOrderByDate(ascending, nameFilter);
                historyListAdapter.changeCursor(cursor);
                historyListAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public String getStatusText() {
        return exportStatus;
    }

    @Override
    public File exportList(String exportPath) {
        // The adapter's row count, used only as the total in the progress text.
        int count = historyListAdapter.getCount();
        File dest = new File(exportPath);
        boolean ascending =  BCS_App.getBoolPreferences("sortascending");

        // A separate cursor, so the export never moves the position of the cursor the list is
        // showing; it is closed after the archive is written.
        Cursor c = dbHelper.getAllScansOrderByDate(ascending, nameFilter);

        StringBuilder sb = new StringBuilder();
        // Nineteen quoted column names, ending with a CRLF line break like every data row.
        sb.append("\"Date\",\"SCAN ID\",\"License ID\",\"License MD5\",\"Id Type\",\"Name\",\"Address\",\"City\",\"State\",\"Zip\",\"DOB\",\"Gender\",\"Notes\"," +
                "\"Height\",\"Eye Color\",\"Latitude\",\"Longitude\",\"Accuracy\",\"Photo Ids\"\r\n");

        int scanCount = 0;
        int photoCount = 0;
        int photoFileCount = 0;

        // The output is always opened as a zip archive on dest; if no photos end up in it, the
        // same path is overwritten with plain CSV later.
        try (ZipArchiveOutputStream os = new ZipArchiveOutputStream(new FileOutputStream(dest))) {
            while (c.moveToNext()) {
                scanCount++;
                ScanRecord2 sr = new ScanRecord2(c);
                // Scans that are not photo scans fill all nineteen columns; photo scans fill only
                // the date, scan ID and photo file name.
                if (sr.getScanSource() != ScanRecord2.ScanSource.PHOTO) {
                    try {
                        // Collects the IDs of the archived photos, comma-separated; IDs 4 and 9
                        // give "4,9", written quoted in the last column.
                        String photoIds = "";
                        sb.append("\"");
                        sb.append(sr.getScanDateString());
                        sb.append("\"");
                        sb.append(",");
                        sb.append("\"");
                        sb.append(sr.getScanId());
                        sb.append("\"");
                        sb.append(",");
                        sb.append("\"");
                        sb.append(sr.getLicenseId());
                        sb.append("\"");
                        sb.append(",");
                        sb.append("\"");
                        sb.append(sr.getMd5());
                        sb.append("\"");
                        sb.append(",");
                        sb.append("\"");
                        sb.append(sr.getIdType());
                        sb.append("\"");
                        sb.append(",");
                        sb.append("\"");
                        sb.append(sr.getNameString());
                        sb.append("\"");
                        sb.append(",");
                        sb.append("\"");
                        sb.append(sr.getStreet());
                        sb.append("\"");
                        sb.append(",");
                        sb.append("\"");
                        sb.append(sr.getCity());
                        sb.append("\"");
                        sb.append(",");
                        sb.append("\"");
                        sb.append(sr.getState());
                        sb.append("\"");
                        sb.append(",");
                        sb.append("\"");
                        sb.append(sr.getZip());
                        sb.append("\"");
                        sb.append(",");
                        sb.append("\"");
                        sb.append(sr.getDOBString());
                        sb.append("\"");
                        sb.append(",");
                        sb.append("\"");
                        sb.append(sr.getGender());
                        sb.append("\"");
                        sb.append(",");
                        sb.append("\"");
                        // Notes are the only field whose embedded quotes are doubled, as CSV
                        // escaping requires; null notes give an empty quoted field.
                        if (sr.getNotes() != null) {
                            sb.append(sr.getNotes().replace("\"", "\"\""));
                        }
                        sb.append("\"");
                        sb.append(",");
                        sb.append("\"");
                        sb.append(sr.getHeight());
                        sb.append("\"");
                        sb.append(",");
                        sb.append("\"");
                        sb.append(sr.getEyeColor());
                        sb.append("\"");
                        sb.append(",");
                        // Latitude and longitude are written unquoted, and a scan without a
                        // location leaves both fields empty.
                        if (sr.getLocation() != null) {
                            sb.append(sr.getLocation().getLeft());
                        }
                        sb.append(",");
                        if (sr.getLocation() != null) {
                            sb.append(sr.getLocation().getRight());
                        }
                        sb.append(",");
                        // An accuracy of exactly 0.0 counts as absent and leaves the field empty.
                        if (sr.getGPSAccuracy() != 0.0) {
                            sb.append(sr.getGPSAccuracy());
                        }

                        sb.append(",");
                        // Each photo is stored as photos/<id>.jpg from bytes held in the database;
                        // a photo that fails to copy is logged and its ID left out of photoIds.
                        int[] photoIdsToSend = dbHelper.getPhotoIdsForScan((int) sr.getScanId());
                        for (int id : photoIdsToSend) {
                            PhotoRecord pr = dbHelper.getPictureWithId(id);
                            ZipArchiveEntry entry = new ZipArchiveEntry("photos/" + id +".jpg");
                            try (InputStream fis = new ByteArrayInputStream(pr.getPhotoBytes())) {
                                os.putArchiveEntry(entry);
                                IOUtils.copy(fis, os);
                                os.closeArchiveEntry();
                                photoIds += ((photoIds.length() > 0) ? "," : "") + id;
                                photoCount++;
                            } catch (IOException ex) {
                                Log.e("Export" , "Exception storing Scan Photo to archive");
                            }
                        }
                        sb.append("\"");
                        sb.append(photoIds);
                        sb.append("\"");

                    } catch (Exception s) {
                        Log.e("Export", "Exception storing Scan data to csv");
                    }

                } else {
                    try {
                        sb.append("\"");
                        sb.append(sr.getScanDateString());
                        sb.append("\"");
                        sb.append(",");
                        sb.append("\"");
                        sb.append(sr.getScanId());
                        sb.append("\"");
                        sb.append(",");
                        // After the date and scan ID, sixteen commas skip columns 3 to 18, so the
                        // file name lands in column 19, "Photo Ids".
                        sb.append(",,,,,,,,,,,,,,,,");
                        String filename = sr.getPicturePath();
                        // Keeps only the last path segment, so "/a/b/img.jpg" becomes "img.jpg",
                        // which is also the entry name under photos/.
                        int idx = filename.lastIndexOf("/");
                        if (idx != -1) {
                            filename = filename.substring(idx+1);
                        }
                        sb.append("\"");

                        File f = new File(sr.getPicturePath());
                        // When the file is gone, the column reads "Image file deleted" and nothing
                        // is archived for that scan.
                        if (f.exists()) {
                            // This constructor takes the entry's metadata from the file on disk.
                            ZipArchiveEntry entry = new ZipArchiveEntry(f, "photos/" + filename);
                            try (InputStream fis = new FileInputStream(f)) {
                                os.putArchiveEntry(entry);
                                IOUtils.copy(fis, os);
                                os.closeArchiveEntry();
                                photoFileCount++;
                            } catch (IOException ex) {
                                Log.e("Export" , "Exception storing Photo to archive");
                            }
                        } else {
                            filename = "Image file deleted";
                        }
                        sb.append(filename);
                        sb.append("\"");
                    } catch (Exception p) {
                        Log.e("Export", "Exception storing Photo data to csv");
                    }

                }
                sb.append("\r\n");
                // For example, "Processed 3 of 10 scan records...", where the total is the adapter
                // count taken before the loop.
                exportStatus = "Processed " + scanCount + " of " + count + " scan records...";
            }

            exportStatus = "Finishing archive file...";

            // With photos the CSV goes into the archive, which is renamed to .zip;
            // otherwise the file is overwritten with the plain CSV.
            if (photoCount > 0 || photoFileCount > 0) {
                // The CSV is added as the last entry, after all photos, encoded as UTF-8.
                ZipArchiveEntry entry = new ZipArchiveEntry("Scans.csv");
                try (InputStream fis = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                    os.putArchiveEntry(entry);
                    IOUtils.copy(fis, os);
                    os.closeArchiveEntry();
                } catch (IOException ex) {
                    Log.e("Export" , "Exception storing Scan Photo to archive");
                }
                os.finish();
                // Every ".csv" in the absolute path is replaced, so ".../ScanDetails.csv" becomes
                // ".../ScanDetails.zip".
                String newFilename = dest.getAbsolutePath().replace(".csv", ".zip");
                File toRename = new File(newFilename);
                dest.renameTo(toRename);
                dest = toRename;
            } else {
                // Finishes the unused archive, then a new FileOutputStream truncates dest and
                // writes the CSV text from the start.
                os.finish();
                FileOutputStream fos = new FileOutputStream(dest);
                fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                fos.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            dest = null;
        } catch (Exception ex2) {
            ex2.printStackTrace();
            dest = null;
        }
        Log.d("Export", "count "  + scanCount);
        c.close();
        exportStatus = "Archive file completed...";

        // Returns the .zip file when photos were archived, otherwise the CSV path; null when the
        // file could not be written.
        return dest;
    }

    /**
     * Closes the displayed cursor before querying again, then hands the new cursor to the adapter
     * and refreshes the list.
     */
    @Override
    public void SetSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
        cursor.close();

        boolean ascending = BCS_App.getBoolPreferences("sortascending");
        if (sortOrder.equals("Age")) {
            cursor = dbHelper.getAllScansOrderByAge(ascending, nameFilter);
        } else if (sortOrder.equals("First Name")) {
            cursor = dbHelper.getAllScansOrderByFirst(ascending, nameFilter);
        } else if (sortOrder.equals("Last Name")) {
            cursor = dbHelper.getAllScansOrderByLast(ascending, nameFilter);
        } else {
            cursor = dbHelper.getAllScansOrderByDate(ascending, nameFilter);
        }
        historyListAdapter.changeCursor(cursor);
        historyListAdapter.notifyDataSetChanged();
    }

    @Override
    public void SetFilter(String newFilter) {
        // The new filter takes effect by re-running the current sort, which performs the query.
        this.nameFilter = newFilter;
        SetSortOrder(sortOrder);
    }

    @Override
    public String getExportFilename() {
        // Base name only; no extension is added here.
        return "ScanDetails";
    }
}
