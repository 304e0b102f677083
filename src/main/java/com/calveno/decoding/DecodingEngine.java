/*
 * Turns raw scanner input into a scan result for a caller-supplied DecodeResult handler. doDecode
 * throttles input and hands it to JSParser, which calls back onBarcodeResult on success or
 * onBarcodeError on failure. onBarcodeResult runs on the UI thread: it bumps counters, tags the
 * record with ban/VIP, group and multiscan data, saves it locally and, if configured, uploads it
 * and requests address verification. The engine is a singleton whose static context and dbHelper
 * are set only by getInstance, so getInstance must run before any other method.
 */
package com.calveno.decoding;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Log;

import com.calveno.BCS_App;
import com.calveno.R;
import com.calveno.model.BanVipListManager;
import com.calveno.model.BanVipRecord;
import com.calveno.model.CustomListManager;
import com.calveno.model.CustomListRecord;
import com.calveno.model.ScanRecord2;
import com.calveno.parser.JSParser;
import com.calveno.server.AddressVerificationListener;
import com.calveno.server.BarcodeResultListener;
import com.calveno.server.DBHelper;
import com.calveno.server.DecodeResult;
import com.calveno.server.Firebase;
import com.calveno.server.ScanUpload2;
import com.calveno.server.ScanUploadListener;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Every report to the handler is either GOOD with the enriched record or ERROR with a null record.
 */
public class DecodingEngine implements BarcodeResultListener {

    static Context context;
    /**
     * Player for the error buzz, kept so the previous one can be stopped and released before a new
     * one starts.
     */
    MediaPlayer mp;

    static DBHelper dbHelper;

    static DecodingEngine instance;
    /**
     * Last record accepted by onBarcodeResult.
     */
    ScanRecord2 lastScanRecord = null;
    /**
     * Source of the most recent accepted scan, set in doDecode and stamped onto the record in
     * onBarcodeResult.
     */
    ScanRecord2.ScanSource lastScanSource = ScanRecord2.ScanSource.CAMERA;
    /**
     * Starting 3000 ms in the past means the first scan's gap is about 3000 ms, which passes the
     * 2000 ms throttle in doDecode.
     */
    long lastbarcodetime = new Date().getTime() - (3 * 1000);  // set to 3 seconds earlier (arbitary) so we don't false alarm

    public DecodingEngine() {
    }

    /**
     * Enumerations to describe result of decoding/scanning.
     */
    public enum SCAN_RESULT {
        DUPLICATE, FAKE, VIP, BANNED, MULTISCAN,
        GOOD,
        ERROR
    };

