/*
 * Supplies the pager's pages: three fixed lists at positions 0 to 2, then one group members page
 * per custom group. It also records the page the pager marks as primary, so the container can
 * route sort, filter and export calls to it.
 */
package com.calveno;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.calveno.model.CustomListManager;

class ListContainerTabAdapter extends FragmentPagerAdapter {

    Context context;
    /**
     * Set once at construction; getItem relies on it not exceeding 3 plus the number of groups.
     */
    int totalTabs;
    private Fragment mCurrentFragment;
    public ListContainerTabAdapter(Context c, FragmentManager fm, int totalTabs) {
        super(fm);
        context = c;
        this.totalTabs = totalTabs;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0 :
                return new ListScansFragment();
            case 1 :
                return new ListBansFragment();
            case 2 :
                return new ListVIPsFragment();
        }
        //tabs after the fixed ones are the custom groups
        String name = CustomListManager.getInstance().getGroups().get(position-3).getName();
        // Position 4, for example, maps to getGroups().get(1), and the page receives that group's
        // name rather than its index.
        return new ListGroupMembersFragment(name);

    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (getCurrentFragment() != object) {
            // Stays null until the pager's first setPrimaryItem call.
            mCurrentFragment = (Fragment)object;
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public int getCount() {
        return totalTabs;
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }
}
