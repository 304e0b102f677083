/*
 * Drives a five-tab bar inside a FragmentActivity, highlighting the chosen tab and swapping the
 * matching fragment into R.id.content_fragment. The constructor stores the colours and the
 * activity's support fragment manager, then initTabs finds the views, selects DEFAULT_TAB right
 * away and wires the click handlers. Every tab click goes through setCurrTab, which clears the
 * back stack first. The third tab hands off to TabListener.onCamera instead of showing a fragment.
 * startFragment stacks further screens on the back stack, and goBack reads that stack to decide
 * whether the tab bar reappears and whether back navigation is still handled here.
 */
package com.calveno.handler;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calveno.BCS_App;
import com.calveno.ListContainerFragment;
import com.calveno.R;
import com.calveno.ScanDetailFragment;
import com.calveno.ScannerFragment;
import com.calveno.Settings2Fragment;
import com.calveno.StatasticsFragment;
import com.calveno.TabBaseFragment;
import com.calveno.model.ScanRecord2;

public class TabBarLayout {

    static final String TAG = "TabBarLayout";

    /**
     * Selected during construction and used again as the fallback in setCurrTab's default branch.
     */
    private static final Tab DEFAULT_TAB = Tab.TAB_1;

    private LinearLayout tabContainer;
    private LinearLayout tab1Ll;
    private LinearLayout tab2Ll;
    private LinearLayout tab3Ll;
    private LinearLayout tab4Ll;
    private LinearLayout tab5Ll;
    private ImageView tab1Iv;
    private ImageView tab2Iv;
    private ImageView tab3Iv;
    private ImageView tab4Iv;
    private ImageView tab5Iv;
    private TextView tab1Tv;
    private TextView tab2Tv;
    private TextView tab3Tv;
    private TextView tab4Tv;
    private TextView tab5Tv;

    private FragmentManager fragmentManager;

    private int activeTextColor;
    private int inactiveTextColor;
    /**
     * One-shot record: if non-null when TAB_1 is first selected, a detail screen replaces the
     * scanner, and the field is then cleared.
     */
    private ScanRecord2 scanRecord;
    Context context;
    TabListener tabListener;

    /**
     * The context must be a FragmentActivity whose layout already holds the tab views, because of
     * the casts. The fields are assigned before initTabs because initTabs immediately calls
     * setCurrTab, which uses fragmentManager, scanRecord and the colours.
     */
    public TabBarLayout(Context context, ScanRecord2 scanRecord, TabListener tabListener) {
        super();
        this.tabListener = tabListener;
        activeTextColor = context.getResources().getColor(R.color.blue_color);
        inactiveTextColor = context.getResources().getColor(R.color.gray_color);

        this.fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();

        this.scanRecord = scanRecord;
        this.context = context;

        initTabs(context);
    }

    public enum Tab {
        TAB_1,
        TAB_2,
        TAB_3,
        TAB_4,
        TAB_5
    }

    /**
     * Starts as null, so the first setCurrTab(DEFAULT_TAB) is not short-circuited by the equality
     * check.
     */
    private Tab currTab = null;

