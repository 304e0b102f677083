/*
 * Feeds a list view with either the banned or the VIP records from BanVipListManager, chosen once
 * by the constructor flag. The full list is sorted with the adapter itself as comparator. A
 * non-empty name filter switches getCount, getItem and getData to a second list built from the
 * full one. Each row shows the name, the added date, an age worked out from the stored birth date
 * and a gender symbol. Tapping a row opens BanVipDialog with this adapter as its result listener,
 * so a removal comes back through OnRemove_BanVip and updates both lists.
 */
package com.calveno.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calveno.BCS_App;
import com.calveno.BanVipDialog;
import com.calveno.R;
import com.calveno.model.BanVipListManager;
import com.calveno.model.BanVipRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;

public class BanVipAdapter extends BaseAdapter implements BanVipDialog.BanVipResults, Comparator<BanVipRecord> {
    private Context context;
    /**
     * Records shown when no name filter is set; they come from the list manager and are reordered
     * in place by compare.
     */
    ArrayList<BanVipRecord> lstRecords;
    /**
     * Subset of lstRecords that matches nameFilter; it is read only while nameFilter is non-empty,
     * and setNameFilter rebuilds it.
     */
    ArrayList<BanVipRecord> filteredRecords;
    /**
     * Selects the branch in compare; the values it recognises are Age, First Name, Last Name and
     * Date Added, and any other value makes all records compare equal.
     */
    String sortOrder = "Age";
    boolean sortAscending = true;
    String nameFilter = "";
    /**
     * True selects the banned list and the banned icon; false selects the VIP list and the VIP
     * icon.
     */
    boolean isBan = false;

    public BanVipAdapter(Context context, boolean isBan) {
        this.isBan = isBan;
        this.context = context;
        if(isBan) lstRecords = BanVipListManager.getInstance().getBannedList();
        else lstRecords = BanVipListManager.getInstance().getVIPList();

        // Field initialisers have already run, so this first sort uses the Age order; compare
        // reads the direction from the stored preference.
        this.lstRecords.sort(this);
        filteredRecords = new ArrayList<>();
    }

    public ArrayList<BanVipRecord> getData() {
        // getCount and getItem use the same non-empty filter test, so a position always indexes
        // the list the count came from.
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
        // Ids are positions, so they change whenever sorting or filtering reorders the rows.
        return position;
    }

