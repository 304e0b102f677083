/*
 * Static helpers for the Firebase Realtime Database nodes under "bcs_config", plus an MD5 hex
 * helper. updateScanners stores venue preferences locally, then writes device, time zone, count
 * and venue fields into this scanner's node. updateLocalVenueName reads the venue name once for
 * the current user and venue and saves it locally. updateCounts overwrites the scanner's daily
 * count. FirebaseOnlineMonitoring logs each change of connection state. The writes attach no
 * completion listener, so their outcome is not observed here.
 */
package com.calveno.server;

import android.util.Log;

import com.calveno.BCS_App;
import com.calveno.MainActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Firebase {

    public static final String TAG = Firebase.class.getSimpleName();

    // MD5 hex digest of a string
    public static String stringToMD5(String string) {

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] stringByte = string.getBytes();
        byte[] digest;

        //create an object of MessageDigest class
        MessageDigest m;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        //Resets the digest for further use
        m.reset();

        //Updates the digest using the specified byte
        m.update(stringByte);
        digest = m.digest();

        //Convert the digest bytes to hex format
        StringBuffer hexString = new StringBuffer();

        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xff turns the signed byte into 0..255: byte -1 becomes 255, giving
            // "ff", and byte 10 gives "a", which is padded to "0a".
            String hex = Integer.toHexString(digest[i] & 0xff);
            while (hex.length() < 2) hex = "0" + hex;
            hexString.append(hex);
        }

        return hexString.toString();
    }

    /*
    When local user made an update to scanner or venue ID or venue name preference,
    the server has to update ACTIVE SCANNERS with new venue info
*/
    public static void updateScanners(String scannerId, String venueId, String venueName) {

        // The preferences are saved before the remote write, so the local values change even if
        // that write fails.
        BCS_App.savePreferences("venue_id", venueId);
        BCS_App.savePreferences("venueName", venueName);

        final String cms = "bcs_config";
        String activeVenuesUrl = "https://venue-db.example/%s/scanners/%s";
        // Each %s is filled in order, with cms first and scannerId second.
        String messageUrl = new Formatter(Locale.ENGLISH).format(activeVenuesUrl, cms, scannerId).toString();
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReferenceFromUrl(messageUrl);
        Map<String, Object> nestedUpdate = new HashMap<String, Object>();
        // The short standard-time name of the default time zone; passing false means daylight time
        // is not applied.
        String timeZone =  Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.SHORT);

        nestedUpdate.put("device_info", MainActivity.getDeviceName());
        nestedUpdate.put("timezone", timeZone);
        nestedUpdate.put("total_scan_count", BCS_App.getIntPreferences("total_scan_count"));
        nestedUpdate.put("download_date", BCS_App.getPreferences("download_date"));
        nestedUpdate.put("venue_id", venueId);
        nestedUpdate.put("venue_name", venueName);

        // updateChildren writes only the listed keys and leaves the scanner node's other children
        // as they are.
        mDatabase.updateChildren(nestedUpdate);
    }

    // Fetch the venue name from the server and store it locally
    public static void updateLocalVenueName() {
        final String cms = "bcs_config";
        String activeVenuesUrl = "https://venue-db.example/%s/users/%s/venues";
        String userID = BCS_App.getUserId_2();
        String messageUrl = String.format(activeVenuesUrl, cms, userID);
        DatabaseReference myVenues = FirebaseDatabase.getInstance().getReferenceFromUrl(messageUrl);
        // Reads venue_name once under the current venue id and does not keep listening.
        myVenues.child(BCS_App.getVenueId()).child("venue_name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    String venueName = dataSnapshot.getValue().toString();
                    // A name of three characters or fewer is not saved, so a read value such as
                    // "Bar" leaves the stored name unchanged. Cancellation is ignored.
                    if (venueName != null && venueName.length() > 3) {
                        BCS_App.savePreferences("venueName", venueName);  // !!! updating LOCAL VENUE NAME !!!!
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    // Push the local daily scan count to this scanner's record on the server
    public static void updateCounts(String scannerId) {

        final String cms = "bcs_config";
        String activeVenuesUrl = "https://venue-db.example/%s/scanners/%s/daily_scan_count";
        String messageUrl = new Formatter(Locale.ENGLISH).format(activeVenuesUrl, cms, scannerId).toString();
        DatabaseReference mOVerall = FirebaseDatabase.getInstance().getReferenceFromUrl(messageUrl);
        // setValue replaces whatever is stored at daily_scan_count with the local preference
        // value.
        mOVerall
                .setValue(BCS_App.getIntPreferences("daily_scan_count"));
    }

    /**
     * ".info/connected" is the database's own connection-state flag. The listener stays registered
     * and logs every change.
     */
    void FirebaseOnlineMonitoring(){
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    Log.d(TAG, "connected");
                } else {
                    Log.d(TAG, "not connected");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.w(TAG, "Listener was cancelled");
            }
        });
    }
}
