/*
 * Checks mobile driving licence reading: a HolderWallet from the identity library offers an
 * "mdoc:" QR text or answers NFC APDUs, and the app must reach a scan record with the licence's
 * name, birth date, height and portrait. QR tests send the text as the handheld scanner's
 * broadcast to the main screen and follow the mobileDLDialog until the detail fragment appears,
 * while the NFC test routes IsoDep.transceive to the wallet through a shadow. Other tests step the
 * main looper by hand to cancel a transfer midway and to run out the wait for a wallet that never
 * answers. Each test clears DecodingEngine's singleton first, and every wallet is closed by
 * try-with-resources.
 */
package com.calveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.tech.IsoDep;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.identity.UnitTests;
import com.android.identity.Util;
import com.android.identity.wallet.HolderWallet;
import com.calveno.decoding.DecodingEngine;
import com.calveno.mobiledl.ui.mobileDLDialog;
import com.calveno.model.ScanRecord2;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A holder's wallet QR ("mdoc:") read by a hardware scanner on the main screen, or the wallet held to the camera
 * screen as an NFC tag, is answered over ISO 18013-5;
 * The identity library's self-checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MobileDlJobsTest {
    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** A fresh process: the decoding engine keeps the context of the first activity that used it. */
    @Before
    public void freshProcess() {
        // The instance field is cleared by reflection, so the engine is built again with this
        // test's activity.
        ReflectionHelpers.setStaticField(DecodingEngine.class, "instance", null);
    }

    /** The main screen on a Sonim handheld, whose scanner broadcasts what it reads. */
    static MainActivity mainOnScannerHandheld() throws Exception {
        // Earlier tests' app state is cleared and the manufacturer set before launch, so the app
        // starts as on the scanner handheld.
        RegistrationJobsTest.freshProcessState();
        ShadowBuild.setManufacturer("Sonimtech");
        MainActivity main = AppStartTest.launch();
        // The scanner path is allowed only after launch, so the test waits for it before scanning.
        StandIns.waitFor(() -> BCS_App.isTC21Allowed(), 10);
        return main;
    }

    static void scan(MainActivity main, String text) {
        // The same intent action and data extra the handheld's scanner sends, carrying the read
        // text.
        main.sendBroadcast(new Intent("com.sonim.barcode_read").putExtra("data", text));
    }

    static Map<String, Object> licence(String docNumber) {
        // A 120 by 160 grey JPEG serves as the portrait; the first test later expects grey away
        // from the corner mark.
        Bitmap face = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("family_name", "Mobile");
        e.put("given_name", "Erika");
        // 1990-05-14 is expected back as 05-14-1990, both on the detail screen and in the record.
        e.put("birth_date", LocalDate.of(1990, 5, 14));
        // An expiry three years ahead keeps the licence unexpired on any run.
        e.put("expiry_date", LocalDate.now().plusYears(3));
        e.put("issuing_authority", "UT");
        e.put("document_number", docNumber);
        e.put("portrait", jpeg.toByteArray());
        e.put("sex", 2);
        e.put("height", 168); // ISO 18013-5: uint, centimetres
        e.put("eye_colour", "green");
        return e;
    }

    static TextView message(Dialog d) {
        return d.findViewById(R.id.text_dob);
    }

    @Test
    public void walletQrGivesAVerifiedRecord() throws Exception {
        MainActivity main = mainOnScannerHandheld();
        // A random document number makes each run's licence new.
        try (HolderWallet wallet = new HolderWallet(licence("M" + UUID.randomUUID().toString().substring(0, 8)))) {
            scan(main, wallet.getQrText());
            // The QR starts the transfer; the test waits, with a limit of 30, until the detail
            // fragment replaces the main content.
            StandIns.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_fragment)
                    instanceof ZebraScanDetailFragment, 30);
            ZebraScanDetailFragment detail = (ZebraScanDetailFragment) main.getSupportFragmentManager()
                    .findFragmentById(R.id.content_fragment);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(((TextView) detail.getView().findViewById(R.id.name_tv)).getText().toString().startsWith("Mobile, Erika"));
            assertEquals("05-14-1990", ((TextView) detail.getView().findViewById(R.id.dob_tv)).getText().toString());
            assertEquals("168", ((TextView) detail.getView().findViewById(R.id.tvHeightDetail)).getText().toString());
            RecyclerView pictures = detail.getView().findViewById(R.id.pictureList);
            Bitmap portrait = ((ScanPhotoListAdapter) pictures.getAdapter()).getItem(0);
            assertEquals(120, portrait.getWidth());
            // the verified mark (green) in the top right corner, the portrait (grey) elsewhere
            int mark = portrait.getPixel(120 - 5 - 12, 5 + 12);
            assertTrue(Integer.toHexString(mark), Color.green(mark) > 150 && Color.red(mark) < 120);
            // A lower-left pixel stays grey, red and green within 8 of each other, so the portrait
            // is kept outside the mark.
            assertEquals(Color.red(portrait.getPixel(20, 100)), Color.green(portrait.getPixel(20, 100)), 8);
            // The progress dialog has closed by the time the detail shows.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // The app ends the wallet session itself once the record is read.
            StandIns.waitFor(wallet::wasTerminatedByReader, 10);
        }
    }

    /** The tag's IsoDep: the wallet held to the phone answers each APDU. */
    @Implements(IsoDep.class)
    public static class WalletIsoDep extends ShadowIsoDep {
        /**
         * Set by the test before the tag arrives and read by transceive, which may run on another
         * thread; volatile makes the write visible there.
         */
        static volatile HolderWallet wallet;

        @Implementation
        protected byte[] transceive(byte[] apdu) {
            // Each command APDU goes to the wallet, and its response bytes come back as the tag's
            // reply.
            return wallet.transceive(apdu);
        }
    }

    @Test
    @Config(shadows = WalletIsoDep.class)
    public void walletHeldToTheCameraScreenByNfcGivesTheRecord() throws Exception {
        RegistrationJobsTest.freshProcessState();
        new PassportJobsTest().freshProcess();     // NFC switched on
        CameraScannerActivity csa = CameraScanningJobsTest.openCamera(AppStartTest.launch()).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));    // NFC reader mode comes on after 1 s
        try (HolderWallet wallet = new HolderWallet(licence("N" + UUID.randomUUID().toString().substring(0, 8)))) {
            WalletIsoDep.wallet = wallet;
            PassportJobsTest.tagArrives();
            Intent detail = PassportJobsTest.startedActivity(csa);
            assertEquals(ScanRecordDetailActivity.class.getName(), detail.getComponent().getClassName());
            // The detail intent carries a key; popObject takes the stored record out under it.
            ScanRecord2 record = (ScanRecord2) BCS_App.popObject(detail.getStringExtra("SCANRECORD"));
            assertEquals("Mobile", record.getLast());
            assertEquals("05-14-1990", record.getDOBString());
            // Marked MOBILE, not CAMERA, though it came through the camera screen.
            assertEquals(ScanRecord2.ScanSource.MOBILE, record.getScanSource());
            StandIns.waitFor(wallet::wasTerminatedByReader, 10);
        }
    }

    @Test
    public void cancelStopsTheReadingAndNoAnswerEndsIt() throws Exception {
        MainActivity main = mainOnScannerHandheld();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<Socket> queue = new ArrayList<>();
        try (HolderWallet wallet = new HolderWallet(licence("C" + UUID.randomUUID().toString().substring(0, 8)))) {
            scan(main, wallet.getQrText());
            // step the main thread until the wallet is connected, then Cancel before its answer is handled
            long end = System.currentTimeMillis() + 20000;
            // Runs one task at a time so Cancel lands after the connection but before the wallet's
            // answer is handled; idle() would run straight through.
            while (ShadowDialog.getLatestDialog() == null
                    || !"Remote device connected...".equals(message(ShadowDialog.getLatestDialog()).getText().toString())) {
                assertTrue("not connected", System.currentTimeMillis() < end);
                if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.btn_Cancel).performClick();
            // The first Cancel only asks to stop and shows "Cancelling request..."; the second
            // closes the dialog.
            assertEquals("Cancelling request...", message(dialog).getText().toString());
            dialog.findViewById(R.id.btn_Cancel).performClick();
            assertFalse(dialog.isShowing());
            // About two seconds of idling gives a late answer the chance to arrive; the detail
            // screen must still not open.
            for (int i = 0; i < 100; i++) { // the wallet's answer (a moment away) is not taken
                looper.idle();
                Thread.sleep(20);
            }
            assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof ZebraScanDetailFragment);

            // the wallet busy (its one session over, it accepts no more) and its connection queue full: no answer
            byte[] engagement = Base64.getUrlDecoder().decode(wallet.getQrText().substring(5));
            int port = (int) Util.cborLong(Util.cborMapGet(Util.cborArray(Util.cborArray(
                    Util.cborMapGet(Util.cborDecode(engagement), 2)).get(0)).get(2), 1));
            // Opens connections until one times out after 300 ms, the sign the queue is full;
            // reaching ten sockets fails the test, and finally closes them all.
            while (true) {
                assertTrue("connection queue never full", queue.size() < 10);
                Socket s = new Socket();
                queue.add(s);
                try {
                    s.connect(new InetSocketAddress("127.0.0.1", port), 300);
                } catch (SocketTimeoutException full) {
                    break;
                }
            }
            // The same QR again: the engagement is read, but no connection is answered.
            scan(main, wallet.getQrText());
            StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != dialog
                    && "Device engagement received...".equals(message(ShadowDialog.getLatestDialog()).getText().toString()), 10);
            Dialog waiting = ShadowDialog.getLatestDialog();
            // Still shown at 59 seconds and gone at 61, so the reading gives up between the two.
            looper.idleFor(Duration.ofSeconds(59));
            assertTrue(waiting.isShowing());
            looper.idleFor(Duration.ofSeconds(2));
            assertFalse(waiting.isShowing());
        } finally {
            for (Socket s : queue) s.close();
        }
    }

    @Test
    public void aTransferEndedBeforeTheWalletConnectsEndsOnce() {
        List<String> calls = new ArrayList<>();
        mobileDLDialog dlg = new mobileDLDialog();
        dlg.showDialog(Robolectric.buildActivity(Activity.class).setup().get(), new mobileDLDialog.mobileDLResult() {
            public void onMobileDlResult(ScanRecord2 idRecord) {
                calls.add("result " + idRecord);
            }

            public void onMobileDlCompleted() {
                calls.add("completed");
            }
        });
        // the wallet's engagement is read, then Cancel (twice) before it connects
        dlg.onDeviceEngagementReceived(new ArrayList<>());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_Cancel).performClick();
        dialog.findViewById(R.id.btn_Cancel).performClick();
        assertFalse(dialog.isShowing());
        // Past the wait's end, "completed" must be reported once and no result at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(List.of("completed"), calls);
    }

    @Test
    public void identitySelfChecksPass() {
        assertTrue(UnitTests.test_computeHkdf());
        assertTrue(UnitTests.test_SessionEncryptionReader());
        UnitTests.test_adddocument();
        StringBuilder plain = new StringBuilder();
        // The expected plaintext: 1007 bytes counting 00 to FF and wrapping round, written in
        // upper-case hex.
        for (int n = 0; n < 1007; n++) plain.append(String.format("%02X", n & 0xff));
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TEST")) logged.add(item.msg);
        assertTrue(logged.contains("Decrypted " + plain));
        assertFalse(logged.contains("Encryped/decrypted message mismatch"));
        assertTrue(logged.contains("Document Test authenticated true"));
    }
}
