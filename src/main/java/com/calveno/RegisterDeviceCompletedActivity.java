package com.calveno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Last registration screen. Done returns to MainActivity and clears the registration screens
 * above it, so the scanner tab is built again from the new registration state.
 */
public final class RegisterDeviceCompletedActivity extends Activity {
    static final String TAG = "RegisterDeviceCompleted";

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.register_device_completed_layout);

        TextView tvDetails = findViewById(R.id.tvDetails);
        tvDetails.setText("E-mail: " + BCS_App.getPreferences(Constants.registration_email)
                + "\nVenue: " + BCS_App.getPreferences(Constants.venueName));

        findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMain();
            }
        });
    }

    void returnToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
