/*
 * Builds and runs the admin settings screen, where each row either pushes a sub-screen onto
 * tabBarLayout, flips a switch that writes a BCS_App preference, or opens a help dialog. The
 * switches depend on each other. Turning off device or cloud scan saving clears and locks the
 * matching personal-info switch, and AdjustMultScanNetwork works out the multiscan networking
 * switch and the multiscan alert row from the saved alert minutes and both save flags. onResume
 * re-reads values that sub-screens may have changed, and onDestroyView clears the alert minutes
 * when the alert row is grayed out. Photo cleanup first counts the files in the album folder, then
 * on confirmation runs ProcessPhotoFilesThread to delete and recompress files, and reports back on
 * the UI thread.
 */
package com.calveno.adminpasscode;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.calveno.AgeSettingFragment;
import com.calveno.BCS_App;
import com.calveno.CameraPreviewResolutionFragment;
import com.calveno.DeleteScansAfterFragment;
import com.calveno.GroupsManageFragment;
import com.calveno.MainActivity;
import com.calveno.PermissionResultsListener;
import com.calveno.R;
import com.calveno.RegisterLinkVenueActivity;
import com.calveno.ScanAlertFragment;
import com.calveno.TabBaseFragment;
import com.calveno.camera.AlbumStorageDirFactory;
import com.calveno.camera.FroyoAlbumDirFactory;
import com.calveno.model.AdminPasscodeManager;
import com.calveno.model.AdminPasscodeManager.AdminApiCompletion;
import com.calveno.server.DBHelper;
import com.calveno.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * Every view field is assigned in onCreateView, so onResume, onDestroyView, the Adjust methods and
 * the cleanup thread all depend on onCreateView having run first.
 */
@SuppressWarnings("ConstantConditions")
public class AdminSettingsFragment extends TabBaseFragment implements OnClickListener {
    private View view;
    private Context context;
    /**
     * Shared manager taken from AdminPasscodeManager.getInstance() in onCreateView and read again
     * in UpdateAdminPasscodeSection on every resume.
     */
    private AdminPasscodeManager apm;

    /**
     * The text color of tvMultiscanMode also serves as its enabled flag: DKGRAY means disabled.
     * Its click handler and onDestroyView both compare against that color.
     */
    private TextView tvScanResolution;
    private TextView tvClearScanHistory;
    private TextView tvHdrAdminPasscode;
    private TextView tvSetAdminPasscode;
    private TextView tvRemoveAdminPasscode;
    private TextView tvMultiscanMode;
    private TextView tvMultiscanNetwork;
    private TextView tvSavePIILocal;
    private TextView tvSavePIIRemote;
    private Switch switchMultiScanNetwork;
    private Switch switchSaveLocal; // Save Scan To Device
    private Switch switchSaveRemote; // Save Scan To Cloud
    private Switch switchSavePIILocal; // Save Personal Info To Device
    private Switch switchSavePIIRemote; // Save Personal Info To Cloud
    private Switch switchSaveGPSLocation;
    /**
     * Each of these info buttons, and btnEnableOfflineScan, sends its click to this fragment's
     * onClick, which picks the help text by view id.
     */
    private Button btnMultiScanNetwork;
    private Button btnHideAddress;
    private Button btnSaveScanLocal;
    private Button btnSaveScanRemote;
    private Button btnSaveGPSLocation;
    private Button btnSaveLocalPII;
    private Button btnSaveRemotePII;
    private TextView tvAdminEmail;
    private Switch switchHideAddress;
    private TextView tvDeleteScans;
    private TextView tvDefaultAge;
    private TextView tvVenueName;
    private TextView tvManageGroups;
    /**
     * The offline scanning switch and its info button are package-private, unlike the other view
     * fields.
     */
    Switch swEnableOfflineScan;
    Button btnEnableOfflineScan;