    private void initTabs(final Context context) {
        tabContainer = ((FragmentActivity) context).findViewById(R.id.tab_container);

        final Activity activity = (Activity) context;
        tab1Ll = ((FragmentActivity) context).findViewById(R.id.tab_1_ll);
        tab2Ll = ((FragmentActivity) context).findViewById(R.id.tab_2_ll);
        tab3Ll = ((FragmentActivity) context).findViewById(R.id.tab_3_ll);
        tab4Ll = ((FragmentActivity) context).findViewById(R.id.tab_4_ll);
        tab5Ll = ((FragmentActivity) context).findViewById(R.id.tab_5_ll);

        tab1Iv = ((FragmentActivity) context).findViewById(R.id.tab_1_iv);
        tab2Iv = ((FragmentActivity) context).findViewById(R.id.tab_2_iv);
        tab3Iv = ((FragmentActivity) context).findViewById(R.id.tab_3_iv);
        tab4Iv = ((FragmentActivity) context).findViewById(R.id.tab_4_iv);
        tab5Iv = ((FragmentActivity) context).findViewById(R.id.tab_5_iv);

        tab1Tv = ((FragmentActivity) context).findViewById(R.id.tab_1_tv);
        tab2Tv = ((FragmentActivity) context).findViewById(R.id.tab_2_tv);
        tab3Tv = ((FragmentActivity) context).findViewById(R.id.tab_3_tv);
        tab4Tv = ((FragmentActivity) context).findViewById(R.id.tab_4_tv);
        tab5Tv = ((FragmentActivity) context).findViewById(R.id.tab_5_tv);

        // Runs a fragment transaction during construction, before the click listeners are
        // attached.
        setCurrTab(DEFAULT_TAB);

        activity.findViewById(R.id.tab_1_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCurrTab(TabBarLayout.Tab.TAB_1);
            }

        });
        activity.findViewById(R.id.tab_2_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCurrTab(TabBarLayout.Tab.TAB_2);
            }
        });
        activity.findViewById(R.id.tab_3_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tab is selected only when both permission checks pass; otherwise the click
                // leaves the current tab and highlight unchanged.
                if(BCS_App.checkCameraPermission((Activity) context) && BCS_App.checkStoragePermission((Activity) context)) {
                    setCurrTab(TabBarLayout.Tab.TAB_3);
                }
            }
        });
        activity.findViewById(R.id.tab_4_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCurrTab(TabBarLayout.Tab.TAB_4);
            }
        });
        activity.findViewById(R.id.tab_5_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCurrTab(TabBarLayout.Tab.TAB_5);
            }
        });
    }

    /**
     * Later transactions and back-stack clearing use the replacement manager; the view references
     * stay the same.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Reselecting the current tab does nothing. Because goBack sets currTab to TAB_1 without a
     * transaction, a later TAB_1 click after that reset is also ignored.
     */
    public void setCurrTab(Tab tab) {
        if (tab == currTab) {
            return;
        }

        // Every tab is first reset to the inactive look, so only the case below highlights one.
        tab1Ll.setBackgroundResource(R.drawable.tab_bg);
        tab2Ll.setBackgroundResource(R.drawable.tab_bg);
        tab3Ll.setBackgroundResource(R.drawable.tab_bg);
        tab4Ll.setBackgroundResource(R.drawable.tab_bg);
        tab5Ll.setBackgroundResource(R.drawable.tab_bg);

        tab1Iv.setImageResource(R.drawable.ic_tab_scanner);
        tab2Iv.setImageResource(R.drawable.ic_tab_history);
        tab3Iv.setImageResource(R.drawable.ic_tab_camera);
        tab4Iv.setImageResource(R.drawable.ic_tab_statistics);
        tab5Iv.setImageResource(R.drawable.ic_tab_setting);

        tab1Tv.setTextColor(inactiveTextColor);
        tab2Tv.setTextColor(inactiveTextColor);
        tab3Tv.setTextColor(inactiveTextColor);
        tab4Tv.setTextColor(inactiveTextColor);
        tab5Tv.setTextColor(inactiveTextColor);

        // popBackStack enqueues its pop rather than running it at once. The loop therefore
        // compares against a count that may not shrink during the loop, issuing one pop per entry
        // present.
        clearBackStack();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        TabBaseFragment baseFragment;

        // A null tab throws NullPointerException here once currTab is set, after the reset above
        // has already run.
        switch (tab) {
            case TAB_1:
                currTab = Tab.TAB_1;

                tab1Ll.setBackgroundResource(R.drawable.tab_bg);
                tab1Iv.setImageResource(R.drawable.ic_tab_scanner_selected);
                tab1Tv.setTextColor(activeTextColor);


                // Without a record, the scanner fragment is not added to the back stack. With one,
                // the detail screen appears, the tab bar is hidden, and the record is dropped, so
                // the next TAB_1 selection shows the scanner.
                if (scanRecord == null) {
                    ScannerFragment scannerFragment = new ScannerFragment();
                    scannerFragment.setTabBarLayoutParam(this, "tabScannerFragment");
                    ft.replace(R.id.content_fragment, scannerFragment, "sometags");
                    clearBackStack();
                } else {
                    ScanDetailFragment sdf = new ScanDetailFragment();
                    sdf.setScanRecord(scanRecord, true);
                    sdf.setTabBarLayoutParam(this, "tabScannerFragment");
                    ft.replace(R.id.content_fragment, sdf);
                    clearBackStack();
                    tabContainer.setVisibility(View.GONE);
                    scanRecord = null; //scanRecord object should only be used once.
                }
                break;

            case TAB_2:
                currTab = Tab.TAB_2;

                tab2Ll.setBackgroundResource(R.drawable.tab_bg);
                tab2Iv.setImageResource(R.drawable.ic_tab_history_selected);
                tab2Tv.setTextColor(activeTextColor);
                baseFragment = new ListContainerFragment();
                baseFragment.setTabBarLayoutParam(this, "tabHistoryFragment");
                ft.replace(R.id.content_fragment, baseFragment);
                clearBackStack();
                // Adding to the back stack makes goBack see one entry from this tab; it then shows
                // the tab bar and returns true.
                ft.addToBackStack("TabFrag");
                break;
            case TAB_3:
                currTab = Tab.TAB_3;

                tab3Ll.setBackgroundResource(R.drawable.tab_bg);
                tab3Iv.setImageResource(R.drawable.ic_tab_camera_selected);
                tab3Tv.setTextColor(activeTextColor);

                // No fragment is replaced, so the transaction commits empty and the previous
                // content stays. currTab and the highlight change even when no listener is set.
                if(tabListener != null) {
                    tabListener.onCamera();
                }
                break;
            case TAB_4:
                currTab = Tab.TAB_4;

                tab4Ll.setBackgroundResource(R.drawable.tab_bg);
                tab4Iv.setImageResource(R.drawable.ic_tab_statistics_selected);
                tab4Tv.setTextColor(activeTextColor);
                baseFragment = new StatasticsFragment();
                baseFragment.setTabBarLayoutParam(this,"tabStatasticsFragment");
                ft.replace(R.id.content_fragment, baseFragment);
                clearBackStack();
                ft.addToBackStack(baseFragment.screenName);
                break;
            case TAB_5:
                currTab = Tab.TAB_5;

                tab5Ll.setBackgroundResource(R.drawable.tab_bg);
                tab5Iv.setImageResource(R.drawable.ic_tab_setting_selected);
                tab5Tv.setTextColor(activeTextColor);

                baseFragment = new Settings2Fragment();
                baseFragment.setTabBarLayoutParam(this,"tabSettingsFragment");
                ft.replace(R.id.content_fragment, baseFragment);
                clearBackStack();
                ft.addToBackStack(baseFragment.screenName);
                break;
            default:
                setCurrTab(DEFAULT_TAB);
                break;
        }
        // Commit schedules the transaction, so the new fragment is not attached when this method
        // returns.
        ft.commit();
    }

    private void clearBackStack() {
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Null or unnamed fragments are ignored. removeFragments only hides the tab bar, since both
     * branches perform the same replace. Every started fragment goes on the back stack under its
     * screenName.
     */
    public void startFragment(TabBaseFragment nextFragment, boolean removeFragments) {
        if (nextFragment == null || nextFragment.screenName == null) {
            return;
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (removeFragments) {
            tabContainer.setVisibility(View.GONE);

            ft.replace(R.id.content_fragment, nextFragment);
        } else {
            ft.replace(R.id.content_fragment, nextFragment);
        }
        ft.addToBackStack(nextFragment.screenName);
        ft.commit();
    }

    /*
     * returns value to indicate whether app should go back
     * */
    public boolean goBack() {
        Log.d(TAG, "goBack - BackStackEntryCount=" + fragmentManager.getBackStackEntryCount());
        // Example: with 2 entries the bar is left as is and true is returned; with 1 the bar is
        // shown and true is returned; with 0 the bar is shown, tab 1 is highlighted and false is
        // returned. Nothing is popped here.
        int count = fragmentManager.getBackStackEntryCount();
        if (count <= 1) {
            tabContainer.setVisibility(View.VISIBLE);
        }
        if (count > 0) {
            return true;
        } else {
            // This repeats setCurrTab's reset and TAB_1 highlight but starts no transaction, so
            // the content fragment is left unchanged.
            tab1Ll.setBackgroundResource(R.drawable.tab_bg);
            tab2Ll.setBackgroundResource(R.drawable.tab_bg);
            tab3Ll.setBackgroundResource(R.drawable.tab_bg);
            tab4Ll.setBackgroundResource(R.drawable.tab_bg);
            tab5Ll.setBackgroundResource(R.drawable.tab_bg);

            tab1Iv.setImageResource(R.drawable.ic_tab_scanner);
            tab2Iv.setImageResource(R.drawable.ic_tab_history);
            tab3Iv.setImageResource(R.drawable.ic_tab_camera);
            tab4Iv.setImageResource(R.drawable.ic_tab_statistics);
            tab5Iv.setImageResource(R.drawable.ic_tab_setting);

            tab1Tv.setTextColor(inactiveTextColor);
            tab2Tv.setTextColor(inactiveTextColor);
            tab3Tv.setTextColor(inactiveTextColor);
            tab4Tv.setTextColor(inactiveTextColor);
            tab5Tv.setTextColor(inactiveTextColor);

            // Set directly rather than through setCurrTab, so no scanner fragment is created.
            currTab = Tab.TAB_1;

            tab1Ll.setBackgroundResource(R.drawable.tab_bg);
            tab1Iv.setImageResource(R.drawable.ic_tab_scanner_selected);
            tab1Tv.setTextColor(activeTextColor);
        }
        return false;
    }

    /**
     * Receives tab 3 selections, which the bar does not handle with a fragment of its own.
     */
    public interface TabListener {
        void onCamera();
    }
}
