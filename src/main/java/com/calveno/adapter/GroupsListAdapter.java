/*
 * Builds an editable list of every group from CustomListManager for one record. Each row has a
 * checkbox for membership, the date the record was added and a notes field. The constructor copies
 * the record's membership, notes and added date for each group into DataHolder items. From then on
 * the rows edit only those items, through the checkbox listener and the notes watcher, so the
 * record itself is not changed here. Callers read the edited items back through getData.
 */
package com.calveno.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.calveno.R;
import com.calveno.model.CustomListManager;
import com.calveno.model.CustomListRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupsListAdapter extends BaseAdapter {
    private Context context;
    /**
     * One DataHolder per group, in the order getGroups returned them.
     */
    List<DataHolder> data = new ArrayList<>();
    /**
     * Formats the added date on selected rows as month-day-year followed by 24-hour time.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm");
    CustomListRecord record;

    public GroupsListAdapter(Context context, CustomListRecord _record ) {
        super();
        record = _record;
        this.context = context;
        List<CustomListManager.CustomGroup> groups = CustomListManager.getInstance().getGroups();

        for(CustomListManager.CustomGroup group : groups) {
            DataHolder holder = new DataHolder();
            holder.groupname = group.name;
            holder.selected = record.isMemberOf(group.name);
            holder.notes = record.getNotes(group.name);
            holder.dateadded = record.getAddedDate(group.name);
            data.add(holder);
        }
    }

    /**
     * Working copy of one group's settings for the record; the row listeners write selected and
     * notes here.
     */
    public class DataHolder {
        boolean selected;
        String notes;
        String groupname;
        Date dateadded;

        public boolean isSelected() {
            return selected;
        }

        public String getGroup() { return groupname; };

        public String getNotes() { return notes; }

        /**
         * A missing added date becomes the current time on first read and is kept, so later reads
         * return the same value.
         */
        public Date getDateAdded() {
            if(dateadded == null)
                dateadded = new Date();
            return dateadded;
        }
    }

    public List<DataHolder> getData() { return data; }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The row's views plus the notes watcher attached at the last bind, so that a later bind can
     * remove that watcher.
     */
    private class ViewHolder {
        TextView added;
        EditText notes;
        CheckBox group;
        TextWatcher watcher;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DataHolder holder = data.get(position);
        ViewHolder viewHolder;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // Inflating against parent without attaching lets the row take its layout parameters
            // from the list.
            convertView = inflater.inflate(R.layout.groups_list_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.group = convertView.findViewById(R.id.checkbox_group);
            viewHolder.added = convertView.findViewById(R.id.text_added);
            viewHolder.notes = convertView.findViewById(R.id.edit_notes);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The listeners look up their item through these tags, so setting the tags on every bind
        // sends a recycled row's edits to the item it now shows.
        viewHolder.group.setTag(holder);
        viewHolder.notes.setTag(holder);

        viewHolder.group.setChecked(holder.selected);
        viewHolder.group.setText(holder.groupname);

        // Selected rows show the added line, and a missing date is filled with the current time
        // and stored on the item. Unselected rows hide both the added line and the notes, and
        // blank the notes text.
        if(holder.selected == true) {
            viewHolder.added.setVisibility(View.VISIBLE);
            if(holder.dateadded == null) {
                holder.dateadded = new Date();
            }
            viewHolder.added.setText("Added: " + sdf.format(holder.dateadded));
            viewHolder.notes.setText(holder.notes);
        }
        else {
            viewHolder.added.setVisibility(View.GONE);
            viewHolder.notes.setVisibility(View.GONE);
            viewHolder.notes.setText("");
        }

        final ViewHolder rowViews = viewHolder;
        // A reused row drops the watcher of its previous bind, so only one runs per text change.
        viewHolder.notes.removeTextChangedListener(viewHolder.watcher);
        viewHolder.notes.addTextChangedListener(viewHolder.watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The item is read from the tag when the text changes rather than captured, so the
                // watcher follows whichever item the row currently shows.
                DataHolder elem = (DataHolder) rowViews.notes.getTag();
                elem.notes = s.toString();
            }
        });

        // Replaces any earlier listener. Checking shows the notes field and marks the item
        // selected; unchecking hides the field and clears the flag. The added line changes only on
        // the next bind.
        viewHolder.group.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DataHolder elem = (DataHolder) buttonView.getTag();
                if(isChecked == true) {
                    rowViews.notes.setVisibility(View.VISIBLE);
                    elem.selected = true;
                } else {
                    rowViews.notes.setVisibility(View.GONE);
                    elem.selected = false;
                }
            }
        });

        return convertView;

    }
}
