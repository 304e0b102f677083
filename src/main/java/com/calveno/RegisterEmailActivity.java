/*
 * Collects the account e-mail on the first registration screen, checks it, turns it into the user
 * id and binds this scanner to that user. A submit click runs the whole path. The two fields are
 * compared and the text is checked against a pattern. Preferences and the three list managers then
 * receive the new id, and two database writes record the link in both directions. Only the second
 * write carries a completion listener, so the move to the confirmation screen waits on that write
 * alone.
 */
package com.calveno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calveno.model.AdminPasscodeManager;
import com.calveno.model.BanVipListManager;
import com.calveno.model.CustomListManager;
import com.calveno.server.Firebase;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Registration step 1: the account e-mail, typed twice. The user id is the MD5 of the lower-cased
 * e-mail, the temporary scanner id loses its "temp_" prefix, and the scanner is linked to the user
 * in the database before the confirmation screen opens.
 */
public final class RegisterEmailActivity extends Activity {
    static final String TAG = "RegisterEmail";
    EditText editEmail1;
    EditText editEmail2;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.register_email_layout);

        final Activity activity = this;
        editEmail1 = findViewById(R.id.editEmail1);
        editEmail2 = findViewById(R.id.editEmail2);

        findViewById(R.id.buttonSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = editEmail1.getText().toString().trim();
                if (!email.equalsIgnoreCase(editEmail2.getText().toString().trim())) {
                    BCS_App.alert(activity, "Invalid E-mail", "The e-mail addresses do not match.", null);
                    return;
                }
                // The match check runs first, so a mistyped second field is reported even when the
                // first address is also malformed.
                if (!isValidEmail(email)) {
                    BCS_App.alert(activity, "Invalid E-mail", "Please enter a valid e-mail address.", null);
                    return;
                }

                // Lower-casing with Locale.ENGLISH keeps the hash the same whatever the device
                // locale. Under a Turkish default locale, for example, "I" would lower-case to a
                // dotless i and give a different id.
                final String userId = Firebase.stringToMD5(email.toLowerCase(Locale.ENGLISH));
                String scannerId = BCS_App.getScannerId();
                // The prefix is removed once, and an id without it is used as is. The stripped id
                // is written back so later readers of BCS_App.getScannerId get the same id that
                // the database paths below use.
                if (scannerId.startsWith(Constants.temp_prefix)) {
                    scannerId = scannerId.substring(Constants.temp_prefix.length());
                    BCS_App.setScannerId(scannerId);
                }
                BCS_App.savePreferences(Constants.user_id, userId);
                // The address saved here is the one the confirmation screen shows.
                BCS_App.savePreferences(Constants.registration_email, email);

                // The managers receive the new id before the database writes, whether or not those
                // writes later succeed.
                BanVipListManager.updateUserId(userId);
                CustomListManager.updateUserId(userId);
                AdminPasscodeManager.updateUserId(userId);

                String userUrl = String.format(Locale.ENGLISH, "https://scan-db.example/%s/users/%s/scanners/%s", Constants.PROD, userId, scannerId);
                // Marks the scanner under the user's node. There is no completion listener, so the
                // screen does not wait for this write.
                FirebaseDatabase.getInstance().getReferenceFromUrl(userUrl).setValue("true");

                String scannerUrl = String.format(Locale.ENGLISH, "https://scan-db.example/%s/scanners/%s/user_id", Constants.PROD, scannerId);
                // Records the owning user on the scanner's node. On error the user stays on this
                // screen and can submit again, which repeats every step above with the same
                // values.
                FirebaseDatabase.getInstance().getReferenceFromUrl(scannerUrl).setValue(userId, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error != null) {
                            BCS_App.alert(activity, "Registration Error", "The registration could not be saved. Please check your connection and try again.", null);
                            return;
                        }
                        startActivity(new Intent(activity, RegisterEmailUnconfirmedActivity.class));
                        finish();
                    }
                });
            }
        });
    }

    private boolean isValidEmail(String email) {
        String emailRegex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        return Pattern.compile(emailRegex).matcher(email).matches();
    }
}
