/*
 * Builds the settings menu and wires each row to an action. Most rows open another fragment
 * through the shared tabBarLayout; terms and privacy start ShowTermsOfServiceActivity. The Zebra
 * rows are hidden, greyed out or made live depending on the Zebra handler, two registration
 * preferences and whether the scanner is disabled. Beep volume cycles through 0, 1 and 2, and auto
 * reconnect toggles a boolean preference. Delete account asks for confirmation, then clears scan
 * history, posts a delete request on its own Volley queue and removes all preferences.
 */
package com.calveno;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calveno.adminpasscode.AdminPasscodeLoginFragment;
import com.calveno.adminpasscode.AdminSettingsFragment;
import com.calveno.model.AdminPasscodeManager;
import com.calveno.server.DBHelper;
import com.calveno.server.Firebase;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings2Fragment extends TabBaseFragment {

    TextView tvAdminSettings;
    TextView tvDeviceInfo;
    TextView tvScannerName;
    TextView tvShowScanners;
    TextView tvZebraBeep;
    TextView tvZebraConnect;
    TextView tvZebraScannerHdr;
    TextView tvBluetooth;
    TextView tvTermsofService;
    TextView tvPrivacyPolicy;
    TextView tvDeleteAccount;
    TextView tvAutoReconnect;

    /**
     * Taken from the inflated view and used for alerts and the activity intents.
     */
    Context context = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings2_fragment_layout, container, false);

        context = view.getContext();

        // Both flags must be true, together with a non-null Zebra handler, for the Zebra rows to
        // stay visible.
        boolean registration_completed = BCS_App.getBoolPreferences("registration_completed");
        boolean user_registered = BCS_App.getBoolPreferences("user_registered");

        tvAdminSettings = view.findViewById(R.id.tvAdminSettings);
        tvAdminSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a passcode set, the login fragment is shown first; without one, admin
                // settings open directly.
                if(AdminPasscodeManager.getInstance().hasAdminPasscode()) {
                    AdminPasscodeLoginFragment apFrag = new AdminPasscodeLoginFragment();
                    apFrag.setOnPasscodeAcceptedListener(new AdminPasscodeLoginFragment.PasscodeAcceptedListener() {
                        @Override
                        public void OnPasscodeAccepted(boolean accepted) {
                            // Pops the login fragment off the back stack first, so that going back
                            // from admin settings returns to this menu.
                            getActivity().getSupportFragmentManager().popBackStack();
                            DisplayAdminSettingsFragment();
                        }
                    });
                    apFrag.setTabBarLayoutParam(tabBarLayout, "adminPasscodeFragment");
                    AdminPasscodeLoginFragment.tabBarLayout.startFragment(apFrag, true);
                } else
                    DisplayAdminSettingsFragment();
            }
        });

        tvDeviceInfo = view.findViewById(R.id.tvDeviceInfo);
        tvDeviceInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutFragment aF = new AboutFragment();
                aF.setTabBarLayoutParam(tabBarLayout, "tabAboutFragment");
                AboutFragment.tabBarLayout.startFragment(aF, true);
            }
        });

        tvScannerName = view.findViewById(R.id.tvScannerName);
        String scannerName = BCS_App.getScannerName();
        // A null or empty name is shown as "Scanner Name: Not Set".
        if(scannerName == null || scannerName.length() == 0)
            scannerName = "Not Set";
        tvScannerName.setText("Scanner Name: " + scannerName);
        tvScannerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScannerNameFragment sF = new ScannerNameFragment();
                sF.setTabBarLayoutParam(tabBarLayout, "tabScannerNameFragment");
                ScannerNameFragment.tabBarLayout.startFragment(sF, true);
            }
        });

        tvShowScanners = view.findViewById(R.id.tvShowScanners);
        tvShowScanners.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkedScannersFragment lsF = new LinkedScannersFragment();
                lsF.setTabBarLayoutParam(tabBarLayout, "tabLinkedScannerFragment");
                LinkedScannersFragment.tabBarLayout.startFragment(lsF, true);
            }
        });

        tvZebraBeep = view.findViewById(R.id.tvZebraBeep);
        tvZebraConnect = view.findViewById(R.id.tvZebraConnect);
        tvZebraScannerHdr = view.findViewById(R.id.tvZebraScannerHdr);
        tvBluetooth = view.findViewById(R.id.tvBluetooth);
        tvTermsofService = view.findViewById(R.id.tvTermsofService);
        tvPrivacyPolicy = view.findViewById(R.id.tvPrivacyPolicy);
        tvDeleteAccount = view.findViewById(R.id.tvDeleteAccount);
        tvAutoReconnect = view.findViewById(R.id.tvZebraReconnect);
        tvZebraConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same row both disconnects a live session and opens the connect screen, and
                // its label is switched to match.
                if (BCS_App.connectedToZebraScanner()) {
                    BCS_App.terminateZebraScannerSession();
                    tvZebraConnect.setText("Connect to Scanner");
                }else {
                    ConnectToScannerFragment zebraScannerFragment = new ConnectToScannerFragment();
                    zebraScannerFragment.setTabBarLayoutParam(tabBarLayout, "ConnectToScanner");
                    ConnectToScannerFragment.tabBarLayout.startFragment(zebraScannerFragment, true);
                }
            }
        });

        // Sets the label from the stored level before any click.
        int volume = BCS_App.getIntPreferences("zebra_volume");
        UpdateZebraVolumeText(volume);
        tvZebraBeep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles the stored level: 0 to 1, 1 to 2, and 2 to 3, which wraps back to 0
                // ("High").
                int volume = BCS_App.getIntPreferences("zebra_volume");
                volume += 1;
                if(volume > 2) volume = 0;
                UpdateZebraVolumeText(volume);
                // The scanner beeps first and is then given the new volume; the level is saved to
                // preferences last, so the next click starts from it.
                BCS_App.getZebraHandler().beepScanner(BCS_App.getZebraScannerSdkId(),false);
                BCS_App.getZebraHandler().setScannerVolume(BCS_App.getZebraScannerSdkId(),volume);
                BCS_App.savePreferences("zebra_volume", volume);
            }
        });

        // A disabled scanner greys out the Bluetooth row and removes its arrow. The Zebra rows are
        // then removed, greyed out or set up on their own.
        if(ScannerFragment.DeviceDisabled()) {
            tvBluetooth.setEnabled(false);
            tvBluetooth.setText("Enable Scanner to Proceed");
            tvBluetooth.setTextColor(Color.DKGRAY);
            tvBluetooth.setCompoundDrawablesWithIntrinsicBounds(0, 0,  0, 0);
        }
        // Hiding takes priority over the disabled-scanner greying below, which only applies when
        // the Zebra rows are shown.
        if(BCS_App.getZebraHandler() == null || !registration_completed || !user_registered) {
            //remove Zebra menus and dividers if feature disabled
            tvZebraConnect.setVisibility(View.GONE);
            tvZebraBeep.setVisibility(View.GONE);
            tvAutoReconnect.setVisibility(View.GONE);
            tvZebraScannerHdr.setVisibility(View.GONE);

            // Divider views between the hidden Zebra rows are removed as well so no empty lines
            // are left.
            view.findViewById(R.id.view25).setVisibility(View.GONE);
            view.findViewById(R.id.view26).setVisibility(View.GONE);
            view.findViewById(R.id.view50).setVisibility(View.GONE);
            view.findViewById(R.id.view30).setVisibility(View.GONE);
        }else if(ScannerFragment.DeviceDisabled()) {
            tvZebraConnect.setEnabled(false);
            tvZebraConnect.setText("Enable Scanner to Proceed");
            tvZebraConnect.setTextColor(Color.DKGRAY);
            tvZebraConnect.setCompoundDrawablesWithIntrinsicBounds(0, 0,  0, 0);
        } else {
            // update text on Connect button based on connect status...
            if (BCS_App.connectedToZebraScanner())
                tvZebraConnect.setText("Disconnect from Scanner");
            else
                tvZebraConnect.setText("Connect to Scanner");


            // Puts back the arrow, enabled state and white text, in case they were changed on a
            // view instance that is reused.
            tvZebraConnect.setCompoundDrawablesWithIntrinsicBounds(0, 0,  R.drawable.arrow_right_icon, 0);
            tvZebraConnect.setEnabled(true);
            tvZebraConnect.setTextColor(Color.WHITE);
        }

        tvBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectToBluetoothLEFragment bluetoothFragment = new ConnectToBluetoothLEFragment();
                bluetoothFragment.setTabBarLayoutParam(tabBarLayout, "ConnectToBluetooth");
                ConnectToBluetoothLEFragment.tabBarLayout.startFragment(bluetoothFragment, true);
            }
        });

        tvTermsofService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ShowTermsOfServiceActivity.class);
                // "showaccept" false opens the document for reading without an accept step; the
                // privacy row adds "privacy" to choose that document.
                i.putExtra("showaccept",false);
                startActivity(i);
            }
        });

        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ShowTermsOfServiceActivity.class);
                i.putExtra("privacy",true);
                i.putExtra("showaccept",false);
                startActivity(i);
            }
        });

        tvDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first listener runs the deletion; the second, for cancel, does nothing.
                BCS_App.alertContinueCancel(getActivity(),
                        "Verify Delete Account",
                        "Deleting your account will erase your local scan history and settings," +
                                " unregister your app, and send a request to remove data from our servers."+
                                "\nNOTE: This WILL NOT delete any active subscriptions, you must contact us to cancel your subscription.",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Clear scan history db table...
                                new DBHelper(getActivity()).deleteScanHistory();

                                // Send Delete Account Request to Web Server...
                                String deleteAccountUrl = BCS_App.getPreferences("url.deleteAccountRequest") + "/" + BCS_App.getUserId_2();
                                // The request body is built and the request queued inside this
                                // call, before preferences are removed; the request itself is sent
                                // asynchronously afterwards.
                                sendDeleteAccountRequest(deleteAccountUrl);
                                // Runs right after the request is queued and does not wait for the
                                // server's reply.
                                BCS_App.removeAllPreferences();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
            }
        });

        tvAutoReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag, updates the label and saves the new value.
                boolean enable = !BCS_App.getBoolPreferences("zebra.reconnect");
                tvAutoReconnect.setText("Auto Reconnect: " + (enable ? "On" : "Off"));
                BCS_App.savePreferences("zebra.reconnect", enable);
            }
        });

        // Shows the current flag when the screen is built.
        boolean enable = BCS_App.getBoolPreferences("zebra.reconnect");
        tvAutoReconnect.setText("Auto Reconnect: " + (enable ? "On" : "Off"));

        return view;
    }

    void DisplayAdminSettingsFragment() {
        AdminSettingsFragment asF = new AdminSettingsFragment();
        asF.setTabBarLayoutParam(tabBarLayout, "tabAdminSettingFragment");
        AdminSettingsFragment.tabBarLayout.startFragment(asF, true);
    }

    void UpdateZebraVolumeText(int volume) {
        // Values above 2 read as "High", matching the wrap in the click handler; negative values
        // get an empty label.
        if(volume > 2) volume = 0;
        String volText = "";
        if(volume == 0) volText = "High";
        else if(volume == 1) volText = "Medium";
        else if(volume == 2) volText = "Low";
        tvZebraBeep.setText("Zebra Volume: " + volText);
    }

    /**
     * Kept as a field so the response and error listeners can dismiss it.
     */
    ProgressDialog progress;
    void sendDeleteAccountRequest(String url) {

        progress = new ProgressDialog(getActivity());
        progress.setMessage("Sending Delete Account request...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();
        // Cancel is blocked, so the dialog closes only through dismiss in one of the listeners or
        // the JSON error path.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);

        JSONObject postparams = new JSONObject();
        try {
            postparams.put("scanner_id",BCS_App.getScannerId());
            // "ktv" carries the value Firebase.stringToMD5 returns for the device's ANDROID_ID.
            String android_id = Firebase.stringToMD5(android.provider.Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
            postparams.put("ktv",android_id);
            // "authorization" holds the current time in milliseconds since the epoch.
            postparams.put("authorization",new Date().getTime());
        } catch (JSONException e) {
            BCS_App.alert(context, "Delete Account Request", "Error while sending the delete account request.", null);
            progress.dismiss();
            return;
        }

        final String mRequestBody = postparams.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.dismiss();
                // On success the screen is popped using getFragmentManager, not the activity's
                // support manager used elsewhere.
                getFragmentManager().popBackStack();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                String respStr = "Unknown Error";
                // The server's body is shown only for AuthFailureError; every other error shows
                // "Unknown Error".
                if (error instanceof AuthFailureError) {
                    AuthFailureError err = (AuthFailureError)error;
                    respStr = new String(err.networkResponse.data);
                }
                // The alert uses the application context from BCS_App, not this fragment's
                // context.
                BCS_App.alert(BCS_App.getContext(), "Delete Account request error", respStr, null);
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Produces "status:body", as in ScannerNameFragment; onResponse ignores it.
                String responseString = "";
                if (response != null) {
                    responseString = String.valueOf(response.statusCode) + ":";
                    // can get more details such as response.headers
                    if(response.data.length > 0)
                        responseString += new String(response.data);
                }
                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        // A new queue is created on each call instead of the shared one used by
        // ScannerNameFragment.
        RequestQueue requestQueue = Volley.newRequestQueue(BCS_App.getContext());
        // Zero retries: one failed attempt goes straight to the error listener, which dismisses
        // the dialog.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 2500.0f));
        requestQueue.add(stringRequest);
    }
}
