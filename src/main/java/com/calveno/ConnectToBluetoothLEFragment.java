/*
 * Lets the user scan for Bluetooth LE devices, pick one from a list and connect to it, while
 * editing the three hex service and characteristic values the scan uses. The Discover button's
 * text doubles as the screen state: startScan sets "Discovering...", deviceConnected sets
 * "Disconnect", deviceDisconnected resets it, and discoverDevices branches on that text. The
 * BluetoothManager singleton does the scanning and connecting and reports back through the
 * BluetoothEventInterface callbacks, which update the list, status line and buttons. Permissions
 * are asked for when the screen is created and again on a scan tap. While the screen is shown, its
 * own handler is installed as the app's barcode handler.
 */
package com.calveno;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.location.LocationManagerCompat;

import com.calveno.bluetooth.BluetoothEventInterface;
import com.calveno.bluetooth.BluetoothManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ConnectToBluetoothLEFragment extends TabBaseFragment implements BluetoothEventInterface {
    private final String TAG = "MainActivity";

    /**
     * Backed by listBluetoothDevices, so adding to that list and calling notifyDataSetChanged is
     * how deviceDiscovered shows a new row, and clear() on the adapter empties the same list.
     */
    BluetoothDeviceAdapter adapterDevices;
    ArrayList<BluetoothDevice> listBluetoothDevices = new ArrayList<BluetoothDevice>();
    private ListView		mDevicesListView;
    private final int GATT_MAX_MTU_SIZE = 300;


    /**
     * Shows each discovered device as one line of the platform's simple_list_item_1 layout.
     */
    public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDevice> {
        public BluetoothDeviceAdapter(Context context, ArrayList<BluetoothDevice> devices) {
            super(context, 0, devices);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            BluetoothDevice bluetoothDevice = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Only inflated when the list has no recycled row to hand over; a reused row just
                // gets its text replaced.
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            // Lookup view for data population
            TextView tvName = convertView.findViewById(android.R.id.text1);

            // A device that advertises no name comes back with a null name, so its address is
            // shown instead and no row is left blank.
            tvName.setText((bluetoothDevice.getName() != null ? bluetoothDevice.getName() : bluetoothDevice.getAddress()));
            // Populate the data into the template view using the data object

            // Return the completed view to render on screen
            return convertView;
        }
    }




    private TextView mBluetoothStatus;
    private Button btnDiscover;

    private Button	btnAdvanced;
    private Button	btnDefaults;

    private RelativeLayout layoutAdvanced;

    private EditText	editServiceId;
    private EditText	editServiceUUID;
    private EditText	editCharacteristicUUID;

    private Context context;

    private View view;

    /**
     * Request code sent with the system enable-Bluetooth dialog.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * The main-looper handler treats this msg.what as a connection result, with arg1 of 1 meaning
     * connected and obj holding the device label.
     */
    private static final int CONNECTING_STATUS = 3; // used in bluetooth handler to identify message status


    /**
     * Set to true when the enable dialog is launched and back to false in bluetoothOff.
     */
    boolean btEnabled = false;
    private TextView mtxtConnected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Pan rather than resize, so a keyboard opening over the advanced fields does not shrink
        // the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        this.view = inflater.inflate(R.layout.bluetooth_le_connect_fragment, container, false);
        this.context = view.getContext();

        mDevicesListView = view.findViewById(R.id.listDevices);
        // Tapping a row stops the scan and connects to that device.
        mDevicesListView.setOnItemClickListener(mDeviceClickListener);
        adapterDevices = new BluetoothDeviceAdapter(getActivity(), listBluetoothDevices);
        mDevicesListView.setAdapter(adapterDevices);




        mBluetoothStatus = view.findViewById(R.id.txtStatus);

        // Runs on the main thread, so the status TextView can be updated directly from the
        // messages it receives.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Decodes the first arg1 bytes of obj as UTF-8 and logs them; if decoding throws,
                // data stays null.
                if (msg.what == 13107) {
                    String data = null;
                    try {
                        data = new String((byte[]) msg.obj,0, msg.arg1,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.e("TAG", data);
                }

                // An arg1 of 1 shows the connected name taken from obj, and any other value shows
                // a failure.
                if (msg.what == CONNECTING_STATUS) {
                    if(msg.arg1 == 1) {
                        mBluetoothStatus.setText("Status: Connected to "+msg.obj);
                    }
                    else {
                        mBluetoothStatus.setText("Status: Connection Failed");
                    }

                }
            }
        };

        btnDiscover = view.findViewById(R.id.btnDiscover);
        btnDiscover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discoverDevices();
            }
        });

        layoutAdvanced = view.findViewById(R.id.layoutAdvanced);
        // The advanced hex fields start hidden; btnAdvanced toggles them and flips its arrow
        // between down and up.
        layoutAdvanced.setVisibility(View.GONE);

        btnAdvanced = view.findViewById(R.id.btnAdvanced);
        btnAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(layoutAdvanced.getVisibility() == View.VISIBLE) {
                    btnAdvanced.setText("Advanced " + '\u25BC');
                    layoutAdvanced.setVisibility(View.GONE);
                }
                else {
                    btnAdvanced.setText("Advanced " + '\u25B2');
                    layoutAdvanced.setVisibility(View.VISIBLE);
                }
            }
        });

        btnDefaults = view.findViewById(R.id.btnDefaults);
        btnDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing changes until the user confirms: only the yes branch writes FEE7, FEEA
                // and 2AA1 back to both the preferences and the fields, and the no branch leaves
                // everything as it is.
                BCS_App.alertYesNo(getActivity(),
                        "Restore Bluetooth Defaults",
                        "This will restet all of the Advanced Settings back to the most common values, any changes made will be lost.  Are you sure you want to do this.?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                BCS_App.savePreferences("bluetooth_le.serviceid", "FEE7");
                                BCS_App.savePreferences("bluetooth_le.serivceuuid", "FEEA");
                                BCS_App.savePreferences("bluetooth_le.characteristicuuid", "2AA1");

                                editServiceId.setText(BCS_App.getPreferences("bluetooth_le.serviceid", "FEE7"));
                                editServiceUUID.setText(BCS_App.getPreferences("bluetooth_le.serivceuuid", "FEEA"));
                                editCharacteristicUUID.setText(BCS_App.getPreferences("bluetooth_le.characteristicuuid", "2AA1"));
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Do Nothing.
                            }
                        }
                );
            }
        });
        editServiceId = view.findViewById(R.id.editServiceId);
        // Each field is filled from its saved preference, falling back to the same default the
        // Defaults button restores.
        editServiceId.setText(BCS_App.getPreferences("bluetooth_le.serviceid", "FEE7"));

        editServiceUUID = view.findViewById(R.id.editServiceUUID);
        editServiceUUID.setText(BCS_App.getPreferences("bluetooth_le.serivceuuid", "FEEA"));

        editCharacteristicUUID = view.findViewById(R.id.editCharacteristicId);
        editCharacteristicUUID.setText(BCS_App.getPreferences("bluetooth_le.characteristicuuid", "2AA1"));

        // Typing is forced to upper case so the hex values look the same however they are entered;
        // the hex parse in startScan accepts either case anyway.
        addAllCapsToText(editServiceId);
        addAllCapsToText(editServiceUUID);
        addAllCapsToText(editCharacteristicUUID);

        // Asked at creation so that a later scan tap usually finds the permissions already
        // granted.
        getNeededPermissions();

        // Replaces the handler assigned to mHandler above, and this is the one handed to BCS_App
        // as the barcode handler; an arg1 of 2 carries a scanned barcode string in obj.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if(msg.arg1 == 2) {
                    String scannedData = (String)msg.obj;
                    barcodeScanned(scannedData);

                }
            }
        };

        // The previous handler is kept so that onStop can hand it back when this screen goes away.
        mOrigHandler = BCS_App.getCurrentBarCodeHandler();
        BCS_App.setCurrentBTBarCodeHandler(mHandler);
        mtxtConnected = view.findViewById(R.id.textConnected);

        // If a connection already exists when the screen opens, the connected layout is shown
        // straight away instead of the scan list.
        if(BluetoothManager.getInstance(getActivity()) != null) {

            BluetoothManager.getInstance(getActivity()).setEventInterface(this);

            if(BluetoothManager.getInstance(getActivity()).isConnected()) {
                deviceConnected(BluetoothManager.getInstance(getActivity()).getConnectedDevice());
            }
        }

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // The discover button reads "Discovering..." while a scan is running, so the scan
                // is stopped before leaving.
                if(btnDiscover.getText().equals("Discovering..."))
                    BluetoothManager.getInstance(getActivity()).stopBleScan();

                // Disabling first stops the dispatcher from routing the following onBackPressed
                // back into this same callback, which would otherwise loop.
                setEnabled(false);
                getActivity().onBackPressed();

            }
        };
        // Tied to this fragment's lifecycle, so the callback is only active while the fragment is
        // at least started.
        getActivity().getOnBackPressedDispatcher().addCallback(this, callback);


        return view;
    }

    /**
     * Appends AllCaps to whatever filters the field already has rather than replacing them; a
     * field with one existing filter ends up with two, AllCaps last.
     */
    void addAllCapsToText(EditText inputView) {
        InputFilter.AllCaps allCaps = new InputFilter.AllCaps();
        InputFilter[] inputFilters = inputView.getFilters();

        InputFilter[] newInputFilters = new InputFilter[inputFilters.length + 1];
        System.arraycopy(inputFilters, 0, newInputFilters, 0, inputFilters.length);
        newInputFilters[inputFilters.length] = allCaps;

        inputView.setFilters(newInputFilters);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Gives the app-wide barcode handler back to the one set before, so scans go elsewhere
        // once this screen is stopped.
        BCS_App.setCurrentBTBarCodeHandler(mOrigHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reinstalls this screen's handler each time it returns, undoing the swap made in onStop.
        BCS_App.setCurrentBTBarCodeHandler(mHandler);
    }


    Handler mOrigHandler;
    Handler mHandler;


    /**
     * With no adapter, the user is alerted and nothing else happens. Request code 1 (API ≤ 30) and
     * 2 (API 31+) must match onRequestPermissionsResult. Returns true only when the permissions are
     * already held; false while they are being asked for.
     */
    private boolean getNeededPermissions() {

        if( BluetoothAdapter.getDefaultAdapter() == null) {
            BCS_App.alert(getActivity(), "Bluetooth", "Bluetooth is not available on this device.", null);
            return false;
        }

        // Up to Android 11 only fine location is checked, and when it is already held this branch
        // returns true without calling bluetoothOn.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (getActivity().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                        "android.permission.ACCESS_FINE_LOCATION"}, 1);
                return false;
            }

        } else{

            // From Android 12 the connect and scan permissions are checked along with location;
            // when all three are held, bluetoothOn asks the user to enable the radio if it is off.
            if (getActivity().checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED ||
                getActivity().checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED ||
                getActivity().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{ "android.permission.BLUETOOTH_CONNECT" ,"android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION"}, 2);
                return false;
            } else {
                bluetoothOn();
            }
        }
        return true;

    }

    /**
     * Launches the system enable dialog only when an adapter exists and is off; btEnabled and the
     * toast follow the launch of the dialog, not the user's answer.
     */
    private void bluetoothOn() {

        // Check to be sure the Bluetooth Adapater and Bluetooth is turned on.
        if(BluetoothAdapter.getDefaultAdapter() != null
                && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {

            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            btEnabled = true;
            Toast.makeText(getContext(), "Bluetooth turned on", Toast.LENGTH_SHORT).show();
        }

    }

    private boolean locationOn() {
        // startScan relies on this to stop early with an alert when location is off.
        LocationManager systemService = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(systemService);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Code 1 matches the single-permission request made up to Android 11, so only
        // grantResults[0] is checked.
        if(requestCode == 1) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bluetoothOn();
            }
        }else if(requestCode == 2){

            // If request is cancelled, the result arrays are empty.
            if(grantResults.length == 3
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                // All three entries must be granted, in the order they were requested.
                bluetoothOn();
            }
            else {
                // Reached on any denial and on a cancelled request, whose result array is empty.
                Log.e("ZebraBLE", "BT permission BLUETOOTH_CONNECT Denied.");
            }
        }

    }

    /**
     * Turns the radio off and clears btEnabled.
     */
    private void bluetoothOff(){
        BluetoothAdapter.getDefaultAdapter().disable();
        btEnabled = false;
    }


    private void discoverDevices(){

        // While a scan runs the button reads "Discovering...", so a tap here stops the scan,
        // empties the list and unlocks the hex fields.
        if(btnDiscover.getText().equals("Discovering...")){
            BluetoothManager.getInstance(getActivity()).stopBleScan();
            btnDiscover.setText("Discover Devices");
            adapterDevices.clear();
            editServiceId.setEnabled(true);
            editServiceUUID.setEnabled(true);
            editCharacteristicUUID.setEnabled(true);
        }
        else if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // The scan waits for the permissions; once granted, the next tap starts it.
            if(getNeededPermissions())
                startScan();
        }
        else {

            // enable() reports whether turning the radio on was started, not that it is on yet, so
            // the user taps Discover again afterwards; when it is refused, the system enable
            // dialog is shown instead.
            if(BluetoothAdapter.getDefaultAdapter().enable()) {
                Toast.makeText(getContext(), "Attempting to turn Bluetooth on.", Toast.LENGTH_LONG).show();

            }
            else {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
            }
        }
    }


    private void startScan() {

        // After deviceConnected the button reads "Disconnect", and discoverDevices routes that tap
        // here, so with a live connection this call disconnects instead of scanning.
        if(BluetoothManager.getInstance(getActivity()).isConnected()) {
            BluetoothManager.getInstance(getActivity()).disconnect();
        }else {

            if (locationOn()) {

            }
            else {
                BCS_App.alert(getActivity(), "Location Service Required", "Location Services must be enabled in order to discover nearby Bluetooth LE scanners. Please enable Location in Android Setting to continue.", null);
                return;
            }

            // Low-latency, aggressive matching that reports every advertisement with no batching,
            // limited to legacy advertisements, so devices appear in the list as soon as they are
            // heard.
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                    .setLegacy(true)
                    .setReportDelay(0L)
                    .build();


            String serviceId = editServiceId.getText().toString();
            String serviceUUID = editServiceUUID.getText().toString();
            String characteristicUUID = editCharacteristicUUID.getText().toString();

            try {
                // Each value must parse as hexadecimal: "FEE7" parses to 65255 and passes, while
                // an empty field, a non-hex character such as "FEEG", or a value too large for an
                // int throws and stops the scan with an alert naming the field.
                int val = Integer.parseInt(serviceId, 16);
            } catch (Exception ex) {
                BCS_App.alert(getActivity(), "Settings Error", "The value of 'Service Id' is not valid, check the value and try again.", null);
                return;
            }
            try {
                int val = Integer.parseInt(serviceUUID, 16);
            } catch (Exception ex) {
                BCS_App.alert(getActivity(), "Settings Error", "The value of 'Service UUID' is not valid, check the value and try again.", null);
                return;
            }
            try {
                int val = Integer.parseInt(characteristicUUID, 16);
            } catch (Exception ex) {
                BCS_App.alert(getActivity(), "Settings Error", "The value of 'Characteristic Id' is not valid, check the value and try again.", null);
                return;
            }

            // Fields are locked during the scan so the values passed to startScan stay what is
            // shown. The stop branch in discoverDevices and deviceDisconnected unlock them.
            btnDiscover.setText("Discovering...");
            editServiceId.setEnabled(false);
            editServiceUUID.setEnabled(false);
            editCharacteristicUUID.setEnabled(false);

            // The strings are passed on as typed and the parsed numbers are discarded; the event
            // interface is set again so scan results reach this fragment.
            BluetoothManager.getInstance(getActivity()).startScan(scanSettings, serviceId, serviceUUID, characteristicUUID);
            BluetoothManager.getInstance(getActivity()).setEventInterface(this);
        }
    }

    private void reportError() {
        Log.e("BTLE", "Error");
    }

    @Override
    public void scanFailed(int errorCode) {
        BCS_App.alert(getActivity(), "Bluetooth Error", "Bluetooth Scan Failed with error " + String.valueOf(errorCode) , null);
        // Reuses the disconnect reset to put the button, list and fields back to the idle state;
        // the device argument is not read there.
        deviceDisconnected(null);
    }

    @Override
    public void deviceDiscovered(BluetoothDevice newDevice) {
        // With CALLBACK_TYPE_ALL_MATCHES a device is reported on every advertisement, so this
        // check keeps one row per device; contains uses BluetoothDevice.equals, which compares
        // addresses.
        if(listBluetoothDevices.contains(newDevice) == false)
            listBluetoothDevices.add(newDevice);

        adapterDevices.notifyDataSetChanged();
    }

    @Override
    public void deviceConnected(BluetoothDevice device) {
        // The button becomes the disconnect control, and the list and advanced settings are hidden
        // while connected.
        btnDiscover.setText("Disconnect");
        btnDiscover.setEnabled(true);
        view.findViewById(R.id.progressBar8).setVisibility(View.GONE);
        mDevicesListView.setVisibility(View.GONE);
        mBluetoothStatus.setText("Connection Status: Connected, " + device.getName());
        layoutAdvanced.setVisibility(View.GONE);
        btnAdvanced.setVisibility(View.GONE);
        mtxtConnected.setVisibility(View.VISIBLE);

        String serviceId = editServiceId.getText().toString();
        String serviceUUID = editServiceUUID.getText().toString();
        String characteristicUUID = editCharacteristicUUID.getText().toString();

        // The values that led to a working connection are saved, so the next visit prefills them.
        BCS_App.savePreferences("bluetooth_le.serviceid", serviceId);
        BCS_App.savePreferences("bluetooth_le.serivceuuid", serviceUUID);
        BCS_App.savePreferences("bluetooth_le.characteristicuuid", characteristicUUID);
    }

    @Override
    public void deviceDisconnected(BluetoothDevice device) {

        // Resets every part of the UI that the scanning, connecting and connected states change,
        // which lets scanFailed and error use it to recover; the device argument is not read.
        btnDiscover.setText("Discover");
        btnDiscover.setEnabled(true);
        mDevicesListView.setVisibility(View.VISIBLE);
        mDevicesListView.setEnabled(true);
        adapterDevices.clear();
        adapterDevices.notifyDataSetChanged();
        view.findViewById(R.id.progressBar8).setVisibility(View.GONE);
        mBluetoothStatus.setText("Connection Status: Not Connected");
        btnAdvanced.setVisibility(View.VISIBLE);
        btnAdvanced.setText("Advanced " + '\u25BC');
        mtxtConnected.setVisibility(View.GONE);
        // Unlock the fields that startScan locked.
        editServiceId.setEnabled(true);
        editServiceUUID.setEnabled(true);
        editCharacteristicUUID.setEnabled(true);
    }

    @Override
    public void error(String errMsg) {
        BCS_App.alert(getActivity(), "Bluetooth Error", errMsg, null);
        deviceDisconnected(null);
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
        {
            if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {

                Toast.makeText(getActivity(), "Bluetooth not on", Toast.LENGTH_LONG).show();
                return;
            }

            // The scan is stopped before connecting.
            BluetoothManager.getInstance(getActivity()).stopBleScan();

            btnDiscover.setText("Connecting...");
            ProgressBar progressBar = ConnectToBluetoothLEFragment.this.view.findViewById(R.id.progressBar8);
            progressBar.setVisibility(View.VISIBLE);

            // The list stays disabled until deviceDisconnected re-enables it, so a second tap
            // cannot start another connect while this one is pending.
            mDevicesListView.setEnabled(false);

            BluetoothDevice device = adapterDevices.getItem(position);

            // The outcome arrives later through deviceConnected, deviceDisconnected or error.
            BluetoothManager.getInstance(getActivity()).connect(getActivity(), device);

        }
    };


    public void barcodeScanned(String barcode) {
        // Only the length of the barcode is shown, not its content.
        BCS_App.alert(getActivity(), "Barcode Scanned", "A barcode was scanned with " + String.valueOf( barcode.length()) + " characters." , null);

    }
}