    /**
     * The posted runnable uses the static context set by getInstance, not the context parameter,
     * so the cast needs that stored value to be an Activity.
     */
    public void onBarcodeResult(String cleanedUp, Context context, ScanRecord2 scanRecord2, DecodeResult resultHandler) {
            ((Activity) DecodingEngine.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // all allowed scans are successful. Return the successful status back to the decoding engine

                    BCS_App.IncrementTotalScanCount();
                    BCS_App.IncrementDailyScanCount();

                    Firebase.updateCounts(BCS_App.getScannerId());

                    BCS_App.CAME_FROM_CAMERA = true;
                    lastScanRecord = scanRecord2;

                    BanVipRecord.BAN_VIP banOrVip = maybeBanVip(scanRecord2);
                    scanRecord2.setBanVip(banOrVip);

                    scanRecord2.setScanSource(lastScanSource);

                    CustomListRecord groupRecord = CustomListManager.getInstance().getGroupMembership(scanRecord2);
                    if (groupRecord != null) {
                        scanRecord2.setGroups(groupRecord.getGroups());
                    }
                    // Multiscan is checked against the local database when the mode is LOCAL, and
                    // also when it is NETWORK but backend access is off, so network mode falls
                    // back to a local lookup; recordSeenIn returns null when no earlier match is
                    // found.
                    BCS_App.MultiScanType multiScanAction = BCS_App.getMultiscanAction();
                    int multiScanMinutes = BCS_App.getMultiScanMinutes();
                    if (multiScanAction == BCS_App.MultiScanType.LOCAL || (!(BCS_App.getBackendAccess()) && multiScanAction == BCS_App.MultiScanType.NETWORK)) {
                        Date seenInLast = dbHelper.recordSeenIn(scanRecord2, multiScanMinutes);
                        if (seenInLast != null) {
                            scanRecord2.setMultiScan(seenInLast);
                        }
                    }
                    // save to db

                    long id = 0;
                    // Cloud saving also forces a local save, so the id passed to the uploader
                    // below always comes from saveScanRecord; id stays 0 only when nothing is
                    // uploaded.
                    if (BCS_App.getBoolPreferences("SAVE_SCAN") || BCS_App.getBoolPreferences("SAVE_SCAN_CLOUD")) {
                        id = dbHelper.saveScanRecord(scanRecord2);
                    }
                    // save to server
                    if (BCS_App.getBoolPreferences("SAVE_SCAN_CLOUD")) {
                        // The window is put on the record only for NETWORK mode, which leaves the
                        // multiscan check to the server.
                        if (multiScanAction == BCS_App.MultiScanType.NETWORK) {
                            scanRecord2.setMultiScanMinutes(multiScanMinutes);
                        }
                        if (BCS_App.getBackendAccess()) {
                            // send just this new scan record
                            String json = "[" + scanRecord2.toJson(true) + "]";
                            ScanUpload2 uploader = ScanUpload2.getInstance();
                            if (uploader != null) {
                                final long scanId = id;
                                uploader.UploadScan(json, scanId, new ScanUploadListener() {

                                    @Override
                                    public void onSuccess(int statusCode, Object userData) {
                                        // Only a Long userData is taken as the local row id to
                                        // mark as synced.
                                        if (userData != null && (userData instanceof Long)) {
                                            long scanId = (long) userData;
                                            dbHelper.updateSyncSpecificRecordStatus(scanId);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Object userData, Throwable t) {
                                        Log.e("ScanUpload", "Failed to send scans to server. " + t);
                                    }
                                });
                                // verify address and name
                                if (BCS_App.allowAddressVerification()) {
                                    uploader.VerifyAddress(scanRecord2, new AddressVerificationListener() {
                                        @Override
                                        public void onVerified(Object userData) {
                                            scanRecord2.setAddressVerified(true);
                                            dbHelper.updateAddressVerification(scanRecord2);
                                        }

                                        @Override
                                        public void onVerificationUnknown(Object userData) {
                                            // nothing to do
                                        }

                                        @Override
                                        public void onVerificationFailed(Object userData, Throwable t) {
                                            scanRecord2.setAddressVerified(false);
                                            dbHelper.updateAddressVerification(scanRecord2);
                                        }
                                    });
                                }
                            }
                        }
                    }
                    // GOOD is reported on every path through this runnable; ban/VIP, group and
                    // multiscan outcomes travel on the record, not in the status.
                    resultHandler.OnDecodeResult(SCAN_RESULT.GOOD, scanRecord2);
                }
            });
        }

    /**
     * The buzz plays only when userData is null; ERROR is reported in either case.
     */
    public void onBarcodeError(String data, Object userData, Throwable t, DecodeResult resultHandler) {
        // Buzz!
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (userData == null) {
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        Log.e("Decoder", "onBarcodeError UI thread");
                    } else {
                        Log.e("Decoder", "onBarcodeError non-UI thread");
                    }
                    try {
                        // Stopping and releasing the old player before creating a new one keeps
                        // players from piling up on repeated errors.
                        if (mp != null) {
                            if (mp.isPlaying()) {
                                mp.stop();
                            }
                            mp.release();
                        }
                        mp = MediaPlayer.create(context, R.raw.badbarcode);
                        mp.start();
                        Log.e("Decoder", "buzz");
                    } catch (Exception ex) {
                        Log.e("Decoder", "Exception playing badbarcode sound.");
                    }
                }
                Log.e("Decoder", "calling on decoder result");
                resultHandler.OnDecodeResult(SCAN_RESULT.ERROR, null);
            }
        });
    }


    /**
     * Only the first activity passed in is stored; later calls return the existing instance and
     * ignore their argument.
     */
    public static DecodingEngine getInstance(Activity activity) {
        if (instance == null) {
            DecodingEngine.context = activity;
            instance = new DecodingEngine();
            dbHelper = new DBHelper(context);
        }
        return instance;
    }


    /**
     * Decode the barcode value from the scanner. Scans coming in less than two seconds after the
     * previous one are rejected. The SCAN_RESULT value is returned to the caller by calling
     * resultHandler.OnDecodeResult(status, record);
     *
     * @param rawStr raw barcode data
     */
    public void doDecode(String rawStr, ScanRecord2.ScanSource scanSource, final Context context, final DecodeResult resultHandler) {
        try {
            Gson gson = new Gson();
            Log.e("BARCODE", gson.toJson(rawStr));
            long currentbarcodetime = new Date().getTime();
            Long lastdate = lastScanRecord != null ? lastScanRecord.getScanDate() : null;
            // The throttle compares against the last accepted scan. For example, after an accepted
            // scan at 10000 ms, a scan at 11500 ms is rejected (gap 1500), and one at 12100 ms is
            // accepted because the rejected scan did not move lastbarcodetime.
            if ((currentbarcodetime - lastbarcodetime) < 2000) {
                Log.e("BARCODE", "doDecode too fast");
                resultHandler.OnDecodeResult(SCAN_RESULT.ERROR, null);
                return;
            }
            lastbarcodetime = currentbarcodetime;
            Log.e("SCAN", "Passed scan delay tests.");
            // Stored here because the parser reports back through this listener without the
            // source.
            lastScanSource = scanSource;

            // Parses the barcode raw data. It calls this listener back with the pass/fail result.
            JSParser.parseBarcode(rawStr, context, resultHandler, this);
        } catch (Exception e) {
            Log.e("Parser", "Error parsing barcode");
            // Any exception before or during parsing becomes an ERROR result rather than
            // propagating.
            resultHandler.OnDecodeResult(SCAN_RESULT.ERROR, null);
        }
    }

    /**
     * Expects MM-dd-yyyy; an unparsable string yields false. A date equal to today parses to
     * midnight, which is earlier than the current time, so it counts as expired.
     */
    private boolean isDateExpired(String scandate) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
        Date scanDate = null;

        try {
            scanDate = dateFormat.parse(scandate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (scanDate == null) {
            return false;
        }

        Date currentDate = Calendar.getInstance().getTime();

        System.out.println(dateFormat.format(scanDate));
        System.out.println(dateFormat.format(currentDate));

        if (scanDate.compareTo(currentDate) < 0)
            return true;
        return false;
    }

    private BanVipRecord.BAN_VIP maybeBanVip(ScanRecord2 scanRecord) {
        BanVipRecord.BAN_VIP banVip = BanVipRecord.BAN_VIP.NEITHER;
        // The result comes straight from BanVipListManager.
        return BanVipListManager.getInstance().isBanOrVip(scanRecord);
    }

    /**
     * Returns whole minutes from date1 to date2, truncated toward zero, so a 90 second gap gives 1
     * and a date2 earlier than date1 gives a negative value; a parse failure yields 0.
     */
    private long getMinutesDifference(String date1, String date2) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long diffMinutes = 0;
        try {
            Date d1 = format.parse(date1);
            Date d2 = format.parse(date2);

            //in milliseconds
            long diff = d2.getTime() - d1.getTime();
            long diffSeconds = diff / 1000;
            diffMinutes = diffSeconds / 60;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return diffMinutes;

    }
}