    /**
     * Keeps the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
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

        // Only a fresh inflate builds a holder; a recycled row brings its holder back through its
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.banvip_list_row, null);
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

        // Placeholders that stay on screen if the record's fields can't be read or the birth date
        // fails to parse.
        String usernameStr = "*Error*";
        String dateStr = "";
        String ageStr = "**";
        String genderStr = "";

        BanVipRecord record = (BanVipRecord) getItem(position);
        // The fields are read in this order so that a bad birth date still leaves the added date,
        // gender and name set, and only the age keeps its placeholder. Every exception is
        // swallowed, including the Age < 0 one that getAge throws for a future birth date.
        try {
            dateStr = "Added: " + record.dateadded;
            genderStr = record.gender;
            usernameStr = new Formatter(Locale.ENGLISH).format("%s, %s", record.lastname, record.firstname).toString();

            String originalString = record.dateofbirth;
            // Birth dates are parsed as a two-digit month, a two-digit day and a four-digit year,
            // separated by dashes.
            Date date = new SimpleDateFormat("MM-dd-yyyy").parse(originalString);

            // The parsed date is split back into numeric month, year and day strings so that
            // getAge can take them as ints.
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

        // Female or F and Male or M, in any case, each get their own symbol. Any other value, or
        // no gender, clears the cell so that a recycled row shows no stale symbol.
        if(! TextUtils.isEmpty(genderStr)) {
            if (genderStr.equalsIgnoreCase("Female") || genderStr.equalsIgnoreCase("F"))
                holder.genderTv.setText("\uD83D\uDEBA");
            else if (genderStr.equalsIgnoreCase("Male") || genderStr.equalsIgnoreCase("M"))
                holder.genderTv.setText("\uD83D\uDEB9");
            else
                holder.genderTv.setText("");
        }
        else
            holder.genderTv.setText("");

        // The icon depends only on isBan and never on the record.
        int iconid = R.drawable.icon_banned;

        if(! isBan) iconid = R.drawable.icon_vip;

        holder.typeIv.setImageResource(iconid);

        // Inside the anonymous listener, this refers to the listener, so the adapter is captured
        // here and passed to the dialog as its result callback.
        BanVipAdapter myself = this;

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BanVipDialog dialog = new BanVipDialog();
                // The cast needs context to be an Activity, or the click fails.
                dialog.showDialog((Activity) context, myself, record, false);
            }
        });

        return convertView;
    }

    @Override
    public void OnRemove_BanVip(BanVipRecord record) {
        // The record is removed from the shared manager first, then from this adapter's own lists.
        BanVipListManager.getInstance().remove(record);

        BanVipRecord removeRecord = null;
        // Finds the first element equal to the record and removes that instance.
        for(BanVipRecord rec: lstRecords) {
            if(rec.equals(record)) {
                removeRecord = rec;
                break;
            }
        }

        if(removeRecord != null) lstRecords.remove(removeRecord);
        // The filtered list is only touched while a filter is active, because it is not read
        // otherwise.
        if(nameFilter != null && nameFilter.length() > 0) {
            if(filteredRecords.contains(record)) filteredRecords.remove(record);
        }
        // Redraws so that the count and the rows reflect the removal.
        this.notifyDataSetChanged();
    }

    @Override
    public void OnCancel_BanVip(BanVipRecord record) {

    }

    @Override
    public void OnOk_BanVip(BanVipRecord record) {
        // Hands the confirmed record to the shared list manager.
        BanVipListManager.getInstance().add(record);
    }

    /**
     * Returns the completed years between a birth date, with a 1-based month, and today. Calendar
     * months are 0-based, so the month is shifted before set and then compared with the 0-based
     * current month. Example: a current year 50 after the birth year, with current month index 2
     * and birth month index 5, gives 50, less one because the birthday is still ahead, so 49. A
     * birth date after today gives a negative result and throws IllegalArgumentException.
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
     * Age used for sorting. Parse failures and future dates print a stack trace and yield 0, so
     * those records sort as age 0. A NumberFormatException from parseInt is an
     * IllegalArgumentException and lands in the same catch.
     */
    int ageFromDob(BanVipRecord record) {
        int age = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");

        try {
            Date date = sdf.parse(record.dateofbirth);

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
    public int compare(BanVipRecord a, BanVipRecord b) {
        int r = 0;

        // The direction comes from the stored sortascending preference on every comparison, not
        // from the sortAscending field. Example: with the preference false the factor is -1, so
        // ages 30 and 40 compare as 1 and the older record comes first.
        int sortDirectionFactor = (BCS_App.getBoolPreferences("sortascending") ? 1 : -1);

        if(sortOrder.equals("Age")) {
            // Both ages are parsed again from text for each comparison.
            int ageA = ageFromDob(a);
            int ageB = ageFromDob(b);
            r = Integer.valueOf(ageA).compareTo(ageB);
        } else if(sortOrder.equals("First Name")) {
            r = a.firstname.compareTo(b.firstname);
        } else if(sortOrder.equals("Last Name")) {
            r =   a.lastname.compareTo(b.lastname);
        } else if(sortOrder.equals("Date Added")) {
            r =   a.added.compareTo(b.added);
        }
        else return 0;

        r *= sortDirectionFactor;
        return r;
    }

    /**
     * Sorts both lists again so the filtered view keeps the same order as the full one, then
     * refreshes.
     */
    public void setSortOrder(String _sortOrder) {
        sortOrder = _sortOrder;

        lstRecords.sort(this);
        filteredRecords.sort(this);

        notifyDataSetChanged();
    }

    /**
     * Rebuilds the filtered list from the full list on each call. Matching is a case-insensitive
     * substring test against the first name, a space and the last name, so a filter can span the
     * join: n l matches first name ann with last name lee. A null or empty filter leaves the
     * filtered list empty, and the adapter falls back to the full list.
     */
    public void setNameFilter(String _filter) {
        nameFilter = _filter;
        filteredRecords.clear();

        if(_filter != null && _filter.length() > 0) {
            for (BanVipRecord record : lstRecords) {
                String nameLower = record.firstname + " " + record.lastname;
                    nameLower = nameLower.toLowerCase();
                    if (nameLower.contains(_filter.toLowerCase())) {
                        filteredRecords.add(record);
                    }
            }
        }

        // Sorted in the current order so that it matches lstRecords.
        filteredRecords.sort(this);
        notifyDataSetChanged();
    }
}
