/*
 * Drives the app end to end under Robolectric. Each test registers a fresh device with register(),
 * which walks the e-mail, confirmation, venue and completion screens. The tests then check the
 * scanner tab's banner, checkout, the admin passcode or a venue change, writing and reading
 * database values over HTTP. Helpers build each next activity from the intent the previous one
 * started, poll with StandIns.waitFor until asynchronous work reaches the UI, and read the latest
 * alert. Static state in ScannerFragment and BCS_App survives between tests, so it is reset after
 * each one, and fresh() gives every test its own e-mail and venue.
 */
package com.calveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calveno.adminpasscode.AdminPasscodeLoginFragment;
import com.calveno.adminpasscode.AdminSettingsFragment;
import com.calveno.model.AdminPasscodeManager;
import com.calveno.server.Firebase;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/** Registration, subscription checkout, admin passcode and venue change after registering. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {
    /**
     * Base of the database REST paths; callers append a key path plus ".json", e.g. DB +
     * "scanners/" + sid + "/venue_id.json".
     */
    static final String DB = "http://127.0.0.1:9000/bcs_config/";

    /**
     * Runs once before any test in the class, so all three tests share what StandIns.start sets
     * up.
     */
    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /**
     * Runs after every test because Robolectric reuses the JVM, so static fields would otherwise
     * carry one test's registration into the next.
     */
    @After
    public void leaveAFreshProcess() throws Exception {
        freshProcessState();
    }

    /** A new process starts in PREVIEW with the scanner not yet enabled; the statics outlive a test. */
    static void freshProcessState() throws Exception {
        // setAccessible lets reflection write both fields whatever their access, and passing null
        // to set targets the static field; scannerEnabled gets a boxed false, registrationState
        // gets PREVIEW.
        for (String name : new String[]{"registrationState", "scannerEnabled"}) {
            java.lang.reflect.Field f = ScannerFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("scannerEnabled") ? (Object) false : ScannerFragment.RegistrationState.PREVIEW);
        }
        // The app-level registration state is reset to 0 alongside the fragment fields.
        BCS_App.setRegistrationState(0);
    }

    /**
     * Returns the response body as UTF-8; any status other than 200 fails the test with the URL as
     * the message, so callers never check the code themselves.
     */
    static String http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // The body is written before the response code is read, since reading the code is what
        // sends the request.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(url, 200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Polls up to seconds for an activity started by from, checks its class, then builds and sets
     * up that activity from the same intent so its extras reach onCreate.
     */
    static <T extends Activity> T next(Activity from, Class<T> type, int seconds) throws Exception {
        // getNextStartedActivity consumes the entry it returns, so the intent found by the
        // successful poll is kept in this one-slot array for use after the lambda.
        Intent[] started = new Intent[1];
        StandIns.waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, seconds);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    static ActivityController<MainActivity> main(Intent intent) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Waits in order: up to 20 seconds for the spinner to go, then up to 10 for the content
        // area to hold ScannerFragment.
        StandIns.waitFor(() -> c.get().findViewById(R.id.spinner).getVisibility() == View.GONE, 20);
        StandIns.waitFor(() -> c.get().getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof ScannerFragment, 10);
        return c;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Dismissing the dialog means the next failed submit in register produces a new latest dialog
     * rather than re-reading this one.
     */
    static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String m = shadowOf(d).getMessage().toString();
        d.dismiss();
        return m;
    }

    static void submitEmails(RegisterEmailActivity a, String first, String second) {
        ((EditText) a.findViewById(R.id.editEmail1)).setText(first);
        ((EditText) a.findViewById(R.id.editEmail2)).setText(second);
        a.findViewById(R.id.buttonSubmit).performClick();
    }

    /** Registers this device from the scanner tab's Register button; returns the scanner tab after Done. */
    static ActivityController<MainActivity> register(String email, String venue) throws Exception {
        MainActivity preview = AppStartTest.launch();
        StandIns.waitFor(() -> preview.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof ScannerFragment, 10);
        assertEquals("Register", text(preview, R.id.txtAction));
        preview.findViewById(R.id.txtAction).performClick();
        RegisterEmailActivity step1 = next(preview, RegisterEmailActivity.class, 5);

        // Two rejected submits come first: addresses that differ by a leading x, then door@venue,
        // which the activity reports as invalid.
        submitEmails(step1, email, "x" + email);
        assertEquals("The e-mail addresses do not match.", alertMessage());
        submitEmails(step1, "door@venue", "door@venue");
        assertEquals("Please enter a valid e-mail address.", alertMessage());
        // Until a valid submit goes through, the user id is still temporary.
        assertTrue(BCS_App.getUserId_2().startsWith("temp_"));
        // The second copy differs only in case and is accepted, and the user id becomes the MD5 of
        // the lower-cased address, while the scanner gets a permanent id whose user_id in the
        // database is that uid.
        submitEmails(step1, email, email.toUpperCase(Locale.ENGLISH));
        RegisterEmailUnconfirmedActivity step2 = next(step1, RegisterEmailUnconfirmedActivity.class, 15);
        String uid = BCS_App.getUserId_2();
        assertEquals(Firebase.stringToMD5(email.toLowerCase(Locale.ENGLISH)), uid);
        String sid = BCS_App.getScannerId();
        assertFalse(sid.startsWith("temp_"));
        // A string field read as JSON comes back quoted, hence the added quote characters.
        assertEquals('"' + uid + '"', http("GET", DB + "scanners/" + sid + "/user_id.json", null));

        // Runs the main looper for about a second (50 rounds of 20 ms) to show the unconfirmed
        // screen does not move on by itself.
        for (int i = 0; i < 50; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(shadowOf(step2).getNextStartedActivity()); // waits for the link in the e-mail
        // Calling the confirm endpoint for uid, as the e-mail link would, lets step2 move on to
        // venue linking and sets the linked flag.
        http("GET", "https://backend.example:8443/confirm?uid=" + uid, null);
        RegisterLinkVenueActivity step3 = next(step2, RegisterLinkVenueActivity.class, 15);
        assertTrue(BCS_App.getBoolPreferences(Constants.user_linked));
        // A new account has no venues, so the empty message shows and a venue is created instead.
        StandIns.waitFor(() -> step3.findViewById(R.id.tvNoVenues).getVisibility() == View.VISIBLE, 10);
        step3.findViewById(R.id.buttonCreateVenue).performClick();
        RegisterVenueCreateActivity create = next(step3, RegisterVenueCreateActivity.class, 5);
        ((EditText) create.findViewById(R.id.editTextVenue)).setText(venue);
        create.findViewById(R.id.buttonSubmit).performClick();
        RegisterDeviceCompletedActivity done = next(create, RegisterDeviceCompletedActivity.class, 15);
        done.findViewById(R.id.buttonDone).performClick();
        // Done returns to MainActivity with CLEAR_TOP; main() starts it from that intent and waits
        // for the scanner tab.
        Intent back = shadowOf(done).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        return main(back);
    }

    /**
     * Appends the first 8 hex digits of a random UUID, e.g. fresh("Door ") gives something like
     * "Door 3f2a9c1e".
     */
    static String fresh(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    public void registrationEndsInTrialMode() throws Exception {
        String email = fresh("j34.") + "@example.com";
        String venue = fresh("Door ");
        MainActivity tab = register(email, venue).get();
        // The banner fills in asynchronously, so the prefix is awaited before the full text shows
        // a new registration starts with all 10 trial scans.
        StandIns.waitFor(() -> text(tab, R.id.textViewTopBanner).startsWith("Trial Mode"), 20);
        assertEquals("Trial Mode - 10 of 10 scans remaining today.", text(tab, R.id.textViewTopBanner));
        assertEquals(email, text(tab, R.id.txtUserEmail));
        assertEquals("Venue: " + venue, text(tab, R.id.txtVenue));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.txtUserEmail).getVisibility());
        assertEquals("Upgrade", text(tab, R.id.txtAction));
    }

    @Test
    public void checkoutAnswersUnpaidAndAnActiveSubscriptionReadsSubscribed() throws Exception {
        MainActivity tab = register(fresh("j35.") + "@example.com", fresh("Bar ")).get();
        String uid = BCS_App.getUserId_2();
        String sid = BCS_App.getScannerId();
        StandIns.waitFor(() -> text(tab, R.id.textViewTopBanner).startsWith("Trial Mode"), 20);

        // In trial mode the action button reads Upgrade and opens checkout.
        tab.findViewById(R.id.txtAction).performClick(); // Upgrade
        StripeCheckoutActivity checkout = next(tab, StripeCheckoutActivity.class, 5);
        assertTrue(text(checkout, R.id.tvPlan).contains("24.99"));
        checkout.findViewById(R.id.buttonSubscribe).performClick();
        // Subscribing here does not complete a payment, so the status reports it as not completed.
        StandIns.waitFor(() -> text(checkout, R.id.tvStatus).equals("The payment was not completed."), 15);

        // the day's trial scans used up (terms accepted): scanning opens checkout
        http("PUT", DB + "users/" + uid + "/tos_accepted_version.json", "1");
        // A count of 11 is past the daily 10 and the banner shows 0 of 10, not a negative number;
        // the wait also needs the accepted terms version to reach preferences before scanning is
        // tried.
        http("PUT", DB + "scanners/" + sid + "/daily_scan_count.json", "11");
        StandIns.waitFor(() -> text(tab, R.id.textViewTopBanner).startsWith("Trial Mode - 0 of 10")
                && BCS_App.getIntPreferences("accepted_tos_version") == 1, 20);
        // Granted first so the camera tap is not held by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tab.findViewById(R.id.scan_with_camera_tv).performClick();
        next(tab, StripeCheckoutActivity.class, 5);

        // Writing an active subscription under the user's record turns the banner to Subscribed
        // with no checkout result involved.
        http("PUT", DB + "users/" + uid + "/stripe/subscriptions/data/sub_test_" + sid + ".json",
                "{\"status\":\"active\",\"plan\":{\"product\":\"prod_BUmfvxsHrKR9Nf\"}}");
        StandIns.waitFor(() -> text(tab, R.id.textViewTopBanner).equals("Subscribed"), 20);
    }

    @Test
    public void adminPicksAnotherVenue() throws Exception {
        String first = fresh("Club ");
        ActivityController<MainActivity> c = register(fresh("j31.") + "@example.com", first);
        MainActivity main = c.get();
        String uid = BCS_App.getUserId_2();
        String other = fresh("Hall ");
        http("PUT", DB + "users/" + uid + "/venues/42.json",
                "{\"id\":\"42\",\"venue_name\":\"" + other + "\",\"user_id\":\"" + uid + "\"}");

        // Waits until registration is recorded in preferences before opening the tab that holds
        // Admin Settings.
        StandIns.waitFor(() -> BCS_App.getBoolPreferences("user_registered"), 20);
        main.findViewById(R.id.tab_5_ll).performClick();
        StandIns.waitFor(() -> main.findViewById(R.id.tvAdminSettings) != null, 5);
        main.findViewById(R.id.tvAdminSettings).performClick();
        StandIns.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof AdminSettingsFragment, 5);

        // Right after registering: a passcode on the account's e-mail; Admin Settings then asks for it
        main.findViewById(R.id.tvCreatePasscode).performClick();
        // The main looper is idled after such clicks so the fragment they show is laid out before
        // its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.etPasscode1)).setText("2580");
        ((EditText) main.findViewById(R.id.etPasscode2)).setText("2580");
        main.findViewById(R.id.btnContinue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The passcode goes to the account e-mail; hasAdminPasscode turns true once saving
        // finishes, and the neutral button then closes the confirming dialog.
        main.findViewById(R.id.radioAccountEmail).performClick();
        main.findViewById(R.id.btnContinue).performClick();
        StandIns.waitFor(() -> AdminPasscodeManager.getInstance().hasAdminPasscode(), 20);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back leaves Admin Settings; opening it again now shows the passcode login because a
        // passcode exists.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tvAdminSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof AdminPasscodeLoginFragment);
        ((EditText) main.findViewById(R.id.etPasscode)).setText("2580");
        main.findViewById(R.id.btnContinue).performClick();
        StandIns.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof AdminSettingsFragment
                && main.findViewById(R.id.tvVenueName) != null, 5);
        assertEquals("Venue Name: " + first, text(main, R.id.tvVenueName));
        main.findViewById(R.id.tvVenueName).performClick();
        RegisterLinkVenueActivity change = next(main, RegisterLinkVenueActivity.class, 5);
        assertTrue(text(change, R.id.tvHeader).endsWith(" Change Venue"));
        ListView list = change.findViewById(R.id.listVenues);
        StandIns.waitFor(() -> list.getAdapter().getCount() == 2, 10);
        // List order is not fixed, so the other venue's index is taken from the two items.
        int pick = list.getAdapter().getItem(0).equals(other) ? 0 : 1;
        assertEquals(other, list.getAdapter().getItem(pick));
        // Picking a venue finishes the activity with RESULT_OK and starts nothing new.
        list.performItemClick(null, pick, pick);
        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertNull(shadowOf(change).getNextStartedActivity());

        // Pause and resume make the tab show the new venue name; the database write of venue_id
        // can lag, so it is polled.
        c.pause().resume();
        assertEquals("Venue Name: " + other, text(main, R.id.tvVenueName));
        StandIns.waitFor(() -> {
            try {
                // The lambda cannot throw checked exceptions, so http failures are wrapped.
                return http("GET", DB + "scanners/" + BCS_App.getScannerId() + "/venue_id.json", null).equals("\"42\"");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10);
    }
}
