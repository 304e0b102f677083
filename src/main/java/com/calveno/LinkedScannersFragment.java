/*
 * Shows the account's registered scanners with an on/off switch for each, lets the user change
 * which are active, and posts the new states to a server. Scanner states come from a live database
 * listener attached in onResume. Trial, override and monthly subscription counts come from a GET
 * request. Both paths end in UpdateUI, which draws nothing until all four counters have left their
 * -1 starting value. UpdateUI compares an MD5 of the current switch states with statusHash, which
 * is recorded after each load and each successful save, to decide whether Save is enabled. Switch
 * toggles write straight into the adapter's entries and adjust active, so the list that Save posts
 * is the adapter's own list.
 */
package com.calveno;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.calveno.server.Firebase;
import com.calveno.server.ScanUpload2;
import com.calveno.util.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.UnsupportedEncodingException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkedScannersFragment extends TabBaseFragment {

    private ListView historyLv;
    Button btnSave;
    ProgressDialog progress;
    private LinkedScannersAdapter historyListAdapter;
    Context context;
    TextView tvMessage;
    /**
     * Each counter starts at -1, meaning not yet loaded, and UpdateUI returns early while any is
     * still -1. trials, overrides and monthly come from the subscription response; active comes
     * from the scanner records and from switch toggles.
     */
    int trials = -1;
    int overrides = -1;
    int monthly = -1;
    int active = -1;
    /**
     * Hash of the scanner states as last loaded or saved. UpdateUI enables Save only when the
     * current hash differs from it, subject to the subscription checks there.
     */
    String statusHash = "";
    /** The scanner list's database listener: attached in onResume, removed in onPause. */
    DatabaseReference fb_venues;
    ValueEventListener eventListener;

    /**
     * An unregistered device gets only the preview message. No progress dialog, adapter or Save
     * handler is set up, and onResume skips loading for the same preferences.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.linked_scanners_fragment_layout,container,false);
        context = root.getContext();
        tvMessage = root.findViewById(R.id.tvMessage);


        if (!BCS_App.getBoolPreferences("user_registered") || !BCS_App.getBoolPreferences("registration_completed")){
            //Device not registered.
            tvMessage.setText("Preview Mode, please register your device to enable this activity.");
        } else {

            progress = new ProgressDialog(context);
            progress.setMessage("Getting Scanner Information");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            // The dialog stays up until UpdateUI runs with every counter loaded, or until an error
            // path dismisses it.
            progress.show();
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);

            LinkedScannersFragment aScanner = new LinkedScannersFragment();
            aScanner.setTabBarLayoutParam(tabBarLayout, "LinkedScannersFragment");
            // The adapter is an inner class of this fragment, so its switches read and change this
            // fragment's counters and call this fragment's UpdateUI.
            historyListAdapter = new LinkedScannersAdapter(root.getContext(), aScanner);

            historyLv= root.findViewById(R.id.paired_listview);

            historyLv.setAdapter(historyListAdapter);

            btnSave = root.findViewById(R.id.buttonSave);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Check for errors in allocation of subscriptions to active scanners.
                    if (monthly+overrides == 0) {
                        if (trials == 0) {
                            BCS_App.alert(context, "Subscription Error", "There are no active subscriptions for your account.  Please contact us at info@company.example, or (555)010-0100 for more information on setting up a subscription.", null);
                            return;
                        }
                    } else if (active > monthly + overrides) {
                        if (monthly == 0) {
                            BCS_App.alert(context, "Subscription Change", "The currently selected number of active scanners" +
                                    "will require a new subscription.  " +
                                    "Please contact us at info@company.example, or (555)010-0100 for more information on setting up additional devices.", null);
                            return;
                        }
                    }
                    // The body lists every scanner in list order, with its state as the text true
                    // or false, e.g. {"user_id":…, "premium":"false",
                    // "scanners":[{"scannerid":"A","active":"true"}]}.
                    JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put("user_id", BCS_App.getUserId_2());
                        jsonBody.put("premium","false");
                        JSONArray jsonArray = new JSONArray();
                        for (SimpleEntry<String, Boolean> item : historyListAdapter.getItems()) {
                            JSONObject scanner = new JSONObject();
                            scanner.put("scannerid", item.getKey());
                            scanner.put("active", item.getValue().toString());
                            jsonArray.put(scanner);
                        }

                        jsonBody.put("scanners", jsonArray);
                    } catch (JSONException ex) {
                        BCS_App.alert(context,"Set Subscription Error","Error while building scanner status list.",null);
                        return;
                    }

                    String url = BCS_App.getPreferences("url.changescannerstate");

                    progress.setMessage("Updating Scanner Status");
                    progress.show();

                    // The app's shared queue, which BCS_App sets up at start.
                    RequestQueue requestQueue = ScanUpload2.getInstance().requestQueue;

                    // Held in a final local so that the anonymous request's getBody can read it.
                    final String mRequestBody =new String(jsonBody.toString());

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (progress.isShowing()) progress.dismiss();
                            // Response is "<status code>:<body>", see parseNetworkResponse.
                            String[] serverResp = response.split(":");
                            // The status code is the text before the first colon. serverResp[1]
                            // holds only the body text up to the next colon, if any.
                            int respCode = Integer.parseInt(serverResp[0]);
                            if (respCode == 200) {
                                // A successful save makes the current switch states the new
                                // baseline, so UpdateUI turns Save off again until something
                                // changes.
                                statusHash = CalcStatusHash();
                                // While a trial is in use, trials is reset to the number now
                                // active, or to 1 when none are, so UpdateUI's active > trials
                                // check starts from the saved state. Example: trials 1 with 3
                                // scanners active and saved gives trials 3.
                                if (trials > 0) {
                                    if (active > 0) {
                                        trials = active;
                                    } else {
                                        trials = 1;
                                    }
                                }
                                UpdateUI();
                                BCS_App.alert(context,"Update Complete","Scanner Status has been updated.",null);
                            } else if (respCode < 300) {
                                BCS_App.alert(context,"Update Error","Subscription Status Error. Please contact us at info@company.example or (555)010-0100.",null);
                            } else {
                                BCS_App.alert(context,"Update Error",serverResp[1],null);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progress.isShowing()) progress.dismiss();
                            String errMsg;
                            // Prefers the server's body text and falls back to the error's own
                            // description when no body came back.
                            if (error.networkResponse != null && error.networkResponse.data !=null && error.networkResponse.data.length > 0) {
                                errMsg = new String(error.networkResponse.data);
                            } else {
                                errMsg = error.toString();
                            }
                            BCS_App.alert(context,"Update Error",errMsg,null);
                            Log.e("LOG_RESPONSE", error.toString());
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

                        // Turns every response into "<code>:<body>" so onResponse can split off
                        // the status; an empty body gives "200:". Cache headers are still parsed,
                        // but setShouldCache(false) keeps the result out of the cache.
                        @Override
                        protected Response<String> parseNetworkResponse(NetworkResponse response) {
                            String responseString = "";
                            if (response != null) {
                                responseString = String.valueOf(response.statusCode);
                                if (response.data.length > 0) {
                                    responseString = responseString + ":" + new String(response.data);
                                } else {
                                    responseString = responseString + ":";
                                }
                                // can get more details such as response.headers
                            }
                            return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                        }
                    };

                    // DefaultRetryPolicy(0, 0, 2500) means an initial timeout of 0 ms and zero
                    // retries, so the request is sent once and the 2500 backoff multiplier never
                    // applies.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,2500));
                    stringRequest.setShouldCache(false);
                    requestQueue.add(stringRequest);
                }
            });
        }
        return root;
    }

    /**
     * Loading runs on every resume. The database listener is attached again, since onPause removes
     * it, and the subscription counts are fetched again.
     */
    public void onResume() {
        super.onResume();
        if (!BCS_App.getBoolPreferences("user_registered") || !BCS_App.getBoolPreferences("registration_completed")) {
            //Device not registered.
        } else {
            //Load data from firebase,
            refreshFromFirebase();
            refreshFromServer();
        }
    }

    public void onPause() {
        super.onPause();
        // eventListener stays null until refreshFromFirebase first runs, for example when the
        // device is unregistered.
        if (eventListener != null) fb_venues.removeEventListener(eventListener);
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Attaches a value listener to the user's scanners node, whose children are keyed by scanner
     * id with a value read as a boolean. If no registration email is stored it returns without
     * listening, so active stays -1 and UpdateUI never draws the summary.
     */
    void refreshFromFirebase() {
        //Read scanners status from firebase.
        String registered_email = BCS_App.getPreferences("registration_email");
        if (TextUtils.isEmpty(registered_email)) return; //We cannot make a request if we do not know the email used.

        // This device's id, used to put its entry first in the list.
        String lic_id = BCS_App.getScannerId();

        //Get Data from Firebase.
        String node = "bcs_config";
        String userid = BCS_App.getUserId_2();
        String firebase_url = String.format(Locale.ENGLISH, "https://sample-project.example/%s/users/%s/scanners", node, userid);

        fb_venues = FirebaseDatabase.getInstance().getReferenceFromUrl(firebase_url);
        eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //Need to convert the returned object into array and attach to listview adapter.
                ArrayList<SimpleEntry<String, Boolean>> items = new ArrayList<>();

                // Reset to 0 before counting, so even an empty snapshot marks active as loaded and
                // lets UpdateUI proceed.
                active = 0;
                for (DataSnapshot record2 : dataSnapshot.getChildren()) {
                    String scannerId = record2.getKey().toString();
                    boolean scannerEnabled = Utils.convertToBoolean(record2.getValue().toString());
                    SimpleEntry<String, Boolean> item = new SimpleEntry<>(record2.getKey().toString(), scannerEnabled);
                    //Add current device as first.
                    if (scannerId.equals(lic_id)){
                        // Inserting at index 0 puts this device at the top whatever order the
                        // records arrive in. The same order feeds CalcStatusHash and the posted
                        // body.
                        items.add(0,item);
                    } else {
                        items.add(item);
                    }
                    if (scannerEnabled) {
                        if (active == -1) {
                            active = 1;
                        } else {
                            active++;
                        }
                    }
                }
                // The listener stays attached while the screen is resumed, so any later database
                // change rebuilds the list and resets statusHash. Toggles not yet saved are replaced
                // by the stored states.
                historyListAdapter.setList(items);
                historyListAdapter.notifyDataSetChanged();
                statusHash = CalcStatusHash();
                UpdateUI();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled read the listener detaches itself and the dialog closes. The list
                // stays as it was and no message is shown.
                fb_venues.removeEventListener(this);
                progress.dismiss();
                return;
            }
        };
        fb_venues.addValueEventListener(eventListener);
    }

    /**
     * Fetches the trial, override and monthly counts with a GET that carries the user id as u and
     * p=false. The response's JSON fields are strings, which are parsed into ints.
     */
    void refreshFromServer() {
        //Get data from server
        Uri.Builder builder = Uri.parse(BCS_App.getPreferences("url.getsubscriptioninfo")).buildUpon();
        builder.appendQueryParameter("u",BCS_App.getUserId_2());
        builder.appendQueryParameter("p","false");
        String url = builder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("strrrrr", ">>" + response);
                    JSONObject obj = new JSONObject(response);
                    String strInt;
                    strInt = obj.getString("trials");
                    trials = Integer.parseInt(strInt);
                    strInt = obj.getString("overrides");
                    overrides = Integer.parseInt(strInt);
                    strInt = obj.getString("monthly");
                    monthly = Integer.parseInt(strInt);
                    // With no subscriptions of any kind, the switches already drawn are greyed
                    // out; rows drawn later are disabled in getView by the same test.
                    if (monthly + overrides + trials == 0) disableListView(); //if number of subscriptions is 0 then no active subscriptions.
                    UpdateUI();
                } catch (JSONException ex) {
                    progress.dismiss();
                    BCS_App.alert(context, "Get Subscription Error", "Error processing response from server.",null);
                    return;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();

                String errMsg;
                // Auth failures show the server's body. Other errors show their cause's message,
                // or fixed text when the message is empty. A null cause throws inside the try,
                // which keeps the default text.
                if(error instanceof AuthFailureError) {

                    AuthFailureError authFailureError = (AuthFailureError)error;
                    final byte[] byteData = authFailureError.networkResponse.data;
                    String data = new String(byteData); 	//Convert byte in a String
                    errMsg = data;
                } else {
                    errMsg = "Unknown Error Cause is null";
                    try {
                        errMsg = error.getCause().getMessage();
                        if (errMsg == null || errMsg.length() == 0) {
                            errMsg = "Unknown Error.";
                        }
                    } catch (Exception ex) {
                        // No cause available, keep the default message.
                    }
                }

                BCS_App.alert(context,"Get Subscription Error",errMsg,null);
                // Any failure to load the counts locks the visible switches. On a first load the
                // counts also stay -1, so UpdateUI does not draw.
                disableListView();
            }
        });
        // The app's shared queue, which BCS_App sets up at start.
        RequestQueue requestQueue = ScanUpload2.getInstance().requestQueue;

        RetryPolicy policy = new DefaultRetryPolicy(0, 0, 2500);
        stringRequest.setRetryPolicy(policy);
        stringRequest.setShouldCache(false);

        requestQueue.add(stringRequest);
    }

    /**
     * Draws the summary text and decides whether Save is enabled. It waits for all four counters,
     * so each loader and each toggle can call it; whichever call comes last with everything loaded
     * draws the screen and closes the progress dialog.
     */
    void UpdateUI() {
        // Network and database callbacks can arrive after the fragment is detached; returning here
        // keeps them away from the views.
        if (!this.isAdded()) return;

        if (trials == -1 || active == -1 || overrides == -1 || monthly == -1) return;
        if (progress.isShowing()) progress.dismiss();

        StringBuilder sb = new StringBuilder();
        sb.append("<font color=white>Registered Scanners: ");
        sb.append(historyListAdapter.getCount());
        sb.append("<br>Active Scanners: ");
        sb.append(active);
        sb.append("<br>Subscription Count: ");
        // Paid subscriptions take priority. The count shown is monthly + overrides, with a red
        // warning when active exceeds it. Example: monthly 2, overrides 1, active 4 shows 3 and
        // the warning.
        if (monthly>0 || overrides>0) {
            sb.append(monthly+overrides);
            sb.append("</font><br>");
            if (active > (monthly+overrides)){
                sb.append("<font color=red>You have more active scanners than you have subscriptions for.  Either disable scanners, or login to your account on our website for further options.</font>");
            }
        } else {
            // Without paid subscriptions, any trial shows Trial Mode. With no trial either, the
            // list itself is disabled.
            if (trials>0) {
                sb.append("Trial Mode</font>");
            } else {
                sb.append("None</font>");
                sb.append("<br><font color=red>No available subscriptions, please contact us at info@company.example, login to your account on our website or call (555)010-0100 for subscription options.</font>");
                historyLv.setEnabled(false);
            }
        }


        //Add addons information
        sb.append("<br><u>Addons</u><br>");
        String addonStr = "Photos: " + (BCS_App.allowPhotos() ? "Enabled" : "Disabled");
        sb.append(addonStr);
        sb.append("<br>");
        addonStr = "Address Verification: " + (BCS_App.allowAddressVerification() ? "Enabled" : "Disabled");
        sb.append(addonStr);
        sb.append("<br>");
        addonStr = "Questions: " + (!BCS_App.allowQuestions() ? "Disabled" : "Enabled");
        sb.append(addonStr);

        // Html.fromHtml turns the font, underline and line-break tags built above into styled
        // text.
        tvMessage.setText(Html.fromHtml(sb.toString()));

        //Calculate Status Hash and compare to recorded status, if changed, enable save button
        boolean bChanged = !CalcStatusHash().equals(statusHash);

        // With paid subscriptions, a change is blocked when active exceeds the total, or exceeds
        // overrides while monthly is 0. In trial mode, more active scanners than trials turns Save
        // on even without a hash change. With nothing at all, Save stays off. Example: monthly 0,
        // overrides 2, trials 0, active 3 gives 3 > 2 with monthly 0, so Save is off.
        if (monthly+overrides>0) {
            if ((active > overrides && monthly == 0) || (active > monthly+overrides)) {
                //If active exceeds number of subscriptions then we cannot permit a save.
                //If no more subscriptions then we will not permit a save
                bChanged = false;
            }
        } else {
            if (trials>0) {
                if (active > trials) {
                    bChanged = true;
                }
            } else {
                if (trials+monthly+overrides == 0) {
                    bChanged = false;
                }
            }
        }

        if (bChanged) {
            btnSave.setEnabled(true);
        } else {
            btnSave.setEnabled(false);
        }
    }

    /**
     * Reaches only the rows the ListView currently has as child views; getChildAt returns null
     * past those, which the checks skip. Rows drawn later get the same lock from getView's
     * subscription test. The switch is looked up inside the row's first child.
     */
    void disableListView() {
        for (int i=0; i<historyLv.getCount(); i++) {
            ViewGroup listItem = (ViewGroup)historyLv.getChildAt(i);
            if (listItem != null) {
                ViewGroup listItemContentView = (ViewGroup)(listItem.getChildAt(0));
                if (listItemContentView != null){
                    Switch theSwitch = listItemContentView.findViewById(R.id.switch1);
                    if (theSwitch != null) theSwitch.setEnabled(false);
                }
            }
        }
    }

    /**
     * Adapter over (scanner id, active) entries. The entries are the same objects that the
     * switches edit and that the Save handler and CalcStatusHash read, so a toggle changes them in
     * place.
     */
    public class LinkedScannersAdapter extends BaseAdapter {

        private ArrayList<SimpleEntry<String, Boolean>> dataSnapshot;
        private Context context;
        private LinkedScannersFragment tab1Fragment;
        private boolean disableItems = false;

        public LinkedScannersAdapter(Context ctx, LinkedScannersFragment fragment) {
            context = ctx;
            tab1Fragment = fragment;
        }

        public void setDisableItems(boolean disable) {
            disableItems = disable;
        }

        /**
         * Keeps the given list itself rather than a copy, so later edits to its entries show in
         * the adapter.
         */
        public void setList(ArrayList<SimpleEntry<String, Boolean>> data) {
            dataSnapshot = data;
            notifyDataSetChanged();
        }

        public ArrayList<SimpleEntry<String, Boolean>> getItems(){
            return dataSnapshot;
        }

        @Override
        public int getCount() {
            // A null list, as before the first snapshot, counts as empty.
            return dataSnapshot == null ? 0 : dataSnapshot.size();
        }

        @Override
        public Object getItem(int i) {
            return dataSnapshot.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The database keys are unique, so each entry is distinct and its id equals its
            // position.
            return dataSnapshot.indexOf(getItem(i));
        }

        private class ViewHolder {
            TextView usernameTv;
            Switch aSwitch;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String current_scanner_id = BCS_App.getScannerId();
            View vi = convertView;
            ViewHolder holder = null;

            // Rows are recycled. A new row is inflated and its views cached in a ViewHolder tag;
            // otherwise the recycled row's holder is reused.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = mInflater.inflate(R.layout.linked_scanners_list_row, null);

                holder = new ViewHolder();
                holder.usernameTv = vi.findViewById(R.id.scanner_id);
                holder.aSwitch = vi.findViewById(R.id.switch1);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SimpleEntry<String, Boolean> current_item = (SimpleEntry<String, Boolean>) getItem(position);

            // Text and typeface are set again every time, so a recycled row that last showed this
            // device does not keep the bold or the suffix.
            holder.usernameTv.setText(current_item.getKey());
            holder.usernameTv.setTypeface(null, Typeface.NORMAL);
            if (current_item.getKey().equalsIgnoreCase(current_scanner_id)) {
                holder.usernameTv.setTypeface(null, Typeface.BOLD);
                holder.usernameTv.setText(current_item.getKey().concat(" (this device)"));
            }

            // The tag holds the entry, so the listener edits the entry the row currently shows
            // rather than the one it was first built for.
            holder.aSwitch.setTag(current_item);
            // Without clearing it first, setChecked on a recycled row would fire the old listener
            // and count a toggle for the wrong entry.
            holder.aSwitch.setOnCheckedChangeListener(null); //Disable listener.
            holder.aSwitch.setChecked(current_item.getValue()); //Set state
            // Locks the switch when the account has no subscriptions of any kind.
            if (monthly + overrides + trials == 0) holder.aSwitch.setEnabled(false);
            holder.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    //Make changes to state value on the user clicking the button.
                    SimpleEntry<String, Boolean> current_state = (SimpleEntry<String, Boolean>) buttonView.getTag();
                    // Writes into the shared entry, which changes both the status hash and the
                    // body that Save posts.
                    current_state.setValue(isChecked);
                    // active moves by one per toggle rather than being recounted. Example: with 2
                    // active, switching one off gives 1, and UpdateUI then checks Save again.
                    if (isChecked) {
                        if (active == -1) {
                            active = 1;
                        } else {
                            active++;
                        }
                    } else {
                        active--;
                    }
                    UpdateUI();
                }
            });

            return vi;
        }

    }

    /**
     * The list is hashed in order, each id followed by T or F; entries A on and B off give "ATBF"
     * before hashing. Equal states in the same order give equal hashes, which is how UpdateUI
     * detects changes.
     */
    String CalcStatusHash() {
        //Create string from all scanners and active state, then return MD5
        StringBuilder sb = new StringBuilder();
        for (SimpleEntry<String, Boolean> item : historyListAdapter.getItems()) {
            sb.append(item.getKey());
            if (item.getValue()){
                sb.append("T");
            } else {
                sb.append("F");
            }
        }
        return Firebase.stringToMD5(sb.toString());
    }
}
