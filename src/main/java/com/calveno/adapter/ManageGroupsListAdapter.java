/*
 * Lists the custom groups of the CustomListManager singleton, each row showing a name, a delete
 * icon and a notify-on-scan toggle. The adapter works from an unmodifiable snapshot of the
 * manager's groups, taken at construction and taken again in onChange, which the manager calls
 * because the constructor registers this adapter as a change notifier. Row listeners are attached
 * once per inflated row and read the group name or tagged group at click time, so a recycled row
 * acts on whatever group it currently shows.
 */
package com.calveno.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calveno.BCS_App;
import com.calveno.R;
import com.calveno.model.CustomListManager;

import java.util.List;

public class ManageGroupsListAdapter extends BaseAdapter implements CustomListManager.ListChangeNotifier {

    private Context context;

    /**
     * Snapshot from List.copyOf: unmodifiable, unaffected by later changes in the manager until
     * onChange replaces it, and a null group in the manager's list makes the copy throw
     * NullPointerException.
     */
    List<CustomListManager.CustomGroup> lstGroups;

    public ManageGroupsListAdapter(Context context) {
        this.context = context;
        lstGroups = List.copyOf(CustomListManager.getInstance().getGroups());
        CustomListManager.getInstance().addChangeNotifier(this);
    }

    /**
     * Returns the snapshot itself, which callers cannot modify.
     */
    public List<CustomListManager.CustomGroup> getData() {
        return lstGroups;
    }

    @Override
    public int getCount() {
        return lstGroups.size();
    }

    @Override
    public Object getItem(int i) {
        return lstGroups.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when groups are added or removed.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = null;

        final CustomListManager.CustomGroup group = (CustomListManager.CustomGroup) getItem(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a newly inflated row gets a holder and listeners; a recycled convertView keeps the
        // ones it was created with.
        if (convertView == null) {
            row = inflater.inflate(R.layout.group_manage_list_row, null);
            // configure view holder
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.group = row.findViewById(R.id.textGroup);
            viewHolder.img_delete = row.findViewById(R.id.imageDelete);
            viewHolder.img_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The name is read from the row's TextView at click time rather than captured,
                    // so it matches the group the recycled row shows now.
                    final String groupname = viewHolder.group.getText().toString();
                    int count = CustomListManager.getInstance().memberCount(groupname);
                    // A count above zero adds the number of remaining members to the confirmation
                    // text.
                    String message = ( count > 0 ) ?
                            String.format("Are you sure that you want to remove the group '%s'?  There are %d members still in this group.", groupname, count) :
                            String.format("Are you sure that you want to remove the group '%s'?", groupname) ;
                    BCS_App.alertYesNo(context,
                            "Confirm Group Delete",
                            message,
                            new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                    // Runs only on Yes; the list redraws from lstGroups, which
                                    // changes only when onChange takes a new snapshot.
                                    CustomListManager.getInstance().removeGroup(groupname);
                                    ManageGroupsListAdapter.this.notifyDataSetChanged();
                            }
                        }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                }
            });
            viewHolder.img_notify = row.findViewById(R.id.imageNotify);
            viewHolder.img_notify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The group comes from the tag that getView sets on every bind, not from the
                    // group current when the row was created.
                    CustomListManager.CustomGroup group = (CustomListManager.CustomGroup)view.getTag();
                    boolean flipped = CustomListManager.getInstance().flipNotifyOnScan(group.getName());
                    // The icon is redrawn from the group's notify setting only when the manager
                    // reports the flip took place; otherwise it keeps its old state.
                    if ( flipped ) {
                        viewHolder.img_notify.setImageResource( (group.notifyOnScan()) ?
                                R.drawable.group_notify_on : R.drawable.group_notify_off
                        );
                    }
                }
            });
            row.setTag(viewHolder);
        } else {
            row = convertView;
        }
        ViewHolder holder = (ViewHolder) row.getTag();
        holder.group.setText(group.getName());
        // Tagged on every bind so the notify handler finds this row's current group.
        holder.img_notify.setTag(group);
        holder.img_notify.setImageResource( (group.notifyOnScan()) ?
                R.drawable.group_notify_on : R.drawable.group_notify_off
        );
        return row;
    }



    private class ViewHolder {
        TextView group;
        ImageView img_delete;   // delete group
        ImageView img_notify;   // notify on scan
    }


    @Override
    public void onChange() {
        // Retaken before notifying so the list redraws from the manager's current groups.
        lstGroups = List.copyOf(CustomListManager.getInstance().getGroups());
        this.notifyDataSetChanged();
    }
}
