/*
 * Hosts the tab bar screen without a scan record, passing null to TabBarLayout. Back first lets
 * super pop any fragment back stack, then asks the tab bar to step back, and finishes only when
 * neither had anything to undo. Returning from the photo request switches back to the first tab.
 */
package com.calveno;

import android.content.Intent;
import android.os.Bundle;

import com.calveno.handler.TabBarLayout;

public class ScanRecordDetailActivityMini extends PhotoTabActivity {
    private TabBarLayout tabBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        tabBarLayout = new TabBarLayout(this, null, this);
    }

    @Override
    public void onBackPressed() {
        // Counted before super runs, because super pops the entry it would count.
        boolean hadBackStack = getSupportFragmentManager().getBackStackEntryCount() > 0;
        super.onBackPressed();
        if (tabBarLayout.goBack() == false && !hadBackStack) finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the camera started by onCamera sends the user back to the first tab.
        if (requestCode == ACTION_TAKE_PHOTO_B) {
            tabBarLayout.setCurrTab(TabBarLayout.Tab.TAB_1);
        }
    }

}
