package com.calveno;

import androidx.fragment.app.Fragment;

import com.calveno.handler.TabBarLayout;

/**
 * Base of every screen shown in the tab bar's content area. The tab bar is shared by all screens,
 * so it is kept in a static field; screenName is the screen's back-stack name, and TabBarLayout
 * ignores a screen without one.
 */
public class TabBaseFragment extends Fragment {

    public static TabBarLayout tabBarLayout;
    public String screenName;

    public void setTabBarLayoutParam(TabBarLayout tabBarLayout, String screenName) {
        TabBaseFragment.tabBarLayout = tabBarLayout;
        this.screenName = screenName;
    }
}
