/*
 * Shows the barcode view the app's Zebra handler builds from the saved Bluetooth address and sets
 * up the scanner SDK once permissions and the radio allow it. checkPermissions saves the shown
 * address, then on Android 12 and later needs the connect and scan permissions before setupSdk and
 * showBarcode run; setupSdk asks for Bluetooth to be enabled and is retried from onActivityResult.
 * updateBarcodeView sizes the view from the display width, orientation and diagonal. The fragment
 * listens for Zebra state changes except while paused, and on one it leaves the screen and moves
 * the tab bar to its first tab.
 */
package com.calveno;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.calveno.handler.TabBarLayout;

public class ConnectToScannerFragment extends TabBaseFragment implements ZebraStateChange, PermissionResultsListener {


    private View view;
    private Button btnSet;
    private TextView tvBluetooth;

    private Context context;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        this.view = inflater.inflate(R.layout.activity_connect_to_scanner, container, false);
        this.context = view.getContext();

        tvBluetooth = view.findViewById(R.id.tvBluetooth);
        // The stored address is shown, and checkPermissions later writes whatever this view holds
        // back under the same key.
        String btAddress = BCS_App.getPreferences("bluetooth_address");
        tvBluetooth.setText(btAddress);

        btnSet = view.findViewById(R.id.btn_set_bluetooth);
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                checkPermissions();
            }
        });

        // With an address already saved, setup and the barcode run at once; showBarcode is called
        // here even while checkPermissions is waiting on a permission answer.
        if(btAddress != null && btAddress.length() > 0){

            checkPermissions();
            showBarcode();
        }

        BCS_App.setZebraStateChangeListener(this);

        return view;
    }


    private void checkPermissions() {
        BCS_App.savePreferences("bluetooth_address", tvBluetooth.getText().toString());

        // Only Android 12 and later need the runtime Bluetooth permissions, and below that setup
        // goes ahead directly; request code 2 must match onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (getActivity().checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission("android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED) {
                setupSdk();
                showBarcode();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{ "android.permission.BLUETOOTH_CONNECT" ,"android.permission.BLUETOOTH_SCAN"}, 2);
            }
        } else {
            setupSdk();
            showBarcode();
        }

    }

    /**
     * Returns true when the radio is on or there is no adapter; otherwise it launches the enable
     * dialog with request code 1221 and returns false, leaving setup to onActivityResult.
     */
    private boolean bluetoothOn() {

        // Check to be sure the Bluetooth Adapater and Bluetooth is turned on.
        if(BluetoothAdapter.getDefaultAdapter() != null
            && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1221);
            return false;
        }
        return true;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Check which request we're responding to
        if (requestCode == 1221)
        {
            // On approval setupSdk runs again and re-checks the radio; on refusal the user is told
            // Bluetooth is required.
            if(resultCode == Activity.RESULT_OK)
                setupSdk();
            else {
                BCS_App.alert(getActivity(), "Bluetooth not Enabled", "Bluetooth must be enabled to connect to the Zebra DS2278 Scanner", null);
                return;
            }

        }

    }

    private void setupSdk(){
        // A null Zebra handler skips setup without any message.
        if(bluetoothOn() && BCS_App.getZebraHandler() != null){
            BCS_App.getZebraHandler().setupZebraScanner();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if(requestCode == 2){

            // If request is cancelled, the result arrays are empty.
            if(grantResults.length == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // A grant here runs setup only; unlike checkPermissions, it does not redraw the
                // barcode.
                setupSdk();
            }
            else {
                // Any denial, and a cancelled request whose arrays are empty, ends here.
                Log.e("ZebraBLE", "BT permission BLUETOOTH_CONNECT Denied.");
            }
        }

    }

    public void showBarcode() {

        String btAddress = BCS_App.getPreferences("bluetooth_address");

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        FrameLayout barcodeLayout = view.findViewById(R.id.connect_to_scanner_barcode);

        // Without a Zebra handler, or when it returns no view, the frame keeps whatever barcode it
        // already holds.
        if(BCS_App.getZebraHandler() != null){
            View barcodeView = BCS_App.getZebraHandler().dcssdkGetPairingBarcode(btAddress);

            if(barcodeView != null){
                updateBarcodeView(barcodeLayout, params, barcodeView);
            }

        }


    }

    private void updateBarcodeView(FrameLayout barcodeLayout, LinearLayout.LayoutParams params, View barCodeView){


        Display mdisp = getActivity().getWindowManager().getDefaultDisplay();
        Point mdispSize = new Point();
        mdisp.getSize(mdispSize);
        int maxX = mdispSize.x;
        int maxY = mdispSize.y;

        int orientation = getResources().getConfiguration().orientation;
        int barcodeWidth;
        int barcodeHeight;


        // set factors for barcode image size based on screen size and orientation
        // these factors can be modified to amplify or shrink the barcode image size
        barcodeWidth = maxX * 9/10;
        // By default the width is 90% of the display width with a 3:1 aspect, so a 1080-pixel-wide
        // display gives 972 by 324.
        barcodeHeight = barcodeWidth/3;
        double screenSize = getDeviceScreenSize();
        // Above a 6-inch diagonal the barcode is kept smaller: half the width in landscape (2000
        // px gives 1000 by 333) or two thirds in portrait (1200 px gives 800 by 266). A diagonal
        // of 0 from a failed measurement counts as a small screen.
        if (screenSize > 6.0)
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                barcodeWidth = maxX/2;
                barcodeHeight = barcodeWidth/3;
            }
            else // portrait
            {
                barcodeWidth = maxX*2/3;
                barcodeHeight = barcodeWidth/3;
            }
        }

        BCS_App.getZebraHandler().setBarcodeViewSize(barCodeView, barcodeWidth, barcodeHeight);

        // Clearing first leaves exactly one barcode in the frame when showBarcode runs again.
        barcodeLayout.removeAllViews();
        barcodeLayout.addView(barCodeView, params);

    }


    /**
     * Diagonal in inches from the real pixel size and the dpi of each axis: 1080 by 1920 pixels at
     * 420 dpi gives about 2.57 and 4.57 inches, a diagonal near 5.24.
     */
    private double getDeviceScreenSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        double screenInches = 0;
        try {
            Point realSize = new Point();
            // getRealSize is called by reflection, and any failure along the way returns 0.0.
            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
            int widthPx = realSize.x;
            int heightPx = realSize.y;
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            double x = Math.pow(widthPx / dm.xdpi, 2);
            double y = Math.pow(heightPx / dm.ydpi, 2);
            screenInches = Math.sqrt(x + y);
        } catch (Exception e) {
            screenInches = 0.0;
        }
        return screenInches;
    }

    @Override
    public void onPause() {

        // Listening stops while paused so a state change cannot navigate away from a screen that
        // is not in front; onResume registers again.
        BCS_App.setZebraStateChangeListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        BCS_App.setZebraStateChangeListener(this);
        super.onResume();
    }

    @Override
    public void OnZebraStateChange() {

        // In MainActivity leaving goes through the back path; in any other activity the top
        // back-stack entry is popped directly.
        if(getActivity() instanceof MainActivity){
            getActivity().onBackPressed();
        }else {
            getActivity().getSupportFragmentManager().popBackStack();
        }

        // Whichever route was taken, the tab bar is then moved to its first tab.
        tabBarLayout.setCurrTab(TabBarLayout.Tab.TAB_1);

    }

    @Override
    public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
       // Forwards to the framework callback's handling, so both routes give the same result.
       this.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
