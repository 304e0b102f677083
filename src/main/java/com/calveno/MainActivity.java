/*
 * Starts the app: on first run it seeds default preferences, then signs in to Firebase anonymously
 * and hides the loading spinner once a uid arrives. Hardware scans arrive through
 * manufacturer-specific broadcasts, or through the app-level Bluetooth handler while the activity
 * is resumed, and each one becomes a Message with arg1 2 on one Handler. That Handler checks that
 * scanning is allowed and the registration or payment status, then sends "mdoc:"/"mdl:" strings to
 * TransferManager with a result dialog and everything else to DecodingEngine. Results are shown in
 * the scan detail fragment, and mdlInProgress lets only one NFC-started transfer run at a time.
 */
package com.calveno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.calveno.decoding.DecodingEngine;
import com.calveno.handler.TabBarLayout;
import com.calveno.mobiledl.TransferManager;
import com.calveno.mobiledl.ui.mobileDLDialog;
import com.calveno.mobiledl.ui.mobileDLEngagement;
import com.calveno.model.ScanRecord2;
import com.calveno.util.DataWedgeUtilities;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements mobileDLEngagement so a scan can open the transfer dialog, and
 * mobileDLDialog.mobileDLResult so that dialog can hand back a ScanRecord2 or report completion.
 */
public class MainActivity extends PhotoTabActivity  implements mobileDLEngagement, mobileDLDialog.mobileDLResult
{
    static final  String TAG = "MainActivity";

    RelativeLayout spinner;


    FirebaseAuth mAuth;

    BCS_App bcs_App;
    
    private TabBarLayout tabBarLayout;

    Handler handler;
    
    /**
     * 0 means idle and 1 means an NFC-started transfer is running; the tag callback sets it with
     * compareAndSet(0,1) and onMobileDlCompleted resets it, while QR-started transfers never
     * change it.
     */
    AtomicInteger mdlInProgress=new AtomicInteger(0);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find the spinner.
        setContentView(R.layout.activity_main);
        
        spinner = this.findViewById(R.id.spinner);
        spinner.setVisibility(View.VISIBLE);

        bcs_App = (BCS_App) this.getApplication();

        // The fragment manager is attached later, in onStart, so tab switching is not usable until
        // then.
        tabBarLayout = new TabBarLayout(this, null, this);

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        String scannerId = bcs_App.getScannerId();
        // A null or empty scanner id marks a first run, and the defaults below are seeded only
        // then because the id saved a few lines later makes the check fail on later launches.
        if (scannerId == null || scannerId.length() == 0) {
            // get the current date time
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            bcs_App.savePreferences("download_date", timeStamp);
            // Produces "temp_" plus an upper-cased 36-character UUID (41 characters); user_id and
            // venue_id below each take their own fresh, lower-case UUID, so the three ids differ.
            scannerId = "temp_" + UUID.randomUUID().toString().toUpperCase();
            bcs_App.setScannerId(scannerId);
            bcs_App.savePreferences("user_id", "temp_" + UUID.randomUUID().toString());
            bcs_App.savePreferences("venue_id", "temp_" + UUID.randomUUID().toString());
            bcs_App.savePreferences("price_per_month", "24.99");
            bcs_App.savePreferences("daily_scan_count_limit",10);
            bcs_App.savePreferences("current_headcount",0);
            bcs_App.savePreferences("beep_upon_scan", true);

            // Only a blank default age is replaced, so an age already stored in preferences
            // survives this first-run block.
            if (bcs_App.getPreferences("default_age").equals("")) {
                bcs_App.savePreferences("default_age", "21" );
            }
            if (bcs_App.getMultiScanMinutes() == 0) {
                bcs_App.saveMultiScanMinutes(0);
            }
            // The total scan count is set only when the app already holds a secret key.
            if (bcs_App.hasSecretKey()) {
                bcs_App.SetTotalScanCount();
            }
        }
        spinner.setVisibility(View.VISIBLE);

