/*
 * Shows the VIP list through BanVipAdapter and implements ExportableListInterface, so the
 * container can disable or enable the list, pass filter and sort text to the adapter, and export
 * it. exportList builds a CSV in memory with one header line and one row per adapter record. It
 * writes the result as UTF-8 to the given path and returns the file, or null if writing fails.
 */
package com.calveno;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.calveno.adapter.BanVipAdapter;
import com.calveno.model.BanVipRecord;
import com.calveno.model.ExportableListInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringEscapeUtils;

public class ListVIPsFragment extends Fragment implements ExportableListInterface {
    ListView lvVip;
    BanVipAdapter listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.list_vip_fragment, container, false);
        lvVip = view.findViewById(R.id.vip_listview);
        listAdapter = new BanVipAdapter(getActivity(), false);
        lvVip.setAdapter(listAdapter);
        return view;
    }

    @Override
    public void setListEnabled(boolean enable) {
        // Disabled by the container while an export runs and enabled again when it ends.
        lvVip.setEnabled(enable);
    }

    @Override
    public void SetFilter(String filter) {
        listAdapter.setNameFilter(filter);
    }

    @Override
    public File exportList(String filePath) {
        StringBuilder csvData = new StringBuilder();
        try {
            // Nine quoted column names; each row below appends nine fields in the same order.
            csvData.append("\"RECORD ID\",\"License ID\",\"First Name\",\"Last Name\",\"DOB\",\"Gender\",\"Date\",\"Time\",\"Notes\"");
            csvData.append("\n");
            for (BanVipRecord record : listAdapter.getData()) {
                try {
                    String recordID = record.id;
                    String date = record.dateadded;
                    // One row per record, for example "id,,first,last,dob,gender,date,time,notes",
                    // with License ID left empty. A value holding a comma, quote or line break is
                    // quoted, its quotes doubled (RFC 4180).
                    csvData.append(StringEscapeUtils.escapeCsv(recordID))
                            .append(",").append("")
                            .append(",").append(StringEscapeUtils.escapeCsv(record.firstname))
                            .append(",").append(StringEscapeUtils.escapeCsv(record.lastname))
                            .append(",").append(StringEscapeUtils.escapeCsv(record.dateofbirth))
                            .append(",").append(StringEscapeUtils.escapeCsv(record.gender))
                            .append(",").append(StringEscapeUtils.escapeCsv(date))
                            .append(",").append(StringEscapeUtils.escapeCsv(record.timeadded))
                            .append(",").append(StringEscapeUtils.escapeCsv(record.notes))
                            .append("\n");
                } catch (Exception e) {
                    // A failing record adds an error text instead of its row, and the loop goes on
                    // with the next record.
                    csvData.append("Error creating VIP record for Export. ").append(e.getMessage());
                }
            }
        } catch (Exception e) {
            // Covers failures outside a single record, such as getData throwing; any text already
            // built is still written.
            csvData.append("Error creating VIP list for Export. ").append(e.getMessage());
        }

        //Save file to temp location
        File csvFile;
        {
            String csv = csvData.toString();
            // try-with-resources closes the stream even when write throws, and the file is written
            // in one piece from the finished string.
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                byte[] bytes = csv.getBytes(StandardCharsets.UTF_8);
                out.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
                // Null tells ExportScans that the write failed, which it then reports through its
                // error branch.
                return null;
            }
            csvFile = new File(filePath);
        }

        //done
        return csvFile;
    }

    @Override
    public void SetSortOrder(String sort) {
        listAdapter.setSortOrder(sort);
    }

    @Override
    public String getExportFilename() {
        // Used as the temp file prefix, so the exported file name starts with VIPList.
        return "VIPList";
    }

    @Override
    public String getStatusText() {
        // Read by the container's status poller once a second while the export runs; for this page
        // it never changes.
        return "Export in progress...";
    }
}
