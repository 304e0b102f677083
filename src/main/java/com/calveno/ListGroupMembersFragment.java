package com.calveno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.calveno.adapter.GroupMembersAdapter;
import com.calveno.model.CustomListRecord;
import com.calveno.model.ExportableListInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Shows and exports the members of one custom group, identified by its name.
 */
public class ListGroupMembersFragment extends Fragment implements ExportableListInterface {
    String groupName;
    ListView lvMembers;
    GroupMembersAdapter listAdapter;

    String sortOrder;
    ActivityResultLauncher<Intent> launcher;

    public ListGroupMembersFragment() {
    }

    public ListGroupMembersFragment(String name) {
        groupName = name;
        // Kept in the arguments as well: the system recreates the fragment through the
        // no-argument constructor and hands the arguments back.
        Bundle args = new Bundle();
        args.putString("groupName", name);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.list_group_members_fragment, container, false);
        lvMembers = view.findViewById(R.id.lv_members);
        groupName = requireArguments().getString("groupName");

        sortOrder = "Age";

        //photo control
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result -> {
            //if we take a photo, we want to keep the photo dialog visible.
            //If user deletes photo, then dismiss dialog.
            GroupsMemberDlg dlg = listAdapter.getGroupMemberDlg();

            //The dialog may already be gone when the result arrives, so check for null.
            if (result.getResultCode() == Activity.RESULT_OK) {
               if (dlg != null)
                    dlg.onPhoto();
            }  else if (result.getResultCode() == DisplayPhotoActivity.RESULT_DELETE_PHOTO) {
                if (dlg != null)
                    dlg.onDeletePhoto();
            }
        });

        //setup our list view
        listAdapter = new GroupMembersAdapter(getActivity(), groupName, launcher);
        lvMembers.setAdapter(listAdapter);


        return view;
    }

    @Override
    public void setListEnabled(boolean enable) {
        lvMembers.setEnabled(enable);
    }

    @Override
    public void SetFilter(String filter) {
        listAdapter.setNameFilter(filter);
    }

    @Override
    public File exportList(String filePath) {
        StringBuilder csvData = new StringBuilder();
        try {
            csvData.append("\"RECORD ID\",\"License ID\",\"First Name\",\"Last Name\",\"DOB\",\"Gender\",\"Date\",\"Time\",\"Notes\"");
            csvData.append("\n");

            for (CustomListRecord record : listAdapter.getData()) {
                try {
                    String recordID = record.firebaseKey();
                    String date = record.getAddedDateStr(groupName);
                    Date added = record.getAddedDate(groupName);
                    // The License ID column is left empty. Notes and the added date and time are
                    // looked up per group name. A value holding a comma, quote or line break is
                    // quoted, its quotes doubled (RFC 4180).
                    csvData.append(StringEscapeUtils.escapeCsv(recordID)).append(",").append("")
                            .append(",").append(StringEscapeUtils.escapeCsv(record.getFirst()))
                            .append(",").append(StringEscapeUtils.escapeCsv(record.getLast()))
                            .append(",").append(StringEscapeUtils.escapeCsv(record.getDOBStr()))
                            .append(",").append(StringEscapeUtils.escapeCsv(record.getGender()))
                            .append(",").append(StringEscapeUtils.escapeCsv(date))
                            .append(",").append(added == null ? "" : new SimpleDateFormat("HH:mm:ss").format(added))
                            .append(",").append(StringEscapeUtils.escapeCsv(record.getNotes(groupName)))
                            .append("\n");
                } catch (Exception e) {
                    // A record that throws is replaced by error text, and the loop carries on with
                    // the next one.
                    csvData.append("Error creating Group member record for Export. ").append(e.getMessage());
                }
            }
        } catch (Exception e) {
            csvData.append("Error creating Group member list for Export. ").append(e.getMessage());
        }

        //Save file to temp location
        File csvFile;
        {
            String csv = csvData.toString();
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                byte[] bytes = csv.getBytes(StandardCharsets.UTF_8);
                out.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            csvFile = new File(filePath);
        }

        //done
        return csvFile;
    }

    @Override
    public String getExportFilename() {
        // With a group named "Door", this gives "Group-Door", used as the temp-file prefix.
        return "Group-" + groupName;
    }
    @Override
    public void SetSortOrder(String sort) {
        listAdapter.setSortOrder(sort);
    }

    @Override
    public String getStatusText() {
        // Fixed text, so the progress overlay shows the same message for the whole export.
        return "Export in progress...";
    }

}
