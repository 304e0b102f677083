/*
 * Binds rows of a cursor of scan records into list rows: newView inflates the row layout and
 * bindView wraps the cursor's current row in a ScanRecord2, then fills the name, date, a type
 * symbol, the cloud-sync, ban/VIP and status indicators from it. Each bound row stores its record
 * and cursor position as its tag, and tapping it opens a HistoryPagerFragment at that position
 * over the same cursor. The tab bar given through setTabBarLayout is read only when a row is
 * tapped, so it must be set before then.
 */
package com.calveno.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calveno.BCS_App;
import com.calveno.HistoryPagerFragment;
import com.calveno.R;
import com.calveno.handler.TabBarLayout;
import com.calveno.model.BanVipRecord;
import com.calveno.model.ScanRecord2;

public class HistoryListAdapter extends CursorAdapter {

    /**
     * Handed to each HistoryPagerFragment opened from a row; null until setTabBarLayout is called.
     */
    TabBarLayout tabBarLayout;
    LayoutInflater mInflater;
    private Context context;

    public void setTabBarLayout(TabBarLayout tabBarLayout) {
        this.tabBarLayout = tabBarLayout;
    }

    public HistoryListAdapter(Context context, Cursor c) {
        // Flag 0 asks CursorAdapter for neither automatic requery nor a content observer.
        super(context, c, 0);
        this.context = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {

        ScanRecord2 scanRecord2 = new ScanRecord2(cursor);
        // Read now, while the cursor sits on this row, because CursorAdapter moves the same cursor
        // for every row it binds.
        int position = cursor.getPosition();

        TextView tvGender = view.findViewById(R.id.tvGender);
        TextView tvName = view.findViewById(R.id.username_tv);
        TextView tvDate = view.findViewById(R.id.date_tv);
        ImageView sivStatus = view.findViewById(R.id.status_iv);
        ImageView bvIndicator = view.findViewById(R.id.banvip_iv);
        TextView tvCloudStatus = view.findViewById(R.id.cloud_status_tv);

        int age = scanRecord2.getAge();
        // An age of 0 means no age is shown, so the name appears alone; an age of 34 appends "
        // (34)".
        if (age == 0) {
            tvName.setText(scanRecord2.getNameString());
        } else {
            tvName.setText(scanRecord2.getNameString() + " (" + age + ")");
        }

        tvDate.setText(scanRecord2.getScanDateString());
        String gender;
        // A photo record takes precedence; otherwise the first match among female, male, military
        // and the Mexico check picks the symbol, with a fallback symbol when none match.
        if (scanRecord2.isPhoto()) {
            gender = "\uD83D\uDCF7";
        } else
            gender = scanRecord2.isGenderFemale() ? "\uD83D\uDEBA" :
                    (scanRecord2.isGenderMale() ? "\uD83D\uDEB9" :
                            (scanRecord2.isMilitary() ? "\uD83E\uDE96" :
                                    (scanRecord2.isMexico() ? "\uD83C\uDDF2\uD83C\uDDFD" : "\uD83D\uDEBB")));
        tvGender.setText(gender);

        // rows are recycled, so a previously hidden status must be shown again
        tvCloudStatus.setVisibility(View.VISIBLE);
        // YES shows the cloud symbol, NO hides the field, and any other state shows a different
        // symbol.
        if (scanRecord2.getSynchronized() == ScanRecord2.Synchronized.YES) {

            tvCloudStatus.setText("☁");
        } else if (scanRecord2.getSynchronized() == ScanRecord2.Synchronized.NO) {
            tvCloudStatus.setVisibility(View.GONE);
        } else {
            tvCloudStatus.setText("\uD83D\uDEAB");
        }

        // Cleared first so a recycled row does not keep the previous record's ban or VIP icon.
        bvIndicator.setImageResource(R.color.transparent);
        if (scanRecord2.getBanVip() == BanVipRecord.BAN_VIP.BAN) {
            bvIndicator.setImageResource(R.drawable.icon_banned);
        } else if (scanRecord2.getBanVip() == BanVipRecord.BAN_VIP.VIP) {
            bvIndicator.setImageResource(R.drawable.icon_vip);
        }

        sivStatus.setImageResource(R.color.transparent);
        // Checks run in priority order, so a bad record shows red even if it also has warnings, is
        // underage or is expired; only a record passing every check gets green.
        if (scanRecord2.isBad()) {
            sivStatus.setImageResource(R.color.red);
        } else if (scanRecord2.hasWarnings()) {
            sivStatus.setBackgroundColor(Color.rgb(255, 165, 0));
        } else if (scanRecord2.isUnderage()) {
            sivStatus.setImageResource(R.color.abc_search_url_text_normal);
        } else if (scanRecord2.isExpired()) {
            sivStatus.setImageResource(R.color.yellow);
        } else {
            sivStatus.setImageResource(R.color.text_green);
        }

        view.setTag(Pair.create(scanRecord2, position));

        // A new listener is set on each bind, replacing the one from the row's previous record.
        view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        /**
                                         * Which page did we come from?
                                         */
                                        BCS_App.CAME_FROM_CAMERA = false;

                                        Pair pair = (Pair) v.getTag();
                                        HistoryPagerFragment frag = new HistoryPagerFragment();
                                        frag.setTabBarLayoutParam(tabBarLayout, "tab1Fragment");
                                        // The position comes from the tag, not the cursor, whose
                                        // position has moved on by the time of the tap; the whole
                                        // cursor goes along so the pager can move between records.
                                        frag.setPosition((Integer)pair.second);
                                        frag.setDBCursor(cursor);
                            HistoryPagerFragment.tabBarLayout.startFragment(frag, true);
                                    }
                                }
        );
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.history_list_row, null);
    }


}
