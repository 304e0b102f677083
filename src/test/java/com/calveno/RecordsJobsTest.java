/*
 * Drives scan records through the app's screens under Robolectric and checks what each screen
 * shows and what reaches the database. Most tests begin with subscribedUser, which registers a
 * fresh e-mail, writes active subscriptions through rest and returns the main screen. A record
 * built by record is then saved with DBHelper, and openFirstHistoryRow opens its detail page.
 * liveDetail instead hands the record to ScanRecordDetailActivity through BCS_App.pushObject, as a
 * new scan would. Camera captures are played out by hand: the app's empty capture file is found by
 * captureFile, filled by takePicture, and RESULT_OK is delivered with receiveResult.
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
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calveno.model.BanVipListManager;
import com.calveno.model.BanVipRecord;
import com.calveno.model.CustomListManager;
import com.calveno.model.CustomListRecord;
import com.calveno.model.ScanRecord2;
import com.calveno.server.DBHelper;
import com.calveno.server.Firebase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A scan record's detail screen and what it does (ban/VIP, groups, notes, photos, clipboard,
 * questionnaire, photo tab), driven through the app's screens, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsJobsTest {
    /**
     * Base of the database's REST endpoint; rest appends a path and ".json", so "users/abc/lists/"
     * becomes that base followed by "users/abc/lists/.json".
     */
    static final String DB = "http://127.0.0.1:9000/bcs_config/";

    /**
     * Runs once for the whole class, not once per test, so data written through rest can outlast a
     * test; each test works under its own freshly registered user.
     */
    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    // ---- little helpers ----

    static String rest(String method, String path, String json) throws Exception {
        // Sends one HTTP request with the given verb to the path under DB and returns the response
        // body as UTF-8 text.
        HttpURLConnection c = (HttpURLConnection) new URL(DB + path + ".json").openConnection();
        c.setRequestMethod(method);
        // A body is written only when json is given, as for PUT; a GET passes null and sends
        // nothing.
        if (json != null) {
            // setDoOutput must come before getOutputStream, or the connection refuses to open an
            // output stream.
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the response is what completes the request; getInputStream throws on an error
        // status, which fails the calling test or, inside a waitFor lambda, counts as "not yet".
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Advances the main looper's clock by 50 ms and runs whatever becomes due, which is enough for
     * UI work posted by a click but not for anything delayed longer.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * A user who registered this device with a fresh e-mail (the registration screen) and whose account
     * holds active subscriptions (scanning, photos and questions add-ons) in the database; then the app's
     * main screen as it comes up for that user, once it has read the subscriptions.
     */
    static MainActivity subscribedUser() throws Exception {
        // FileProvider keeps each authority's roots in a static cache: drop the previous test's temporary directories
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, hence setAccessible and get(null); clearing it makes
        // FileProvider rebuild its roots for the directories of the current test.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // one shared storage, as on a device: its public Pictures folder lies under the external storage root
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Public directories resolve under the external storage root, so DIRECTORY_PICTURES
        // becomes a folder beneath it; memberPhotoShare reads Share.jpg from that folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Brings the app up first; the screen it returns is not used here.
        AppStartTest.launch();
        RegisterEmailActivity reg = Robolectric.buildActivity(RegisterEmailActivity.class).setup().get();
        // Eight characters of a random UUID give each test its own address, and so its own user
        // id, subscriptions, lists and ban/VIP entries.
        String email = "rec" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        ((EditText) reg.findViewById(R.id.editEmail1)).setText(email);
        ((EditText) reg.findViewById(R.id.editEmail2)).setText(email);
        // Submit registers the address; the wait ends once the registration screen finishes
        // itself, failing after 10 s.
        reg.findViewById(R.id.buttonSubmit).performClick();
        StandIns.waitFor(reg::isFinishing, 10);
        String uid = BCS_App.getUserId_2();
        // The user id is the MD5 of the e-mail as Firebase.stringToMD5 computes it; the paths
        // under users/ and ban-vip-lists/ below are keyed by it.
        assertEquals(Firebase.stringToMD5(email), uid);
        // JSON for one active subscription; %s receives a product id.
        String sub = "{\"plan\":{\"product\":\"%s\"},\"status\":\"active\"}";
        // One PUT replaces the whole subscriptions node with entries s1, s2 and s3, each active
        // and each with its own product id.
        rest("PUT", "users/" + uid + "/stripe/subscriptions/data", "{\"s1\":" + String.format(sub, "prod_C6H9kL0aR4T09h")
                + ",\"s2\":" + String.format(sub, "prod_IDL8XbwubM5COk") + ",\"s3\":" + String.format(sub, "prod_IDLC6Helvkjs1Q") + "}");
        // Granted before MainActivity is created, so the grants are already in place when the
        // screen is set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app reads the subscriptions on its own; the wait lasts until both photos and
        // questions are allowed, up to 20 s, since the photo and questionnaire tests need both.
        StandIns.waitFor(() -> BCS_App.allowPhotos() && BCS_App.allowQuestions(), 20);
        return main;
    }

    /** A record as the parser engine's idinfo gives it (numbers as Double, like Gson), saved as a scan is. */
    static ScanRecord2 record(String first, String dobYearsAgo, long expires, boolean valid, int warnings) {
        // The date of birth counts from today at noon, so shifting it by a few hours either way
        // stays on the same calendar day.
        Calendar dob = Calendar.getInstance();
        dob.set(Calendar.HOUR_OF_DAY, 12);
        // dobYearsAgo is "years,days": "21,1" moves 21 years back and one day forward, so the
        // birthday is tomorrow and the whole-year age is 20; a string with no comma throws here.
        String[] p = dobYearsAgo.split(",");
        dob.add(Calendar.YEAR, -Integer.parseInt(p[0]));
        dob.add(Calendar.DATE, Integer.parseInt(p[1]));
        // Lenient JSON with unquoted keys and single quotes, which Gson's fromJson reads; dob and
        // expires are millisecond times, and a random licenseid keeps every record distinct.
        String json = "{first:'" + first + "',last:'LEE',address1:'1 MAIN ST',city:'SPRINGFIELD',state:'IL',zip:'62701',"
                + "dob:" + dob.getTimeInMillis() + ",expires:" + expires + ",licenseid:'" + UUID.randomUUID() + "',"
                + "gender:'Female',height:'5-06',eyecolor:'BRO',valid:" + valid + ",warnings:" + warnings + ",display:'IL Driver License'}";
        // With Map<String, Object> as the target, Gson turns the numbers dob, expires and warnings
        // into Double and valid into Boolean, the shapes ScanRecord2's map constructor receives.
        Map<String, Object> map = new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
        ScanRecord2 rec = new ScanRecord2(map);
        // Marks the record as coming from the camera screen, as a live scan would be.
        rec.setScanSource(ScanRecord2.ScanSource.CAMERA);
        return rec;
    }

    /**
     * A time in milliseconds that many years from now; a negative count gives a past time, which
     * the status tests use for an expired document.
     */
    static long inYears(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, years);
        return c.getTimeInMillis();
    }

    /** The History tab, then its first row: the scan detail page. */
    static void openFirstHistoryRow(MainActivity main) {
        // tab_2_ll switches to History; the list must already hold a saved scan, since row 0 is
        // the one opened.
        main.findViewById(R.id.tab_2_ll).performClick();
        idle();
        ListView list = main.findViewById(R.id.paired_listview);
        assertTrue(list.getAdapter().getCount() > 0);
        // The row view is built straight from the adapter and clicked without any layout, so its
        // click handling must be set up in getView for the detail to open.
        list.getAdapter().getView(0, null, list).performClick();
        idle();
        // history_pager existing is the sign that the detail page replaced the list.
        assertNotNull(main.findViewById(R.id.history_pager));
    }

    /**
     * Reads a TextView's text by id; a missing id or a view of another type throws rather than
     * returning a default.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The same read for a view inside a dialog's own window.
     */
    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** What the camera app does with ACTION_IMAGE_CAPTURE: writes a JPEG where EXTRA_OUTPUT points. */
    static void takePicture(File file) throws Exception {
        // A small solid-colour bitmap is enough here: the tests check that a picture arrives and
        // is shown, not what it looks like.
        Bitmap bmp = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        // Writes into the very file the app created and passed in EXTRA_OUTPUT, which is the
        // camera app's part; the result is then delivered with no data intent.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The newest empty IMG_*.jpg the app made for a capture in its external files directory. */
    static File captureFile(File dir) {
        // Among files named IMG_ with length 0, keeps the one modified last; with >= a tie goes to
        // the file met later, and files already holding a picture are skipped.
        File found = null;
        // listFiles returns null for a directory that does not exist, which makes this loop throw.
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith("IMG_") && f.length() == 0 && (found == null || f.lastModified() >= found.lastModified())) {
                found = f;
            }
        }
        assertNotNull("capture file", found);
        return found;
    }

    /**
     * Takes, and so consumes, the next startActivityForResult the activity made, and checks it is
     * an image capture carrying an output URI; callers use its intent and request code.
     */
    static ShadowActivity.IntentForResult nextCapture(Activity a) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(r);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        assertNotNull(r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        return r;
    }

    // ---- jobs ----

    /** A saved scan opened from its History row shows its fields; HIDE_ADDRESS hides the address. */
    @Test
    public void scanDetailFromHistoryRow() throws Exception {
        MainActivity main = subscribedUser();
        ScanRecord2 rec = record("ANN", "30,0", inYears(2), true, 0);
        // Groups are set before the save so they are stored with the scan; the notes go in
        // afterwards through updateNotes.
        rec.setGroups(new HashSet<>(Collections.singletonList("Staff")));
        new DBHelper(main).saveScanRecord(rec);
        rec.setNotes("regular guest");
        new DBHelper(main).updateNotes(rec);
        openFirstHistoryRow(main);
        assertEquals("LEE, ANN", text(main, R.id.name_tv));
        // Street, then "city, state", then zip, each on its own line.
        assertEquals("1 MAIN ST\nSPRINGFIELD, IL\n62701", text(main, R.id.address_tv));
        // The dates are compared with the record's own formatting, so the test holds whatever the
        // locale and day.
        assertEquals(rec.getDOBString(), text(main, R.id.dob_tv));
        assertEquals(rec.getExpiresString(), text(main, R.id.expires_tv));
        assertEquals("5-06", text(main, R.id.tvHeightDetail));
        assertEquals("BRO", text(main, R.id.tvEyeDetail));
        assertEquals("regular guest", text(main, R.id.scan_notes));
        // "30,0" makes today the 30th birthday, yet no birthday marker follows the age, because
        // the page comes from History and not from a live scan.
        assertEquals("AGE: 30", text(main, R.id.age_tv));
        assertEquals("Valid", text(main, R.id.is_fake_tv));
        assertEquals("\uD83D\uDEBA", text(main, R.id.tvGender));
        assertEquals("Member of:Staff", text(main, R.id.txtMemberOf));
        assertEquals(View.VISIBLE, main.findViewById(R.id.pictureList).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.banVipPanelAddButtons).getVisibility());

        // The preference is reset in finally, so a failed assertion does not leave the address
        // hidden.
        BCS_App.savePreferences("HIDE_ADDRESS", true);
        try {
            // Leaving through tab_1_ll and opening the row again builds the detail afresh, so it
            // reads the new setting.
            main.findViewById(R.id.tab_1_ll).performClick();
            openFirstHistoryRow(main);
            assertEquals("Hidden", text(main, R.id.address_tv));
        } finally {
            BCS_App.savePreferences("HIDE_ADDRESS", false);
        }
    }

    /** Add VIP and Add Ban open the new-entry dialog; the icon opens Update and Remove. The list is in the database. */
    @Test
    public void banAndVipAddUpdateRemove() throws Exception {
        MainActivity main = subscribedUser();
        ScanRecord2 rec = record("VIC", "40,0", inYears(3), true, 0);
        new DBHelper(main).saveScanRecord(rec);
        openFirstHistoryRow(main);
        // The ban/VIP key is the MD5 of first name, "XXX", last name, "XXX" and the DOB string;
        // for this record the hashed text is VICXXXLEEXXX followed by the date.
        String id = Firebase.stringToMD5("VICXXXLEEXXX" + rec.getDOBString());
        String path = "ban-vip-lists/" + BCS_App.getUserId_2() + "/ban-vip-list/" + id;

        main.findViewById(R.id.add_vip).performClick();
        // The latest dialog is the one the click just opened; it is fetched again after each click
        // because Update and Remove come in new dialogs.
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals("Add", text(dlg, R.id.btn_OK));
        assertEquals(View.GONE, dlg.findViewById(R.id.btn_REMOVE).getVisibility());
        ((EditText) dlg.findViewById(R.id.text_dialog)).setText("table 4");
        dlg.findViewById(R.id.btn_OK).performClick();
        // The VIP icon shows at once, while the database write comes later, hence the wait on
        // BanVipListManager.
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_vip).getVisibility());
        StandIns.waitFor(() -> BanVipListManager.getInstance().getRecord(rec) != null, 10);
        BanVipRecord vip = BanVipListManager.getInstance().getRecord(rec);
        assertFalse(vip.banned);
        assertEquals("the record id is the entry's own key", id, vip.id);
        Map<?, ?> stored = new Gson().fromJson(rest("GET", path, null), Map.class);
        assertEquals("vip", stored.get("banvip"));
        // added_time must be stored in 24-hour HH:mm; the check also passes in the first 5 seconds
        // of a minute, when the write and this formatting can fall in different minutes.
        String now = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        assertTrue("24-hour added_time " + stored.get("added_time"), stored.get("added_time").toString().startsWith(now)
                || new Date().getTime() % 60000 < 5000);
        // The entry's parsed added date must lie within two minutes (120000 ms) of now.
        assertTrue(Math.abs(vip.added.getTime() - new Date().getTime()) < 120000);

        main.findViewById(R.id.image_vip).performClick();
        dlg = ShadowDialog.getLatestDialog();
        assertEquals("Update", text(dlg, R.id.btn_OK));
        assertEquals("table 4", text(dlg, R.id.text_dialog));
        ((EditText) dlg.findViewById(R.id.text_dialog)).setText("table 9");
        dlg.findViewById(R.id.btn_OK).performClick();
        StandIns.waitFor(() -> "table 9".equals(BanVipListManager.getInstance().getRecord(rec).notes), 10);

        main.findViewById(R.id.image_vip).performClick();
        dlg = ShadowDialog.getLatestDialog();
        dlg.findViewById(R.id.btn_REMOVE).performClick();
        // Remove asks for confirmation first; the positive button of that AlertDialog confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.banVipPanelAddButtons).getVisibility());
        // Polls up to 50 times, 100 ms apart (about 5 s), until the path reads back as the text
        // null; the assertion after the loop fails if the entry is still there.
        for (int i = 0; i < 50 && !"null".equals(rest("GET", path, null)); i++) {
            Thread.sleep(100); // the removal reaches the database from the client's own thread
        }
        assertEquals("null", rest("GET", path, null));

        // With the VIP entry gone Add Ban is offered again; OK with empty notes still creates an
        // entry, and it must come back with banned set.
        main.findViewById(R.id.add_ban).performClick();
        dlg = ShadowDialog.getLatestDialog();
        dlg.findViewById(R.id.btn_OK).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_ban).getVisibility());
        StandIns.waitFor(() -> BanVipListManager.getInstance().getRecord(rec) != null
                && BanVipListManager.getInstance().getRecord(rec).banned, 10);
    }

    /** The groups dialog ticks a group with notes and saves it; the member photo is taken, shown and deleted. */
    @Test
    public void groupMembershipAndMemberPhoto() throws Exception {
        MainActivity main = subscribedUser();
        String lists = "users/" + BCS_App.getUserId_2() + "/lists/";
        // Creates a group named Regulars under a list key; once CustomListManager has read it, it
        // is the first row of the groups dialog.
        rest("PUT", lists + "r4dfetbher/Regulars", "{\"notify\":false,\"color\":\"000000\",\"shortname\":\"RE\"}");
        StandIns.waitFor(() -> com.calveno.model.CustomListManager.getInstance().getGroups().size() > 0, 10);
        ScanRecord2 rec = record("GIL", "35,0", inYears(3), true, 0);
        new DBHelper(main).saveScanRecord(rec);
        openFirstHistoryRow(main);
        // Member data lives under lists/ keyed by first name, "XXX", last name, "XXX" and the DOB
        // string in plain text, not hashed like the ban/VIP key.
        String key = lists + "GILXXXLEEXXX" + rec.getDOBString();

        main.findViewById(R.id.add_group).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals("GIL LEE", text(dlg, R.id.text_name));
        // Tapping the empty photo starts a capture; after the JPEG is written and RESULT_OK
        // returned, the dialog shows a BitmapDrawable and a photoid is uploaded.
        dlg.findViewById(R.id.image_photo).performClick();
        ShadowActivity.IntentForResult capture = nextCapture(main);
        takePicture(captureFile(main.getExternalFilesDir(null)));
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(((android.widget.ImageView) dlg.findViewById(R.id.image_photo)).getDrawable() instanceof BitmapDrawable);
        // A photoid longer than six characters counts as stored, since an absent key reads back as
        // the four-character text null; request failures count as not yet.
        StandIns.waitFor(() -> {
            try {
                return rest("GET", key + "/photoid", null).length() > 6;
            } catch (Exception e) {
                return false;
            }
        }, 10);

        // With a photo present, the same tap opens DisplayPhotoActivity for a result instead of
        // starting a capture.
        dlg.findViewById(R.id.image_photo).performClick();
        Intent view = shadowOf(main).getNextStartedActivityForResult().intent;
        DisplayPhotoActivity photo = Robolectric.buildActivity(DisplayPhotoActivity.class, view).setup().get();
        photo.findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(photo.isFinishing());
        // The photo screen's result code is handed back to the main screen by hand, which must
        // then clear the dialog's picture.
        shadowOf(main).receiveResult(view, shadowOf(photo).getResultCode(), null);
        idle();
        assertFalse(((android.widget.ImageView) dlg.findViewById(R.id.image_photo)).getDrawable() instanceof BitmapDrawable);

        ListView groups = dlg.findViewById(R.id.listview_groups);
        // The row comes straight from the adapter; ticking and typing in it must reach the
        // dialog's data for OK to save them, as the wait on memberof/Regulars/notes shows.
        View row = groups.getAdapter().getView(0, null, groups);
        ((CheckBox) row.findViewById(R.id.checkbox_group)).setChecked(true);
        ((EditText) row.findViewById(R.id.edit_notes)).setText("comes Fridays");
        dlg.findViewById(R.id.btn_OK).performClick();
        StandIns.waitFor(() -> {
            try {
                return rest("GET", key + "/memberof/Regulars/notes", null).contains("comes Fridays");
            } catch (Exception e) {
                return false;
            }
        }, 10);
        // The photo deleted earlier must be gone from the database once the dialog is saved.
        assertEquals("null", rest("GET", key + "/photoid", null));
    }

    /** The notes dialog inserts the date at the cursor and OK saves the notes to the record. */
    @Test
    public void scanNotes() throws Exception {
        MainActivity main = subscribedUser();
        new DBHelper(main).saveScanRecord(record("NED", "25,0", inYears(1), true, 0));
        openFirstHistoryRow(main);
        main.findViewById(R.id.addnote).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        // The title is "last, first" followed by "Scan Notes".
        assertEquals("LEE, NED Scan Notes", text(dlg, R.id.tvTitle));
        EditText notes = dlg.findViewById(R.id.text_dialog);
        notes.setText("Seen on ");
        // The cursor goes to the end so that the date is inserted after "Seen on ".
        notes.setSelection(notes.length());
        dlg.findViewById(R.id.insertdate_tv).performClick();
        String typed = notes.getText().toString();
        // The date's exact form is not pinned here: more than 20 characters means more than 12
        // were added after the 8 of "Seen on ".
        assertTrue(typed, typed.startsWith("Seen on ") && typed.length() > 20);
        dlg.findViewById(R.id.btn_OK).performClick();
        assertEquals(typed, text(main, R.id.scan_notes));
        // The first row of every scan, newest or oldest as ordered by the false argument, must
        // carry the notes just saved.
        try (Cursor c = new DBHelper(main).getAllScansOrderByDate(false, "")) {
            assertTrue(c.moveToFirst());
            assertEquals(typed, c.getString(c.getColumnIndex("Notes")));
        }
    }

    /** A photo taken with the camera is added to the scan, viewed, rotated, shared and deleted. */
    @Test
    public void scanPhotos() throws Exception {
        MainActivity main = subscribedUser();
        ScanRecord2 rec = record("PIA", "28,0", inYears(1), true, 0);
        DBHelper db = new DBHelper(main);
        db.saveScanRecord(rec);
        openFirstHistoryRow(main);
        View add = main.findViewById(R.id.btnAddPhoto);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        ShadowActivity.IntentForResult capture = nextCapture(main);
        takePicture(captureFile(main.getExternalFilesDir(null)));
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();
        // One Picture row for this scan after the capture; the long scan id is cast to int for
        // getPicturesForScan.
        assertEquals(1, db.getPicturesForScan((int) rec.getScanId()).size());
        RecyclerView strip = main.findViewById(R.id.pictureList);
        assertEquals(1, strip.getAdapter().getItemCount());
        // A RecyclerView has no child views until it is measured and laid out; an exact 800 by 200
        // gives room for the first item, so getChildAt(0) exists.
        strip.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 800, 200);
        strip.getChildAt(0).performClick();

        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(DisplayPhotoActivity.class.getName(), show.getComponent().getClassName());
        DisplayPhotoActivity photo = Robolectric.buildActivity(DisplayPhotoActivity.class, show).setup().get();
        assertNotNull(((android.widget.ImageView) photo.findViewById(R.id.imagePicture)).getDrawable());
        photo.findViewById(R.id.btnRotate).performClick();
        // 100 ms of looper time lets the rotation finish before its 90 degrees are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(90f, photo.findViewById(R.id.imagePicture).getRotation(), 0.1f);

        photo.findViewById(R.id.btnShare).performClick();
        // Share wraps an ACTION_SEND of type image/jpg, with the picture as a stream URI, in a
        // chooser.
        Intent chooser = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A confirmed delete finishes the photo screen and removes the scan's Picture row.
        photo.findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(photo.isFinishing());
        assertEquals(0, db.getPicturesForScan((int) rec.getScanId()).size());
    }

    /** The copy menu puts one field, or the whole record, on the clipboard. */
    @Test
    public void copyToClipboard() throws Exception {
        MainActivity main = subscribedUser();
        new DBHelper(main).saveScanRecord(record("CAL", "33,0", inYears(1), true, 0));
        openFirstHistoryRow(main);
        // Item 1 copies the first name alone; item 9 copies the name and address as one block,
        // with "city,state" and two spaces before the zip.
        assertEquals("CAL", copy(main, 1));
        assertEquals("CAL LEE\n1 MAIN ST\nSPRINGFIELD,IL  62701", copy(main, 9));
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the copy menu and picks its item at (1-based) position; returns the clipboard's text. */
    static String copy(MainActivity main, int item) {
        // The menu opens as a window of its own, so the newest view the window manager holds is
        // searched for its ListView; performItemClick takes a 0-based position, so item 1 is
        // position 0.
        main.findViewById(R.id.tvPaste).performClick();
        idle();
        java.util.List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        assertNotNull("popup menu", menu);
        menu.performItemClick(null, item - 1, item - 1);
        idle();
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        return clip.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Depth-first search that returns the first ListView met in the view tree, or null if there is
     * none.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /**
     * After a camera scan the venue's questionnaire opens; each page checks required and format rules,
     * Back returns to the first page, Done saves the answers, and View Answers on the scan's detail lists them.
     */
    @Test
    public void questionnaireAfterScan() throws Exception {
        MainActivity main = subscribedUser();
        BCS_App.savePreferences("venueName", "Records Venue");
        // the app fetches the venue's questionnaire when it starts (BCS_App.onCreate); the venue was set after
        ((BCS_App) RuntimeEnvironment.getApplication()).getQuestionaire();
        StandIns.waitFor(() -> BCS_App.getQuestions().size() == 6, 10);

        CameraScannerActivity cam = Robolectric.buildActivity(CameraScannerActivity.class).setup().get();
        // The number after the first field is System.nanoTime modulo 100000000 (at most eight
        // digits), so each run's barcode differs; the other lines give the name LEE, QUINN, the
        // dates and the address.
        String body = "DLDAQQ" + System.nanoTime() % 100000000 + "\nDCSLEE\nDACQUINN\nDBB01021990\nDBA01022035\nDBC2\n"
                + "DAG1 MAIN ST\nDAISPRINGFIELD\nDAJIL\nDAK62701\r";
        // Given as a PDF_417 result with no raw bytes or points; the first questionnaire page
        // should appear as an AlertDialog within 20 s.
        cam.handleResult(new Result("@\n\u001e\rANSI 636014090001DL00310100" + body, null, null, BarcodeFormat.PDF_417));
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20);
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        // Page views are found by number: on page one the error text is 22500 + 100, the e-mail
        // 22500 + 105 and the phone 22500 + 107, as the assertions below bear out.
        TextView error = page.findViewById(22500 + 100);
        EditText email = page.findViewById(22500 + 100 + 5);
        EditText phone = page.findViewById(22500 + 100 + 7);
        // Each press of the positive button checks the page and stays on it while a rule fails: a
        // missing e-mail, then a malformed one, then a two-digit phone; "555 1234" passes.
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Email is required.", error.getText().toString());
        email.setText("not-an-address");
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Email does not match the required format.", error.getText().toString());
        email.setText("quinn@example.com");
        phone.setText("55");
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Phone Number does not match the required format.", error.getText().toString());
        phone.setText("555 1234");
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Page two is a new AlertDialog; its negative button reads Back, not Cancel.
        AlertDialog page2 = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(page2 != page && page2.isShowing());
        assertEquals("Back", page2.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Back builds page one again, whose negative button reads Cancel; the e-mail is typed
        // again, and the phone is left as the new page has it.
        page2.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        page = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel", page.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ((EditText) page.findViewById(22500 + 100 + 5)).setText("quinn@example.com");
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        page2 = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Done", page2.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ((EditText) page2.findViewById(22500 + 200 + 3)).setText("");
        page2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Party size is required.", ((TextView) page2.findViewById(22500 + 200)).getText().toString());
        ((EditText) page2.findViewById(22500 + 200 + 3)).setText("3");
        ((Spinner) page2.findViewById(22500 + 200 + 5)).setSelection(1);
        ((CheckBox) page2.findViewById(22500 + 200 + 7)).setChecked(true);
        page2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Done with every rule met closes the questionnaire.
        assertFalse(page2.isShowing());

        // The scan just made is row 0 of History.
        openFirstHistoryRow(main);
        assertEquals("LEE, QUINN", text(main, R.id.name_tv));
        main.findViewById(R.id.btnAnswers).performClick();
        idle();
        ListView answers = main.findViewById(R.id.lvQuestions);
        StringBuilder all = new StringBuilder();
        // Each row becomes "question=answer;" so the checks below can look for each pair anywhere
        // in the text.
        for (int i = 0; i < answers.getAdapter().getCount(); i++) {
            View row = answers.getAdapter().getView(i, null, answers);
            all.append(((TextView) row.findViewById(R.id.tvQuestion)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.tvAnswer)).getText()).append(';');
        }
        String s = all.toString();
        assertEquals(s, 6, answers.getAdapter().getCount());
        // The phone is expected empty: it was typed on the first pass, but after Back only the
        // e-mail was filled in again.
        for (String want : new String[]{"Email=quinn@example.com;", "Phone Number=;", "Party size=3;",
                "How did you hear about us?=Web;", "Join the mailing list=TRUE;"}) {
            assertTrue(s, s.contains(want));
        }
    }

    /** The camera tab's photo becomes a PHOTO record, shown in history. */
    @Test
    public void photoTabMakesPhotoRecord() throws Exception {
        MainActivity main = subscribedUser();
        // tab_3_ll starts a capture at once; its empty file lies under Pictures in the app's
        // external files directory.
        main.findViewById(R.id.tab_3_ll).performClick();
        idle();
        ShadowActivity.IntentForResult capture = nextCapture(main);
        takePicture(captureFile(new File(main.getExternalFilesDir(null), "Pictures")));
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();
        main.findViewById(R.id.tab_1_ll).performClick();
        openFirstHistoryRow(main);
        // A PHOTO record's detail shows the photo viewer with its scan date and hides the text
        // fields' scroll view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.photoViewer).getVisibility());
        assertTrue(text(main, R.id.photoViewerError).startsWith("Scan Date: "));
        assertEquals(View.GONE, main.findViewById(R.id.scroll_view).getVisibility());
    }

    /** A group member's photo (shown from the groups dialog as a picture, with no stored record) is shared as a JPEG. */
    @Test
    public void memberPhotoShare() throws Exception {
        subscribedUser();
        Bitmap bmp = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        Intent view = new Intent(RuntimeEnvironment.getApplication(), DisplayPhotoActivity.class);
        // The bitmap travels through BCS_App.pushObject as a key under PHOTORECORD; ACCEPTPHOTO is
        // the string "false".
        view.putExtra("PHOTORECORD", BCS_App.pushObject(bmp));
        view.putExtra("ACCEPTPHOTO", "false");
        DisplayPhotoActivity photo = Robolectric.buildActivity(DisplayPhotoActivity.class, view).setup().get();
        photo.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share writes Share.jpg into the public Pictures directory that subscribedUser set up;
        // decoding it and finding width 48 shows this very bitmap was written.
        File shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Share.jpg");
        Bitmap sent = BitmapFactory.decodeFile(shared.getPath());
        assertNotNull("a JPEG is shared", sent);
        assertEquals(48, sent.getWidth());
    }

    /** The groups dialog opened without a result launcher starts the member photo's capture as the activity's own. */
    @Test
    public void groupsDialogWithoutLauncherTakesPhoto() throws Exception {
        MainActivity main = subscribedUser();
        rest("PUT", "users/" + BCS_App.getUserId_2() + "/lists/r4dfetbher/Regulars", "{\"notify\":false,\"color\":\"000000\",\"shortname\":\"RE\"}");
        StandIns.waitFor(() -> CustomListManager.getInstance().getGroups().size() > 0, 10);
        CustomListRecord member = CustomListManager.getInstance().getOrCreateRecord("NIA", "LEE", "01-02-1990", "Female");
        // With null for the result launcher, tapping the photo must fall back to the activity's
        // own startActivityForResult with GroupsMemberDlg's request code; the callbacks are left
        // empty since no result is awaited.
        new GroupsMemberDlg().showDialog(main, null, member, new GroupsMemberDlg.GroupsDlgResult() {
            @Override
            public void OnOk_Groups(CustomListRecord record) {
            }

            @Override
            public void OnCancel_Groups(CustomListRecord record) {
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.image_photo).performClick();
        assertEquals(GroupsMemberDlg.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, nextCapture(main).requestCode);
    }

    /** The back key on the questionnaire's second page ends it as Cancel does; the next one starts at the first page. */
    @Test
    public void questionnaireBackKey() throws Exception {
        MainActivity main = subscribedUser();
        BCS_App.savePreferences("venueName", "Records Venue");
        ((BCS_App) RuntimeEnvironment.getApplication()).getQuestionaire();
        StandIns.waitFor(() -> BCS_App.getQuestions().size() == 6, 10);
        ScanRecord2 rec = record("BAK", "30,0", inYears(1), true, 0);
        new DBHelper(main).saveScanRecord(rec);
        // ended keeps the button value the questionnaire reports when it ends.
        int[] ended = {0};
        new DoQuestionnaire(main, rec).doQuestionnaire((d, which) -> ended[0] = which);
        idle();
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) page.findViewById(22500 + 100 + 5)).setText("bak@example.com");
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog page2 = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Back", page2.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The back key on page two must close the questionnaire and report BUTTON_NEGATIVE, the
        // same value Cancel gives.
        page2.onBackPressed();
        idle();
        assertFalse(page2.isShowing());
        assertEquals(AlertDialog.BUTTON_NEGATIVE, ended[0]);
        // A new questionnaire for the same record starts on page one again, shown by its Cancel
        // button.
        new DoQuestionnaire(main, rec).doQuestionnaire((d, which) -> { });
        idle();
        assertEquals("Cancel", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    /** Live scans: the detail showing scan after scan offers View Answers for a scan with answers after one without. */
    @Test
    public void answersButtonOnLaterScan() throws Exception {
        AppStartTest.launch();
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        ScanRecord2 none = record("NON", "30,0", inYears(1), true, 0);
        db.saveScanRecord(none);
        ScanRecord2 answered = record("ANS", "30,0", inYears(1), true, 0);
        db.saveScanRecord(answered);
        // Only the second record gets an answer, stored under its scan date and MD5.
        db.saveAnswer(answered.getScanDate(), answered.getMd5(), Collections.singletonMap(1, "yes"));
        ScanRecordDetailActivity live = liveDetail(none).get();
        assertEquals(View.GONE, live.findViewById(R.id.btnAnswers).getVisibility());
        ((ScanDetailFragment) live.getSupportFragmentManager().findFragmentById(R.id.content_fragment)).setScanRecord(answered, true);
        assertEquals("LEE, ANS", text(live, R.id.name_tv));
        assertEquals(View.VISIBLE, live.findViewById(R.id.btnAnswers).getVisibility());
    }

    /** A scan's answers may be open when the system recreates the screen (a rotation); the app carries on. */
    @Test
    public void answersOpenAtRecreation() throws Exception {
        subscribedUser();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        // The spinner being gone is the point where the tests start clicking on this screen.
        StandIns.waitFor(() -> main.findViewById(R.id.spinner).getVisibility() == View.GONE, 20);
        ScanRecord2 rec = record("ROT", "30,0", inYears(1), true, 0);
        DBHelper db = new DBHelper(main);
        db.saveScanRecord(rec);
        db.saveAnswer(rec.getScanDate(), rec.getMd5(), Collections.singletonMap(1, "yes"));
        openFirstHistoryRow(main);
        main.findViewById(R.id.btnAnswers).performClick();
        idle();
        // The answers header is "last, first, scan date".
        assertEquals("LEE, ROT, " + rec.getScanDateString(), text(main, R.id.tvHeader));
        // Recreates the activity while the answers are shown; the new instance must come up and
        // open History again.
        screen.recreate();
        MainActivity again = screen.get();
        StandIns.waitFor(() -> again.findViewById(R.id.spinner).getVisibility() == View.GONE, 20);
        openFirstHistoryRow(again);
        assertEquals("LEE, ROT", text(again, R.id.name_tv));
    }

    /** The camera tab's photo becomes a PHOTO record though the screen was recreated meanwhile. */
    @Test
    public void photoTabSurvivesRecreation() throws Exception {
        subscribedUser();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        StandIns.waitFor(() -> main.findViewById(R.id.spinner).getVisibility() == View.GONE, 20);
        main.findViewById(R.id.tab_3_ll).performClick();
        idle();
        ShadowActivity.IntentForResult capture = nextCapture(main);
        takePicture(captureFile(new File(main.getExternalFilesDir(null), "Pictures")));
        // The capture started on the first instance, but its result reaches the recreated one; a
        // total of one scan shows the photo was still saved as a record.
        screen.recreate();
        MainActivity again = screen.get();
        shadowOf(again).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, new DBHelper(again).getTotalCount());
    }

    // ---- rules ----

    /** Status on the live detail (as a scan opens it): first match wins, banned > invalid > underage > warnings > expired > valid. */
    @Test
    public void statusPrecedence() throws Exception {
        AppStartTest.launch();
        // Each case drops one condition from the one above: BEA is banned, invalid, 18, with 2
        // warnings and expired; IVY is not banned; UMA is valid; WES is 30; EVE has no warnings;
        // VAL has not expired. So each label is the highest-ranked rule that applies.
        ScanRecord2 banned = record("BEA", "18,0", inYears(-1), false, 2);
        banned.setBanVip(BanVipRecord.BAN_VIP.BAN);
        Object[][] cases = {
                {banned, "Banned"},
                {record("IVY", "18,0", inYears(-1), false, 2), "Unknown/Invalid"},
                {record("UMA", "18,0", inYears(-1), true, 2), "Underage"},
                {record("WES", "30,0", inYears(-1), true, 2), "Warnings"},
                {record("EVE", "30,0", inYears(-1), true, 0), "Expired"},
                {record("VAL", "30,0", inYears(1), true, 0), "Valid"},
        };
        for (Object[] c : cases) {
            assertEquals(c[1], text(liveDetail((ScanRecord2) c[0]).get(), R.id.is_fake_tv));
        }
        // "0,0" puts the DOB on today, so the age is 0.
        ScanRecordDetailActivity noDob = liveDetail(record("NOD", "0,0", inYears(1), true, 0)).get();
        // a DOB of today: age 0 counts as unreadable
        assertEquals("ERROR", text(noDob, R.id.is_fake_tv));
        assertEquals("Unknown", text(noDob, R.id.age_tv));
    }

    /** Back in the detail screens first returns to the screen before; only from the first one does it leave. */
    @Test
    public void backInTheDetailScreensReturnsToTheScreenBefore() throws Exception {
        AppStartTest.launch();
        ScanRecord2 rec = record("ANN", "30,0", inYears(1), true, 0);
        // The record is never saved; its answer alone, keyed by scan date and MD5, is enough for
        // the live detail to offer Answers.
        new DBHelper(RuntimeEnvironment.getApplication()).saveAnswer(rec.getScanDate(), rec.getMd5(), Collections.singletonMap(1, "yes"));
        ScanRecordDetailActivity detail = liveDetail(rec).get();
        detail.findViewById(R.id.btnAnswers).performClick();
        idle();
        assertTrue(shownIn(detail) instanceof QuestionnaireFragment);
        // The first back pops the answers and returns to the detail; only the second one finishes
        // the activity.
        detail.onBackPressed();
        idle();
        assertFalse(detail.isFinishing());
        assertTrue(shownIn(detail) instanceof ScanDetailFragment);
        detail.onBackPressed();
        assertTrue(detail.isFinishing());

        ScanRecordDetailActivityMini mini = Robolectric.buildActivity(ScanRecordDetailActivityMini.class).setup().get();
        // In the mini screen, back from the statistics tab returns to the scanner instead of
        // finishing.
        mini.findViewById(R.id.tab_4_ll).performClick();
        idle();
        assertTrue(shownIn(mini) instanceof StatasticsFragment);
        mini.onBackPressed();
        idle();
        assertFalse(mini.isFinishing());
        assertTrue(shownIn(mini) instanceof ScannerFragment);
    }

    /**
     * Returns the fragment shown in content_fragment; both detail activities are passed as
     * PhotoTabActivity.
     */
    static Object shownIn(PhotoTabActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /**
     * Opens the detail as a scan does, handing the record through BCS_App.pushObject under
     * SCANRECORD, then idles so posted work is done; the controller lets tests reach the activity.
     */
    static org.robolectric.android.controller.ActivityController<ScanRecordDetailActivity> liveDetail(ScanRecord2 rec) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScanRecordDetailActivity.class);
        i.putExtra("SCANRECORD", BCS_App.pushObject(rec));
        org.robolectric.android.controller.ActivityController<ScanRecordDetailActivity> c =
                Robolectric.buildActivity(ScanRecordDetailActivity.class, i).setup();
        idle();
        return c;
    }

    /** Age counts whole years to the scan day; the birthday is marked on a live scan; under default_age is underage. */
    @Test
    public void ageAndBirthday() throws Exception {
        AppStartTest.launch();
        // "21,0" makes today the 21st birthday: the age is 21 whole years and the live detail
        // appends the birthday marker.
        ScanRecordDetailActivity birthday = liveDetail(record("BEN", "21,0", inYears(1), true, 0)).get();
        assertEquals("AGE: 21 \uD83C\uDF82", text(birthday, R.id.age_tv));
        assertEquals("Valid", text(birthday, R.id.is_fake_tv));
        // "21,1" puts the birthday tomorrow, so the age is 20, under the default of 21.
        ScanRecord2 tomorrow = record("TOM", "21,1", inYears(1), true, 0);
        assertEquals(20, tomorrow.getAge());
        assertTrue(tomorrow.isUnderage());
        assertFalse(tomorrow.isBirthday());
        assertEquals("AGE: 20", text(liveDetail(tomorrow).get(), R.id.age_tv));
        // With default_age 18 the same 20-year-old is no longer underage, while "18,1" (17 today)
        // is; finally puts 21 back even if an assertion fails.
        BCS_App.savePreferences("default_age", "18");
        try {
            assertFalse(record("TOM", "21,1", inYears(1), true, 0).isUnderage());
            assertTrue(record("TIA", "18,1", inYears(1), true, 0).isUnderage());
        } finally {
            BCS_App.savePreferences("default_age", "21");
        }
    }
}
