/*
 * Shows the group list through ManageGroupsListAdapter and lets the user add a group by name, with
 * a notify flag. The add button checks the typed name against the shared CustomListManager
 * singleton before storing it. onStop detaches the adapter from that manager's change
 * notifications.
 */
package com.calveno;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.calveno.adapter.ManageGroupsListAdapter;
import com.calveno.model.CustomListManager;

public class GroupsManageFragment extends TabBaseFragment {
    private Context context;

    ListView groups;
    ImageView groupadd;
    EditText groupname;
    Switch switchnotify;
    ManageGroupsListAdapter adapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_manage_fragment_layout, container,false);
        context = v.getContext();

        groups = v.findViewById(R.id.list_groups);
        groupadd = v.findViewById(R.id.group_add);
        groupname = v.findViewById(R.id.edit_group);
        switchnotify = v.findViewById(R.id.switch_notify);

        adapter = new ManageGroupsListAdapter(getActivity());
        groups.setAdapter(adapter);

        groupadd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The name is trimmed first, so "  ab " counts as two characters and fails the
                // length rule below.
                String name = groupname.getText().toString().trim();
                if( name == null || name.length() < 3 )
                    BCS_App.alert(getActivity(), "Group Name Error", "The group name must be at least 3 characters", null);
                else if( CustomListManager.getInstance().groupExists(name) )
                    BCS_App.alert(getActivity(), "Group Exists Error", String.format("The group name '%s' already exists.", name), null);
                else {
                    // Reached only for a name of three or more characters that the manager does
                    // not already know. The inputs are then reset, so the next group starts blank
                    // and with notify off.
                    CustomListManager.getInstance().addUpdateGroup(name, switchnotify.isChecked());
                    groupname.setText("");
                    switchnotify.setChecked(false);
                }
            }
        });

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the manager from notifying this adapter once the fragment is no longer visible.
        CustomListManager.getInstance().removeChangeNotifier(adapter);
    }
}
