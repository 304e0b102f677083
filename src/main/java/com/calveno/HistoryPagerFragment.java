/*
 * Pages through scan records held in a database cursor, building one ScanDetailFragment per row.
 * Callers pass the cursor and start page through setDBCursor and setPosition. Without a cursor the
 * pager has no pages, and the start position is not applied.
 */
package com.calveno;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calveno.model.ScanRecord2;

public class HistoryPagerFragment extends TabBaseFragment {

    Context context;
    ViewPager pager;
    Cursor cursor;
    int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View aView = inflater.inflate(R.layout.history_pager_fragment, container,false);
        context = aView.getContext();
        ViewPager pager = aView.findViewById(R.id.history_pager);

        MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // The start page is applied only when a cursor exists, because without one the adapter
        // reports zero pages.
        if( cursor != null )
            pager.setCurrentItem(position);

        return aView;
    }

    public void setDBCursor(Cursor cursor) {
        this.cursor = cursor;
    }
    public void setPosition(int position) {
        this.position = position;
    }

    private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm)   {
            super(fm);
        }
        @Override
        public Fragment getItem(int pos) {
            // ScanRecord2 is built from the cursor's current row, so the move has to come first.
            cursor.moveToPosition(pos);
            ScanDetailFragment fragment = new ScanDetailFragment();
            fragment.setScanRecord(new ScanRecord2(cursor), false);

            return fragment;
        }
        @Override
        public int getCount() {
            // A null cursor gives zero pages, so getItem is not asked for any page.
            return cursor == null ? 0 : cursor.getCount();
        }

    }
}
