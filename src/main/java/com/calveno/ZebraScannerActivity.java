/*
 * Receives scanner SDK callbacks and turns them into work on the thread that ran onCreate, posting
 * Messages whose arg1 selects the action: 1 for a new session with the id in arg2, 2 for a barcode
 * with its text in obj, and 3 for a disconnect. Barcodes are dropped while the detail fragment is
 * busy, while the activity is not resumed, or when the device is disabled or needs payment or
 * registration. Accepted barcodes are decoded and shown in one ZebraScanDetailFragment, created on
 * the first scan and reused after that.
 */
package com.calveno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.calveno.decoding.DecodingEngine;
import com.calveno.dynamicfeaturemodules.ZebraScannerInterface;
import com.calveno.model.ScanRecord2;
import com.calveno.server.ScanUpload2;

class ZebraScannerActivity extends FragmentActivity implements ZebraScannerInterface.ZebraScannerDelegate {
    static final String TAG = "ScannerActivity";

    Context context;
    /**
     * Current detail fragment. It is set on creation or by OnScanDetailFragmentStarting and
     * cleared by OnScanDetailFragmentEnding, so the next scan then creates a new one.
     */
    ZebraScanDetailFragment scanDetailFragment = null;

    /**
     * Created only when a scanner handler exists; the delegate callbacks post to it.
     */
    Handler  handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // Registers this activity as the delegate before subscribing for events and turning on
        // scanner detection.
        if (BCS_App.getZebraHandler() != null) {
            BCS_App.getZebraHandler().dcssdkSetDelegate(this);
            BCS_App.getZebraHandler().dcssdkSubsribeForEvents();
            BCS_App.getZebraHandler().dcssdkEnableAvailableScannersDetection(true);

            final Activity activity = this;

            // A Handler built with no Looper argument binds to the looper of the thread running
            // onCreate, so SDK callbacks from other threads are handled there.
            handler = new Handler() {
                @Override
                public void handleMessage(Message m) {
                    // The id must be stored before configureZebraScanner runs, because that method
                    // reads it back and returns early on -1.
                    if (m.arg1 == 1) {

                        // a scanner session has been established
                        BCS_App.setZebraScannerId(m.arg2);

                        // tear ourselves down since we are done
                        getFragmentManager().popBackStack();

                        // do initial stuff with new connection
                        configureZebraScanner();
                        return;
                    } else if (m.arg1 == 2) {
                        // we are scanning !

                        if (!active)
                            return;

                        // checkRegStatus may open another screen before refusing the scan.
                        if (!checkRegStatus())
                            return;

                        DecodingEngine decode = DecodingEngine.getInstance(activity);
                        // Duplicates reported by the decoder are dropped. The first accepted
                        // record creates the fragment and starts it in the tab bar; later records
                        // only replace its record.
                        decode.doDecode((String)m.obj, ScanRecord2.ScanSource.ZEBRA, context, (result, record) -> {

                            if (result == DecodingEngine.SCAN_RESULT.DUPLICATE)
                                return;

                            if (scanDetailFragment == null) {
                                scanDetailFragment = new ZebraScanDetailFragment();
                                scanDetailFragment.setTabBarLayoutParam(ZebraScanDetailFragment.tabBarLayout,
                                        "tabLinkedScannersFragment");
                                scanDetailFragment.setScanRecord(record, true);
                                ZebraScanDetailFragment.tabBarLayout.startFragment(scanDetailFragment, true);
                            } else {
                                scanDetailFragment.setScanRecord(record, true);
                            }
                        });
                    }
                    else if (m.arg1 == 3) {
                        // we are disconnected from the scanner
                        int processedScannerId = m.arg2;

                        // Clears the stored id to -1, the value configureZebraScanner treats as no
                        // scanner.
                        BCS_App.setZebraScannerId(-1);

                    }
                }
            };
        }
    }

    // checks that the device is enabled, registered and paid before scanning
    boolean checkRegStatus() {

        // The checks run in order. A disabled device shows an alert posted to the main looper, PAY
        // opens the checkout screen and REGISTER opens email registration, and each of these
        // returns false so the scan is discarded. Any other action lets the scan through.
        if (ScannerFragment.DeviceDisabled()) {

            final Activity activity = this;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BCS_App.alert(activity, "Device Disabled",  "This device is not currently enabled, select the Settings, Show Linked Scanners menu item to enable.", null);
                }
            });
            return false;
        }

        ScannerFragment.ScanButtonAction action = ScannerFragment.registerOrPayAction(this);
        if (action == ScannerFragment.ScanButtonAction.PAY) {
            Intent intent;
            intent = new Intent(this, StripeCheckoutActivity.class);
            startActivity(intent);
            return false;
        } else if (action == ScannerFragment.ScanButtonAction.REGISTER) {
            Intent intent = new Intent(this, RegisterEmailActivity.class);
            startActivity(intent);
            return false;
        }

        action = ScannerFragment.ScanButtonAction.SCAN;

        return true;
    }

    ///
    /// ZebraScannerInterface
    ///

    @Override
    public void dcssdkEventCommunicationSessionEstablished(String activeScannerName, int scannerId) {
        // Posts code 1 so the session setup runs on the handler's thread.
        Log.d(TAG, "Scammer Session Established");
        Message m = new Message();
        m.arg1 = 1;
        m.arg2 = scannerId;
        m.obj = activeScannerName;
        handler.sendMessage(m);
    }

    @Override
    public void dcssdkEventCommunicationSessionTerminated(int scannerId) {
        Log.d(TAG, "Scammer Session Terminated");
        // Session end clears the id directly rather than through the handler.
        BCS_App.setZebraScannerId(-1);
    }

    @Override
    public void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int fromScannerID) {

        if (scanDetailFragment != null) {
            // This check runs on the callback's thread before posting, so barcodes arriving while
            // the fragment is busy never reach the decoder.
            if (scanDetailFragment.isBusy())      // ignore scans while dialoging
                return;
        }

        // The bytes become text using the platform default charset.
        String barcode = new String(barcodeData);
        Message m = new Message();
        m.arg1 = 2;
        m.obj = barcode;
        handler.sendMessage(m);
    }

    /**
     * Lets a fragment started elsewhere register itself, so busy checks and record updates reach
     * it.
     */
    public void OnScanDetailFragmentStarting(ZebraScanDetailFragment frag) {
        scanDetailFragment = frag;
    }

    public void OnScanDetailFragmentEnding() {
        scanDetailFragment = null;
    }

    void configureZebraScanner() {

        int scanner_id = BCS_App.getZebraScannerSdkId();
        // -1 means no session, so nothing is configured.
        if (scanner_id == -1)
            return;

        ZebraScannerInterface zi = BCS_App.getZebraHandler();

        // unknown if this needs to be set each connect?
        boolean reconnect = BCS_App.getBoolPreferences("zebra.reconnect");
        // Automatic session re-establishment follows the stored reconnect preference and is
        // applied on every new session.
        zi.dcssdkEnableAutomaticSessionReestablishment(reconnect, scanner_id);

        // barcode types
        zi.setAvailableBarcodes(scanner_id);

        // scanner volume from preferences
        int volume = BCS_App.getIntPreferences("zebra_volume");
        // The volume comes from the stored integer preference and is sent to the id read again
        // from BCS_App.
        zi.setScannerVolume(BCS_App.getZebraScannerSdkId(), volume);
    }

    /**
     * True only between onResume and onPause; the handler drops barcodes while it is false.
     */
    boolean active = false;

    @Override
    protected void onResume() {
        super.onResume();
        // The upload singleton gets this activity as its context while it is resumed, and null
        // once it is paused.
        ScanUpload2.getInstance().setActivityContext(this);
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ScanUpload2.getInstance().setActivityContext(null);
        active = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the scanner session when the activity is destroyed.
        BCS_App.terminateZebraScannerSession();
    }
}
