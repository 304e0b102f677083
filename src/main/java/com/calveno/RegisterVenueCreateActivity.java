/*
 * Lets the user create a new venue for their account and attach this device's scanner to it,
 * either as a step of device registration or as a separate venue change. onCreate reads the
 * "Registering" extra, adjusts the header and fills the venue-type spinner. On submit, the handler
 * checks the stored registration values and the typed name, then reads the account's existing
 * venues once from the Firebase database. If no existing venue has the same name (ignoring case),
 * it writes the new venue under a time-based id. Only after that write succeeds does it link the
 * scanner and then either open the completion screen or return RESULT_OK.
 */
package com.calveno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calveno.server.Firebase;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class RegisterVenueCreateActivity extends Activity {
    static final String TAG = "RegisterVenueCreate";
    Spinner dropdown;
    EditText editTextVenue;
    /**
     * Defaults to the registration flow when the intent carries no extras; when extras exist,
     * Bundle.getBoolean returns false for a missing "Registering" key, which selects change mode.
     */
    boolean registering = true;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.register_venue_create_layout);

        final Activity activity = this;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) registering = bundle.getBoolean("Registering");

        // In change mode the step label is removed from the layout and the header gets a different
        // title.
        if (!registering) {
            TextView tv = findViewById(R.id.tvStep2);
            tv.setVisibility(View.GONE);
            tv = findViewById(R.id.tvHeader);
            tv.setText("BCS ID Scanner Change Venue");
        }

        Log.d(TAG, "--");
        editTextVenue = findViewById(R.id.editTextVenue);

        dropdown = findViewById(R.id.spinner);
        // The selected label itself is stored as venueType_id, so editing these strings changes
        // the values written to the database.
        String[] items = new String[]{"Bar", "Brewery", "Casino", "Club", "College", "Dispensary", "Event", "Festival", "Restaurant", "Security Company", "Stadium", "Store", "Winery", "Other"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, items);
        dropdown.setAdapter(adapter);

        // Handle when the user presses (taps) the submit button.
        findViewById(R.id.buttonSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String user_email_id = BCS_App.getUserId_2();
                final String scannerId = BCS_App.getScannerId();

                String userReg = BCS_App.getPreferences("registration_email");
                // All three stored values must be non-empty; the registration email is only
                // checked here and not used further.
                if (TextUtils.isEmpty(userReg) || TextUtils.isEmpty(user_email_id) || TextUtils.isEmpty(scannerId)) {
                    BCS_App.alert(activity, "Invalid configuration", "This device does not appear to be registered yet.", null);
                    return;
                }

                final String venueName = editTextVenue.getText().toString().trim();
                if (TextUtils.isEmpty(venueName)) {
                    BCS_App.alert(activity, "Invalid Venue Name", "The Venue Name can not be empty.", null);
                    return;
                }

                // The length is counted after trimming, so "  ab " becomes "ab", has length 2 and
                // is rejected.
                if (venueName.length() < 3) {
                    BCS_App.alert(activity, "Invalid Venue Name", "The Venue Name must contain at least 3 characters.", null);
                    return;
                }

                // The current time in milliseconds as a decimal string, e.g. 12345 becomes
                // "12345"; it serves both as the child key and as the stored "id" field.
                final String venueId = "" + System.currentTimeMillis();

                String url = String.format("https://stats-db.example/%s/users/%s/venues", "bcs_config", user_email_id );
                final DatabaseReference fb_venues = FirebaseDatabase.getInstance().getReferenceFromUrl(url);

                // A fresh list for each tap, filled only inside the read callback.
                final ArrayList<String> venues = new ArrayList<String>();
                ValueEventListener vel = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            // Only children that hold both venue_name and id take part in the
                            // duplicate check; any other children are ignored.
                            if (postSnapshot.hasChild("venue_name") && postSnapshot.hasChild("id")) {
                                String name = (String)postSnapshot.child("venue_name").getValue();
                                venues.add(name);
                            }
                        }

                        for (String s : venues) {
                            // The comparison ignores case, so "bar one" matches an existing "Bar
                            // One"; the user is alerted and nothing is written.
                            if (s.compareToIgnoreCase(venueName) == 0) {
                                BCS_App.alert(activity, "Invalid Venue Name", "The venue name '" + venueName + "' already exists.", null);
                                return;
                            }
                        }

                        Map<String, String> venueChild = new HashMap<>();
                        // The venue type is read from the spinner when the data arrives, not when
                        // the button was tapped.
                        String venuetype = (String) dropdown.getSelectedItem();

                        venueChild.put("device_type", "android");
                        venueChild.put("id", venueId);
                        venueChild.put("venue_name", venueName);
                        venueChild.put("venueType_id", venuetype);
                        venueChild.put("user_id", user_email_id);

                        DatabaseReference.CompletionListener compListener = new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError error, DatabaseReference ref) {
                                // On a failed write the scanner is not linked and the screen stays
                                // open, so the user can try again.
                                if (error != null) {
                                    BCS_App.alert(activity, "Error Creating Venue", "There was an error creating the venue.  Please try again later.", null);
                                    return;
                                }
                                // Only a stored venue is linked to this scanner.
                                Firebase.updateScanners(scannerId, venueId, venueName);
                                if (registering) {
                                    Intent intent = new Intent(activity, RegisterDeviceCompletedActivity.class);
                                    startActivityForResult(intent, Activity.RESULT_OK);
                                }
                                else {
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            }
                        };
                        // setValue replaces whatever is stored under this id with these five
                        // fields; the completion listener runs once the database accepts or
                        // rejects the write.
                        fb_venues.child(venueId).setValue(venueChild, compListener);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                };

                // Attaching the listener starts the read. The duplicate check, the write and the
                // navigation all run later in callbacks, so onClick returns before any of them.
                fb_venues.addListenerForSingleValueEvent(vel);
            }
        });

    }
}