    @Override
    public View
    onCreateView(LayoutInflater inflater,
                 ViewGroup container,
                 Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false, because the fragment framework attaches
        // the returned view to the container itself.
        view = inflater.inflate(R.layout.settings_admin_fragment_layout,
                container,
                false);

        // The default age label text is set in onResume, not here, so it picks up changes made in
        // AgeSettingFragment when the user comes back.
        tvDefaultAge = view.findViewById(R.id.tvDefaultAge);
        tvDefaultAge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AgeSettingFragment ageFragment = new AgeSettingFragment();
                ageFragment.setTabBarLayoutParam(tabBarLayout, "AgeSettingFragment");
                tabBarLayout.startFragment(ageFragment, true);
            }
        });

        tvVenueName = view.findViewById(R.id.tvVenueName);
        // onResume sets this text again, so a venue changed in RegisterLinkVenueActivity shows
        // after returning.
        tvVenueName.setText("Venue Name: " + BCS_App.getPreferences("venueName"));
        tvVenueName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeVenue();
            }
        });

        tvDeleteScans = view.findViewById(R.id.tvDeleteScans);
        // A stored value of 0 means scans are never deleted. For example, 0 shows "Never Delete
        // Local Scans" and 30 shows "Delete Local Scans after 30 days".
        int days = BCS_App.getIntPreferences("delete_scans_after_days");
        if (days == 0)
            tvDeleteScans.setText("Never Delete Local Scans");
        else
            tvDeleteScans.setText("Delete Local Scans after " + days + " days");
        tvDeleteScans.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteScansAfterFragment daysFragment = new DeleteScansAfterFragment();
                // The callback saves the new day count and updates the label right away, without
                // waiting for onResume.
                daysFragment.setDaysListener(new DeleteScansAfterFragment.DaysListener() {

                    @Override
                    public void onDaysChanged(int days) {
                        BCS_App.savePreferences("delete_scans_after_days", days);
                        tvDeleteScans.setText("Delete Local Scans after " + days + " days");
                    }
                });
                daysFragment.setTabBarLayoutParam(tabBarLayout, "DeleteScanAfterFragment");
                tabBarLayout.startFragment(daysFragment, true);
            }
        });

        tvScanResolution = view.findViewById(R.id.tvScanResolution);
        tvScanResolution.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraPreviewResolutionFragment resolutionFragment = new CameraPreviewResolutionFragment();
                resolutionFragment.setTabBarLayoutParam(tabBarLayout, "CameraResolutionFragment");
                tabBarLayout.startFragment(resolutionFragment, true);
            }
        });

        tvClearScanHistory = view.findViewById(R.id.tvClearHistory);
        tvClearScanHistory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scan history is deleted only when the user taps Yes, and a second dialog then
                // confirms it. Tapping No does nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Are you sure you want to delete all your scans?")
                        .setTitle("Clear Scan History Confirmation")
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Delete the scan history
                                        DBHelper db = new DBHelper(getActivity());
                                        db.deleteScanHistory();

                                        AlertDialog.Builder clearedBuilder = new AlertDialog.Builder(getActivity());
                                        clearedBuilder.setTitle(null)
                                                .setMessage("Scan history has been cleared")
                                                .setCancelable(false)
                                                .setPositiveButton(
                                                        "OK",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        });

                                        AlertDialog alertDialog = clearedBuilder.create();
                                        alertDialog.show();
                                    }
                                })
                        .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                });
                builder.show();
            }
        });

        tvMultiscanNetwork = view.findViewById(R.id.tvMultiscanNetwork);

        tvMultiscanMode = view.findViewById(R.id.tvMultiscanMode);
        tvMultiscanMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A DKGRAY row means AdjustMultScanNetwork found both device and cloud saving off,
                // so the tap is ignored. For example, with SAVE_SCAN false and SAVE_SCAN_CLOUD
                // false, no ScanAlertFragment opens.
                if (tvMultiscanMode.getCurrentTextColor() != Color.DKGRAY) {
                    ScanAlertFragment saf = new ScanAlertFragment();
                    saf.sethourlyAlertListner(new ScanAlertFragment.HourlyAlertListener() {
                        @Override
                        public void onHourChanged(int alertMinutes) {
                            // Only the minutes are saved here. onResume later rebuilds the row
                            // label and reruns AdjustMultScanNetwork, because the new minutes can
                            // enable or disable multiscan networking.
                            BCS_App.saveMultiScanMinutes(alertMinutes);
                        }
                    });
                    saf.setTabBarLayoutParam(tabBarLayout, "ScanAlertFragment");
                    tabBarLayout.startFragment(saf, true);
                }
            }

        });

        switchSaveGPSLocation = view.findViewById(R.id.swSaveGPSLocation);
        switchSaveGPSLocation.setChecked(
                BCS_App.getBoolPreferences("gps_tag_scans"));
        switchSaveGPSLocation.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This reads the switch itself, which holds the same value as isChecked.
                if (switchSaveGPSLocation.isChecked()) {
                    // turning on ... check if we have permission to ACCESS_FINE_LOCATION
                    if (getActivity().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ((MainActivity)getActivity()).setPermissionListener(new PermissionResultsListener() {
                            @Override
                            public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                                ((MainActivity)getActivity()).setPermissionListener(null);

                                // On denial the switch is set back to unchecked. Because that
                                // changes its state, this same listener runs again through its
                                // else branch, which saves false and stops the GPS monitor.
                                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) { // allow was chosen, so start the GPS location monitor
                                    BCS_App.savePreferences("gps_tag_scans", true);
                                    BCS_App.StartGPSMonitor();
                                } else {
                                    switchSaveGPSLocation.setChecked(false);
                                }
                            }
                        });
                        // The request is asynchronous. The preference and the GPS monitor change
                        // only later, in the listener above, so the switch shows on while the
                        // permission prompt is still open.
                        ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.ACCESS_FINE_LOCATION },
                                17731);

                    } else {
                        BCS_App.savePreferences("gps_tag_scans", true);
                        BCS_App.StartGPSMonitor();
                    }
                } else {
                    BCS_App.savePreferences("gps_tag_scans", false);
                    BCS_App.StopGPSMonitor();
                }
            }
        });
        
        switchMultiScanNetwork = view.findViewById(R.id.swMultiscanNetwork);
        // AdjustMultScanNetwork also writes this key and calls setChecked on this switch, which
        // fires this listener again with the same value.
        switchMultiScanNetwork.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BCS_App.savePreferences("MULTI_SCAN_NETWORKING", isChecked);
            }
        });

        tvSavePIILocal = view.findViewById(R.id.tvSaveLocalPII);

        switchSavePIILocal = view.findViewById(R.id.swSaveLocalPII);
        switchSavePIILocal.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BCS_App.savePreferences("SAVE_PERSONAL_INFO", isChecked);
            }
        });

        tvSavePIIRemote = view.findViewById(R.id.tvSaveRemotePII);

        switchSavePIIRemote = view.findViewById(R.id.swSaveRemotePII);
        switchSavePIIRemote.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BCS_App.savePreferences("SAVE_PERSONAL_INFO_CLOUD", isChecked);
            }
        });

        // Device saving goes through AdjustSaveScanLocally, so the personal-info switch and the
        // multiscan controls follow it.
        switchSaveLocal = view.findViewById(R.id.swSaveLocal);
        switchSaveLocal.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AdjustSaveScanLocally(isChecked);
            }
        });

        // Cloud saving goes through AdjustSaveScanInCloud for the same reason, keeping the cloud
        // personal-info switch and multiscan state in step.
        switchSaveRemote = view.findViewById(R.id.swSaveRemote);
        switchSaveRemote.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AdjustSaveScanInCloud(isChecked);
            }
        });

        switchHideAddress = view.findViewById(R.id.swHideAddress);
        switchHideAddress.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BCS_App.savePreferences("HIDE_ADDRESS", isChecked);
            }
        });

        // Get previously set preferences
        switchSavePIILocal.setChecked(BCS_App.getBoolPreferences("SAVE_PERSONAL_INFO"));
        // The listeners are attached before these setChecked calls. A switch whose saved value
        // differs from its current state therefore fires its listener here. For example, a saved
        // SAVE_SCAN of true runs AdjustSaveScanLocally(true).
        switchSaveLocal.setChecked(BCS_App.getBoolPreferences("SAVE_SCAN"));
        switchSavePIIRemote.setChecked(BCS_App.getBoolPreferences("SAVE_PERSONAL_INFO_CLOUD"));
        switchSaveRemote.setChecked(BCS_App.getBoolPreferences("SAVE_SCAN_CLOUD"));
        switchHideAddress.setChecked(BCS_App.getBoolPreferences("HIDE_ADDRESS"));

        swEnableOfflineScan = view.findViewById(R.id.swOfflineScanning);
        btnEnableOfflineScan = view.findViewById(R.id.btnOfflineScanning);

        // offline scanning is only offered in this parser mode
        if (BCS_App.getIntPreferences("jsparser_mode") == 3347) {
            // The saved value is applied before the listener is attached below. Restoring state
            // therefore neither shows the alert nor resets the expiry time.
            swEnableOfflineScan.setChecked(BCS_App.getBoolPreferences("offline_scanning"));
        }
        else { // disable offline scan option
            // In any other parser mode the switch stays disabled and its label is grayed out. Its
            // info button still works because its listener is set either way.
            swEnableOfflineScan.setEnabled(false);
            TextView tvw = view.findViewById(R.id.tvEnableOfflineScanning);
            tvw.setTextColor(Color.DKGRAY);
        }
        btnEnableOfflineScan.setOnClickListener(this);
        swEnableOfflineScan.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // enable offline scan mode, setting timer for 12 hours
                    BCS_App.savePreferences("offline_scanning", true);
                    // The expiry is the current time in milliseconds plus 43,200,000, which is 12
                    // hours. Turning the mode off stores 0 instead of a time.
                    BCS_App.savePreferences("offline_expires", new Date().getTime() + TWELVE_HOURS);
                } else {
                    BCS_App.savePreferences("offline_scanning", false);
                    BCS_App.savePreferences("offline_expires", 0);
                }
                // The alert shows on every user toggle, with SET or REMOVED to match the new
                // state.
                BCS_App.alert(getActivity(), "Offline Scan Mode", "Offline scan mode has been " + (isChecked ? "SET" : "REMOVED"), null);
            }
        });

        tvManageGroups = view.findViewById(R.id.tvManageGroups);
        // For an id starting with "temp_", the row gets no click listener and is grayed out, so
        // the groups screen can't be opened.
        if (!BCS_App.getUserId_2().startsWith("temp_")) { // ensure not a temp ID
            tvManageGroups.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    GroupsManageFragment groupsFragment = new GroupsManageFragment();
                    groupsFragment.setTabBarLayoutParam(tabBarLayout, "ManageGroupsFragment");
                    tabBarLayout.startFragment(groupsFragment, true);
                }
            });
        } else {
            tvManageGroups.setTextColor(Color.DKGRAY);
        }

        // setChecked does not fire a listener when the state is unchanged, so these direct calls
        // apply the saved state to the dependent controls either way. For example, SAVE_SCAN false
        // on a switch that is already unchecked still needs the personal-info switch disabled.
        AdjustSaveScanInCloud(BCS_App.getBoolPreferences("SAVE_SCAN_CLOUD"));
        AdjustSaveScanLocally(BCS_App.getBoolPreferences("SAVE_SCAN"));
        AdjustMultScanNetwork();

        // Admin Passcode variables
        apm = AdminPasscodeManager.getInstance();

        tvSetAdminPasscode = view.findViewById(R.id.tvCreatePasscode);
        tvRemoveAdminPasscode = view.findViewById(R.id.tvRemovePasscode);
        tvAdminEmail = view.findViewById(R.id.tvChangeAdminEmail);
        tvHdrAdminPasscode = view.findViewById(R.id.tvHdrAdminPwd);
        boolean registrationCompleted = BCS_App.getBoolPreferences("registration_completed");
        // Both flags must be true to use passcode features. Otherwise the email, create and remove
        // rows, their header, and the view30 and view31 separators are hidden.
        // UpdateAdminPasscodeSection only ever sets rows to GONE, so these stay hidden.
        if (!BCS_App.getBoolPreferences("user_registered") || !registrationCompleted) {
            // user is not registered or has not completed registration
            tvAdminEmail.setVisibility(View.GONE);
            tvSetAdminPasscode.setVisibility(View.GONE);
            tvRemoveAdminPasscode.setVisibility(View.GONE);
            tvHdrAdminPasscode.setVisibility(View.GONE);
            view.findViewById(R.id.view30).setVisibility(View.GONE);
            view.findViewById(R.id.view31).setVisibility(View.GONE);
        } else {
            tvSetAdminPasscode.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdminPasscodeFragment passcodeFragment = new AdminPasscodeFragment();
                    passcodeFragment.setTabBarLayoutParam(tabBarLayout, "tabAdminPasscodeFrag");
                    tabBarLayout.startFragment(passcodeFragment, true);
                }
            });

            tvRemoveAdminPasscode.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Are you sure you want to remove the Admin Passcode from this account?")
                            .setTitle("Remove Admin Passcode Confirmation")
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            // The builder is created before the asynchronous call
                                            // so that both callbacks can reuse it. Success and
                                            // error each show the manager's message under the same
                                            // title.
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            apm.removeAdminPasscode(new AdminApiCompletion() {
                                                @Override
                                                public void OnSuccess(String message) {
                                                    builder.setTitle("Remove Admin Passcode")
                                                            .setMessage(message)
                                                            .setCancelable(false)
                                                            .setPositiveButton(
                                                                    "OK",
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                        }
                                                                    });

                                                    AlertDialog alertDialog = builder.create();
                                                    alertDialog.show();
                                                }

                                                @Override
                                                public void OnError(int errorCode, String message, Throwable throwable) {
                                                    builder.setTitle("Remove Admin Passcode")
                                                            .setMessage(message)
                                                            .setCancelable(false)
                                                            .setPositiveButton(
                                                                    "OK",
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                        }
                                                                    });
                                                    AlertDialog alertDialog = builder.create();
                                                    alertDialog.show();
                                                }
                                            });
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    });
                    builder.show();

                }
            });

            tvAdminEmail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdminEmailFragment aef = new AdminEmailFragment();
                    aef.setTabBarLayoutParam(tabBarLayout, "tabAdminEmailFrag");
                    tabBarLayout.startFragment(aef, true);
                }
            });
        }

        btnHideAddress = view.findViewById(R.id.btnHideAddress);
        btnMultiScanNetwork = view.findViewById(R.id.btnMultiscanNetwork);
        btnSaveGPSLocation = view.findViewById(R.id.btnSaveGPSLocation);
        btnSaveLocalPII = view.findViewById(R.id.btnSaveLocalPII);
        btnSaveScanLocal = view.findViewById(R.id.btnSaveScanLocal);
        btnSaveRemotePII = view.findViewById(R.id.btnSaveRemotePII);
        btnSaveScanRemote = view.findViewById(R.id.btnSaveRemote);

        btnHideAddress.setOnClickListener(this);
        btnMultiScanNetwork.setOnClickListener(this);
        btnSaveGPSLocation.setOnClickListener(this);
        btnSaveLocalPII.setOnClickListener(this);
        btnSaveScanLocal.setOnClickListener(this);
        btnSaveRemotePII.setOnClickListener(this);
        btnSaveScanRemote.setOnClickListener(this);

        // tvPhotoCleanup is declared further down, next to doPhotoCleanup.
        tvPhotoCleanup = view.findViewById(R.id.tv_photo_cleanup);
        tvPhotoCleanup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                doPhotoCleanup();
            }
        });

        return (view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the stored default age is an empty string, 21 is saved first, so the label never
        // shows a blank age.
        if (BCS_App.getPreferences("default_age").equals("")) {
            BCS_App.savePreferences("default_age", "21");
        }

        tvDefaultAge.setText(getResources().getString(R.string.default_age) + BCS_App.getPreferences("default_age"));

        int minutes = BCS_App.getMultiScanMinutes();
        // The multiscan alert label is rebuilt from the saved minutes on each resume, so a value
        // picked in ScanAlertFragment shows after returning.
        String minutesText = ScanAlertFragment.minutesToHourString(minutes);
        tvMultiscanMode.setText(getResources().getString(R.string.multi_scan_alert)
                + minutesText);

        tvVenueName.setText("Venue Name: " + BCS_App.getPreferences("venueName"));

        // These are recomputed on every resume because sub-screens may have changed the alert
        // minutes, the passcode or the admin email.
        AdjustMultScanNetwork();
        UpdateAdminPasscodeSection();

    }

    @Override
    public void onDestroyView() {
        // If the multiscan row is dark gray when the view goes away, the saved alert minutes are
        // reset to 0.
        if (tvMultiscanMode.getCurrentTextColor() == Color.DKGRAY)
            BCS_App.saveMultiScanMinutes(0);
        super.onDestroyView();
    }

    // Admin Passcode Methods
    void UpdateAdminPasscodeSection() {
        // There are three states. With a passcode, the email is shown plainly. While the email
        // awaits confirmation, it is shown with an UNCONFIRMED mark. With neither, the create
        // label is shown and the remove and email rows are hidden.
        if (apm.hasAdminPasscode()) {
            tvSetAdminPasscode.setText("Change Admin Passcode");
            tvAdminEmail.setText("Admin Email: " + apm.getAdminEmail());
        } else if (apm.adminEmailCofirmationNeeded()) {
            tvSetAdminPasscode.setText("Change Admin Passcode");
            tvAdminEmail.setText("Admin Email: " + apm.getAdminEmail() + " (UNCONFIRMED)");
        } else {
            tvSetAdminPasscode.setText("Create Admin Passcode");
            tvRemoveAdminPasscode.setVisibility(View.GONE);
            tvAdminEmail.setVisibility(View.GONE);
        }
    }

    // Multiscan methods
    void AdjustMultScanNetwork() {
        // Networking starts from the saved flag and is then constrained. For example, with minutes
        // 30 and both saves on, the saved flag stays and the switch is enabled. With minutes 30
        // and cloud only, networking is forced on and the switch is locked. With local only, or
        // with minutes 0, networking is forced off and the switch is locked.
        int minutes = BCS_App.getMultiScanMinutes();
        boolean networkEnabled = false;
        boolean networking = BCS_App.getBoolPreferences("MULTI_SCAN_NETWORKING");
        boolean localEnabled = BCS_App.getBoolPreferences("SAVE_SCAN");
        boolean cloudEnabled = BCS_App.getBoolPreferences("SAVE_SCAN_CLOUD");

        if (minutes > 0) {
            tvMultiscanNetwork.setTextColor(Color.WHITE);

            if (localEnabled && cloudEnabled)
                networkEnabled = true;
            else {
                if (cloudEnabled) {
                    networking = true;
                    networkEnabled = false;
                }
                else { // cloud saving is off
                    networking = false;
                    networkEnabled = false;

                }
            }
        } else {
            networking = false;
            networkEnabled = false;
            tvMultiscanNetwork.setTextColor(Color.DKGRAY);
        }

        // With both save flags off, the alert row is grayed out and disabled, whatever the minutes
        // are.
        if (!cloudEnabled && !localEnabled) {

            tvMultiscanMode.setTextColor(Color.DKGRAY);
            tvMultiscanMode.setEnabled(false);
        } else {

            tvMultiscanMode.setTextColor(Color.WHITE);
            tvMultiscanMode.setEnabled(true);
        }

        // setChecked fires the switch's own listener, which saves the same value, and the result
        // is then saved again below so the preference matches what is shown.
        switchMultiScanNetwork.setChecked(networking);
        switchMultiScanNetwork.setEnabled(networkEnabled);
        BCS_App.savePreferences("MULTI_SCAN_NETWORKING", networking);
    }

    /**
     * Turning device saving off also unchecks, disables and saves false for personal info, because
     * personal info can't be saved without the scan. Turning it on only re-enables the switch and
     * leaves its value as it was.
     */
    void AdjustSaveScanLocally(boolean isChecked) {
        if (!isChecked) {
            tvSavePIILocal.setTextColor(Color.DKGRAY);
            // Unchecking fires that switch's listener, which writes SAVE_PERSONAL_INFO false
            // before the explicit save below.
            switchSavePIILocal.setChecked(false);
            switchSavePIILocal.setEnabled(false);
            BCS_App.savePreferences("SAVE_SCAN", isChecked);
            BCS_App.savePreferences("SAVE_PERSONAL_INFO", isChecked);
        } else {
            tvSavePIILocal.setTextColor(Color.WHITE);
            switchSavePIILocal.setEnabled(true);
            BCS_App.savePreferences("SAVE_SCAN", isChecked);
        }
        BCS_App.savePreferences("DEFAULT", 1);
        AdjustMultScanNetwork();
    }

    /**
     * Works like AdjustSaveScanLocally, but for the cloud flags. When off, the label uses the
     * editText color resource rather than DKGRAY.
     */
    void AdjustSaveScanInCloud(boolean isChecked) {
        if (!isChecked) {
            switchSavePIIRemote.setChecked(false);
            switchSavePIIRemote.setEnabled(false);
            tvSavePIIRemote.setTextColor(getResources().getColor(R.color.editText));
            BCS_App.savePreferences("SAVE_SCAN_CLOUD", isChecked);
            BCS_App.savePreferences("SAVE_PERSONAL_INFO_CLOUD", isChecked);
        } else {
            switchSavePIIRemote.setEnabled(true);
            tvSavePIIRemote.setTextColor(Color.WHITE);
            BCS_App.savePreferences("SAVE_SCAN_CLOUD", isChecked);
        }
        AdjustMultScanNetwork();
    }

    /**
     * 1000 × 60 × 60 × 12 = 43,200,000 ms, which fits in an int. It is added to a long timestamp
     * when the offline expiry is set.
     */
    private static final int TWELVE_HOURS = 1000 * 60 * 60 * 12;

    @Override
    public void onClick(View view) {
        // Each info button's id picks its help text. For any other id msg stays null and no dialog
        // is shown.
        int id = view.getId();
        String msg = null;

        switch (id) {
            case R.id.btnMultiscanNetwork:
                msg = "Allows Mulitscan checking across all IDs scanned within a venue.  Only available when connected " +
                        "to the internet, otherwise Multiscan check will fallback to check against scans from this device only.";
                break;
            case R.id.btnHideAddress:
                msg = "Hides the customer address infomation in Scan Details, use where customer privacy is important.  Default is OFF.";
                break;
            case R.id.btnSaveGPSLocation:
                msg = "Save current GPS location in scan data. When turned on, you can identify the point of a scan within a few feet.  Default is OFF.";
                break;
            case R.id.btnSaveLocalPII:
                msg = getString(R.string.includePersonalInfoAlertMessage);
                break;
            case R.id.btnSaveRemotePII:
                msg = getString(R.string.includePersonalInfoCloudAlertMessage);
                break;
            case R.id.btnSaveRemote:
                msg = getString(R.string.saveScanInCloudAlertMessage);
                break;
            case R.id.btnSaveScanLocal:
                msg = getString(R.string.saveScanDeviceAlertMessage);
                break;
            case R.id.btnOfflineScanning:
                msg = "Enable scanning of Ids with out the internet.  This setting will be auto-reverted back to Online scanning after 12 hours.";
        }

        if (msg != null)
            Utils.showDialog("What Does This Setting Do?", msg, getActivity());
    }


    /**
     * The venue label is not refreshed from a result here. onResume re-reads the venueName
     * preference once this activity returns.
     */
    void changeVenue() {
        Intent intent = new Intent(getActivity(), RegisterLinkVenueActivity.class);
        intent.putExtra("Registering", false);

        this.startActivityForResult(intent, -1);
    }

    /**
     * Set in onCreateView, where its click listener starts doPhotoCleanup.
     */
    private TextView tvPhotoCleanup;

    /**
     * Surveys the album folder before any change is made, so the user sees the counts before
     * confirming.
     */
    void doPhotoCleanup() {
        AlbumStorageDirFactory factory = new FroyoAlbumDirFactory();
        DBHelper dbHelper = new DBHelper(getActivity());
        File storageDir = factory.getAlbumStorageDir(getString(R.string.app_name));
        long filesChecked = 0L;
        long totalBytes = 0L;
        long zeroFiles = 0L;
        long unlinkedFiles = 0L;
        long bigFiles = 0L;

        // File.listFiles returns null when the path is not a directory or cannot be read, which
        // ends the cleanup with an error alert.
        File[] list = storageDir.listFiles();
        if (list == null) {
            BCS_App.alert(getActivity(), "Error", "The Photo Storage directory "
                    + storageDir.getAbsolutePath() + " could not be located or caused an error.", null);
            return;
        }

        for (File file : list) {
            long bytes = file.length();
            filesChecked++;
            totalBytes += bytes;
            // Each file lands in at most one category, checked in this order: empty, then
            // unlinked, then larger than 1,048,576 bytes. For example, a 2 MB file with no scan
            // record counts as unlinked, not as over 1MB.
            if (bytes == 0)
                zeroFiles++;
            else if (dbHelper.getScanRecordForImage(file.getAbsolutePath()) == 0)
                unlinkedFiles++;
            else if (bytes > (1024 * 1024))
                bigFiles++;
        }

        // The first line reports the file count and their total size in bytes.
        String msg = String.format("There are %d total files for %d %s\n", filesChecked, totalBytes, "Bytes")
                + String.format("There are %d empty files\n", zeroFiles)
                + String.format("There are %d unlinked files\n", unlinkedFiles)
                + String.format("There are %d files over 1MB.", bigFiles)
                + "\n\nDo you want to process these files?";

        // On Yes, the same File array is handed to the thread. The screen scrolls to the top, the
        // controls in linearLayout2 are disabled, and progressBar9 is shown. The thread reverses
        // the last two steps when it finishes.
        BCS_App.alertYesNo(getActivity(), "Photo Cleanup", msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProcessPhotoFilesThread fileThread = new ProcessPhotoFilesThread(list);
                fileThread.start();

                ScrollView scrollView = view.findViewById(R.id.scrollView1);
                scrollView.fullScroll(ScrollView.FOCUS_UP);

                BCS_App.disableEnableControls(false, view.findViewById(R.id.linearLayout2));
                view.findViewById(R.id.progressBar9).setVisibility(View.VISIBLE);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Runs the cleanup off the UI thread. As an inner class it reaches the fragment's view field
     * to restore the screen when done.
     */
    private class ProcessPhotoFilesThread extends Thread {
        final File[] files;
        // Taken when the thread is made: the fragment may be gone from its activity by the end.
        final Activity activity;

        ProcessPhotoFilesThread(File[] files) {
            this.files = files;
            this.activity = getActivity();
        }

        @Override
        public void run() {
            // Uses the activity captured in the constructor, since getActivity may return null
            // once the fragment is detached.
            DBHelper dbHelper = new DBHelper(activity);
            int deletedCount = 0;
            int errorCount = 0;

            // First step of photo cleanup, remove photo files not linked to a scan record.

            for (File file : files) {
                // First pass: any file whose path gives 0 from getScanRecordForImage is deleted,
                // empty files included. A failed delete counts as an error.
                boolean imageRecordExists = dbHelper.getScanRecordForImage(file.getAbsolutePath()) != 0;
                if (!imageRecordExists) {

                    if (file.delete())
                        deletedCount++;
                    else
                        errorCount++;
                }
            }

            // Now reduce the size of any image files over 1MB

            int oversizeFixCount = 0;

            for (File file : files) {
                long fileSize;
                // Second pass: files already deleted in the first pass no longer exist and are
                // skipped.
                if (!file.exists())
                    continue;
                // Remaining empty files are deleted, as are files ending in ".old", such as one
                // left behind when an earlier run failed partway through its rename steps.
                if ((fileSize = file.length()) == 0 || file.getAbsolutePath().endsWith(".old")) {
                    file.delete();
                    deletedCount++;
                    continue;
                }

                // Files over 1,048,576 bytes are decoded in full, re-encoded as JPEG at quality 75
                // into a ".new" file, and swapped in. For example, photo.jpg becomes
                // photo.jpg.old, photo.jpg.new becomes photo.jpg, and photo.jpg.old is then
                // deleted.
                if (fileSize > (1024 * 1024)) { // over 1MB, recompress the photo jpg and save
                    // First, decode the photo to a bitmap

                    try {
                        InputStream inputStream = new FileInputStream(file);
                        Bitmap photo = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();

                        // Next open an output stream and write the recompressed photo to the new file name
                        File newFile = new File(file.getAbsolutePath() + ".new");
                        FileOutputStream outputStream = new FileOutputStream(newFile);
                        photo.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                        outputStream.flush();
                        outputStream.close();

                        // Next rename the original jpg to .old, rename the .new file to the original file name
                        // and delete the .old file
                        File oldFile = new File(file.getAbsolutePath() + ".old");

                        // The file counts as reduced only if all three steps succeed. Any failed
                        // step or exception falls through to errorCount.
                        if (file.renameTo(oldFile)) {
                            if (newFile.renameTo(file)) {
                                if (oldFile.delete()) {
                                    oversizeFixCount++;
                                    // Skips the error increment below for a file that was
                                    // recompressed successfully.
                                    continue;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    errorCount++;

                }
            }

            // Final copies are needed because the anonymous Runnable can only capture effectively
            // final locals, and these counters were reassigned in the loops.
            final int deletedCount_ = deletedCount;
            final int errorCount_ = errorCount;
            final int oversizeFixCount_ = oversizeFixCount;

            // View changes must run on the main thread, so the progress bar is hidden, the
            // controls are re-enabled and the summary is shown through the captured activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.findViewById(R.id.progressBar9).setVisibility(View.GONE);
                    BCS_App.disableEnableControls(true, view.findViewById(R.id.linearLayout2));
                    // The summary reports, in order: files reduced in size, files deleted, and
                    // total errors.
                    String msg = String.format("There was %d files reduced in size\n%d empty files deleted\n%d total errors.",
                            oversizeFixCount_, deletedCount_, errorCount_);

                    BCS_App.alert(activity, "Photo Cleanup Complete", msg, null);
                }
            });
        }

    }
}
