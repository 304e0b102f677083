package com.calveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calveno.decoding.DecodingEngine;
import com.calveno.model.BanVipListManager;
import com.calveno.model.CustomListManager;
import com.calveno.model.ScanRecord2;
import com.calveno.server.DBHelper;
import com.calveno.server.Firebase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scanning a licence with the camera, the snapshot photo, and beep and torch on the camera screen. The camera is
 * Robolectric's shadow Camera; a test frame is an NV21 picture holding a PDF417 licence made with ZXing's writer,
 * handed to the one-shot preview callback the scanner view arms, as a device does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScanningJobsTest {
    static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MMddyyyy");

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** A fresh process: statics that an earlier test in this JVM may have left behind. */
    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(DecodingEngine.class, "instance", null);
        ReflectionHelpers.setStaticField(ScannerFragment.class, "registrationState", ScannerFragment.RegistrationState.PREVIEW);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // the scanner needs frames big enough for a licence barcode (the settings screen saves this, see SettingsSubScreensTest)
        BCS_App.savePreferences(Constants.preview_res, "640x480");
        // the back camera has a torch
        Camera camera = Camera.open();
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.release();
    }

    @Test
    public void previewAccountScansLicencesOntoTheResultCard() throws Exception {
        ActivityController<CameraScannerActivity> controller = openCamera(AppStartTest.launch());
        CameraScannerActivity csa = controller.get();
        String last = "DOE" + letters();
        LocalDate dob = LocalDate.of(1990, 1, 15);

        ScanRecord2 rec = scan(csa, licence("JANE", last, dob, LocalDate.now().plusYears(3)));
        assertEquals(View.VISIBLE, csa.findViewById(R.id.miniDetailsLayout).getVisibility());
        assertEquals(last + ", JANE", text(csa, R.id.mininame));
        assertEquals(String.valueOf(Period.between(dob, LocalDate.now()).getYears()), text(csa, R.id.miniage));
        assertEquals("CA Driver License", text(csa, R.id.txtIdType));
        assertEquals("SPRINGFIELD, CA", text(csa, R.id.txtCityState));
        assertEquals(Color.GREEN, background(csa));
        assertEquals(R.raw.goodbeep, shadowOf(csa.mp).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(csa.mp).getState());
        assertEquals("1", text(csa, R.id.textHeadCount));
        assertEquals(1, BCS_App.getIntPreferences("current_headcount"));
        assertEquals(1, new DBHelper(csa).getTotalCount());
        assertEquals(View.GONE, csa.findViewById(R.id.tvPhoto).getVisibility());     // no photos add-on

        csa.findViewById(R.id.miniDetailsLayout).performClick();
        Intent detail = shadowOf(csa).getNextStartedActivity();
        assertEquals(ScanRecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertSame(rec, BCS_App.popObject(detail.getStringExtra("SCANRECORD")));

        // underage: red, labelled, the bad beep, no headcount
        scan(csa, licence("TIM", last, LocalDate.now().minusYears(18), LocalDate.now().plusYears(2)));
        assertEquals(last + ", TIM (Underage)", text(csa, R.id.mininame));
        assertEquals(Color.RED, background(csa));
        assertEquals(R.raw.badbeep, shadowOf(csa.mp).getSourceResId());
        assertEquals("1", text(csa, R.id.textHeadCount));

        // beep off, then an expired licence: yellow, labelled, silent, no headcount
        csa.findViewById(R.id.tvBeep).performClick();
        assertFalse(BCS_App.getBoolPreferences("beep_upon_scan"));
        assertEquals("\uD83D\uDD07", text(csa, R.id.tvBeepIcon));
        Object player = csa.mp;
        scan(csa, licence("ANN", last, LocalDate.of(1980, 6, 1), LocalDate.of(2020, 6, 1)));
        assertEquals(last + ", ANN(Expired)", text(csa, R.id.mininame));
        assertEquals(Color.YELLOW, background(csa));
        assertSame(player, csa.mp);
        assertEquals(1, BCS_App.getIntPreferences("current_headcount"));

        // the torch, and off when the screen is left (a released camera's torch goes out with it)
        Camera camera = csa.mScannerView.mCamera;
        csa.findViewById(R.id.tvFlashlight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(Color.YELLOW, ((ColorDrawable) csa.findViewById(R.id.tvFlashlightIcon).getBackground()).getColor());
        controller.pause();
        camera.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        controller.resume();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, csa.mScannerView.mCamera.getParameters().getFlashMode());
        csa.findViewById(R.id.tvFlashlightIcon).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, csa.mScannerView.mCamera.getParameters().getFlashMode());
    }

    @Test
    public void aClosedCameraScreenNoLongerFollowsTheHeadcount() throws Exception {
        MainActivity main = AppStartTest.launch();
        ActivityController<CameraScannerActivity> first = openCamera(main);
        first.get().findViewById(R.id.buttonUp).performClick();
        first.pause().stop().destroy();
        assertEquals("1", text(first.get(), R.id.textHeadCount));

        // the next session's count goes to the database; the closed screen hears nothing of it
        CameraScannerActivity csa = openCamera(main).get();
        csa.findViewById(R.id.buttonUp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", text(csa, R.id.textHeadCount));
        assertEquals("1", text(first.get(), R.id.textHeadCount));
    }

    @Test
    public void subscribedAccountAlertsForBanGroupRepeatAndAsksTheQuestions() throws Exception {
        String last = "ROE" + letters();
        subscribedAccount(last);
        BCS_App.saveMultiScanMinutes(60);
        CameraScannerActivity csa = openCamera(launchWithAddOns()).get();

        // on the ban list: red, labelled, the ban alert; the questionnaire follows every scan
        scan(csa, licence("BEN", last, LocalDate.of(1980, 3, 4), LocalDate.now().plusYears(2)));
        assertEquals(last + ", BEN (Banned)", text(csa, R.id.mininame));
        assertEquals(Color.RED, background(csa));
        assertEquals(0, BCS_App.getIntPreferences("current_headcount"));
        assertNotNull(shownDialog("Banned Patron Alert"));
        closeQuestionnaire(csa);

        // a member of a group with notify on: the group alert, whose "add photo" takes a photo with the camera app
        scan(csa, licence("GIL", last, LocalDate.of(1985, 7, 8), LocalDate.now().plusYears(2)));
        GroupsMemberDlg groups = csa.groupsDlg;
        assertNotNull(groups);
        groups.photo.performClick();
        ShadowActivity.IntentForResult capture = startedForResult(csa, GroupsMemberDlg.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        try (OutputStream out = new FileOutputStream(groups.imageFilePath)) {         // the camera app writes EXTRA_OUTPUT
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(csa).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        Bitmap shown = ((BitmapDrawable) groups.photo.getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(40, shown.getHeight());
        assertTrue(CustomListManager.getInstance().getGroupMembership(csa.scanRecord).hasPhoto());
        closeQuestionnaire(csa);

        // the same licence again within the multi-scan window
        scan(csa, licence("GIL", last, LocalDate.of(1985, 7, 8), LocalDate.now().plusYears(2)));
        assertNotNull(shownDialog("Local Multi-Scan Alert"));
        assertEquals(Color.GREEN, background(csa));
        closeQuestionnaire(csa);
    }

    @Test
    @Config(shadows = JpegYuvImage.class)
    public void snapshotTakesTheNextFrameAsThePhotoOfTheScan() throws Exception {
        subscribedAccount("POE" + letters());
        CameraScannerActivity csa = openCamera(launchWithAddOns()).get();
        ScanRecord2 rec = scan(csa, licence("PAT", "POE" + letters(), LocalDate.of(1975, 2, 3), LocalDate.now().plusYears(2)));
        closeQuestionnaire(csa);
        assertEquals(View.VISIBLE, csa.findViewById(R.id.tvPhoto).getVisibility());

        csa.findViewById(R.id.tvPhoto).performClick();
        Camera camera = csa.mScannerView.mCamera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertTrue(deliverFrame(camera, frame("no licence here", size.width, size.height)));
        ShadowActivity.IntentForResult show = startedForResult(csa, 10023);
        assertEquals(DisplayPhotoActivity.class.getName(), show.intent.getComponent().getClassName());

        DisplayPhotoActivity photo = Robolectric.buildActivity(DisplayPhotoActivity.class, show.intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.imagePicture)).getDrawable()).getBitmap();
        assertEquals(size.height, shown.getWidth());      // turned a quarter to portrait
        assertEquals(size.width, shown.getHeight());
        photo.findViewById(R.id.btnSave).performClick();
        assertTrue(photo.isFinishing());
        shadowOf(csa).receiveResult(show.intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        assertEquals(1, new DBHelper(csa).getPicturesForScan((int) rec.getScanId()).size());
    }

    /**
     * Stand-in for the device's JPEG encoder of camera frames (android.graphics.YuvImage), which Robolectric's native
     * graphics leave out: NV21 to RGB (BT.601), then the Bitmap's own JPEG compression.
     */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject
        YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int w = real.getWidth();
            byte[] d = real.getYuvData();
            int[] argb = new int[rect.width() * rect.height()];
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    int px = rect.left + x, py = rect.top + y, uv = w * real.getHeight() + (py / 2) * w + (px & ~1);
                    float l = d[py * w + px] & 0xff, v = (d[uv] & 0xff) - 128, u = (d[uv + 1] & 0xff) - 128;
                    argb[y * rect.width() + x] = Color.rgb(clamp(l + 1.402f * v), clamp(l - 0.344f * u - 0.714f * v), clamp(l + 1.772f * u));
                }
            }
            return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(float c) {
            return Math.max(0, Math.min(255, Math.round(c)));
        }
    }

    // ---- the account, the scanner tab and the camera screen

    /**
     * A registered scanner of a subscribed account with the photos and questions add-ons, as registration and the
     * billing backend leave it: the preferences registration writes and the account's nodes in the stand-in
     * database. On its ban list: BEN <last>; in the group "Regulars" (notify on): GIL <last>.
     */
    static void subscribedAccount(String last) throws Exception {
        String email = "b4-" + UUID.randomUUID() + "@example.com";
        String uid = Firebase.stringToMD5(email);
        String sid = UUID.randomUUID().toString().toUpperCase();
        String vid = "venue-" + UUID.randomUUID();
        BCS_App.savePreferences("registration_email", email);
        BCS_App.savePreferences("user_id", uid);
        BCS_App.savePreferences("scanner_id", sid);
        BCS_App.savePreferences("venue_id", vid);
        BCS_App.savePreferences("venueName", "B4 Venue");
        BCS_App.savePreferences("registration_completed", true);
        BCS_App.savePreferences("beep_upon_scan", true);
        db("bcs_config/scanners/" + sid, "{\"user_id\":\"" + uid + "\",\"user_linked\":true}");
        db("bcs_config/users/" + uid, "{\"tos_accepted_version\":1,\"scanners\":{\"" + sid + "\":\"on\"},"
                + "\"venues\":{\"" + vid + "\":{\"venue_name\":\"B4 Venue\"}},"
                + "\"stripe\":{\"subscriptions\":{\"data\":{"
                + "\"sub1\":{\"plan\":{\"product\":\"prod_C6H9kL0aR4T09h\"},\"status\":\"active\"},"
                + "\"sub2\":{\"plan\":{\"product\":\"prod_IDL8XbwubM5COk\"},\"status\":\"active\"},"
                + "\"sub3\":{\"plan\":{\"product\":\"prod_IDLC6Helvkjs1Q\"},\"status\":\"active\"}}}},"
                + "\"lists\":{\"r4dfetbher\":{\"Regulars\":{\"notify\":true}},"
                + "\"m1\":{\"first\":\"GIL\",\"last\":\"" + last + "\",\"dob\":\"07-08-1985\",\"gender\":\"Male\","
                + "\"memberof\":{\"Regulars\":{\"dateadded\":1700000000000,\"notes\":\"\"}}}}}");
        db("bcs_config/ban-vip-lists/" + uid + "/ban-vip-list/b1", "{\"banvip\":\"ban\",\"added\":\"2025-01-02\","
                + "\"added_time\":\"10:00:00\",\"first_name\":\"BEN\",\"last_name\":\"" + last + "\","
                + "\"dob\":\"03-04-1980\",\"gender\":\"Male\",\"notes\":\"\"}");
        // the lists follow the signed-in user, as registration sets them (RegisterEmailActivity)
        BanVipListManager.updateUserId(uid);
        CustomListManager.updateUserId(uid);
    }

    /** Starts the app and waits until the subscription and its add-ons are known and the questionnaire is loaded. */
    static MainActivity launchWithAddOns() throws Exception {
        MainActivity main = AppStartTest.launch();
        // what the app's start fetches for a scanner that already has a venue
        ((BCS_App) RuntimeEnvironment.getApplication()).getQuestionaire();
        StandIns.waitFor(() -> ScannerFragment.getRegistrationState() == ScannerFragment.RegistrationState.SUBSCRIBED
                && BCS_App.allowPhotos() && BCS_App.getQuestions().size() > 0
                && BCS_App.getIntPreferences("accepted_tos_version") == BCS_App.getIntPreferences("tos_version"), 20);
        return main;
    }

    /** From the scanner tab's camera button (permission granted) to the camera screen with its preview running. */
    static ActivityController<CameraScannerActivity> openCamera(MainActivity main) throws Exception {
        StandIns.waitFor(() -> BCS_App.getLongPreferences("lastonline") > 0
                && main.findViewById(R.id.scan_with_camera_tv).isEnabled(), 20);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.scan_with_camera_tv).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraScannerActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<CameraScannerActivity> controller = Robolectric.buildActivity(CameraScannerActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        CameraScannerActivity csa = controller.get();
        CameraPreview preview = csa.mScannerView.mPreview;
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());    // the window system makes the preview's surface
        }
        assertTrue(shadowOf(csa.mScannerView.mCamera).isPreviewing());
        assertNotNull(csa.mScannerView.getFramingRect());
        return controller;
    }

    // ---- frames

    /** Shows the licence to the camera until the screen has a new record, and returns it. */
    static ScanRecord2 scan(CameraScannerActivity csa, String licence) throws Exception {
        ScanRecord2 before = csa.scanRecord;
        if (before != null) {
            // the screen takes one record every 3 seconds
            Thread.sleep(Math.max(0, 3100 - (System.currentTimeMillis() - before.getScanDate())));
        }
        Camera camera = csa.mScannerView.mCamera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = frame(licence, size.width, size.height);
        StandIns.waitFor(() -> {
            deliverFrame(camera, frame);
            return csa.scanRecord != before;
        }, 20);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, csa.scanRecord);
        return csa.scanRecord;
    }

    /** One frame through the one-shot preview callback, if one is armed; the callback is used up as on a device. */
    static boolean deliverFrame(Camera camera, byte[] frame) {
        ShadowCamera shadow = shadowOf(camera);
        Camera.PreviewCallback callback = ReflectionHelpers.getField(shadow, "previewCallback");
        if (callback == null) {
            return false;
        }
        ReflectionHelpers.setField(shadow, "previewCallback", null);
        callback.onPreviewFrame(frame, camera);
        return true;
    }

    /** An NV21 frame (the camera's preview format): a grey scene with the PDF417 code of the text in its middle. */
    static byte[] frame(String text, int width, int height) throws Exception {
        BitMatrix code = new PDF417Writer().encode(text, BarcodeFormat.PDF_417, width * 2 / 3, height / 3,
                Map.of(EncodeHintType.MARGIN, 2));
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 200);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * width + left + x] = 20;
                }
            }
        }
        return frame;
    }

    /** An AAMVA driver licence of California (one DL subfile, at the offset its designator names). */
    static String licence(String first, String last, LocalDate dob, LocalDate expires) {
        String body = "DLDAQD" + Math.abs((first + last + dob).hashCode()) + "\nDCS" + last + "\nDAC" + first + "\nDADNONE\nDBB"
                + dob.format(MDY) + "\nDBA" + expires.format(MDY) + "\nDBD" + expires.minusYears(5).format(MDY)
                + "\nDBC1\nDAYBRO\nDAU070 IN\nDAG1 MAIN ST\nDAISPRINGFIELD\nDAJCA\nDAK902100000\r";
        String header = "@\n\u001e\rANSI 636014080101";
        return header + "DL" + String.format("%04d%04d", header.length() + 10, body.length()) + body;
    }

    // ---- small helpers

    /** The questionnaire that follows a scan shows the first question; Cancel lets the camera scan again. */
    static void closeQuestionnaire(CameraScannerActivity csa) {
        AlertDialog questions = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && texts(d).contains(BCS_App.getQuestions().get(0).getText())) {
                questions = (AlertDialog) d;
            }
        }
        assertNotNull("the questionnaire is shown", questions);
        questions.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(questions.isShowing());
    }

    static List<String> texts(Dialog d) {
        List<String> texts = new ArrayList<>();
        AppStartTest.collectTexts(d.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The activity the screen started for a result under the request code (plain starts are passed over). */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, int requestCode) throws Exception {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        StandIns.waitFor(() -> {
            for (ShadowActivity.IntentForResult next; found[0] == null && (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                found[0] = next.requestCode == requestCode ? next : null;
            }
            return found[0] != null;
        }, 10);
        return found[0];
    }

    static Dialog shownDialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && title.contentEquals(String.valueOf(shadowOf(d).getTitle()))) {
                return d;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int background(CameraScannerActivity csa) {
        return ((ColorDrawable) csa.findViewById(R.id.miniDetailsLayout).getBackground()).getColor();
    }

    static String letters() {
        StringBuilder s = new StringBuilder();
        for (char c : UUID.randomUUID().toString().replaceAll("[^0-9]", "").substring(0, 6).toCharArray()) {
            s.append((char) ('A' + c - '0'));
        }
        return s.toString();
    }

    /** Writes a node of the stand-in database, as the account's other devices and the backend do. */
    static void db(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9000/" + path + ".json").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
