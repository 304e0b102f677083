/*
 * Settings screen fragment that loads saved preferences into its switches and labels, sends taps
 * on rows to child settings fragments or info dialogs, and saves each switch change back to the
 * BCS_App preferences. Switch changes are told apart by an integer tag and handled in
 * onCheckedChanged. The two "save scan" switches go through AdjustSaveScanLocally and
 * AdjustSaveScanInCloud. Those turn the matching personal-info switch on or off, then call
 * AdjustMultScanNetwork, which works out the multi-scan networking switch and the multi-scan alert
 * label from the saved values. GPS tagging may ask for the location permission, and the result
 * comes back through onPermissionResult once this fragment has registered itself with
 * MainActivity.
 */
package com.calveno;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.calveno.server.DBHelper;
import com.calveno.util.Utils;

public class SettingsFragment extends TabBaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, PermissionResultsListener {

    /**
     * Distinct tags put on each switch in onCreateView; onCheckedChanged reads the tag to tell
     * which setting changed, so every value here must stay unique.
     */
    private static final int MULTI_SCAN_NETWORKING = 1;
    private static final int SAVE_SCAN = 2;
    private static final int SAVE_PERSONAL_INFO = 3;
    private static final int SAVE_SCAN_CLOUD = 4;
    private static final int SAVE_PERSONAL_INFO_CLOUD = 5;
    private static final int HIDE_ADDRESS = 6;
    private static final int GPS_TAG = 7;
    private static final int TAG_BEEP = 8;

    private TextView aboutTv;
    private TextView linkedScannersTV;
    private TextView ageSettingTV;

    private TextView multiScanTV;
    private TextView include_personal_info_cloud_tv;
    private TextView include_personal_info_tv;
    private TextView clearHistoryTv;
    private TextView multiscan_networking_tv;
    private TextView tvDeleteScans;
    private TextView tvConnectToScanner;

    private ImageView multiscan_network_desc_iv;
    private ImageView save_scan_cloud_iv;
    private ImageView include_personal_info_iv;
    private ImageView include_personal_info_cloud_iv;
    private ImageView save_scan_iv;

    private Switch switchMultiScanNetwork;
    private Switch switchPersonalInfo;
    private Switch switchSaveScan;
    private Switch switchPersonalInfoCloud;
    private Switch switchSaveScanCloud;
    private Switch switchHideAddress;
    private Switch switch_gps_tag_scan;
    private Switch beep_on_scan;

    private LinearLayout layoutPersonalInfo;
    private LinearLayout layoutPersonalInfoCloud;

    /**
     * Built once per view from the view's context and reused for the "history cleared" notice;
     * each use overwrites the title, message and button set by the last one.
     */
    private AlertDialog.Builder alertDialogBuilder;
    private Context context;

    /**
     * Child settings screens are created once in onCreateView and reused by onClick, so repeated
     * taps reopen the same instance.
     */
    private AboutFragment tabAboutFragment;
    LinkedScannersFragment tabLinkedScannersFragment;
    private AgeSettingFragment tabAgeSettingFragment;
    DeleteScansAfterFragment tabDeleteScansAfterFragment;
    ConnectToScannerFragment tabConnectToScannerFragment;
    private ScanAlertFragment tabScanAlertFragment;
    private CameraPreviewResolutionFragment tabPreviewResFragment;

    private TextView tvPreviewResolution;
    private TextView tvZebraVolume;
    private TextView tvPhotoCleanup;
    private TextView tvZebraScannerHeader;
    private TextView tvScannerName;
    private TextView tvHdrScannerName;
    private ImageView gps_tag_desc_iv;

    private boolean isBeepUponScan;

