package com.calveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;

import com.android.volley.NetworkDispatcher;
import com.calveno.decoding.DecodingEngine;
import com.calveno.model.ScanRecord2;
import com.calveno.server.AddressVerificationListener;
import com.calveno.server.DBHelper;
import com.calveno.server.Firebase;
import com.calveno.server.ScanUpload2;
import com.calveno.server.ScanUploadListener;
import com.calveno.server.WifiChangeReceiver;
import com.calveno.util.Utils;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads (the ScanUpload thread; the immediate upload with the network multi-scan alert and the address
 * check), scan retention, WifiChangeReceiver with the backend probe, questionnaire and logo,
 * against the stand-in database and backend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundJobsTest {
    BCS_App app;

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    @Before
    public void setUp() {
        // The application Robolectric created for this test, used as the BCS_App under test.
        app = (BCS_App) RuntimeEnvironment.getApplication();
    }

    @Test
    public void uploadThreadSendsWhatWasKeptOfflineAndMarksItSent() throws Exception {
        String uid = registeredUser();
        DBHelper db = new DBHelper(app);
        // A photo record, then a kept scan with a photo, nine scans not kept, and one more than a pass sends.
        File jpeg = new File(app.getFilesDir(), "record.jpg");
        try (OutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        long photoRecord = db.saveScanRecord(new ScanRecord2(jpeg.getPath()));
        // The kept scan is saved before SAVE_SCAN is switched off, which makes it the one scan the
        // upload keeps locally, as the row checks below expect.
        ScanRecord2 kept = scan(fresh());
        long keptId = db.saveScanRecord(kept);
        db.savePicture(new byte[] {1, 2, 3}, (int) keptId);
        // From here on, scans are sent and then removed, as the row counts below check.
        BCS_App.savePreferences("SAVE_SCAN", false);
        for (int i = 0; i < 9; i++) {
            db.saveScanRecord(scan(fresh()));
        }
        // This is the eleventh scan record. The assertions expect ten scans sent in the pass, with
        // this one left waiting with Sent = 1.
        long leftOver = db.saveScanRecord(scan(fresh()));
        // One answer per question id from 1 to leftOver, the row id, so the answer count differs
        // between runs. With leftOver 14, for example, there are 14 answers and all 14 must be
        // marked sent.
        Map<Integer, String> answers = new HashMap<>();
        for (int q = 1; q <= leftOver; q++) {
            answers.put(q, "answer " + q);
        }
        db.saveAnswer(kept.getScanDate(), kept.getMd5(), answers);
        String guid = db.addGroupPhoto("member-" + uid, new byte[] {4, 5, 6});

        BCS_App.scanUploadThread = null;     // a thread started by an earlier test's app
        // Marking the app offline and then probing connectivity is how the test sets the upload
        // going. The wait allows up to 60 for the group photo row to be synced before anything is
        // checked.
        BCS_App.setOnline(false, false);
        com.calveno.util.Utils.isConnectedToInternet();
        StandIns.waitFor(() -> count(db, "SELECT Id FROM GroupPhotos WHERE Sync = 1") == 1, 60);

        // Ten scans reach the backend, including the kept one, while one of the eleven saved scans
        // stays behind.
        assertEquals(10, ((Map<?, ?>) get("/backend/scans/" + uid)).size());
        assertTrue(get("/backend/scans/" + uid).toString().contains(kept.getMd5()));
        assertEquals(1, ((Map<?, ?>) get("/backend/photorecords/" + uid)).size());
        assertEquals(leftOver, ((Map<?, ?>) get("/backend/answers/" + uid)).size());
        assertEquals(1, ((Map<?, ?>) get("/backend/photos/" + uid)).size());
        assertTrue(get("/backend/groupphotos/" + uid).toString().contains(guid));
        // sent and kept: the photo record and the kept scan; the scans not kept are gone, the one left over waits
        assertEquals(2, count(db, "SELECT Id FROM ScanHistory WHERE Sent = 2 AND Id IN (" + photoRecord + "," + keptId + ")"));
        assertEquals(1, count(db, "SELECT Id FROM ScanHistory WHERE Sent = 1 AND Id = " + leftOver));
        // Three rows remain: the photo record, the kept scan and the left-over scan.
        assertEquals(3, count(db, "SELECT Id FROM ScanHistory"));
        // Every saved answer is marked sent.
        assertEquals(leftOver, count(db, "SELECT Id FROM AnswerHistory WHERE Sent = 1"));
        assertEquals(1, count(db, "SELECT Id FROM Picture WHERE Sync = 1"));
    }

    @Test
    public void scanUploadsAtOnceWithAddressCheckAndNetworkMultiScanAlert() throws Exception {
        // Storage permissions are granted before the main screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        String uid = registeredUser();
        // Turns on network multi-scan with a duration of 30 and address verification for this
        // device.
        BCS_App.savePreferences("MULTI_SCAN_NETWORKING", true);
        BCS_App.savePreferences("multi_scan_duration", 30);
        BCS_App.savePreferences("allowaddressverification", true);
        MainActivity main = AppStartTest.launch();
        // Waits until the backend probe has succeeded and the global address-verification switch
        // has arrived.
        StandIns.waitFor(() -> BCS_App.getBackendAccess() && BCS_App.getBoolPreferences("globalEnableAddressVerification"), 20);
        Field engine = DecodingEngine.class.getDeclaredField("instance");   // kept from an earlier test's activity
        engine.setAccessible(true);
        // Nulls the static instance so this activity's scans do not go through an engine built for
        // an earlier activity.
        engine.set(null, null);

        String licence = fresh();
        // The database row is found by the MD5 of the licence number.
        String md5 = Firebase.stringToMD5(licence);
        hardwareScan(licence);
        DBHelper db = new DBHelper(app);
        // Success means the scan was sent (Sent = 2) with the address marked VERIFIED, compared
        // through the enum's ordinal as the column stores it.
        StandIns.waitFor(() -> count(db, "SELECT Id FROM ScanHistory WHERE Sent = 2 AND AddressVerification = "
                + ScanRecord2.AddressVerified.VERIFIED.ordinal() + " AND Md5 = '" + md5 + "'") == 1, 30);
        assertTrue(get("/backend/scans/" + uid).toString().contains(md5));
        // The first scan raises no alert, or at least none whose title contains Multi-Scan.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null
                || !shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("Multi-Scan"));

        // the same ID at the door of a second scanner of the same account
        BCS_App.savePreferences("scanner_id", "second-" + fresh());
        Thread.sleep(2100);
        hardwareScan(licence);
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Network Multi-Scan Alert".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 30);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The message names the holder from the barcode's DAC and DCS elements, JOHN and DOE.
        assertTrue(shadowOf(alert).getMessage().toString(), shadowOf(alert).getMessage().toString().startsWith("This ID for JOHN DOE has been scanned already"));
    }

    @Test
    public void retentionRemovesOlderScansAndTheirPictures() throws Exception {
        String uid = registeredUser();
        // Sets a three-day retention on the user's config node. The app copies it into
        // delete_scans_after_days, as checked below.
        put("/bcs_config/users/" + uid + "/delete_scans_after", "3");
        DBHelper db = new DBHelper(app);
        long old = db.saveScanRecord(scan(fresh()));
        db.savePicture(new byte[] {1}, (int) old);
        long recent = db.saveScanRecord(scan(fresh()));
        db.savePicture(new byte[] {2}, (int) recent);
        SQLiteDatabase sql = db.getWritableDatabase();
        // Ages the scans by rewriting ScanDate in milliseconds, where 86400000 is one day. Four
        // days back lies beyond the 3-day limit and two days back lies inside it.
        sql.execSQL("UPDATE ScanHistory SET ScanDate = ? WHERE Id = ?", new Object[] {System.currentTimeMillis() - 4 * 86400000L, old});
        sql.execSQL("UPDATE ScanHistory SET ScanDate = ? WHERE Id = ?", new Object[] {System.currentTimeMillis() - 2 * 86400000L, recent});

        // BCS_App's retention thread runs 15 s after the start, then hourly
        StandIns.waitFor(() -> count(db, "SELECT Id FROM ScanHistory WHERE Id = " + old) == 0, 40);
        assertEquals(3, BCS_App.getIntPreferences("delete_scans_after_days"));
        assertEquals(0, count(db, "SELECT Id FROM Picture WHERE ScanId = " + old));
        assertEquals(1, count(db, "SELECT Id FROM ScanHistory WHERE Id = " + recent));
        assertEquals(1, count(db, "SELECT Id FROM Picture WHERE ScanId = " + recent));
    }

    @Test
    public void databaseOfAnEarlyVersionUpgradesAndKeepsScans() throws Exception {
        File file = app.getDatabasePath(DBHelper.DATABASE_NAME);
        // Each pass recreates the database as a bare version-1 or version-2 file, then lets
        // DBHelper upgrade it and checks that a scan and its picture can still be saved.
        for (int version = 1; version <= 2; version++) {
            // the table of version 1; version 2 added its scan date
            SQLiteDatabase.deleteDatabase(file);
            try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
                old.execSQL("CREATE TABLE SCAN_RECORD (recordId INTEGER PRIMARY KEY AUTOINCREMENT, record TEXT, isSync INTEGER"
                        + (version == 2 ? ", scan_date INTEGER)" : ")"));
                // The stored version makes DBHelper's open treat the file as old and upgrade it.
                old.setVersion(version);
            }
            DBHelper db = new DBHelper(app);
            long id = db.saveScanRecord(scan(fresh()));
            db.savePicture(new byte[] {1}, (int) id);
            assertEquals(1, count(db, "SELECT Id FROM Picture WHERE ScanId = " + id));
        }
    }

    @Test
    public void uploadsToAServerThatNeverAnswersEndInTime() throws Exception {
        // With a backlog of 10 on loopback, the operating system accepts connections but nothing
        // reads or answers them, so only client timeouts end the requests.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + silent.getLocalPort();
            // Both URLs point at the silent socket.
            BCS_App.savePreferences("url.addressvalidate", url);
            BCS_App.savePreferences("url.scanupload2", url);
            List<String> outcomes = Collections.synchronizedList(new ArrayList<>());
            ScanRecord2 rec = scan(fresh());
            ScanUpload2.getInstance().VerifyAddress(rec, new AddressVerificationListener() {
                public void onVerified(Object token) { outcomes.add("verified"); }
                public void onVerificationFailed(Object token, Throwable error) { outcomes.add("failed"); }
                public void onVerificationUnknown(Object token) { outcomes.add("unknown"); }
            });
            // The upload body is a one-element JSON array holding the record.
            ScanUpload2.getInstance().UploadScan("[" + rec.toJson(true) + "]", 1L, new ScanUploadListener() {
                public void onSuccess(int status, Object token) { outcomes.add("sent"); }
                public void onFailure(Object token, Throwable e) { outcomes.add("not sent"); }
            });
            // Both callbacks must arrive within the wait, so a request that hangs leaves the list
            // short and fails the test.
            StandIns.waitFor(() -> outcomes.size() == 2, 15);
            // A timed-out address check counts as unknown, not failed, and the upload counts as
            // not sent.
            assertTrue(outcomes.toString(), outcomes.containsAll(List.of("unknown", "not sent")));
        }
    }

    @Test
    public void backendProbesShareOneRequestQueue() throws Exception {
        StandIns.waitFor(BCS_App::getBackendAccess, 20);    // the start's own probe has answered
        // Counts Volley's dispatcher threads before the three probes, to compare with the count
        // after them.
        long dispatchers = volleyDispatchers();
        for (int i = 0; i < 3; i++) {
            // Each round marks the app online, probes again and waits for backend access.
            BCS_App.setOnline(true, false);
            Utils.isConnectedToInternet();
            StandIns.waitFor(BCS_App::getBackendAccess, 20);
        }
        // the start's logo request may still be starting its own queue (4 dispatchers); a queue per probe adds 12
        assertTrue(volleyDispatchers() - dispatchers <= 4);
    }

    static long volleyDispatchers() {
        // Counts live threads that are Volley NetworkDispatcher instances. Volley starts four per
        // request queue by default.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void wifiChangeRefreshesOnlineAndBackendState() throws Exception {
        Intent wifi = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The receiver must be registered for the Wi-Fi state action.
        assertTrue(shadowOf(app).getReceiversForIntent(wifi).stream().anyMatch(r -> r instanceof WifiChangeReceiver));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        StandIns.waitFor(BCS_App::getBackendAccess, 20);    // the start's own probe has answered
        long settled = System.currentTimeMillis() + 3000;  // and any other probe of the start has answered or timed out
        StandIns.waitFor(() -> System.currentTimeMillis() > settled, 10);
        // With no active network, the receiver must clear both flags, checked after the main
        // looper has run the broadcast.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(wifi);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BCS_App.getHasInternet() || BCS_App.getBackendAccess());

        // Restores the network the shadow started with, or a connected Wi-Fi network when there
        // was none.
        shadowOf(cm).setActiveNetworkInfo(connected != null ? connected : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(wifi);
        // the backend probe (https://backend.example:8443) answers
        StandIns.waitFor(() -> BCS_App.getHasInternet() && BCS_App.getBackendAccess(), 20);
    }

    @Test
    public void questionnaireAndLogoAreFetchedCachedAndReusedWhenTheServerFails() throws Exception {
        registeredUser();
        BCS_App.savePreferences("venueName", "Venue " + fresh());
        BCS_App.savePreferences("globalEnableQuestions", true);
        BCS_App.savePreferences("allowquestions", true);
        Object seed = get("/backend/questionnaire/default");
        // The seed may come back as a list or as a map, and either one gives the question count.
        int questions = seed instanceof List ? ((List<?>) seed).size() : ((Map<?, ?>) seed).size();
        String logo = (String) get("/backend/logo/default");
        app.getQuestionaire();
        app.getLogo();
        StandIns.waitFor(() -> BCS_App.getQuestions().size() == questions && logo.equals(BCS_App.getPreferences("logo")), 20);
        assertTrue(BCS_App.getPreferences("questionaire").length() > 0);

        // the next start finds the server failing
        Field list = BCS_App.class.getDeclaredField("lstQuestions");
        list.setAccessible(true);
        // Nulling the static cache makes the next getQuestionaire start as a fresh launch would,
        // with only the saved questionaire preference.
        list.set(null, null);
        BCS_App.savePreferences("url.getquestionnaire", "https://backend.example:8443/failing");
        BCS_App.savePreferences("url.customlogo", "https://backend.example:8443/failing");
        app.getQuestionaire();
        app.getLogo();
        // With both URLs failing, the questions come back from the cached text and the logo
        // preference keeps its earlier value.
        StandIns.waitFor(() -> BCS_App.getQuestions().size() == questions, 20);
        assertEquals(logo, BCS_App.getPreferences("logo"));
    }

    // A registered account (32-character user id) with this scanner and the url.* settings the app copies from
    // /settings/urls.
    String registeredUser() throws Exception {
        String uid = Firebase.stringToMD5(fresh() + "@example.com");
        BCS_App.savePreferences("user_id", uid);
        BCS_App.savePreferences("scanner_id", "scanner-" + fresh());
        // Copies each key under /settings/urls into a preference with the "url." prefix.
        for (Map.Entry<?, ?> url : ((Map<?, ?>) get("/settings/urls")).entrySet()) {
            BCS_App.savePreferences("url." + url.getKey(), url.getValue().toString());
        }
        return uid;
    }

    static String fresh() {
        // Twelve upper-case hex characters from a random UUID, such as "3F2A9C01B7DE", which keeps
        // runs and records apart.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    }

    static String barcode(String licence) {
        // An AAMVA-style PDF417 payload: a header, then one element per line. DAQ carries the
        // licence number, and the name, date and address elements make the JOHN DOE record the
        // alert test expects.
        return "@\n\u001e\rANSI 636000080001DL00310200DLDAQ" + licence + "\nDCSDOE\nDACJOHN\nDADNONE\nDBB01151990\n"
                + "DBA01152035\nDBD01152025\nDBC1\nDAG123 MAIN ST\nDAISPRINGFIELD\nDAJIL\nDAK627010000\nDAU070 in\nDAYBRO\r";
    }

    // A parsed licence as the parser engine hands it to ScanRecord2.
    static ScanRecord2 scan(String licence) {
        Map<String, Object> idinfo = new HashMap<>();
        idinfo.put("first", "JOHN");
        idinfo.put("last", "DOE");
        idinfo.put("address1", "123 MAIN ST");
        idinfo.put("city", "SPRINGFIELD");
        idinfo.put("state", "IL");
        idinfo.put("zip", "62701");
        // Dates are epoch milliseconds held as doubles, the number type a Gson-read JSON map
        // holds.
        idinfo.put("dob", 632361600000.0);
        idinfo.put("expires", 2052345600000.0);
        idinfo.put("licenseid", licence);
        idinfo.put("gender", "Male");
        idinfo.put("height", "070 in");
        idinfo.put("eyecolor", "BRO");
        idinfo.put("valid", true);
        idinfo.put("warnings", 0.0);
        idinfo.put("display", "IL Driver License");
        ScanRecord2 rec = new ScanRecord2(idinfo);
        rec.setScanSource(ScanRecord2.ScanSource.HARDWARE);
        return rec;
    }

    // A barcode from a hardware scanner reaches the main screen's handler.
    static void hardwareScan(String licence) {
        Message msg = Message.obtain();
        msg.arg1 = 2;
        msg.obj = barcode(licence);
        // Goes to the handler registered as current, so a main screen must already be running.
        BCS_App.getCurrentBarCodeHandler().sendMessage(msg);
    }

    static int count(DBHelper db, String query) {
        // Only the row count is read, and the cursor closes with the try block.
        try (Cursor c = db.getReadableDatabase().rawQuery(query, null)) {
            return c.getCount();
        }
    }

    // The stand-in database over its REST form.
    static Object get(String path) throws Exception {
        // Appending .json selects the REST form of the path. Gson returns maps, lists, strings and
        // doubles.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9000" + path + ".json").openConnection();
        try (InputStream in = c.getInputStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Object.class);
        }
    }

    static void put(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9000" + path + ".json").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // The PUT must return 200, so the test fails before anything depends on the written value.
        assertEquals(200, c.getResponseCode());
    }
}
