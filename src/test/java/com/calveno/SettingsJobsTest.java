/*
 * Runs the Settings tab's screens end to end under Robolectric with native graphics. Every test
 * first calls start(), which goes through the splash screen, registers the device to a fresh
 * account on the shared servers and opens Settings. Steps use tap, type, back and answer, each of
 * which idles the main looper. Results are checked on screen, in preferences, in the local scan
 * database and at database paths read over REST. Some tests also count Volley threads and database
 * listeners through reflection, to show that leaving a screen ends the work it started.
 */
package com.calveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calveno.model.AdminPasscodeManager;
import com.calveno.model.ScanRecord2;
import com.calveno.server.DBHelper;
import com.calveno.server.Firebase;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** From the Settings tab: settings menu, admin settings, admin passcode, rename venue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
    /**
     * REST root for both trees: db() puts bcs_config/ in front of a path unless the path starts
     * with "/", as "/backend/deleterequests/..." does.
     */
    static final String DB = "http://127.0.0.1:9000/";

    /**
     * Kept so that tests can pause and resume MainActivity, which reruns the lifecycle code of the
     * screen shown.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;
    /**
     * Per-test account values that start() fills and the tests compare against.
     */
    String email, uid, sid, venueId, venueName, otherVenue;

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /**
     * Starts the app from its launcher with this device registered to a fresh account (as the registration screens
     * leave it: e-mail confirmed, trial started, a venue linked, a second venue on the account) and opens the
     * Settings tab.
     */
    void start() throws Exception {
        // Starts from the launcher screen. Idling 1100 ms lets the splash start MainActivity, and
        // that recorded intent builds the controller.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        main = controller.get();
        // Waits until the server configuration has loaded, marked by a non-empty admin password
        // URL.
        StandIns.waitFor(() -> !BCS_App.getPreferences("url.setadminpassword").isEmpty(), 20);

        // n makes the e-mail, user id, scanner id and both venue ids unique on the shared server.
        long n = System.nanoTime();
        email = "b7." + n + "@example.com";
        uid = Firebase.stringToMD5(email);
        sid = "b7" + n;
        venueId = "v" + n;
        venueName = "B7 Venue " + n;
        otherVenue = "B7 Other " + n;
        BCS_App.setScannerId(sid);
        // a device has an ANDROID_ID (the delete request sends its hash)
        android.provider.Settings.Secure.putString(main.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a" + n);
        BCS_App.savePreferences("user_id", uid);
        BCS_App.savePreferences("registration_email", email);
        BCS_App.savePreferences("user_registered", true);
        BCS_App.savePreferences("registration_completed", true);
        BCS_App.savePreferences("venue_id", venueId);
        BCS_App.savePreferences("venueName", venueName);
        // Links the scanner both ways, then writes two venues. The linked one is used by rename,
        // and the other lets rename refuse a duplicate and gives the change-venue list two
        // entries.
        put("users/" + uid + "/scanners/" + sid, "\"true\"");
        put("scanners/" + sid + "/user_id", "\"" + uid + "\"");
        put("users/" + uid + "/venues/" + venueId, "{\"id\":\"" + venueId + "\",\"venue_name\":\"" + venueName + "\"}");
        put("users/" + uid + "/venues/o" + n, "{\"id\":\"o" + n + "\",\"venue_name\":\"" + otherVenue + "\"}");
        // Starts the trial. http() returns the error body instead of throwing on a status of 400
        // or more, so a failed confirm does not stop setup here.
        http("GET", "https://backend.example:8443/confirm?uid=" + uid, null);
        // the admin node is mirrored for the account the app starts with
        AdminPasscodeManager.updateUserId(uid);

        // click() idles, so the Settings fragment is shown before the instanceof check.
        click(main.findViewById(R.id.tab_5_ll));
        assertTrue(screen() instanceof Settings2Fragment);
    }

    /** Device info, scanner name, linked scanners, terms and privacy, delete account. */
    @Test
    public void settingsMenu() throws Exception {
        start();
        tap(R.id.tvDeviceInfo);
        assertTrue(screen() instanceof AboutFragment);
        // About shows the scanner id that start() set.
        assertEquals("Scanner ID: " + sid, text(R.id.uuid_tv));
        readableOnTheDarkScreen(R.id.uuid_tv);
        back();

        // scanner name: the saved name again leaves Update off; a new one is sent, saved and shown
        tap(R.id.tvScannerName);
        assertTrue(screen() instanceof ScannerNameFragment);
        // Update is enabled for a new non-empty name and disabled for an empty one.
        type(R.id.tvScannerName, "Door 1");
        assertTrue(v(R.id.btnUpdate).isEnabled());
        type(R.id.tvScannerName, "");
        assertFalse(v(R.id.btnUpdate).isEnabled());
        type(R.id.tvScannerName, "Door 1");
        tap(R.id.btnUpdate);
        waitForScreen(Settings2Fragment.class);
        assertEquals("Scanner Name: Door 1", text(R.id.tvScannerName));
        // The name is saved under the scanner node as a JSON string.
        assertEquals("\"Door 1\"", db("scanners/" + sid + "/scanner_name"));

        // linked scanners: the trial's counts; switching the second scanner on and saving sends both states
        put("users/" + uid + "/scanners/" + sid + "x", "\"false\"");
        tap(R.id.tvShowScanners);
        StandIns.waitFor(() -> text(R.id.tvMessage).contains("Subscription Count: Trial Mode"), 20);
        assertTrue(text(R.id.tvMessage), text(R.id.tvMessage).startsWith("Registered Scanners: 2\nActive Scanners: 1"));
        ListView list = v(R.id.paired_listview);
        // Builds the row at position 1 through the adapter and clicks its switch directly, instead
        // of finding an on-screen list row.
        View row = list.getAdapter().getView(1, null, list);
        // Save stays disabled until a switch differs from its loaded state.
        assertFalse(v(R.id.buttonSave).isEnabled());
        click(row.findViewById(R.id.switch1));
        assertTrue(v(R.id.buttonSave).isEnabled());
        tap(R.id.buttonSave);
        answer("Scanner Status has been updated.");
        assertEquals("\"true\"", db("users/" + uid + "/scanners/" + sid + "x"));
        back();

        // terms and privacy open read-only
        tap(R.id.tvTermsofService);
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowTermsOfServiceActivity.class.getName(), terms.getComponent().getClassName());
        // Terms open without the privacy extra, and the terms activity then hides Save, so it
        // cannot be accepted here.
        assertFalse(terms.getBooleanExtra("privacy", false));
        ShowTermsOfServiceActivity tos = Robolectric.buildActivity(ShowTermsOfServiceActivity.class, terms).setup().get();
        assertEquals(View.GONE, tos.findViewById(R.id.btnSave).getVisibility());
        tap(R.id.tvPrivacyPolicy);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertTrue(privacy.getBooleanExtra("privacy", false));
        assertFalse(privacy.getBooleanExtra("showaccept", true));

        // delete account: history and preferences cleared, the request carries this scanner's id
        scan("history.jpg");
        tap(R.id.tvDeleteAccount);
        answer("Deleting your account");
        // The delete request lands outside bcs_config. REST reads "null" until the request exists,
        // and the request must carry this scanner's id.
        StandIns.waitFor(() -> !"null".equals(db("/backend/deleterequests/" + uid)), 20);
        assertTrue(db("/backend/deleterequests/" + uid), db("/backend/deleterequests/" + uid).contains("\"scanner_id\":\"" + sid + "\""));
        assertEquals(0, new DBHelper(main).getTotalCount());
        // Deleting the account also removes the user id from preferences.
        assertNull(BCS_App.getUserId_2());
    }

    /** A name sent just before leaving its screen is still saved; the request's threads end with it. */
    @Test
    public void scannerNameSavedAfterLeavingItsScreen() throws Exception {
        start();
        tap(R.id.tvScannerName);
        type(R.id.tvScannerName, "Door 2");
        // Snapshots the running Volley threads before the request, so the check below can tell
        // which threads the request added.
        Set<Thread> before = volleyThreads();
        // Clicks without idling and then leaves at once, so the screen is gone before the response
        // comes back.
        v(R.id.btnUpdate).performClick();
        back();
        StandIns.waitFor(() -> "Door 2".equals(BCS_App.getScannerName()), 20);
        assertTrue(screen() instanceof Settings2Fragment);
        // containsAll(current) holds only once every running Volley thread already existed before
        // the request, meaning the threads the request added have ended.
        StandIns.waitFor(() -> before.containsAll(volleyThreads()), 10);
    }

    /**
     * Linked scanners hold one database listener while shown and none once left, their requests' threads end,
     * and an answer that is not JSON closes the spinner.
     */
    @Test
    public void linkedScannersReleaseWhatTheyHold() throws Exception {
        start();
        put("users/" + uid + "/scanners/" + sid + "x", "\"false\"");
        Set<Thread> before = volleyThreads();
        tap(R.id.tvShowScanners);
        StandIns.waitFor(() -> text(R.id.tvMessage).contains("Subscription Count: Trial Mode"), 20);
        // Two pause and resume cycles: if resume added a listener that pause did not remove, the
        // count would go above 1.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(1, linkedScannersListeners());
        ListView list = v(R.id.paired_listview);
        click(list.getAdapter().getView(1, null, list).findViewById(R.id.switch1));
        tap(R.id.buttonSave);
        answer("Scanner Status has been updated.");
        StandIns.waitFor(() -> before.containsAll(volleyThreads()), 10);
        back();
        // Once the screen is left, none of its listeners remain registered.
        assertEquals(0, linkedScannersListeners());

        // Points the subscription request at the terms endpoint, so the reply cannot be parsed.
        // The screen must show its error and close the spinner.
        BCS_App.savePreferences("url.getsubscriptioninfo", "https://backend.example:8443/termsofservice");
        tap(R.id.tvShowScanners);
        answer("Error processing response from server.");
        assertFalse(((LinkedScannersFragment) screen()).progress.isShowing());
    }

    /** Terms from a server that never answers: the spinner gives way to the error; leaving first takes it along. */
    @Test
    public void termsFromAServerThatNeverAnswers() throws Exception {
        // Port 0 picks a free port. The socket accepts connections into its backlog but never
        // reads or answers, so the terms request hangs until the client's own timeout.
        // try-with-resources closes the socket at the end.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
            BCS_App.savePreferences("url.termsofservice", "http://127.0.0.1:" + silent.getLocalPort() + "/terms.rtf");
            ShowTermsOfServiceActivity tos = Robolectric.buildActivity(ShowTermsOfServiceActivity.class).setup().get();
            // The wait allows up to 15, so the app's timeout must run out within that. Save stays
            // disabled because no terms text arrived.
            StandIns.waitFor(() -> !tos.progress.isShowing(), 15);
            assertFalse(tos.findViewById(R.id.btnSave).isEnabled());

            // A second terms screen is destroyed while still loading. Its spinner must be
            // dismissed then, not left behind the finished activity.
            ActivityController<ShowTermsOfServiceActivity> left = Robolectric.buildActivity(ShowTermsOfServiceActivity.class).setup();
            assertTrue(left.get().progress.isShowing());
            left.pause().stop().destroy();
            assertFalse(left.get().progress.isShowing());
        }
    }

    /** About's venue row renames the venue; a short name and a duplicate are refused. */
    @Test
    public void renameVenue() throws Exception {
        start();
        tap(R.id.tvDeviceInfo);
        assertEquals("Venue: " + venueName, text(R.id.venue_tv));
        tap(R.id.venue_tv);
        assertTrue(screen() instanceof RenameVenueFragment);
        // " ab " is four characters but two once trimmed, and it is refused as under 3. So the
        // length check runs on the trimmed name.
        type(R.id.editVenueName, " ab ");
        tap(R.id.btnUpdate);
        answer("at least 3 characters");
        // The other venue's name in upper case is refused as already existing, so the duplicate
        // check ignores case.
        type(R.id.editVenueName, otherVenue.toUpperCase());
        tap(R.id.btnUpdate);
        answer("already exists");
        // Both refusals leave the stored name unchanged.
        assertEquals("\"" + venueName + "\"", db("users/" + uid + "/venues/" + venueId + "/venue_name"));
        type(R.id.editVenueName, "Renamed " + sid);
        tap(R.id.btnUpdate);
        waitForScreen(AboutFragment.class);
        assertEquals("Venue: Renamed " + sid, text(R.id.venue_tv));
        assertEquals("\"Renamed " + sid + "\"", db("users/" + uid + "/venues/" + venueId + "/venue_name"));
        // The rename also reaches this scanner's venue_name.
        waitForDb("scanners/" + sid + "/venue_name", "\"Renamed " + sid + "\"");
    }

    /**
     * Create (mismatched entries refused, then another e-mail: unconfirmed), confirm by the e-mail's link, the
     * login gate (wrong, then right passcode), change the passcode.
     */
    @Test
    public void adminPasscodeCreateConfirmLoginChange() throws Exception {
        start();
        tap(R.id.tvAdminSettings);
        assertTrue(screen() instanceof com.calveno.adminpasscode.AdminSettingsFragment);
        // No passcode exists yet: the row offers Create and the Remove row is hidden.
        assertEquals("Create Admin Passcode", text(R.id.tvCreatePasscode));
        assertEquals(View.GONE, v(R.id.tvRemovePasscode).getVisibility());
        tap(R.id.tvCreatePasscode);
        readableOnTheDarkScreen(R.id.etPasscode1);
        type(R.id.etPasscode1, "1234");
        // Mismatched entries (1234 and 1235) show the error and keep Continue disabled until they
        // match.
        type(R.id.etPasscode2, "1235");
        assertEquals(View.VISIBLE, v(R.id.tvError).getVisibility());
        assertFalse(v(R.id.btnContinue).isEnabled());
        type(R.id.etPasscode2, "1234");
        assertTrue(v(R.id.btnContinue).isEnabled());
        tap(R.id.btnContinue);
        // An admin e-mail different from the account's e-mail needs its own confirmation.
        String admin = "admin." + sid + "@example.com";
        type(R.id.etEmail1, admin);
        type(R.id.etEmail2, admin);
        tap(R.id.btnContinue);
        answer("A confirmation e-mail has been sent to " + admin);
        waitForScreen(com.calveno.adminpasscode.AdminSettingsFragment.class);
        // Until it is confirmed, the manager reports that confirmation is needed, and Admin
        // Settings shows the e-mail marked (UNCONFIRMED).
        StandIns.waitFor(() -> AdminPasscodeManager.getInstance().adminEmailCofirmationNeeded(), 20);
        back();
        tap(R.id.tvAdminSettings);
        assertEquals("Change Admin Passcode", text(R.id.tvCreatePasscode));
        assertEquals("Admin Email: " + admin + " (UNCONFIRMED)", text(R.id.tvChangeAdminEmail));
        back();

        // Opening the backend's admin confirm link confirms the e-mail. After that the Admin row
        // goes through the passcode login screen.
        http("GET", "https://backend.example:8443/confirmadmin?uid=" + uid, null);
        StandIns.waitFor(() -> AdminPasscodeManager.getInstance().hasAdminPasscode(), 20);
        tap(R.id.tvAdminSettings);
        assertTrue(screen() instanceof com.calveno.adminpasscode.AdminPasscodeLoginFragment);
        // A wrong passcode shows the status line and stays on the login screen; the right one
        // opens Admin Settings.
        type(R.id.etPasscode, "4321");
        tap(R.id.btnContinue);
        assertEquals(View.VISIBLE, v(R.id.tvStatus).getVisibility());
        type(R.id.etPasscode, "1234");
        tap(R.id.btnContinue);
        waitForScreen(com.calveno.adminpasscode.AdminSettingsFragment.class);
        assertEquals("Admin Email: " + admin, text(R.id.tvChangeAdminEmail));

        tap(R.id.tvCreatePasscode);
        type(R.id.etPasscode1, "567890");
        type(R.id.etPasscode2, "567890");
        tap(R.id.btnContinue);
        answer("The admin passcode has been changed.");
        // The changed passcode reaches the account's admin node, and the manager accepts it once
        // it has synced.
        waitForDb("users/" + uid + "/admin/passcode", "\"567890\"");
        StandIns.waitFor(() -> AdminPasscodeManager.getInstance().isAdminPasscode("567890"), 20);
    }

    /** With a passcode on the account's own e-mail (confirmed at once): change the e-mail, forgot, remove. */
    @Test
    public void adminPasscodeEmailForgotRemove() throws Exception {
        start();
        tap(R.id.tvAdminSettings);
        tap(R.id.tvCreatePasscode);
        type(R.id.etPasscode1, "2468");
        type(R.id.etPasscode2, "2468");
        tap(R.id.btnContinue);
        // the other e-mail starts empty: Continue waits for a valid address
        assertTrue(((CompoundButton) v(R.id.radioOtherEmail)).isChecked());
        assertFalse(v(R.id.btnContinue).isEnabled());
        // Choosing the account e-mail fills the field with it. That address is confirmed at once,
        // so setup finishes without a confirmation step.
        click(v(R.id.radioAccountEmail));
        assertEquals(email, text(R.id.etEmail1));
        tap(R.id.btnContinue);
        answer("The admin passcode has been set up.");
        StandIns.waitFor(() -> AdminPasscodeManager.getInstance().hasAdminPasscode(), 20);

        // the e-mail change: another address awaits its confirmation
        back();
        tap(R.id.tvAdminSettings);
        type(R.id.etPasscode, "2468");
        tap(R.id.btnContinue);
        waitForScreen(com.calveno.adminpasscode.AdminSettingsFragment.class);
        tap(R.id.tvChangeAdminEmail);
        click(v(R.id.radioOtherEmail));
        String other = "other." + sid + "@example.com";
        type(R.id.etEmail1, other);
        type(R.id.etEmail2, other);
        tap(R.id.btnContinue);
        answer("The admin e-mail has been changed. A confirmation e-mail has been sent to " + other);
        StandIns.waitFor(() -> other.equals(AdminPasscodeManager.getInstance().getAdminEmail())
                && AdminPasscodeManager.getInstance().adminEmailCofirmationNeeded(), 20);

        // forgot: from the login gate, once the new e-mail is confirmed
        http("GET", "https://backend.example:8443/confirmadmin?uid=" + uid, null);
        StandIns.waitFor(() -> AdminPasscodeManager.getInstance().hasAdminPasscode(), 20);
        // The admin screen has closed back to Settings before the login gate is opened again.
        waitForScreen(Settings2Fragment.class);
        tap(R.id.tvAdminSettings);
        // Forgot asks for confirmation and then reports removal; afterwards the admin e-mail is
        // null.
        tap(R.id.tvForgotPasscode);
        answer("reset the Admin Passcode");
        answer("The admin passcode has been removed");
        StandIns.waitFor(() -> AdminPasscodeManager.getInstance().getAdminEmail() == null, 20);

        // remove: set up again on the account's e-mail, then remove it from Admin Settings
        back();
        tap(R.id.tvAdminSettings);
        tap(R.id.tvCreatePasscode);
        type(R.id.etPasscode1, "1357");
        type(R.id.etPasscode2, "1357");
        tap(R.id.btnContinue);
        click(v(R.id.radioAccountEmail));
        tap(R.id.btnContinue);
        answer("The admin passcode has been set up.");
        StandIns.waitFor(() -> AdminPasscodeManager.getInstance().hasAdminPasscode(), 20);
        back();
        tap(R.id.tvAdminSettings);
        type(R.id.etPasscode, "1357");
        tap(R.id.btnContinue);
        waitForScreen(com.calveno.adminpasscode.AdminSettingsFragment.class);
        tap(R.id.tvRemovePasscode);
        answer("remove the Admin Passcode");
        answer("The admin passcode has been removed");
        // Removal deletes the whole admin node, which then reads "null".
        waitForDb("users/" + uid + "/admin", "null");
        StandIns.waitFor(() -> !AdminPasscodeManager.getInstance().hasAdminPasscode(), 20);
    }

    /** Default age, venue change, delete-after, scan resolution, clear history. */
    @Test
    public void adminSettingsRows() throws Exception {
        start();
        tap(R.id.tvAdminSettings);
        // A new account starts with a default age of 21.
        assertEquals("Default Age: 21", text(R.id.tvDefaultAge));
        tap(R.id.tvDefaultAge);
        readableOnTheDarkScreen(R.id.age_et);
        type(R.id.age_et, "25");
        tap(R.id.submit_button);
        waitForScreen(com.calveno.adminpasscode.AdminSettingsFragment.class);
        assertEquals("Default Age: 25", text(R.id.tvDefaultAge));

        // venue: the change-venue screen lists the account's venues; picking one links this scanner to it
        tap(R.id.tvVenueName);
        Intent change = shadowOf(main).getNextStartedActivity();
        // Opened from settings, Registering is false. The default of true means a missing extra
        // fails the test.
        assertFalse(change.getBooleanExtra("Registering", true));
        RegisterLinkVenueActivity link = Robolectric.buildActivity(RegisterLinkVenueActivity.class, change).setup().get();
        ListView venues = link.findViewById(R.id.listVenues);
        StandIns.waitFor(() -> venues.getAdapter().getCount() == 2, 20);
        // The list order is not fixed, so the other venue's position is looked up.
        int pick = otherVenue.equals(venues.getAdapter().getItem(0)) ? 0 : 1;
        venues.performItemClick(null, pick, pick);
        assertTrue(link.isFinishing());
        // Pause and resume make Admin Settings read the venue name again after the change-venue
        // activity finished.
        controller.pause().resume();
        assertEquals("Venue Name: " + otherVenue, text(R.id.tvVenueName));
        waitForDb("scanners/" + sid + "/venue_name", "\"" + otherVenue + "\"");

        tap(R.id.tvDeleteScans);
        ((kankan.wheel.widget.WheelView) v(R.id.duration_wheel2)).setCurrentItem(12);
        tap(R.id.submit_button);
        waitForScreen(com.calveno.adminpasscode.AdminSettingsFragment.class);
        assertEquals("Delete Local Scans after 30 days", text(R.id.tvDeleteScans));
        assertEquals(30, BCS_App.getIntPreferences("delete_scans_after_days"));

        tap(R.id.tvScanResolution);
        ListView sizes = v(R.id.lvPreviewRes);
        // At least one preview size is offered. The first is picked, shown as current, and stored
        // only when Submit is tapped.
        assertTrue(sizes.getAdapter().getCount() > 0);
        String size = (String) sizes.getAdapter().getItem(0);
        sizes.performItemClick(null, 0, 0);
        assertEquals(size, text(R.id.tvCurrentPreviewRes));
        tap(R.id.submit_button);
        assertEquals(size, BCS_App.getPreferences("preview_res"));

        // A scan record to clear, so the count after clearing must fall to 0.
        scan("cleared.jpg");
        waitForScreen(com.calveno.adminpasscode.AdminSettingsFragment.class);
        tap(R.id.tvClearHistory);
        answer("delete all your scans");
        answer("Scan history has been cleared");
        assertEquals(0, new DBHelper(main).getTotalCount());
    }

    /**
     * Multi-scan alert and network switch, the save/PII switches and their dependencies, the multi-scan row's
     * guard and reset once saving is off, hide address, offline scanning (only in parser mode 3347; 12 hours).
     */
    @Test
    public void adminSettingsSwitches() throws Exception {
        start();
        tap(R.id.tvAdminSettings);
        // Offline scanning and multi-scan networking start disabled. Networking is enabled once a
        // multi-scan time is set.
        assertFalse(v(R.id.swOfflineScanning).isEnabled());
        assertFalse(v(R.id.swMultiscanNetwork).isEnabled());
        tap(R.id.tvMultiscanMode);
        ((kankan.wheel.widget.WheelView) v(R.id.duration_wheel)).setCurrentItem(2);
        tap(R.id.submit_button);
        waitForScreen(com.calveno.adminpasscode.AdminSettingsFragment.class);
        assertEquals("Multi-Scan Alert: 2 Hours", text(R.id.tvMultiscanMode));
        assertEquals(120, BCS_App.getMultiScanMinutes());
        assertTrue(v(R.id.swMultiscanNetwork).isEnabled());
        tap(R.id.swMultiscanNetwork);
        assertTrue(BCS_App.getBoolPreferences("MULTI_SCAN_NETWORKING"));

        // local saving off: its PII switch off and locked; networking follows cloud saving
        tap(R.id.swSaveLocal);
        CompoundButton piiLocal = v(R.id.swSaveLocalPII);
        assertFalse(piiLocal.isChecked() || piiLocal.isEnabled() || BCS_App.getBoolPreferences("SAVE_PERSONAL_INFO"));
        // Networking stays on but locked while cloud saving is still on.
        assertTrue(((CompoundButton) v(R.id.swMultiscanNetwork)).isChecked());
        assertFalse(v(R.id.swMultiscanNetwork).isEnabled());
        // cloud off too: nothing is saved, so multi-scan is off: its row can't be opened and is reset on leaving
        tap(R.id.swSaveRemote);
        CompoundButton piiCloud = v(R.id.swSaveRemotePII);
        assertFalse(piiCloud.isChecked() || piiCloud.isEnabled() || BCS_App.getBoolPreferences("SAVE_PERSONAL_INFO_CLOUD"));
        assertFalse(BCS_App.getBoolPreferences("MULTI_SCAN_NETWORKING"));
        assertEquals(Color.DKGRAY, ((TextView) v(R.id.tvMultiscanMode)).getCurrentTextColor());
        tap(R.id.tvMultiscanMode);
        assertTrue(screen() instanceof com.calveno.adminpasscode.AdminSettingsFragment);
        tap(R.id.swHideAddress);
        assertTrue(BCS_App.getBoolPreferences("HIDE_ADDRESS"));
        back();
        // Leaving Admin Settings resets multi-scan to 0 minutes, and both saving preferences read
        // false.
        assertEquals(0, BCS_App.getMultiScanMinutes());
        assertFalse(BCS_App.getBoolPreferences("SAVE_SCAN") || BCS_App.getBoolPreferences("SAVE_SCAN_CLOUD"));

        // Offline scanning can be set only in parser mode 3347.
        BCS_App.savePreferences("jsparser_mode", 3347);
        tap(R.id.tvAdminSettings);
        long before = System.currentTimeMillis();
        tap(R.id.swOfflineScanning);
        answer("Offline scan mode has been SET");
        assertTrue(BCS_App.getBoolPreferences("offline_scanning"));
        // Expiry is the tap time plus 12 hours. Subtracting 12 × 3600 × 1000 = 43,200,000 ms must
        // leave a time between the moment before the tap and now.
        long expires = BCS_App.getLongPreferences("offline_expires") - 12 * 3600 * 1000L;
        assertTrue(expires >= before && expires <= System.currentTimeMillis());
    }

    /** GPS tagging asks for location permission; once granted, the device's fixes reach new scans. */
    @Test
    public void gpsTaggingReachesNewScans() throws Exception {
        start();
        tap(R.id.tvAdminSettings);
        tap(R.id.swSaveGPSLocation);
        // Turning GPS tagging on first asks for fine location.
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers the grant with request code 17731; after it, gps_tag_scans is on.
        main.onRequestPermissionsResult(17731, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertTrue(BCS_App.getBoolPreferences("gps_tag_scans"));

        android.location.Location fix = new android.location.Location(android.location.LocationManager.FUSED_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.006);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to listeners registered with LocationManager, and idling
        // delivers it on the main looper.
        shadowOf((android.location.LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // A scan saved after the fix must store its latitude and longitude, compared here to
        // within 1e-6.
        long id = scan("gps.jpg");
        try (android.database.Cursor c = new DBHelper(main).getReadableDatabase()
                .rawQuery("SELECT Latitude, Longitude FROM ScanHistory WHERE id=?", new String[] {String.valueOf(id)})) {
            assertTrue(c.moveToFirst());
            assertEquals(40.7128, c.getDouble(0), 1e-6);
            assertEquals(-74.006, c.getDouble(1), 1e-6);
        }
        // Turning tagging off clears both the preference and the last known location.
        tap(R.id.swSaveGPSLocation);
        assertFalse(BCS_App.getBoolPreferences("gps_tag_scans"));
        assertNull(BCS_App.getLastLocation());
    }

    /** Photo cleanup counts the album's files, then deletes unlinked and empty ones and shrinks large ones. */
    @Test
    public void photoCleanup() throws Exception {
        start();
        // The same album folder the app uses, resolved by FroyoAlbumDirFactory from the app name.
        java.io.File album = new com.calveno.camera.FroyoAlbumDirFactory().getAlbumStorageDir(main.getString(R.string.app_name));
        album.mkdirs();
        // Three files: empty (0 bytes), unlinked (100 bytes, with no scan record) and big (over
        // 1MB, linked by the scan below).
        java.io.File empty = new java.io.File(album, "empty.jpg"), unlinked = new java.io.File(album, "unlinked.jpg"),
                big = new java.io.File(album, "big.jpg");
        empty.createNewFile();
        java.nio.file.Files.write(unlinked.toPath(), new byte[100]);
        writeNoisePhoto(big);
        long bigSize = big.length();
        assertTrue(bigSize > 1024 * 1024);
        // Only the big photo has a scan record, so it is the only file treated as linked.
        scan(big.getAbsolutePath());

        tap(R.id.tvAdminSettings);
        tap(R.id.tv_photo_cleanup);
        // The total is bigSize + 100 + 0 bytes over 3 files. One is empty, one unlinked and one
        // over 1MB.
        answer("There are 3 total files for " + (bigSize + 100) + " Bytes\nThere are 1 empty files\n"
                + "There are 1 unlinked files\nThere are 1 files over 1MB.");
        // Both the empty and the unlinked file are deleted, reported together as 2 empty files.
        // The big photo shrinks, so 1 file remains.
        answer("There was 1 files reduced in size\n2 empty files deleted\n0 total errors.");
        assertFalse(empty.exists() || unlinked.exists());
        assertTrue(big.length() > 0 && big.length() < bigSize);
        assertEquals(1, album.list().length);
    }

    /** A 1200x1200 JPEG of random pixels: well over 1MB, as a large photo in the album. */
    static void writeNoisePhoto(java.io.File file) throws Exception {
        // Random pixels compress poorly, so a quality-100 JPEG of 1200 × 1200 comes out over 1MB,
        // as photoCleanup asserts. The fixed seed 7 makes the same image on every run.
        android.graphics.Bitmap noise = android.graphics.Bitmap.createBitmap(1200, 1200, android.graphics.Bitmap.Config.ARGB_8888);
        java.util.Random r = new java.util.Random(7);
        int[] px = new int[1200 * 1200];
        // Alpha is forced to opaque (0xFF) and the low 24 bits are random RGB.
        for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | r.nextInt(0x1000000);
        noise.setPixels(px, 0, 1200, 0, 0, 1200, 1200);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            noise.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /** Volley's dispatcher threads now running: a request queue has five until it is stopped. */
    static Set<Thread> volleyThreads() {
        // Counts live threads whose class belongs to the com.android.volley package; callers
        // compare two snapshots.
        Set<Thread> running = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getClass().getName().startsWith("com.android.volley.")) running.add(t);
        }
        return running;
    }

    /** The linked scanners screen's listeners registered with the database client. */
    static int linkedScannersListeners() throws Exception {
        // Reads the database client's private "watches" list by reflection. Each entry's
        // "listener" field is read, and listeners whose class is nested in LinkedScannersFragment
        // (name followed by "$") are counted.
        Field watches = FirebaseDatabase.class.getDeclaredField("watches");
        watches.setAccessible(true);
        int n = 0;
        for (Object w : (List<?>) watches.get(FirebaseDatabase.getInstance())) {
            Field listener = w.getClass().getDeclaredField("listener");
            listener.setAccessible(true);
            if (listener.get(w).getClass().getName().startsWith(LinkedScannersFragment.class.getName() + "$")) n++;
        }
        return n;
    }

    /** Leaving Admin Settings while the photo cleanup runs: the cleanup still ends with its report. */
    @Test
    public void photoCleanupReportsAfterLeavingItsScreen() throws Exception {
        start();
        java.io.File album = new com.calveno.camera.FroyoAlbumDirFactory().getAlbumStorageDir(main.getString(R.string.app_name));
        album.mkdirs();
        java.io.File big = new java.io.File(album, "big.jpg");
        writeNoisePhoto(big);
        scan(big.getAbsolutePath());
        // Nine copies plus the original make ten photos over 1MB, each with its own scan record.
        for (int i = 1; i < 10; i++) {      // ten photos over 1MB: the cleanup takes a while
            java.io.File copy = new java.io.File(album, "big" + i + ".jpg");
            java.nio.file.Files.copy(big.toPath(), copy.toPath());
            scan(copy.getAbsolutePath());
        }

        tap(R.id.tvAdminSettings);
        tap(R.id.tv_photo_cleanup);
        answer("There are 10 files over 1MB.");
        // The cleanup starts when the first report is answered, and the screen is left while it
        // runs. The final report must still appear.
        back();
        answer("There was 10 files reduced in size");
    }

    Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    <T extends View> T v(int id) {
        // The target type is inferred from the caller; the id must name a view of that type, or
        // the caller's implicit cast fails.
        return main.findViewById(id);
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    void click(View view) {
        view.performClick();
        // Idles after the click so any fragment change or dialog it posts has run before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screens above the tab bar lie on the main screen's dark background (#121212): their text is light. */
    void readableOnTheDarkScreen(int id) {
        // Luminance above 0.5 means light text, which stays readable on the dark background.
        assertTrue(Color.luminance(((TextView) v(id)).getCurrentTextColor()) > 0.5f);
    }

    /** Taps the row or button with this id on the screen shown. */
    void tap(int id) {
        click(v(id));
    }

    void type(int id, String s) {
        ((EditText) v(id)).setText(s);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void back() {
        // Back pops the fragment back stack. Idling lets the previous screen return before the
        // next lookup.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog whose message holds the text, then presses its button (positive, else the neutral OK). */
    void answer(String message, int button) throws InterruptedException {
        // Waits for the latest dialog to be showing with the text in its message. String.valueOf
        // turns a null message into "null" instead of failing.
        StandIns.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(message);
        }, 20);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        Button b = d.getButton(button);
        // Dialogs with only an OK button use the neutral button. It is used whenever the requested
        // button is missing or not visible.
        if (b == null || b.getVisibility() != View.VISIBLE) b = d.getButton(DialogInterface.BUTTON_NEUTRAL);
        click(b);
    }

    void answer(String message) throws InterruptedException {
        answer(message, DialogInterface.BUTTON_POSITIVE);
    }

    void waitForScreen(Class<?> type) throws InterruptedException {
        // A fragment can be in the container before its view is created, so both the type and a
        // non-null view are required.
        StandIns.waitFor(() -> type.isInstance(screen()) && screen().getView() != null, 20);
    }

    void waitForDb(String path, String json) throws InterruptedException {
        StandIns.waitFor(() -> json.equals(db(path)), 20);
    }

    /** A scan on this device's history, its photo at path (the photo tab saves one so). */
    static long scan(String path) {
        // saveScanRecord returns the new row's id, which the GPS test uses to read its
        // coordinates.
        return new DBHelper(BCS_App.getContext()).saveScanRecord(new ScanRecord2(path));
    }

    static String db(String path) {
        try {
            // A leading "/" escapes the bcs_config tree. Failures become AssertionError, so the
            // method can be called inside waitFor conditions without a throws clause.
            return http("GET", DB + (path.startsWith("/") ? path.substring(1) : "bcs_config/" + path) + ".json", null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void put(String path, String json) throws Exception {
        http("PUT", DB + "bcs_config/" + path + ".json", json);
    }

    static String http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // For a status of 400 or more, the error stream is read, so an error body is returned
        // instead of an exception.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