    /**
     * Work runs in a fixed order: child fragments, view lookups, tags, listeners, then restoring
     * saved state. Because listeners are attached before the switches are restored, any restored
     * value that changes a switch's state also runs onCheckedChanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        context = root.getContext();
        alertDialogBuilder = new AlertDialog.Builder(context);
        tabAboutFragment = new AboutFragment();
        tabAboutFragment.setTabBarLayoutParam(tabBarLayout, "tabAboutFragment");
        tabAgeSettingFragment = new AgeSettingFragment();
        tabAgeSettingFragment.setTabBarLayoutParam(tabBarLayout, "AgeSettingFragment");
        tabDeleteScansAfterFragment = new  DeleteScansAfterFragment();
        // Saves the chosen day count and rewrites the row label, e.g. 14 gives "Delete Local Scans
        // after 14 days".
        tabDeleteScansAfterFragment.setDaysListener(new DeleteScansAfterFragment.DaysListener() {
            @Override
            public void onDaysChanged(int days) {
                BCS_App.savePreferences("delete_scans_after_days", days);
                tvDeleteScans.setText("Delete Local Scans after " + days + " days");
            }
        });
        tabDeleteScansAfterFragment.setTabBarLayoutParam(tabBarLayout, "DeleteScanAfterFragment");
        tabConnectToScannerFragment = new ConnectToScannerFragment();
        tabConnectToScannerFragment.setTabBarLayoutParam(tabBarLayout, "ConnectToScanner");
        tabScanAlertFragment = new ScanAlertFragment();
        // Saves the minutes chosen in ScanAlertFragment; onResume and AdjustMultScanNetwork read
        // them back through getMultiScanMinutes.
        tabScanAlertFragment.sethourlyAlertListner(new ScanAlertFragment.HourlyAlertListener() {
            @Override
            public void onHourChanged(int minutes) {
                BCS_App.saveMultiScanMinutes(minutes);
            }
        });
        tabScanAlertFragment.setTabBarLayoutParam(tabBarLayout, "ScanAlertFragment");
        tabPreviewResFragment = new CameraPreviewResolutionFragment();
        tabPreviewResFragment.setTabBarLayoutParam(tabBarLayout, "CameraPrevResFragment");
        tabLinkedScannersFragment = new LinkedScannersFragment();
        tabLinkedScannersFragment.setTabBarLayoutParam(tabBarLayout, "tabLinkedScannersFragment");

        aboutTv = root.findViewById(R.id.about_tv);

        ageSettingTV = root.findViewById(R.id.age_settings_tv);
        multiScanTV = root.findViewById(R.id.multi_scan_settings_tv);
        include_personal_info_cloud_tv = root.findViewById(R.id.include_personal_info_cloud_tv);
        include_personal_info_tv = root.findViewById(R.id.include_personal_info_tv);
        beep_on_scan = root.findViewById(R.id.switchBeepOnScan);
        linkedScannersTV = root.findViewById(R.id.linked_scanners_settings_tv);
        clearHistoryTv = root.findViewById(R.id.redeem_coupon_tv);

        layoutPersonalInfo = root.findViewById(R.id.layoutPersonalInfo);
        layoutPersonalInfoCloud = root.findViewById(R.id.layoutPersonalInfoCloud);

        include_personal_info_iv = root.findViewById(R.id.include_personal_info_iv);
        include_personal_info_cloud_iv = root.findViewById(R.id.include_personal_info_cloud_iv);

        save_scan_iv = root.findViewById(R.id.save_scan_iv);
        save_scan_cloud_iv = root.findViewById(R.id.save_scan_cloud_iv);

        tvDeleteScans = root.findViewById(R.id.tvDeleteScansAfter);
        tvConnectToScanner = root.findViewById(R.id.connect_to_scanner_tv);
        tvZebraScannerHeader = root.findViewById(R.id.zebra_scanner);
        multiscan_network_desc_iv = root.findViewById(R.id.mutlscan_net_desc_tv);

        multiscan_networking_tv= root.findViewById(R.id.multi_scan_networking_tv);

        switchMultiScanNetwork = root.findViewById(R.id.switchMultiScanNetwork);
        switchPersonalInfo = root.findViewById(R.id.switchPersonalInfo);
        switchSaveScan = root.findViewById(R.id.switchSaveScan);
        switchPersonalInfoCloud = root.findViewById(R.id.switchPersonalInfoCloud);
        switchSaveScanCloud = root.findViewById(R.id.switchSaveScanCloud);
        switchHideAddress = root.findViewById(R.id.switchHideAddress);
        tvPreviewResolution = root.findViewById(R.id.tv_preview_res);
        tvZebraVolume = root.findViewById(R.id.tvZebraVolume);

        switch_gps_tag_scan = root.findViewById(R.id.switch_gps_tag);
        gps_tag_desc_iv = root.findViewById(R.id.gps_tag_desc_tv);
        tvScannerName = root.findViewById(R.id.tvScannerName);
        tvHdrScannerName = root.findViewById(R.id.tvHdrScannerName);
        tvPhotoCleanup = root.findViewById(R.id.tv_photo_cleanup);
        // These tags are what onCheckedChanged unboxes and compares against the constants above.
        switchMultiScanNetwork.setTag(MULTI_SCAN_NETWORKING);
        switchPersonalInfo.setTag(SAVE_PERSONAL_INFO);
        switchSaveScan.setTag(SAVE_SCAN);
        switchPersonalInfoCloud.setTag(SAVE_PERSONAL_INFO_CLOUD);
        switchSaveScanCloud.setTag(SAVE_SCAN_CLOUD);
        switchHideAddress.setTag(HIDE_ADDRESS);
        switch_gps_tag_scan.setTag(GPS_TAG);
        beep_on_scan.setTag(TAG_BEEP);

        switchMultiScanNetwork.setOnCheckedChangeListener(this);
        switchPersonalInfo.setOnCheckedChangeListener(this);
        switchSaveScan.setOnCheckedChangeListener(this);
        switchPersonalInfoCloud.setOnCheckedChangeListener(this);
        switchSaveScanCloud.setOnCheckedChangeListener(this);
        switchHideAddress.setOnCheckedChangeListener(this);
        switch_gps_tag_scan.setOnCheckedChangeListener(this);
        beep_on_scan.setOnCheckedChangeListener(this);

        aboutTv.setOnClickListener(this);

        multiScanTV.setOnClickListener(this);
        save_scan_iv.setOnClickListener(this);
        ageSettingTV.setOnClickListener(this);
        clearHistoryTv.setOnClickListener(this);
        linkedScannersTV.setOnClickListener(this);
        save_scan_cloud_iv.setOnClickListener(this);
        include_personal_info_iv.setOnClickListener(this);
        tvConnectToScanner.setOnClickListener(this);
        multiscan_network_desc_iv.setOnClickListener(this);
        gps_tag_desc_iv.setOnClickListener(this);
        tvPreviewResolution.setOnClickListener(this);
        tvDeleteScans.setOnClickListener(this);
        tvZebraVolume.setOnClickListener(this);
        tvScannerName.setOnClickListener(this);
        tvPhotoCleanup.setOnClickListener(this);

        // A stored 0 is shown as "Never"; any other value, e.g. 30, becomes "Delete Local Scans
        // after 30 days".
        int daysUntilDelete = BCS_App.getIntPreferences("delete_scans_after_days");
        if(daysUntilDelete == 0){
            tvDeleteScans.setText("Never Delete Local Scans");
        }else {
            tvDeleteScans.setText("Delete Local Scans after " + daysUntilDelete + " days");
        }

        include_personal_info_cloud_iv.setOnClickListener(this);

        // Each setChecked that flips a switch runs onCheckedChanged. For example, a saved true for
        // gps_tag_scans goes through the permission check or StartGPSMonitor again.
        switchMultiScanNetwork.setChecked(BCS_App.getBoolPreferences("MULTI_SCAN_NETWORKING"));
        UpdateZebraVolumeText(BCS_App.getIntPreferences("zebra_volume"));
        switchPersonalInfo.setChecked(BCS_App.getBoolPreferences("SAVE_PERSONAL_INFO"));
        switchSaveScan.setChecked(BCS_App.getBoolPreferences("SAVE_SCAN"));
        switchPersonalInfoCloud.setChecked(BCS_App.getBoolPreferences("SAVE_PERSONAL_INFO_CLOUD"));
        switchSaveScanCloud.setChecked(BCS_App.getBoolPreferences("SAVE_SCAN_CLOUD"));
        switchHideAddress.setChecked(BCS_App.getBoolPreferences("HIDE_ADDRESS"));
        switch_gps_tag_scan.setChecked(BCS_App.getBoolPreferences("gps_tag_scans"));
        beep_on_scan.setChecked(BCS_App.getBoolPreferences("beep_upon_scan"));
        clearHistoryTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Both Adjust calls end by calling AdjustMultScanNetwork; the extra call after them
        // settles the multi-scan state once both save flags are in place, overriding the value
        // restored into switchMultiScanNetwork above.
        AdjustSaveScanInCloud(BCS_App.getBoolPreferences("SAVE_SCAN_CLOUD"));
        AdjustSaveScanLocally(BCS_App.getBoolPreferences("SAVE_SCAN"));
        AdjustMultScanNetwork();

        boolean checkIfRegitred = BCS_App.getBoolPreferences("registration_completed");
        boolean checkIfUserReguestAccount= BCS_App.getBoolPreferences("user_registered");

        // The connect row appears only when a Zebra handler exists and both registration flags are
        // true; otherwise the row and its header are hidden.
        if(BCS_App.getZebraHandler() != null && checkIfRegitred && checkIfUserReguestAccount ) {

            // If the scanner is turned off in ScannerFragment, the row stays visible but is
            // greyed, cannot be tapped, and loses its arrow.
            if (ScannerFragment.DeviceDisabled()) {

                tvConnectToScanner.setEnabled(false);
                tvConnectToScanner.setText("Enable Scanner to Proceed");
                tvConnectToScanner.setTextColor(Color.LTGRAY);
                tvConnectToScanner.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            }else{
                // The label matches the current connection, because tapping it either ends the
                // session or opens ConnectToScannerFragment.
                if(BCS_App.connectedToZebraScanner())
                {
                    tvConnectToScanner.setText("Disconnect from Scanner");
                }else{
                    tvConnectToScanner.setText("Connect to Scanner");
                }

                tvConnectToScanner.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_icon, 0);
                tvConnectToScanner.setEnabled(true);
                tvConnectToScanner.setTextColor(Color.BLACK);
            }

        }else{
            tvConnectToScanner.setVisibility(View.GONE);
            tvZebraScannerHeader.setVisibility(View.GONE);
        }

        // The scanner name row needs the same two flags but not a Zebra handler; a null or empty
        // name is shown as "Not Set".
        if (checkIfRegitred && checkIfUserReguestAccount){
            tvScannerName.setVisibility(View.VISIBLE);
            tvHdrScannerName.setVisibility(View.VISIBLE);
            String scannerName = BCS_App.getScannerName();
            if(scannerName != null && scannerName.length() > 0) {
                tvScannerName.setText(scannerName);
            }else{
                tvScannerName.setText("Not Set");
            }
        }else{
            tvScannerName.setVisibility(View.GONE);
            tvHdrScannerName.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onClick(View v) {
        // Taps are told apart by view id; ids with no case here are ignored.
        switch (v.getId()){

            case R.id.about_tv:
                // Each child is opened through the tabBarLayout field on its own class, which
                // onCreateView filled in through setTabBarLayoutParam.
                AboutFragment.tabBarLayout.startFragment(tabAboutFragment, true);
                break;


            case R.id.age_settings_tv:
                AgeSettingFragment.tabBarLayout.startFragment(tabAgeSettingFragment, true);
                break;

            case R.id.multi_scan_settings_tv: {
                // AdjustMultScanNetwork greys this label when neither local nor cloud saving is
                // on, so in that state the tap does nothing.
                if(multiScanTV.getCurrentTextColor() != Color.LTGRAY){
                    ScanAlertFragment.tabBarLayout.startFragment(tabScanAlertFragment, true);
                }
            }
            break;


            case R.id.tvDeleteScansAfter: {
                DeleteScansAfterFragment.tabBarLayout.startFragment(tabDeleteScansAfterFragment, true);
            }
            break;

            // Asks for confirmation first; only "Yes" deletes anything, and "No" just closes the
            // dialog.
            case R.id.redeem_coupon_tv: {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsFragment.this.getActivity());
                builder.setMessage("Are you sure you want to delete all your scans?")
                        .setTitle("Clear Scan History Confirmation")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clears scan history through DBHelper, then shows a one-button
                                // notice built from the shared alertDialogBuilder.
                                DBHelper db = new DBHelper(SettingsFragment.this.getActivity());
                                db.deleteScanHistory();

                                alertDialogBuilder.setTitle(null)
                                        .setMessage("Scan history has been cleared")
                                        .setCancelable(false)
                                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                            }
                                        });
                                //create alert
                                alertDialogBuilder.create().show();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                // create alert dialog
                AlertDialog alertDialog = builder.create();
                // show the alert dialog
                alertDialog.show();
            }

            break;


            case R.id.linked_scanners_settings_tv: {
                // While a Zebra scanner is connected, this row ends the session instead of opening
                // the linked scanners list.
                if(BCS_App.connectedToZebraScanner()){
                    BCS_App.terminateZebraScannerSession();
                }else{
                    LinkedScannersFragment.tabBarLayout.startFragment(tabLinkedScannersFragment, true);
                }
            }
            break;
            case R.id.mutlscan_net_desc_tv:
            {
                String title = "What Does This Setting Do?";
                String message = "Allows Mulitscan checking across all IDs scanned by within a venue.  Only available when connected to the internet, otherwise Multiscan check will fallback to check scan from this device only.";
                // The info icons each open a plain dialog through Utils.showDialog and change no
                // settings.
                Utils.showDialog(title,message, v.getContext());
            }
            break;
            case R.id.save_scan_iv:
            {
                String title = getString(R.string.SettingAlertTitle);
                String msg = getString(R.string.saveScanDeviceAlertMessage);
                Utils.showDialog(title, msg, v.getContext());
            }
            break;


            case R.id.save_scan_cloud_iv:
            {
                String title = getString(R.string.SettingAlertTitle);
                String msg = getString(R.string.saveScanInCloudAlertMessage);
                Utils.showDialog(title, msg, v.getContext());
            }
            break;

            case R.id.include_personal_info_iv:
            {
                String title = getString(R.string.SettingAlertTitle);
                String msg = getString(R.string.includePersonalInfoAlertMessage);
                Utils.showDialog(title, msg, v.getContext());
            }
            break;


            case R.id.connect_to_scanner_tv: {
                // Works as a toggle: when connected it ends the session and relabels the row at
                // once; otherwise it opens the connect screen, and the label is rebuilt the next
                // time the view is created.
                if(BCS_App.connectedToZebraScanner())
                {
                    BCS_App.terminateZebraScannerSession();
                    tvConnectToScanner.setText("Connect to Scanner");
                }else {
                    ConnectToScannerFragment.tabBarLayout.startFragment(tabConnectToScannerFragment, true);

                }

            }

            break;

            case R.id.include_personal_info_cloud_iv: {
                String title = getString(R.string.SettingAlertTitle);
                String msg = getString(R.string.includePersonalInfoCloudAlertMessage);
                Utils.showDialog(title, msg, v.getContext());
            }
            break;

            case R.id.tv_preview_res:
                CameraPreviewResolutionFragment.tabBarLayout.startFragment(tabPreviewResFragment, true);
                break;

            case R.id.gps_tag_desc_tv: {
                String title = "What Does This Setting Do?";
                String msg = "When on, the current GPS location is added to each scan record.  This setting requires you to enable the Location Permission when prompted.";
                Utils.showDialog(title, msg, v.getContext());
            }
            break;

            case R.id.tvScannerName:
            {
                // Unlike the other child screens, a new ScannerNameFragment is made and linked to
                // tabBarLayout on every tap.
                ScannerNameFragment nameFragment = new ScannerNameFragment();
                nameFragment.setTabBarLayoutParam(tabBarLayout, "tabScannerNameFragment");
                ScannerNameFragment.tabBarLayout.startFragment(nameFragment, true);
            }
            break;

            case R.id.tvZebraVolume:
            {
                // Cycles through 0, 1, 2 and back to 0. For example, a stored 2 becomes 3, wraps
                // to 0, and the label shows "High".
                int vol = BCS_App.getIntPreferences("zebra_volume");
                vol++;
                if(vol > 2){
                    vol = 0;
                }
                UpdateZebraVolumeText(vol);

                // The label is updated first; then the scanner beeps, gets the new volume for its
                // SDK id, and the value is saved so the next tap continues the cycle.
                BCS_App.getZebraHandler().beepScanner(BCS_App.getZebraScannerSdkId(), true);
                BCS_App.getZebraHandler().setScannerVolume(BCS_App.getZebraScannerSdkId(), vol);
                BCS_App.savePreferences("zebra_volume", vol);
            }
            break;

        }
    }

    /**
     * Maps 0 to High, 1 to Medium and 2 to Low, and treats values above 2 as 0. A negative value
     * leaves just the "Zebra Volume: " prefix.
     */
    void UpdateZebraVolumeText(int vol){

        if(vol > 2){
            vol = 0;
        }

        String volume = "Zebra Volume: ";
        if(vol == 0){
            volume += "High";
        }else if (vol == 1) {
            volume += "Medium";
        }else if (vol == 2) {
            volume += "Low";
        }
        tvZebraVolume.setText(volume);
    }