        // sign in to Firebase anonymously before finishing the load
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInAnonymously:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            // After a successful task the current user is read directly, and its
                            // uid is stored before completeLoad runs.
                            bcs_App.savePreferences("firebase_uid", user.getUid());
                            String scannerId = bcs_App.getScannerId();
                            completeLoad(user.getUid(), scannerId);
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInAnonymously:failure", task.getException());
                            spinner.setVisibility(View.GONE);
                            // The only button closes every activity in the task via
                            // finishAffinity, so the app cannot be used after a failed sign-in.
                            alert("Connection failed. Please make sure you are connected to the internet.", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishAffinity();
                                }
                            });
                        }
                    }
                });
        // The first check uses contains while the others need an exact manufacturer match; devices
        // matching none of them register no receiver, which is why onDestroy tolerates an
        // unregister failure.
        if(Build.MANUFACTURER.contains("Zebra Technologies")) {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addAction("com.bcs.datawedge.ACTION");
            filter.addAction("com.symbol.datawedge.api.RESULT_ACTION");
            registerReceiver(myBroadcastReceiver, filter);

            DataWedgeUtilities.CreateDWProfile(this);
        }
        else if (Build.MANUFACTURER.equals("RuggedHand") || Build.MANUFACTURER.equals("TYD"))
        {

            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addAction("com.android.serial.BARCODEPORT_RECEIVEDDATA_ACTION");
            registerReceiver(myBroadcastReceiver, filter);

        }
        else if (Build.MANUFACTURER.equals("Sonimtech"))
        {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addAction("com.sonim.barcode_read");
            registerReceiver(myBroadcastReceiver, filter);
        }
        Activity activity = this;
        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread, so scan handling and UI updates below run there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only arg1 == 2 is handled; any other message is silently ignored.
                if (msg.arg1 == 2) {  // scan
                    if (!bcs_App.isTC21Allowed()) {
                        return;
                    }
                    // When checkRegStatus returns false it may already have opened checkout or
                    // registration, and the scan is dropped rather than kept for later.
                    if(!checkRegStatus()){
                        return;
                    }
                   String scanInfo = (String) msg.obj;
                   if(scanInfo.startsWith("mdoc:") || scanInfo.startsWith("mdl:")) {
                       mobileDLDialog dialog = onMobileDLEngagement();
                       TransferManager transferManager = TransferManager.Companion.getInstance(activity);
                       // The verification helper is initialised before the QR engagement string
                       // and dialog are passed in.
                       transferManager.initVerificationHelper();
                       transferManager.setQrDeviceEngagement((String) msg.obj, dialog,activity);
                   }
                   else {
                       // The failure message is not shown; only a non-null ScanRecord2 reaches
                       // displayScan.
                       DecodingEngine.getInstance(activity).doDecode(
                               scanInfo,
                               ScanRecord2.ScanSource.HARDWARE,
                               context,
                               ( notSuccessMessage ,  scanRecord)-> {
                                   if (scanRecord != null) {
                                       displayScan(scanRecord);
                                   }
                               } );
                   }
                }
            }
        };


    }

    @Override
    public void onStart() {
        Log.d("Mainactivity", "Main activity started!!");
        super.onStart();
        // Runs on every start so the tab bar always holds the current support fragment manager.
        tabBarLayout.setFragmentManager(getSupportFragmentManager());

    }

    @Override
    public void onStop() {
        Log.d("Mainactivity", "Main activity stopped!!");
        super.onStop();
    }


    @Override
    public void onDestroy() {
        Log.d("Mainactivity", "Main activity destroyed!!");

        super.onDestroy();
        // Unregistering throws IllegalArgumentException when onCreate registered nothing, which is
        // caught and ignored.
        try {
            unregisterReceiver(myBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            // registered only on the handhelds with a built-in scanner
        }

    }

    @Override
    public mobileDLDialog onMobileDLEngagement() {
        mobileDLDialog dialog = new mobileDLDialog();
        dialog.showDialog(this,this);
       return dialog;
    }

    @Override
    public void onMobileDlResult(ScanRecord2 scanRecord) {
        // The record is passed through DecodingEngine with a null first argument, and whatever
        // comes back is re-tagged with the MOBILE source before display, overriding any source set
        // by the engine.
        if (scanRecord != null) {
            DecodingEngine.getInstance(MainActivity.this).onBarcodeResult(null ,
                    context,
                    scanRecord,
                    ( notSuccessMessage , returnedScanRecord )-> {
                        if (returnedScanRecord != null) {
                            returnedScanRecord.setScanSource(ScanRecord2.ScanSource.MOBILE);
                            displayScan(returnedScanRecord);
                        }
                    }
            );


        }
    }
    @Override
    public void onMobileDlCompleted() {
         // Returning to 0 lets the next discovered NFC tag start a new transfer.
         mdlInProgress.set(0);
    }

    private void displayScan(ScanRecord2 scanRecord) {

        if (scanRecord != null) {
            // The first scan creates the detail fragment and starts it through the static tab bar;
            // later scans only swap the record on the existing fragment.
            if (scanDetailFragment ==null) {
                scanDetailFragment = new ZebraScanDetailFragment();
                scanDetailFragment.setTabBarLayoutParam(ZebraScanDetailFragment.tabBarLayout,"tabLinkedScannersFragment");
                scanDetailFragment.setScanRecord(scanRecord,true);
                ZebraScanDetailFragment.tabBarLayout.startFragment(scanDetailFragment,true);
            } else {


                scanDetailFragment.setScanRecord(scanRecord, true);

            }

        }
    }



    @Override
    boolean checkRegStatus() {
        if (ScannerFragment.DeviceDisabled()) {

            Activity activity = this;
            // Posting to the main looper shows the alert on the UI thread whichever thread called
            // this method.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bcs_App.alert(activity, "Device Disabled", "This device is not currently enabled, select the Settings, Show Linked Scanners menu item to enable.", null);
                }
            });
        } else {
            ScannerFragment.ScanButtonAction action = ScannerFragment.registerOrPayAction(this);
            if (action == ScannerFragment.ScanButtonAction.PAY) {

                startActivity(new Intent(MainActivity.this, StripeCheckoutActivity.class));
            } else if (action == ScannerFragment.ScanButtonAction.REGISTER) {

                startActivity(new Intent(MainActivity.this, RegisterEmailActivity.class));
            } else {

                return true;
            }
        }
        return false;
    }

    /**
     * Logs every key and value, recursing into nested Bundles and into Bundles held inside an
     * ArrayList.
     */
    private void dumpBundle(Bundle bundle) {

        Log.d("datawedge","-> start bundle " + bundle.getClass().getCanonicalName());

        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            Object value = bundle.get(key);
            if(value instanceof Bundle){
                dumpBundle((Bundle)value);
            } else if(value instanceof ArrayList){
                for(Object obj : (ArrayList<?>)value){
                    if(obj instanceof Bundle){
                        dumpBundle((Bundle) obj);
                    }else{
                        Log.d("datawedge","Key: " + key + ", Value: " + value);
                    }
                }
            } else {
                Log.d("datawedge","Key: " + key + ", Value: " + value);
            }

        }
        Log.d("datawedge","<- end bundle");
    }

    /**
     * The result action is only logged, while each of the three scan actions reads its barcode
     * string from its own extra key and queues it as an arg1 == 2 message; any exception while
     * doing so is swallowed.
     */
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            if (action.equals("com.symbol.datawedge.api.RESULT_ACTION")) {
                Log.d("datawedge","got result");
            }
            else if(action.equals("com.bcs.datawedge.ACTION")) {
                try {
                    Log.e(TAG, "onReceive: some data");
                    String barcodeType = intent.getStringExtra("com.symbol.datawedge.source");
                    String barcodeData = intent.getStringExtra("com.symbol.datawedge.data_string");
                    String barcodeSource = intent.getStringExtra("com.symbol.datawedge.label_type");

                    Message msg = new Message();
                    msg.arg1 = 2;
                    msg.obj = barcodeData;
                    // The message is queued, so decoding runs on the handler's thread after
                    // onReceive returns.
                    handler.sendMessage(msg);

                } catch (Exception e) {
                }
            }
            else if(action.equals("com.android.serial.BARCODEPORT_RECEIVEDDATA_ACTION")) {  // RuggedHands
                try {
                    Log.e(TAG, "OnReceive: some data");
                    String barcodeData = intent.getStringExtra("DATA");

                    Message msg = new Message();
                    msg.arg1 = 2;
                    msg.obj = barcodeData;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                }

            }
            else if(action.equals("com.sonim.barcode_read")) {  // Sonim
                try {
                    Log.e(TAG, "OnReceive: some data");
                    String barcodeData = intent.getStringExtra("data");

                    Message msg = new Message();
                    msg.arg1 = 2;
                    msg.obj = barcodeData;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                }

            }
        }
    };

    private void init(String scannerId) {
        spinner.setVisibility(View.GONE);
    }


    /**
     * A null listener is allowed; the OK button then just dismisses the dialog.
     */
    void alert(String message, DialogInterface.OnClickListener onClickListener) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton("OK", onClickListener);
        // Create the AlertDialog object and show it
        Log.d(TAG, "Showing alert dialog: " + message);
        builder.create().show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so Bluetooth scans reach this activity's handler only while it is
        // in the foreground.
        bcs_App.removeBTBarCodeHandler(handler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bcs_App.setCurrentBTBarCodeHandler(handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from photo capture the first tab is selected whatever the result code was.
        if(requestCode == ACTION_TAKE_PHOTO_B) {
            tabBarLayout.setCurrTab(TabBarLayout.Tab.TAB_1);
        }
    }

    /**
     * Example: manufacturer "acme" with model "acme x1" gives "Acme X1"; with model "Z9" it gives
     * "Acme Z9". The prefix test is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases the first letter after each run of whitespace and leaves every other character
     * as it is; a null or empty string is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            // A leading non-letter does not use up the flag, so "1st place" becomes "1St Place":
            // '1' is appended, then 's' is upper-cased.
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }


    void completeLoad(String firebaseUid, String scannerId) {
        // A successful sign-in with a null uid shows an alert whose OK button only dismisses it,
        // and loading goes no further.
        if (firebaseUid == null) {
            alert("Unexpected firebase response", null);
            return;
        }

        spinner.setVisibility(View.GONE);
        init(scannerId);
    }


    @Override
    public void onBackPressed() {
        Log.d(TAG, "OnBackPressed");
        // The default back handling runs first, then the tab bar takes its own step back.
        super.onBackPressed();
        tabBarLayout.goBack();


    }

    /**
     * Holds a single listener; each call to the setter replaces it, and null turns forwarding off.
     */
    PermissionResultsListener permissionListener = null;

    public void setPermissionListener(PermissionResultsListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionListener != null) {
            permissionListener.onPermissionResult(requestCode, permissions, grantResults);
        }
        for (androidx.fragment.app.Fragment fragment : getSupportFragmentManager().getFragments())
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Reader mode polls NFC-A and NFC-B tags and skips the NDEF check, handing raw tags to the
     * callback.
     */
    private void enableNfcReader() {
        if(bcs_App.isNFCAvailable()) {
            final Activity activity = this;
            NfcAdapter.getDefaultAdapter(getApplicationContext()).enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                        @Override
                        public void onTagDiscovered(Tag tag) {
                            Log.e("NFC", "Tag not handle!!!");
                            // Only a tag seen while idle starts a transfer; later tags are ignored
                            // until onMobileDlCompleted resets the counter.
                            if(mdlInProgress.compareAndSet(0,1)) {
                                // The reader callback runs off the main thread, so the dialog and
                                // transfer are started through a main-looper post.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        mobileDLDialog dialog = new mobileDLDialog();
                                        // The cast holds because this activity implements
                                        // mobileDLDialog.mobileDLResult.
                                        dialog.showDialog(activity, (mobileDLDialog.mobileDLResult) activity);
                                        TransferManager transferManager = TransferManager.Companion.getInstance(activity);
                                        transferManager.nfcProcessOnTagDiscovered(activity, dialog, tag);
                                    }
                                });
                            }
                        }
                    },
                    NfcAdapter.FLAG_READER_NFC_A |
                            NfcAdapter.FLAG_READER_NFC_B |
                            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }

    /**
     * Uses the same availability check as enableNfcReader before turning reader mode off.
     */
    private void disableNfcReader() {
        if(bcs_App.isNFCAvailable()) {
            NfcAdapter.getDefaultAdapter(getApplicationContext()).disableReaderMode(this);
        }
    }

}
