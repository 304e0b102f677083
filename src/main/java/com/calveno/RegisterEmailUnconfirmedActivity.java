/*
 * Shows where the confirmation mail went and listens on this scanner's user_linked node until a
 * value appears. It then opens the venue-linking screen in registration mode. The listener is kept
 * in a field so onDestroy can detach it if the screen closes before confirmation.
 */
package com.calveno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;

/**
 * Waits for the user to open the link in the confirmation e-mail, which sets user_linked on this
 * scanner's node. Then registration_completed is saved and the venue step opens.
 */
public final class RegisterEmailUnconfirmedActivity extends Activity {
    static final String TAG = "RegisterEmailUnconfirmed";
    DatabaseReference fb_linked;
    ValueEventListener linkedListener;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.register_email_unconfirmed_layout);

        final Activity activity = this;
        TextView tvEmail = findViewById(R.id.tvEmail);
        tvEmail.setText("A confirmation e-mail has been sent to " + BCS_App.getPreferences(Constants.registration_email)
                + ". Open it and follow its link to confirm this device.");

        // The path uses the scanner id as BCS_App holds it when the screen opens.
        String url = String.format(Locale.ENGLISH, "https://scan-db.example/%s/scanners/%s/user_linked", Constants.PROD, BCS_App.getScannerId());
        fb_linked = FirebaseDatabase.getInstance().getReferenceFromUrl(url);
        linkedListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The listener fires at once with the current value. Null means the node does not
                // exist yet, so the screen keeps waiting. Any non-null value, even false, counts
                // as confirmed.
                if (dataSnapshot.getValue() == null) {
                    return;
                }
                // Detached first so a later change to the node cannot start the venue screen a
                // second time.
                fb_linked.removeEventListener(this);
                BCS_App.savePreferences(Constants.user_linked, true);

                Intent intent = new Intent(activity, RegisterLinkVenueActivity.class);
                // With Registering set to true, the venue screen continues to the completion
                // screen instead of returning a result.
                intent.putExtra("Registering", true);
                startActivity(intent);
                finish();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        fb_linked.addValueEventListener(linkedListener);
    }

    @Override
    protected void onDestroy() {
        // Stops the wait when the screen goes away before confirmation, so the listener cannot
        // open the venue screen from a destroyed activity.
        fb_linked.removeEventListener(linkedListener);
        super.onDestroy();
    }
}
