/*
 * Lists the venues stored under the current user and lets the user pick one for this scanner or
 * create a new one. A single database read fills two parallel lists, ids and names. Their shared
 * index ties a tapped row to its venue id, and the adapter shows the names list directly. The
 * registering flag, read from the launching intent, decides the header text and where done and the
 * create-venue result lead.
 */
package com.calveno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calveno.server.Firebase;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Links this scanner to one of the user's venues, or opens RegisterVenueCreateActivity to make a
 * new one. The "Registering" extra works as in RegisterVenueCreateActivity: registration goes on
 * to the completion screen, change-venue mode returns RESULT_OK to the caller.
 */
public final class RegisterLinkVenueActivity extends Activity {
    static final String TAG = "RegisterLinkVenue";
    /**
     * Request code for the create-venue screen, matched again in onActivityResult.
     */
    static final int REQUEST_CREATE_VENUE = 1;
    /**
     * Defaults to true, so an intent with no extras counts as registration. With extras but no
     * "Registering" key, getBoolean gives false.
     */
    boolean registering = true;
    /**
     * venueIds and venueNames grow together, one entry each per listed venue, so position i of the
     * list view indexes both.
     */
    final ArrayList<String> venueIds = new ArrayList<>();
    final ArrayList<String> venueNames = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.register_link_venue_layout);

        final Activity activity = this;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) registering = bundle.getBoolean("Registering");

        if (!registering) {
            findViewById(R.id.tvStep2).setVisibility(View.GONE);
            TextView tv = findViewById(R.id.tvHeader);
            tv.setText("BCS ID Scanner Change Venue");
        }

        final ListView listVenues = findViewById(R.id.listVenues);
        // The adapter holds venueNames itself, so adding to that list and calling
        // notifyDataSetChanged is enough to refresh the rows.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, venueNames);
        listVenues.setAdapter(adapter);
        listVenues.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the choice through Firebase.updateScanners and moves on without waiting
                // for that call.
                Firebase.updateScanners(BCS_App.getScannerId(), venueIds.get(position), venueNames.get(position));
                done();
            }
        });

        findViewById(R.id.buttonCreateVenue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, RegisterVenueCreateActivity.class);
                // Passes the mode along so the create screen follows the same path as this one.
                intent.putExtra("Registering", registering);
                startActivityForResult(intent, REQUEST_CREATE_VENUE);
            }
        });

        // Read once, not watched, so venues added elsewhere while the screen is open do not
        // appear.
        String url = String.format(Locale.ENGLISH, "https://venue-db.example/%s/users/%s/venues", Constants.PROD, BCS_App.getUserId_2());
        FirebaseDatabase.getInstance().getReferenceFromUrl(url).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only children holding both venue_name and id are listed, as in the duplicate
                // check of RegisterVenueCreateActivity.
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    if (postSnapshot.hasChild("venue_name") && postSnapshot.hasChild("id")) {
                        // Values become text through toString, so a numeric id is listed as its
                        // decimal text.
                        venueIds.add(postSnapshot.child("id").getValue().toString());
                        venueNames.add(postSnapshot.child("venue_name").getValue().toString());
                    }
                }
                adapter.notifyDataSetChanged();
                // The empty message shows when no child had both fields, which includes a user
                // with no venues node at all.
                findViewById(R.id.tvNoVenues).setVisibility(venueNames.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * In registration mode this screen stays on the back stack under the completion screen. In
     * change-venue mode it ends with RESULT_OK.
     */
    void done() {
        if (registering) {
            startActivity(new Intent(this, RegisterDeviceCompletedActivity.class));
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only change-venue mode returns here; registration continues from the create screen.
        if (requestCode == REQUEST_CREATE_VENUE && resultCode == Activity.RESULT_OK) {
            // Passes the create screen's success on to this screen's caller, so both screens close
            // together. Any other result leaves this list open for picking an existing venue.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
