/*
 * Renames the venue this device is currently assigned to. The text field is prefilled from the
 * saved "venueName" preference. On update, the handler applies the same registration and name
 * checks as venue creation and disables the button. It then reads the account's venues once and
 * rejects a name that matches one of them, ignoring case. Otherwise it overwrites only the
 * venue_name field of the venue whose id is saved under "venue_id". A successful write updates the
 * scanner record and the saved name, then pops the fragment; a duplicate name or a failed write
 * shows an alert and re-enables the button.
 */
package com.calveno;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.calveno.server.Firebase;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class RenameVenueFragment extends TabBaseFragment {

    /**
     * Taken from the inflated view so that alerts raised inside the database callbacks have a
     * context.
     */
    Context context;

    public RenameVenueFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rename_venue_fragment, container, false);
        context = view.getContext();

        // Because the field starts with the current name, and that name is in the account's venue
        // list, submitting it unchanged or changing only its case is rejected as a duplicate.
        String venueName = BCS_App.getPreferences("venueName");

        final EditText txtVenue = view.findViewById(R.id.editVenueName);
        txtVenue.setText(venueName);

        final Button btn = view.findViewById(R.id.btnUpdate);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String user_email_id = BCS_App.getUserId_2();
                final String scannerId = BCS_App.getScannerId();

                String userReg = BCS_App.getPreferences("registration_email");
                // All three stored values must be non-empty before any database access.
                if (TextUtils.isEmpty(userReg) || TextUtils.isEmpty(user_email_id) || TextUtils.isEmpty(scannerId)) {
                    BCS_App.alert(context, "Invalid configuration", "This device does not appear to be registered yet.", null);
                    return;
                }

                final String venueName = txtVenue.getText().toString().trim();
                if (TextUtils.isEmpty(venueName)) {
                    BCS_App.alert(context, "Invalid Venue Name", "The Venue Name can not be empty.", null);
                    return;
                }

                // Checked after trimming, e.g. " ab " becomes "ab", has length 2 and is rejected.
                if (venueName.length() < 3) {
                    BCS_App.alert(context, "Invalid Venue Name", "The Venue Name must contain at least 3 characters.", null);
                    return;
                }

                // Re-enabled when the name is rejected as a duplicate or the write fails. On a
                // successful rename the fragment is popped.
                btn.setEnabled(false);  // Disable the button to avoid multiple calls

                String url = String.format("https://stats-db.example/%s/users/%s/venues", "bcs_config", user_email_id );
                // The same per-account venues node that venue creation writes to.
                final DatabaseReference fb_venues = FirebaseDatabase.getInstance().getReferenceFromUrl(url);

                final ArrayList<String> venues = new ArrayList<String>();
                ValueEventListener vel = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            // Only children holding both venue_name and id count as existing
                            // names.
                            if (postSnapshot.hasChild("venue_name") && postSnapshot.hasChild("id")) {
                                String name = (String)postSnapshot.child("venue_name").getValue();
                                venues.add(name);
                            }
                        }

                        // The check runs against every collected name, including the venue being
                        // renamed.
                        for (String s : venues) {
                            if (s.compareToIgnoreCase(venueName) == 0) {
                                BCS_App.alert(context, "Invalid Venue Name", "The venue name '" + venueName + "' already exists.", null);
                                btn.setEnabled(true);
                                return;
                            }
                        }

                        //Modify the current venue name
                        final String venueId = BCS_App.getPreferences("venue_id");
                        // The venue id is read from preferences when the data arrives; it selects
                        // which child is modified.
                        DatabaseReference.CompletionListener compListener = new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError error, DatabaseReference ref) {
                                if (error != null) {
                                    BCS_App.alert(context, "Error Renaming Venue", "There was an error renaming the venue.  Please try again later.", null);
                                    btn.setEnabled(true);
                                    return;
                                }

                                //Update scanner table as well
                                Firebase.updateScanners(scannerId, venueId, venueName);

                                // Update the venue in the preferences
                                BCS_App.savePreferences("venueName", venueName);

                                // The scanner table and preferences are updated only after the
                                // write succeeds, and only then does the screen close.
                                getFragmentManager().popBackStack();
                            }
                        };
                        // Only the venue_name child is written, so id, type, device and user
                        // fields stay as they were.
                        fb_venues.child(venueId).child("venue_name").setValue(venueName, compListener);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // A cancelled read shows the same alert as a failed write.
                        BCS_App.alert(context, "Error Renaming Venue", "There was an error renaming the venue.  Please try again later.", null);
                    }
                };
                // Starts the one-time read; the check and the write run later in the callbacks.
                fb_venues.addListenerForSingleValueEvent(vel);

            }
        });


        return view;
    }

}
