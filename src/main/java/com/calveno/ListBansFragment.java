/*
 * Lists ban records through a BanVipAdapter and exports them to a CSV file. Name filtering and
 * sort order are passed straight to the adapter. The ExportableListInterface methods let the
 * hosting screen enable the list, set the sort, and get the export file name and status text.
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

public class ListBansFragment extends Fragment implements ExportableListInterface {
    ListView lvBan;
    BanVipAdapter listAdapter;
    String sortOrder;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.list_bans_fragment,container,false);

        lvBan = root.findViewById(R.id.ban_listview);

        listAdapter = new BanVipAdapter(getActivity(),true);
        lvBan.setAdapter(listAdapter);

        sortOrder = "Age";
        return root;
    }

    @Override
    public void setListEnabled(boolean isEnabled) {
        lvBan.setEnabled(isEnabled);
    }

    public void SetFilter(String filter) {
        listAdapter.setNameFilter(filter);
    }

    /**
     * Builds the whole CSV in memory, then writes it as UTF-8 to the given path. A record that
     * fails becomes an error line in the file instead of stopping the export. Returns null when
     * the write fails, and otherwise a File for the path.
     */
    public File exportList(String fileName){
        File fList = null;
        StringBuilder ret = new StringBuilder();
        String record;
        try {
            String title = "\"RECORD ID\",\"License ID\",\"First Name\",\"Last Name\",\"DOB\",\"Gender\",\"Date\",\"Time\",\"Notes\"\n";
            ret.append(title);
            for (BanVipRecord theRecord : listAdapter.getData()) {
                try {
                    // The License ID column is always left empty (the double comma) so the nine
                    // header columns line up. A value holding a comma, quote or line break is
                    // quoted, its quotes doubled (RFC 4180).
                    record = StringEscapeUtils.escapeCsv(theRecord.id) + ",," + StringEscapeUtils.escapeCsv(theRecord.firstname) + "," + StringEscapeUtils.escapeCsv(theRecord.lastname) + "," + StringEscapeUtils.escapeCsv(theRecord.dateofbirth) + "," + StringEscapeUtils.escapeCsv(theRecord.gender) + "," + StringEscapeUtils.escapeCsv(theRecord.dateadded) + "," + StringEscapeUtils.escapeCsv(theRecord.timeadded) + "," + StringEscapeUtils.escapeCsv(theRecord.notes) + "\n";
                    ret.append(record);
                } catch (Exception e) {
                    ret.append("Error creating VIP record for Export. " + e.getMessage());
                }
            }
        } catch (Exception e) {
            ret.append("Error creating VIP list for Export. " + e.getMessage());
        }
        // try-with-resources closes the stream even when the write throws; the IOException is only
        // printed.
        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            byte[] strToBytes = ret.toString().getBytes(StandardCharsets.UTF_8);
            fos.write(strToBytes);
            fList = new File(fileName);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return fList;
    }

    @Override
    public void SetSortOrder(String sortOrder) {
        listAdapter.setSortOrder(sortOrder);
    }

    @Override
    public String getExportFilename() {
        return "BanList";
    }

    @Override
    public String getStatusText() {
        return "Export in progress...";
    }
}
