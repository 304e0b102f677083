/*
 * Lists the members of one named group from CustomListManager, sorted with the adapter itself as
 * comparator and optionally narrowed by a name filter. Rows show the name, the date the record was
 * added to this group, an age from the birth date and a gender symbol. Tapping a row opens
 * GroupsMemberDlg and keeps it in a field, where getGroupMemberDlg can reach it. The dialog's
 * result comes back through OnOk_Groups or OnCancel_Groups. These drop the record from the lists
 * once it is no longer in the group, and they clear the field.
 */
package com.calveno.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.calveno.BCS_App;
import com.calveno.GroupsMemberDlg;
import com.calveno.R;
import com.calveno.model.CustomListManager;
import com.calveno.model.CustomListRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class GroupMembersAdapter extends BaseAdapter implements Comparator<CustomListRecord>, GroupsMemberDlg.GroupsDlgResult {
    private Context context;
    /**
     * Current members of the group, reordered in place by compare; they are shown when no name
     * filter is set.
     */
    List<CustomListRecord> lstRecords;
    /**
     * Filtered subset, read only while nameFilter is non-empty.
     */
    List<CustomListRecord> filteredRecords;
    String sortOrder = "Age";
    String nameFilter = "";
    /**
     * Group name; it selects which added date a record reports and which membership OnOk_Groups
     * checks.
     */
    String group;

    /**
     * Dialog opened by the last row tap; it is set back to null when either dialog callback fires.
     */
    GroupsMemberDlg groupsMemberDlg = null;
    /**
     * Handed to each dialog this adapter opens.
     */
    ActivityResultLauncher<Intent> launcher;

    public GroupMembersAdapter(Context context, String group, ActivityResultLauncher<Intent> launcher) {
        this.group = group;
        this.context = context;
        this.launcher = launcher;
        lstRecords = CustomListManager.getInstance().getGroupMembers(group);
        // The first sort is by Age, the field's initial value, in the direction read from
        // preferences.
        this.lstRecords.sort(this);
        filteredRecords = new ArrayList<>();
    }

    public List<CustomListRecord> getData() {
        // getData, getCount and getItem share one filter test, so positions and counts refer to
        // the same list.
        if(nameFilter != null && nameFilter.length() > 0) return filteredRecords;
        return lstRecords;
    }

    @Override
    public int getCount() {
        if(nameFilter != null && nameFilter.length() > 0) return filteredRecords.size();
        return lstRecords.size();
    }

    @Override
    public Object getItem(int position) {
        if(nameFilter != null && nameFilter.length() > 0) return filteredRecords.get(position);
        return lstRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position-based ids change with every sort or filter.
        return position;
    }

    /**
     * Holds the row's looked-up child views in the row's tag so they can be reused.
     */
    private class ViewHolder {
        TextView usernameTv;
        ImageView typeIv;
        TextView dateTv;
        TextView genderTv;
        TextView ageTv;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_member_list_row, null);
            holder = new ViewHolder();
            holder.genderTv = convertView.findViewById(R.id.tvGender);
            holder.typeIv = convertView.findViewById(R.id.type_iv);
            holder.usernameTv = convertView.findViewById(R.id.username_tv);
            holder.dateTv = convertView.findViewById(R.id.date_tv);
            holder.ageTv = convertView.findViewById(R.id.age_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Placeholders kept when reading or parsing fails.
        String usernameStr = "*Error*";
        String dateStr = "";
        String ageStr = "**";
        String genderStr = "";

        CustomListRecord record = (CustomListRecord) getItem(position);
        // The added date, gender and name are set before the birth date is parsed, so a bad date
        // costs only the age. Every exception is swallowed, including the Age < 0 one from getAge.
        try {
            // The added date is the one stored for this adapter's group.
            dateStr = "Added: " + record.getAddedDateStr(group);
            genderStr = record.getGender();
            usernameStr = new Formatter(Locale.ENGLISH).format("%s, %s", record.getLast(), record.getFirst()).toString();

            String originalString = record.getDOBStr();
            // The birth date text is parsed as a two-digit month, a two-digit day and a four-digit
            // year, then split back into ints for getAge.
            Date date = new SimpleDateFormat("MM-dd-yyyy").parse(originalString);

            String month = (String) DateFormat.format("MM",   date);
            String year = (String) DateFormat.format("yyyy", date);
            String day = (String) DateFormat.format("dd", date);

            int age = getAge(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));

            ageStr = age + "";
        }catch (Exception e){
        }

        holder.usernameTv.setText(usernameStr);
        holder.dateTv.setText(dateStr);
        holder.ageTv.setText(ageStr);

        // Female or F and Male or M, ignoring case, get their own symbols; any other value and an
        // empty gender both get a third symbol.
        if(! TextUtils.isEmpty(genderStr)) {
            if (genderStr.equalsIgnoreCase("Female") || genderStr.equalsIgnoreCase("F"))
                holder.genderTv.setText("\uD83D\uDEBA");
            else if (genderStr.equalsIgnoreCase("Male") || genderStr.equalsIgnoreCase("M"))
                holder.genderTv.setText("\uD83D\uDEB9");
            else
                holder.genderTv.setText("\uD83D\uDEBB");
        }
        else {
            holder.genderTv.setText("\uD83D\uDEBB");
        }

        // No icon resource is chosen for group rows; the id stays 0.
        int iconid = 0;

        holder.typeIv.setImageResource(iconid);

        // Captures the adapter, because this inside the listener refers to the listener.
        GroupMembersAdapter myself = this;

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in the field so the host can reach the open dialog; the cast needs
                // context to be an Activity.
                groupsMemberDlg = new GroupsMemberDlg();
                groupsMemberDlg.showDialog((Activity) context, launcher, record, myself);
            }
        });

        return convertView;
    }

    /**
     * Completed years from a birth date with a 1-based month up to today. The month is moved to
     * 0-based for Calendar and compared with the 0-based current month, and one year is taken off
     * while the birthday is still ahead. Example: the years are 20 apart and the month index is
     * the same, but today is day 3 and the birthday is day 5, so the result is 19. Throws
     * IllegalArgumentException when the birth date is after today.
     */
    public int getAge(int _year, int _month, int _day) {
        GregorianCalendar cal = new GregorianCalendar();
        int y, m, d, a;

        y = cal.get(Calendar.YEAR);
        m = cal.get(Calendar.MONTH);
        d = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(_year, _month-1, _day);
        a = y - cal.get(Calendar.YEAR);
        if ((m < cal.get(Calendar.MONTH)) || ((m == cal.get(Calendar.MONTH)) && (d < cal.get(Calendar.DAY_OF_MONTH)))) {
            --a;
        }
        if(a < 0)
            throw new IllegalArgumentException("Age < 0");
        return a;
    }

    /**
     * Sorting age. Parse failures and future dates are printed and give 0, so such records sort as
     * age 0. A bad number from parseInt is a NumberFormatException and is caught as an
     * IllegalArgumentException.
     */
    int ageFromDob(CustomListRecord record) {
        int age = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");

        try {
            Date date = sdf.parse(record.getDOBStr());

            String month = (String) DateFormat.format("MM",   date);
            String year = (String) DateFormat.format("yyyy", date);
            String day = (String) DateFormat.format("dd", date);

            age = getAge(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return age;
    }

    @Override
    public int compare(CustomListRecord a, CustomListRecord b) {
        int r = 0;

        // The direction is read again from the sortascending preference on each call. When it is
        // false the factor is -1, so the -1 for ages 25 and 31 becomes 1 and the older member
        // sorts first.
        int sortDirectionFactor = (BCS_App.getBoolPreferences("sortascending") ? 1 : -1);

        if(sortOrder.equals("Age")) {
            // Both ages are recomputed from text on every comparison.
            int ageA = ageFromDob(a);
            int ageB = ageFromDob(b);
            r = Integer.valueOf(ageA).compareTo(ageB);
        } else if(sortOrder.equals("First Name")) {
            r = a.getFirst().compareTo(b.getFirst());
        } else if(sortOrder.equals("Last Name")) {
            r =   a.getLast().compareTo(b.getLast());
        } else if(sortOrder.equals("Date Added")) {
            // Compares the dates each record holds for this group.
            r =   a.getAddedDate(group).compareTo(b.getAddedDate(group));
        }
        else return 0;

        r *= sortDirectionFactor;
        return r;
    }

    /**
     * Sorts the full and the filtered lists again so the filtered rows keep the chosen order, then
     * refreshes the view.
     */
    public void setSortOrder(String _sortOrder) {
        sortOrder = _sortOrder;

        lstRecords.sort(this);
        filteredRecords.sort(this);

        notifyDataSetChanged();
    }

    /**
     * Each call rebuilds the filtered list from the full one, using a case-insensitive substring
     * match on the first name, a space and the last name, so a filter may cross from one name into
     * the other. A null or empty filter leaves the list empty, and the adapter shows the full
     * list.
     */
    public void setNameFilter(String _filter) {
        nameFilter = _filter;
        filteredRecords.clear();

        if(_filter != null && _filter.length() > 0) {
            for (CustomListRecord record : lstRecords) {
                String nameLower = record.getFirst() + " " + record.getLast();
                    nameLower = nameLower.toLowerCase();
                    if (nameLower.contains(_filter.toLowerCase())) {
                        filteredRecords.add(record);
                    }
            }
        }
        // Keeps the filtered rows in the current order.
        filteredRecords.sort(this);
        notifyDataSetChanged();
    }


    @Override
    public void OnOk_Groups(CustomListRecord record) {
        // Removes the record only if the dialog left it outside this group; otherwise the row
        // stays and nothing is redrawn. remove matches by equals and does nothing for a list that
        // lacks the record.
        if(!record.isMemberOf(group)) {
            lstRecords.remove(record);
            filteredRecords.remove(record);
            notifyDataSetChanged();
        }
        // Both callbacks drop the dialog reference, so getGroupMemberDlg returns null once a
        // callback has fired.
        groupsMemberDlg = null;
    }

    @Override
    public void OnCancel_Groups(CustomListRecord record) {
        groupsMemberDlg = null;
    }

    /**
     * Null unless a row was tapped and no callback has fired since.
     */
    public GroupsMemberDlg getGroupMemberDlg() {
        return groupsMemberDlg;
    }
}
