package com.calveno;

import android.content.Intent;
import android.os.Bundle;

import com.calveno.handler.TabBarLayout;
import com.calveno.model.ScanRecord2;
import com.calveno.server.ScanUpload2;

/**
 * Tabbed detail view for one scan record. The record arrives as a key into BCS_App's object store,
 * not inside the intent.
 */
public class ScanRecordDetailActivity extends PhotoTabActivity {
    private TabBarLayout tabBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Bundle bund = this.getIntent().getExtras();
        ScanRecord2 scanRecord2 = null;
        if (bund != null) {
            String key = bund.getString("SCANRECORD");
            if (key != null && key.length() > 0) {
                Object obj = BCS_App.popObject(key);
                // If the key is missing or the object is not a ScanRecord2, TabBarLayout receives
                // null.
                if (obj instanceof ScanRecord2) scanRecord2 = (ScanRecord2) obj;
            }
        }

        tabBarLayout = new TabBarLayout(this, scanRecord2, this);
    }

    @Override
    public void onBackPressed() {
        boolean hadBackStack = getSupportFragmentManager().getBackStackEntryCount() > 0;
        super.onBackPressed();
        // The activity finishes when the tab bar had no earlier state to go back to; otherwise
        // super has just popped it.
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


    @Override
    public void onResume() {
        super.onResume();
        // ScanUpload2 holds this activity as its context only while it is resumed.
        ScanUpload2.getInstance().setActivityContext(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ScanUpload2.getInstance().setActivityContext(null);
    }

}
