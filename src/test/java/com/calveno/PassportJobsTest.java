package com.calveno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.calveno.decoding.DecodingEngine;
import com.calveno.model.ScanRecord2;
import com.calveno.server.DBHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.PassportChip;

/**
 * After a TD3 passport's MRZ is read on the camera screen, "Scan ePassport" and the next NFC tag read the chip
 * (BAC, DG1, DG2 portrait, DG5, DG15 and Active Authentication with its key) into the record. The NFC adapter and tag are Robolectric's; the tag's IsoDep
 * hands each APDU to the chip stand-in (stubs/java/standin/PassportChip).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PassportJobsTest.ChipIsoDep.class)
public class PassportJobsTest {
    static final String TD3 = "P<USAPETERS<<ANNA<MARIE<<<<<<<<<<<<<<<<<<<<<\nC47X2198<8USA8503150F4509213<<<<<<<<<<<<<<<6"; // a number shorter than nine

    static volatile PassportChip chip;
    /** When set, the chip answers only after it opens: the user acts while the reader waits on the card. */
    static volatile CountDownLatch hold;

    /** The tag's IsoDep: each APDU goes to the chip in front of the reader. */
    @Implements(IsoDep.class)
    public static class ChipIsoDep extends ShadowIsoDep {
        @Implementation
        protected byte[] transceive(byte[] apdu) throws IOException {
            try {
                if (hold != null && !hold.await(10, TimeUnit.SECONDS)) {
                    throw new IOException("held too long");
                }
                return chip.transceive(apdu);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** A fresh process with NFC switched on. */
    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(DecodingEngine.class, "instance", null);
        ReflectionHelpers.setStaticField(ScannerFragment.class, "registrationState", ScannerFragment.RegistrationState.PREVIEW);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        hold = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @Test
    public void chipReadAfterPassportScanVerifiesTheRecordAndShowsIt() throws Exception {
        byte[] portrait = jpeg();
        chip = new PassportChip(TD3, portrait, FaceImageInfo.EyeColor.BROWN, FaceImageInfo.HAIR_COLOR_BROWN,
                aaKeys().generateKeyPair());
        // the printed MRZ fails a check digit (not valid); the chip's data fits it all the same
        CameraScannerActivity csa = passportScanned(AppStartTest.launch(), TD3.replace("8503150F", "8503151F"));
        ScanRecord2 rec = csa.scanRecord;
        assertEquals(ScanRecord2.ScanResult.FAKE, rec.getScanResult());
        NfcPassportDlg dlg = csa.nfcPassportDlg;
        List<String> messages = messages(dlg);

        tagArrives();
        Intent detail = startedActivity(csa);
        assertEquals(ScanRecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertSame(rec, BCS_App.popObject(detail.getStringExtra("SCANRECORD")));
        assertFalse(dlg.dialog.isShowing());
        assertNull(csa.nfcPassportDlg);
        assertTrue(messages.toString(), messages.indexOf("Attempting BAC Authentication...") < messages.indexOf("Loading portrait..."));
        assertTrue(messages.toString(), messages.contains("Loading portrait...100% complete"));
        assertEquals("Completed", messages.get(messages.size() - 1));

        // the record: verified by the chip's Active Authentication with DG15's key, eye colour from DG2; the portraits of
        // DG2 and DG5 saved with the scan
        assertEquals(ScanRecord2.ScanResult.OK, rec.getScanResult());
        assertEquals("BRN", rec.getEyeColor());
        DBHelper db = new DBHelper(csa);
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT EyeColor, ScanResult, Warnings FROM ScanHistory WHERE Id = ?",
                new String[] {String.valueOf(rec.getScanId())})) {
            assertTrue(c.moveToFirst());
            assertEquals("BRN", c.getString(0));
            assertEquals(ScanRecord2.ScanResult.OK.ordinal(), c.getInt(1));
            assertEquals(0, c.getInt(2));
        }
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT Picture FROM Picture WHERE ScanId = ?",
                new String[] {String.valueOf(rec.getScanId())})) {
            assertEquals(2, c.getCount());
            while (c.moveToNext()) {
                assertArrayEquals(portrait, c.getBlob(0));
            }
        }
    }

    @Test
    public void chipThatCannotSignForItsDG15KeyIsNotVerified() throws Exception {
        // DG15 holds one key, the chip signs with another: a copy of a passport's files on another chip
        KeyPairGenerator rsa = aaKeys();
        chip = new PassportChip(TD3, jpeg(), FaceImageInfo.EyeColor.BROWN, FaceImageInfo.HAIR_COLOR_BROWN,
                new KeyPair(rsa.generateKeyPair().getPublic(), rsa.generateKeyPair().getPrivate()));
        CameraScannerActivity csa = passportScanned(AppStartTest.launch(), TD3);
        ScanRecord2 rec = csa.scanRecord;
        tagArrives();
        assertSame(rec, BCS_App.popObject(startedActivity(csa).getStringExtra("SCANRECORD")));
        assertEquals("BRN", rec.getEyeColor());
        assertEquals(ScanRecord2.ScanResult.FAKE, rec.getScanResult());
    }

    @Test
    public void cardErrorsAndCancelEndTheReadInTheDialog() throws Exception {
        // a chip whose MRZ is not the one scanned: BAC is refused
        chip = new PassportChip(TD3.replace("C47X2198<8", "C47X2197<5"), jpeg(),
                FaceImageInfo.EyeColor.BLUE, FaceImageInfo.HAIR_COLOR_BLACK, null);
        CameraScannerActivity csa = passportScanned(AppStartTest.launch(), TD3);
        String eye = csa.scanRecord.getEyeColor();
        NfcPassportDlg dlg = csa.nfcPassportDlg;
        Button button = dlg.dialog.findViewById(R.id.btn_Cancel);
        tagArrives();
        StandIns.waitFor(() -> dlg.tvMessage.getText().toString().startsWith("Error: "), 20);
        assertEquals("Close", button.getText().toString());
        assertTrue(dlg.dialog.isShowing());
        assertNull(shadowOf(csa).getNextStartedActivity());
        assertEquals(eye, csa.scanRecord.getEyeColor());
        button.performClick();
        assertFalse(dlg.dialog.isShowing());

        // the right chip, but Cancel pressed while the reader waits on it
        chip = new PassportChip(TD3, jpeg(), FaceImageInfo.EyeColor.BLUE, FaceImageInfo.HAIR_COLOR_BLACK, null);
        Thread.sleep(3100);     // the screen takes one record every 3 seconds
        csa = passportScanned(csa, TD3);
        NfcPassportDlg second = csa.nfcPassportDlg;
        hold = new CountDownLatch(1);
        tagArrives();
        second.dialog.findViewById(R.id.btn_Cancel).performClick();
        assertTrue(second.dialog.isShowing());
        hold.countDown();
        StandIns.waitFor(() -> second.tvMessage.getText().toString().equals("Error: User cancelled"), 20);
        assertNull(shadowOf(csa).getNextStartedActivity());
        assertEquals(eye, csa.scanRecord.getEyeColor());
    }

    // ---- the user's way there

    /** From the scanner tab to the camera screen; the passport's MRZ read there; "Scan ePassport" answered Yes. */
    static CameraScannerActivity passportScanned(MainActivity main, String mrz) throws Exception {
        StandIns.waitFor(() -> BCS_App.getLongPreferences("lastonline") > 0
                && main.findViewById(R.id.scan_with_camera_tv).isEnabled(), 20);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.scan_with_camera_tv).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraScannerActivity.class.getName(), next.getComponent().getClassName());
        CameraScannerActivity csa = Robolectric.buildActivity(CameraScannerActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));    // NFC reader mode comes on after 1 s
        return passportScanned(csa, mrz);
    }

    static CameraScannerActivity passportScanned(CameraScannerActivity csa, String mrz) throws Exception {
        // the MRZ as the scanner view's text recognition hands it to the screen
        ResultPoint[] points = {new ResultPoint(640, 480), new ResultPoint(17, 0)};
        ScanRecord2 before = csa.scanRecord;
        csa.handleResult(new Result(mrz, mrz.getBytes(), points, BarcodeFormat.AZTEC));
        StandIns.waitFor(() -> csa.scanRecord != before && shown("Scan ePassport") != null, 20);
        assertEquals("USA Passport", csa.scanRecord.getIdType());
        ((AlertDialog) shown("Scan ePassport")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(csa.nfcPassportDlg);
        assertTrue(csa.nfcPassportDlg.dialog.isShowing());
        return csa;
    }

    /** The passport is held to the phone: an ISO-DEP tag reaches the screen in reader mode. */
    static void tagArrives() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        assertTrue(shadowOf(adapter).isInReaderMode());
        Tag tag = Tag.createMockTag(new byte[] {4, 1, 2, 3}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L);
        shadowOf(adapter).dispatchTagDiscovered(tag);
    }

    // ---- small helpers

    /** Every text the dialog shows, in order. */
    static List<String> messages(NfcPassportDlg dlg) {
        List<String> seen = new ArrayList<>();
        dlg.tvMessage.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                seen.add(s.toString());
            }
        });
        return seen;
    }

    static Intent startedActivity(CameraScannerActivity csa) throws Exception {
        Intent[] started = new Intent[1];
        StandIns.waitFor(() -> (started[0] = shadowOf(csa).getNextStartedActivity()) != null, 20);
        return started[0];
    }

    static Dialog shown(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && title.contentEquals(String.valueOf(shadowOf(d).getTitle()))) {
                return d;
            }
        }
        return null;
    }

    /** RSA keys of 1024 bits, as ePassports carry for Active Authentication. */
    static KeyPairGenerator aaKeys() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        return rsa;
    }

    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(24, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