    @Override
    public void onDestroyView() {
        // A grey multi-scan label means neither save option is on, so the saved alert minutes are
        // reset to 0 when the view goes away.
        if(multiScanTV.getCurrentTextColor() == Color.LTGRAY){
            BCS_App.saveMultiScanMinutes(0);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Seeds a default age of "21" when none is saved, so the label always shows a value.
        if (BCS_App.getPreferences("default_age").equals(""))
            BCS_App.savePreferences("default_age", "21");
        ageSettingTV.setText(getResources().getString(R.string.default_age) + BCS_App.getPreferences("default_age"));

        // Rebuilds the alert label from the saved minutes, which the ScanAlertFragment listener
        // may have changed while that screen was open.
        int minutes = BCS_App.getMultiScanMinutes();
        String time = ScanAlertFragment.minutesToHourString(minutes); //Convert the integer of minutes to an string.

        multiScanTV.setText(getResources().getString(R.string.multi_scan_alert) + time);

        // Recomputes multi-scan state, since the minutes it depends on may have changed.
        AdjustMultScanNetwork();

        super.onResume();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The tag is an Integer set in onCreateView; the cast unboxes it so it can be compared
        // with the constants.
        switch ((int)button.getTag()){
            case MULTI_SCAN_NETWORKING:
                BCS_App.savePreferences("MULTI_SCAN_NETWORKING", isChecked);
                break;
            case SAVE_SCAN:
                // The two "save scan" switches go through their Adjust methods, which save the
                // flag and cascade to dependent switches instead of only saving.
                AdjustSaveScanLocally(isChecked);
                break;
            case SAVE_PERSONAL_INFO:
                BCS_App.savePreferences("SAVE_PERSONAL_INFO", isChecked);
                break;
            case SAVE_PERSONAL_INFO_CLOUD:
                BCS_App.savePreferences("SAVE_PERSONAL_INFO_CLOUD", isChecked);
                break;
            case SAVE_SCAN_CLOUD:
                AdjustSaveScanInCloud(isChecked);
                break;
            case HIDE_ADDRESS:
                BCS_App.savePreferences("HIDE_ADDRESS", isChecked);
                break;
            case GPS_TAG:
                // Turning GPS on saves the preference only once fine location is granted. If it is
                // not yet granted, the save waits for onPermissionResult.
                if(switch_gps_tag_scan.isChecked()){
                    if(getActivity().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ((MainActivity)getActivity()).setPermissionListener(this);
                        // This fragment becomes MainActivity's permission listener before the
                        // request, so the result is routed to onPermissionResult.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 17731);
                    }else{
                        BCS_App.savePreferences("gps_tag_scans", true);
                        BCS_App.StartGPSMonitor();
                    }
                }else{
                    // Turning it off saves false and stops the monitor, with no permission check.
                    BCS_App.savePreferences("gps_tag_scans", false);
                    BCS_App.StopGPSMonitor();
                }
                break;
            case TAG_BEEP:
                // Reads the switch itself, which matches isChecked here.
                BCS_App.savePreferences("beep_upon_scan", beep_on_scan.isChecked());
                break;
        }
    }

    /**
     * Rules, traced from the saved values: minutes at 0 or below turns networking off and greys
     * its label. With minutes above 0 and both saves on, the switch keeps its saved value and
     * stays editable. With only cloud saving on it is forced on and locked (e.g. 30 minutes, local
     * off, cloud on gives checked and disabled). Any other case forces it off and locks it.
     */
    void AdjustMultScanNetwork()
    {
        int mMinutes = BCS_App.getMultiScanMinutes();
        boolean mMultiScanNet = BCS_App.getBoolPreferences("MULTI_SCAN_NETWORKING");
        boolean SaveScan = BCS_App.getBoolPreferences("SAVE_SCAN");
        boolean CloudSaveScan = BCS_App.getBoolPreferences("SAVE_SCAN_CLOUD");

        boolean multiScanNetLock = false;
        // In this function we make sure our settings are applicable in accordance with our scan settings
        // if the scan in cloud or scan locally se turned off we will not be able to change our multi-scan settinggs
        if(mMinutes > 0){

            multiscan_networking_tv.setTextColor(Color.BLACK);
            // multiScanNetLock is passed to setEnabled, so true means the user can change the
            // switch.
            if(SaveScan && CloudSaveScan) {
                multiScanNetLock = true;
            }else{
                if(CloudSaveScan){
                    mMultiScanNet = true;
                    multiScanNetLock = false;
                }else {
                    mMultiScanNet = false;
                    multiScanNetLock = false;
                }
            }

        } else {
            multiscan_networking_tv.setTextColor(Color.LTGRAY);
            mMultiScanNet = false;
            multiScanNetLock = false;
        }
        // The multi-scan alert row can only be used when at least one save option is on.
        if(!CloudSaveScan && !SaveScan) {
            multiScanTV.setTextColor(Color.LTGRAY);
            multiScanTV.setEnabled(false);

        }
        else
        {
            multiScanTV.setTextColor(Color.BLACK);
            multiScanTV.setEnabled(true);
        }

        // Setting the switch runs onCheckedChanged, and the computed value is also saved here, so
        // the preference always matches the forced state.
        switchMultiScanNetwork.setChecked(mMultiScanNet);
        switchMultiScanNetwork.setEnabled(multiScanNetLock);
        BCS_App.savePreferences("MULTI_SCAN_NETWORKING", mMultiScanNet);
    }
    /**
     * Turning local saving off also unchecks, locks and saves off the personal-info switch.
     * Turning it on only unlocks that switch and leaves its value as it was.
     */
    void AdjustSaveScanLocally(boolean state){

        if(!state){
            include_personal_info_tv.setTextColor(Color.LTGRAY);
            switchPersonalInfo.setChecked(false);
            switchPersonalInfo.setEnabled(false);
            BCS_App.savePreferences("SAVE_SCAN", state);
            BCS_App.savePreferences("SAVE_PERSONAL_INFO", state);
        }else{
            include_personal_info_tv.setTextColor(Color.BLACK);
            switchPersonalInfo.setEnabled(true);
            BCS_App.savePreferences("SAVE_SCAN", state);
        }

        // Stores 1 under "DEFAULT" on every call, whichever way the switch went.
        BCS_App.savePreferences("DEFAULT", 1);
        AdjustMultScanNetwork();
    }

    /**
     * Works like AdjustSaveScanLocally for the cloud pair: off clears and locks the cloud
     * personal-info switch and saves both flags false; on only unlocks it.
     */
    void AdjustSaveScanInCloud(boolean state){
        if(!state){
                switchPersonalInfoCloud.setChecked(false);
                switchPersonalInfoCloud.setEnabled(false);
                // The off state uses the editText colour resource rather than LTGRAY.
                include_personal_info_cloud_tv.setTextColor(getResources().getColor(R.color.editText));
                BCS_App.savePreferences("SAVE_SCAN_CLOUD", state);
                BCS_App.savePreferences("SAVE_PERSONAL_INFO_CLOUD", state);
        }else{
            switchPersonalInfoCloud.setEnabled(true);
            include_personal_info_cloud_tv.setTextColor(Color.BLACK);
            BCS_App.savePreferences("SAVE_SCAN_CLOUD", state);
        }

        // The flags are saved before this call because AdjustMultScanNetwork reads them back from
        // preferences, not from the switches.
        AdjustMultScanNetwork();
    }

    /**
     * Unregisters from MainActivity first. A grant saves GPS tagging and starts the monitor.
     */
    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        ((MainActivity)getActivity()).setPermissionListener(null);
        // An interrupted permission request delivers empty results
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            BCS_App.savePreferences("gps_tag_scans", true);
            BCS_App.StartGPSMonitor();
        }else {
            // A denial unchecks the switch, which runs onCheckedChanged with false, so false is
            // saved and StopGPSMonitor runs.
            switch_gps_tag_scan.setChecked(false);
        }
    }

}
