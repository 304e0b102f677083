/*
 * Drives the main screen and its scanner tab in Robolectric as a user would: each step clicks a
 * view and idles the main looper, then checks the screen, the app's preferences, or the database
 * read back over its REST form. The servers start once for the class. freshProcess runs before and
 * after every test to reset what a new process would reset. Outcomes that arrive asynchronously
 * are awaited with StandIns.waitFor rather than asserted at once. The helpers registered, db and
 * waitForDb prepare and read account nodes. uploads finds the server's upload folder through
 * /proc.
 */
package com.calveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.calveno.server.Firebase;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.UUID;

/**
 * The main screen and its scanner tab as a user runs them (tab bar, online status, status texts, beep and torch,
 * support e-mail, scan gate, terms, headcount, counts, database push), against the stand-in database and backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTabJobsTest {
    /**
     * Root of the database's REST endpoint under bcs_config. db() appends a node path and ".json",
     * so "users/u/scanners/s" is read or written as that node's JSON.
     */
    static final String DB = "http://127.0.0.1:9000/bcs_config/";

    /**
     * Runs once for the whole class, so every test shares the same server data. That is why
     * registered() makes a random e-mail, scanner id and venue id for each call.
     */
    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** Registration state lives in statics of a running process: each test starts as a fresh process does. */
    @Before
    @After
    public void freshProcess() throws Exception {
        // The support action writes its attachment under getExternalFilesDir, and its error dialog
        // speaks of external storage, so storage is reported mounted before every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps resolved path roots in a static map. Without this clear, a later test
        // would reuse roots resolved against an earlier test's application, and getUriForFile or
        // the attachment query could fail.
        Field roots = FileProvider.class.getDeclaredField("sCache"); // a fresh process resolves the provider's roots anew
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // These statics of ScannerFragment outlive a test inside one JVM. Resetting them to
        // PREVIEW with the scanner off makes every test begin unregistered, and the @After run
        // leaves that same state for the next class.
        setStatic("registrationState", ScannerFragment.RegistrationState.PREVIEW);
        setStatic("scannerEnabled", false);
    }

    /**
     * Sets a static field of ScannerFragment by reflection; the null receiver works only because
     * the field is static. The value must fit the field's type (a RegistrationState, or a Boolean
     * unboxed to boolean), otherwise Field.set throws IllegalArgumentException.
     */
    static void setStatic(String name, Object value) throws Exception {
        Field f = ScannerFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    // --- Each tab opens its screen; the photo tab only after its permission ---
    @Test
    public void tabBarOpensEachScreen() throws Exception {
        // AppStartTest.launch returns the running MainActivity, and the scanner tab is the first
        // one shown.
        MainActivity main = AppStartTest.launch();
        assertTrue(shown(main) instanceof ScannerFragment);
        // tab() clicks and then idles the main looper, so the fragment transaction has committed
        // before shown() reads the content container.
        tab(main, R.id.tab_2_ll);
        assertTrue(shown(main) instanceof ListContainerFragment);
        tab(main, R.id.tab_4_ll);
        assertTrue(shown(main) instanceof StatasticsFragment);
        tab(main, R.id.tab_5_ll);
        assertTrue(shown(main) instanceof Settings2Fragment);
        tab(main, R.id.tab_1_ll);
        assertTrue(shown(main) instanceof ScannerFragment);

        // CAMERA is not granted yet, so the photo tab only asks for it, with request code 1911,
        // and starts no capture.
        tab(main, R.id.tab_3_ll);
        assertEquals(1911, shadowOf(main).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity, so it is drained here.
        // The next read can then prove that no capture intent followed it.
        shadowOf(main).getNextStartedActivity(); // the permission request itself
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // After the grant, the same tap starts ACTION_IMAGE_CAPTURE. Its EXTRA_OUTPUT must be a
        // content Uri under the app's FileProvider authority, so the camera app can write the
        // photo there.
        tab(main, R.id.tab_3_ll);
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.calveno.provider", out.getAuthority());
    }

    // --- Online status, status texts (preview), beep and torch, support e-mail ---
    @Test
    public void scannerTabShowsStatusAndToggles() throws Exception {
        MainActivity main = AppStartTest.launch();
        View root = main.findViewById(R.id.content_fragment);
        // lastonline is written once the app has reached the backend, and the wait avoids racing
        // that write. The next line also requires the stamp to fall within the last 60,000 ms, so
        // an old stamp fails the test.
        StandIns.waitFor(() -> BCS_App.getLongPreferences("lastonline") > 0, 20);
        assertTrue(System.currentTimeMillis() - BCS_App.getLongPreferences("lastonline") < 60_000);
        assertEquals("  Online", text(root, R.id.tvOnline));
        // While online, the reporting layout is hidden entirely (GONE, not just invisible).
        assertEquals(View.GONE, root.findViewById(R.id.layoutReporting).getVisibility());
        assertNotNull(BCS_App.scanUploadThread);

        assertEquals("Preview Mode", text(root, R.id.textViewTopBanner));
        assertEquals("0", text(root, R.id.tvToday));
        // Server configuration arrives asynchronously, and a non-empty terms URL is taken as the
        // sign that it has loaded. The four values checked next are read straight afterwards, so
        // they must come in the same load.
        StandIns.waitFor(() -> !BCS_App.getPreferences("url.termsofservice").isEmpty(), 10);
        assertEquals("https://backend.example:8443/onlineparser2", BCS_App.getPreferences("url.onlineparser2"));
        assertEquals(5, BCS_App.getIntPreferences("scans_until_reg"));
        assertEquals(1, BCS_App.getIntPreferences("tos_version"));
        assertTrue(BCS_App.getBoolPreferences("globalEnablePhotos"));

        // beep: flips the preference and the icon
        assertTrue(BCS_App.getBoolPreferences("beep_upon_scan"));
        // The text and the icon toggle the same preference. One click on each goes true, then
        // false, then true again, and the icon changes glyph while beep is off.
        root.findViewById(R.id.tvBeep).performClick();
        assertFalse(BCS_App.getBoolPreferences("beep_upon_scan"));
        assertEquals("\uD83D\uDD07", text(root, R.id.tvBeepIcon));
        root.findViewById(R.id.tvBeepIcon).performClick();
        assertTrue(BCS_App.getBoolPreferences("beep_upon_scan"));

        // torch: the first camera's torch on, then off; off again when the tab stops
        CameraManager cameras = (CameraManager) main.getSystemService(Context.CAMERA_SERVICE);
        // Registers camera "0" as the only camera. The torch must switch that id, and
        // ShadowCameraManager records the torch mode per camera id.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // The label and the icon both toggle the torch, so the first click turns it on and the
        // second turns it off.
        root.findViewById(R.id.tvFlashlight).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        root.findViewById(R.id.tvFlashlightIcon).performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        // support: an e-mail chooser whose attachment is readable through the app's FileProvider
        root.findViewById(R.id.tvSupport).performClick();
        // The support tap wraps an ACTION_SEND intent in a chooser; the actual mail intent is read
        // from EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calveno.provider", attachment.getAuthority());
        // Querying the attachment through the content resolver proves that FileProvider serves it.
        // DISPLAY_NAME gives the file name, and a SIZE above 100 bytes shows the file was written
        // with content.
        try (Cursor c = main.getContentResolver().query(attachment, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("User.properties", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertTrue(c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) > 100);
        }
    }

    @Test
    public void supportFileThatCannotBeWrittenIsReported() throws Exception {
        MainActivity main = AppStartTest.launch();
        // a file stands where the support folder goes, so the folder cannot be made
        Files.write(Paths.get(main.getExternalFilesDir(null).getPath(), "BCS_Data"), new byte[0]);
        main.findViewById(R.id.tvSupport).performClick();
        assertEquals("Unable to write temporary file to external storage.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // --- In preview: camera until scans_until_reg scans, then registration; 30 days offline ---
    @Test
    public void previewScanGate() throws Exception {
        MainActivity main = AppStartTest.launch();
        View root = main.findViewById(R.id.content_fragment);
        // Waits for both the online stamp and the scan threshold of 5 to load; the gate below
        // compares the scan count against that threshold.
        StandIns.waitFor(() -> BCS_App.getLongPreferences("lastonline") > 0
                && BCS_App.getIntPreferences("scans_until_reg") == 5, 20);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        View scan = root.findViewById(R.id.scan_with_camera_tv);

        // With 4 scans, below the threshold of 5, the camera scanner opens. At exactly 5 the tap
        // goes to registration, so the gate trips once the count reaches scans_until_reg.
        BCS_App.savePreferences("total_scan_count", 4);
        scan.performClick();
        assertEquals(CameraScannerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        BCS_App.savePreferences("total_scan_count", 5);
        scan.performClick();
        assertEquals(RegisterEmailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Moves the last online time 31 days back: 31 × 24 × 3600 × 1000 = 2,678,400,000 ms. That
        // is past the 30-day offline limit. The 31L literal keeps the product in long, since it
        // exceeds the int maximum of 2,147,483,647.
        BCS_App.savePreferences("lastonline", System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        scan.performClick();
        // Past the offline limit nothing is started, and a "Not Connected" dialog is shown
        // instead.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals("Not Connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    // --- Status texts (registered), headcount, terms: a confirmed trial device ---
    @Test
    public void trialDeviceSharesHeadcountAndAsksForTerms() throws Exception {
        // With no venue name given, registered() writes no venue node, which is why the venue line
        // reads "Not Set".
        String[] ids = registered(null);
        MainActivity main = AppStartTest.launch();
        View root = main.findViewById(R.id.content_fragment);
        // The banner turns to Trial Mode only after the app has read the confirmed registration,
        // so every later step waits on it.
        StandIns.waitFor(() -> text(root, R.id.textViewTopBanner).startsWith("Trial Mode")
                && BCS_App.getLongPreferences("lastonline") > 0, 20);
        assertEquals("Venue: Not Set", text(root, R.id.txtVenue));
        assertEquals(ids[2], text(root, R.id.txtUserEmail));

        // up/down/reset reach the venue's headcount; another writer's value reaches the screen
        String headcount = "users/" + ids[0] + "/venues/" + ids[3] + "/current_headcount";
        // Starting from 0, two Up taps give "2" and one Down gives "1". waitForDb compares the raw
        // JSON text, so the quotes must match exactly.
        root.findViewById(R.id.buttonUp).performClick();
        root.findViewById(R.id.buttonUp).performClick();
        waitForDb(headcount, "\"2\"");
        root.findViewById(R.id.buttonDown).performClick();
        waitForDb(headcount, "\"1\"");
        // A value written by another client must reach both the counter text and the int
        // preference, which shows the app follows changes on that node.
        db("PUT", headcount, "\"7\"");
        StandIns.waitFor(() -> text(root, R.id.textHeadCount).equals("7"), 10);
        assertEquals(7, BCS_App.getIntPreferences("current_headcount"));
        // Reset first asks for confirmation; only the positive button sets the node to "0".
        root.findViewById(R.id.tvReset).performClick();
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDb(headcount, "\"0\"");

        // terms version 1 not yet accepted: the terms screen opens; Accept stores it here and in the database
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        root.findViewById(R.id.scan_with_camera_tv).performClick();
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowTermsOfServiceActivity.class.getName(), terms.getComponent().getClassName());
        // The captured intent is built into a real activity because Robolectric only records
        // started activities. Save becomes enabled once the terms text has loaded.
        ShowTermsOfServiceActivity tos = Robolectric.buildActivity(ShowTermsOfServiceActivity.class, terms).setup().get();
        StandIns.waitFor(() -> tos.findViewById(R.id.btnSave).isEnabled(), 10);
        tos.findViewById(R.id.btnSave).performClick();
        assertEquals(1, BCS_App.getIntPreferences("accepted_tos_version"));
        // The accepted version is stored as a number, so it reads back unquoted as "1".
        waitForDb("users/" + ids[0] + "/tos_accepted_version", "1");
        // Returning the terms result to MainActivity lets it go on to the camera scanner it was
        // about to open.
        shadowOf(main).receiveResult(terms, Activity.RESULT_OK, shadowOf(tos).getResultIntent());
        assertEquals(CameraScannerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // --- A device switched off in Linked Scanners is refused with its alert; Settings greys out its Zebra rows ---
    @Test
    public void disabledDeviceIsRefused() throws Exception {
        String[] ids = registered(null);
        MainActivity main = AppStartTest.launch();
        View root = main.findViewById(R.id.content_fragment);
        StandIns.waitFor(() -> text(root, R.id.textViewTopBanner).startsWith("Trial Mode"), 20);
        // Setting this scanner's entry under the user to the string "off" disables the device. The
        // banner follows without a restart, and the scan button turns disabled.
        db("PUT", "users/" + ids[0] + "/scanners/" + ids[1], "\"off\"");
        StandIns.waitFor(() -> text(root, R.id.textViewTopBanner).startsWith("Device Disabled"), 10);
        assertFalse(root.findViewById(R.id.scan_with_camera_tv).isEnabled());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera permission is already granted, so the refusal here comes from the disabled
        // device, not from the permission.
        tab(main, R.id.tab_3_ll);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals("Device Disabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Dismissed so the alert does not stay over the Settings screen checked next.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Settings greys out Connect to Scanner
        tab(main, R.id.tab_5_ll);
        View settings = main.findViewById(R.id.content_fragment);
        assertFalse(settings.findViewById(R.id.tvZebraConnect).isEnabled());
        assertEquals("Enable Scanner to Proceed", text(settings, R.id.tvZebraConnect));
    }

    // --- Venue name read at start, daily count after a photo, venue link written to the scanner node ---
    @Test
    public void venueAndCountsReachTheDatabase() throws Exception {
        String[] ids = registered("Harbour Bar");
        // A second venue, its id prefixed "v2", on the same account gives the change-venue list
        // two entries.
        db("PUT", "users/" + ids[0] + "/venues/v2" + ids[3], "{\"venue_name\":\"Quay Club\",\"id\":\"v2" + ids[3] + "\"}");
        MainActivity main = AppStartTest.launch();
        // At start the app copies the linked venue's name into the venueName preference, and the
        // venue line shows it later.
        StandIns.waitFor(() -> BCS_App.getPreferences("venueName").equals("Harbour Bar"), 10);
        View root = main.findViewById(R.id.content_fragment);
        StandIns.waitFor(() -> text(root, R.id.txtVenue).equals("Venue: Harbour Bar"), 20);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tab(main, R.id.tab_3_ll);
        Intent capture = shadowOf(main).getNextStartedActivity();
        // A RESULT_OK capture result counts as a photo scan. The data intent is null because the
        // photo goes to EXTRA_OUTPUT. The scanner node's daily_scan_count becomes 1.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        waitForDb("scanners/" + ids[1] + "/daily_scan_count", "1");

        // Settings, Admin settings, the venue row: the venue list; picking one links the scanner to it
        tab(main, R.id.tab_5_ll);
        // tab() is only click and idle, so it serves for settings rows as well as tab buttons.
        tab(main, R.id.tvAdminSettings);
        tab(main, R.id.tvVenueName);
        // The venue row starts RegisterLinkVenueActivity, which is built here from the recorded
        // intent.
        Intent change = shadowOf(main).getNextStartedActivity();
        RegisterLinkVenueActivity link = Robolectric.buildActivity(RegisterLinkVenueActivity.class, change).setup().get();
        android.widget.ListView list = link.findViewById(R.id.listVenues);
        StandIns.waitFor(() -> list.getAdapter().getCount() == 2, 10);
        // The order of the two venues in the list is not fixed, so the position of Quay Club is
        // looked up rather than assumed.
        int quay = list.getAdapter().getItem(0).equals("Quay Club") ? 0 : 1;
        list.performItemClick(null, quay, quay);
        assertEquals("Quay Club", BCS_App.getPreferences("venueName"));
        // Linking writes both the name and the id of the picked venue to this scanner's node.
        waitForDb("scanners/" + ids[1] + "/venue_name", "\"Quay Club\"");
        waitForDb("scanners/" + ids[1] + "/venue_id", "\"v2" + ids[3] + "\"");
    }

    // --- Five quick taps on the DB size in About, then the next start pushes the database ---
    @Test
    public void databasePushOnNextStart() throws Exception {
        MainActivity main = AppStartTest.launch();
        tab(main, R.id.tab_5_ll);
        main.findViewById(R.id.tvDeviceInfo).performClick();
        // Idles so the About screen's views exist before txtDbSize is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View size = main.findViewById(R.id.txtDbSize);
        // Five back-to-back clicks on the database size open the "Db Push" dialog and set the
        // pushDBtoServer flag.
        for (int i = 0; i < 5; i++) {
            size.performClick();
        }
        assertEquals("Db Push", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(BCS_App.getBoolPreferences("pushDBtoServer"));

        // The upload lands at the server folder, then the user id with every character other than
        // letters, digits, ".", "_", "@" and "-" turned into "_", then BarAndClub.db. For example,
        // "a b" becomes "a_b". The old file is deleted so a leftover cannot pass the test.
        Path pushed = uploads().resolve(BCS_App.getUserId_2().replaceAll("[^A-Za-z0-9._@-]", "_")).resolve("BarAndClub.db");
        Files.deleteIfExists(pushed);
        // The next launch pushes the database and clears the flag. The uploaded file must have the
        // same byte length as the local database file.
        AppStartTest.launch();
        assertFalse(BCS_App.getBoolPreferences("pushDBtoServer"));
        File local = new File(main.getApplicationInfo().dataDir, "databases/BarAndClub.db");
        assertTrue(Files.exists(pushed));
        assertEquals(local.length(), Files.size(pushed));
    }

    // --- The push runs beside the splash screen, so the main thread is not held while it uploads ---
    @Test
    public void databasePushLeavesTheMainThreadFree() throws Exception {
        AppStartTest.launch();
        Path pushed = uploads().resolve(BCS_App.getUserId_2().replaceAll("[^A-Za-z0-9._@-]", "_")).resolve("BarAndClub.db");
        Files.deleteIfExists(pushed);
        // Sets the flag directly instead of using the About taps, so the push starts from the
        // splash screen.
        BCS_App.savePreferences("pushDBtoServer", true);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // After 1100 ms of main-looper time the splash has not finished, because it is waiting on
        // the push. By the time it finishes, the file is on the server and MainActivity is the
        // next activity started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(splash.isFinishing());
        StandIns.waitFor(splash::isFinishing, 20);
        assertTrue(Files.exists(pushed));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    // --- helpers ---

    /**
     * The state a confirmed registration leaves (RegisterEmailActivity's preferences and links, then the
     * confirmation link, which starts the trial): returns {user id, scanner id, e-mail, venue id}.
     */
    static String[] registered(String venueName) throws Exception {
        // A random 8-character suffix keeps accounts from different tests apart on the shared
        // server. The user id is the e-mail passed through Firebase.stringToMD5.
        String email = "door" + UUID.randomUUID().toString().substring(0, 8) + "@venue.example";
        String uid = Firebase.stringToMD5(email);
        String sid = UUID.randomUUID().toString().toUpperCase();
        // nanoTime gives a venue id that differs between calls within this JVM.
        String vid = String.valueOf(System.nanoTime());
        BCS_App.setScannerId(sid);
        BCS_App.savePreferences("user_id", uid);
        BCS_App.savePreferences("venue_id", vid);
        BCS_App.savePreferences("registration_email", email);
        BCS_App.savePreferences("registration_completed", true);
        BCS_App.savePreferences("beep_upon_scan", true);
        // Links the account both ways: the user's scanners map marks this scanner "true", and the
        // scanner node names its user.
        db("PUT", "users/" + uid + "/scanners/" + sid, "\"true\"");
        db("PUT", "scanners/" + sid + "/user_id", "\"" + uid + "\"");
        if (venueName != null) {
            db("PUT", "users/" + uid + "/venues/" + vid, "{\"venue_name\":\"" + venueName + "\",\"id\":\"" + vid + "\"}");
        }
        // The backend's confirm call for this user id is the confirmation link that starts the
        // trial. Any status other than 200 fails the setup.
        HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example:8443/confirm?uid=" + uid).openConnection();
        assertEquals(200, c.getResponseCode());
        // Callers index the result in this order: 0 is the user id, 1 the scanner id, 2 the
        // e-mail, 3 the venue id.
        return new String[]{uid, sid, email, vid};
    }

    /**
     * Sends one REST request and returns the trimmed response body. A missing node reads back as
     * "null". For an error status getInputStream throws IOException, so a failed request surfaces
     * as an exception.
     */
    static String db(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(DB + path + ".json").openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * Compares the exact trimmed JSON text, so "\"2\"" and "2" differ. Exceptions from db count as
     * "not yet" until StandIns.waitFor gives up.
     */
    static void waitForDb(String path, String json) throws Exception {
        StandIns.waitFor(() -> {
            try {
                return db("GET", path, null).equals(json);
            } catch (Exception e) {
                return false;
            }
        }, 10);
    }

    /** The running stand-in server's upload folder (relative to its working directory). */
    static Path uploads() throws Exception {
        // Scans the numeric /proc entries, which are process ids on Linux. It looks for the
        // process whose command line contains standin.StandInServer.
        try (DirectoryStream<Path> procs = Files.newDirectoryStream(Paths.get("/proc"), "[0-9]*")) {
            for (Path p : procs) {
                // A process can end between listing and reading; its read then throws and it is
                // skipped.
                try {
                    if (new String(Files.readAllBytes(p.resolve("cmdline"))).contains("standin.StandInServer")) {
                        // cwd links to that process's working directory, and the upload folder is
                        // resolved relative to it.
                        return p.resolve("cwd").resolve("target/standin/uploads");
                    }
                } catch (Exception gone) {
                }
            }
        }
        throw new AssertionError("no stand-in server process");
    }

    /**
     * Idles after the click, so any fragment change or dialog the click posts has run before the
     * caller checks.
     */
    static void tab(MainActivity main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns whichever fragment currently fills the content container, that is, the screen shown.
     */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /**
     * Returns the view's text as a String; the id must name a TextView or a subclass, otherwise
     * the cast fails.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
