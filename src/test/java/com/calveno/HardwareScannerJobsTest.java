package com.calveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.calveno.bluetooth.BluetoothManager;
import com.calveno.decoding.DecodingEngine;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.SDKHandler;
import com.zebra.scannercontrol.beacon.BeaconManager;
import com.zebra.scannercontrol.beacon.IDcsBeaconEvents;
import com.zebra.scannercontrol.beacon.entities.ZebraBeacon;
import com.zebra.scannercontrol.beacon.entities.ZebraBeaconFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hardware scanners as a user runs them: the Zebra Bluetooth scanner through the SDK stand-in,
 * DataWedge/RuggedHand/Sonim broadcasts, a generic BLE scanner with Robolectric's Bluetooth shadows as the
 * device, Zebra beacon tracking and the serial socket reader.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareScannerJobsTest {
    static long lastScan;

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** What a fresh process starts with: these statics outlive a Robolectric test. */
    @Before
    @After
    public void freshProcess() throws Exception {
        ShadowBuild.reset();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        set(ScannerFragment.class, "registrationState", ScannerFragment.RegistrationState.PREVIEW);
        set(ScannerFragment.class, "scannerEnabled", false);
        set(BCS_App.class, "zebraSdkId", -1);
        set(BCS_App.class, "zebraChangeListener", null);
        set(BCS_App.class, "currentBarCodeHandler", null);
        set(BCS_App.class, "tc21enabledref", 0);
        set(BCS_App.class, "isZebraTC21", false);
        set(BluetoothManager.class, "shared", null);
        set(DecodingEngine.class, "instance", null);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    // --- Pair, configure, scan with beep and LEDs, volume/reconnect rows, disconnect ---
    @Test
    public void zebraScannerPairsScansAndDisconnects() throws Exception {
        ScannerTabJobsTest.registered(null);
        BCS_App.savePreferences("bluetooth_address", "00:11:22:AA:BB:CC");
        MainActivity main = ready();
        StandIns.waitFor(() -> BCS_App.getBoolPreferences("user_registered"), 10);
        SDKHandler sdk = SDKHandler.getLast();

        ScannerTabJobsTest.tab(main, R.id.tab_5_ll);
        ScannerTabJobsTest.tab(main, R.id.tvZebraReconnect);
        assertEquals("Auto Reconnect: On", ScannerTabJobsTest.text(main.getWindow().getDecorView(), R.id.tvZebraReconnect));
        assertTrue(BCS_App.getBoolPreferences("zebra.reconnect"));
        String[] volumes = {"Medium", "Low", "High", "Medium"};
        for (String v : volumes) {
            ScannerTabJobsTest.tab(main, R.id.tvZebraBeep);
            assertEquals("Zebra Volume: " + v, ScannerTabJobsTest.text(main.getWindow().getDecorView(), R.id.tvZebraBeep));
        }
        assertEquals(1, BCS_App.getIntPreferences("zebra_volume"));

        // Connect to Scanner: the pairing barcode for the stored address; the permission result reaches the screen
        ScannerTabJobsTest.tab(main, R.id.tvZebraConnect);
        assertTrue(ScannerTabJobsTest.shown(main) instanceof ConnectToScannerFragment);
        assertEquals("00:11:22:AA:BB:CC", ScannerTabJobsTest.text(main.getWindow().getDecorView(), R.id.tvBluetooth));
        ViewGroup barcode = main.findViewById(R.id.connect_to_scanner_barcode);
        assertTrue(barcode.getChildAt(0).getContentDescription().toString().endsWith(" 00:11:22:AA:BB:CC"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, grantAndNextAction(main, 2,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN));

        // the scanner reads the pairing barcode: configured, back on the scanner tab with "Zebra connected"
        sdk.commands.clear();
        sdk.connect(new DCSScannerInfo(7, "S21345"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ScannerTabJobsTest.shown(main) instanceof ScannerFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvZebra).getVisibility());
        assertEquals("AUTO_RECONNECT true 7", sdk.commands.get(0));
        assertTrue(sdk.commands.get(1).startsWith("DCSSDK_RSM_ATTR_SET <inArgs><scannerID>7</scannerID><cmdArgs><arg-xml><attrib_list><attribute><id>1</id><datatype>F</datatype><value>False</value>"));
        assertTrue(sdk.commands.get(2).contains("<id>140</id><datatype>B</datatype><value>1</value>"));

        // a licence read by the scanner: decoded, shown, good beep (15) and solid green LED (43) on the scanner
        sdk.commands.clear();
        String last = name();
        pause();
        sdk.scan(licence(last).getBytes(StandardCharsets.ISO_8859_1), 11);
        assertScanShown(main, last);
        StandIns.waitFor(() -> sdk.commands.contains("DCSSDK_SET_ACTION <inArgs><scannerID>7</scannerID><cmdArgs><arg-int>43</arg-int></cmdArgs></inArgs>"), 10);
        assertEquals("DCSSDK_SET_ACTION <inArgs><scannerID>7</scannerID><cmdArgs><arg-int>15</arg-int></cmdArgs></inArgs>", sdk.commands.get(0));

        // Disconnect from the settings row ends the session
        main.getOnBackPressedDispatcher().onBackPressed();
        ScannerTabJobsTest.tab(main, R.id.tab_5_ll);
        assertEquals("Disconnect from Scanner", ScannerTabJobsTest.text(main.getWindow().getDecorView(), R.id.tvZebraConnect));
        ScannerTabJobsTest.tab(main, R.id.tvZebraConnect);
        assertFalse(BCS_App.connectedToZebraScanner());
        assertEquals("Connect to Scanner", ScannerTabJobsTest.text(main.getWindow().getDecorView(), R.id.tvZebraConnect));
    }

    // --- Each device's broadcast brings a scan to the detail screen while the scanner tab is shown ---
    @Test
    public void broadcastScansAreShown() throws Exception {
        String[][] devices = {
                {"Zebra Technologies", "com.bcs.datawedge.ACTION", "com.symbol.datawedge.data_string"},
                {"TYD", "com.android.serial.BARCODEPORT_RECEIVEDDATA_ACTION", "DATA"},
                {"Sonimtech", "com.sonim.barcode_read", "data"}};
        for (String[] d : devices) {
            ShadowBuild.setManufacturer(d[0]);
            MainActivity main = ready();
            String last = name();
            pause();
            main.sendBroadcast(new Intent(d[1]).putExtra(d[2], licence(last)));
            assertScanShown(main, last);
        }
    }

    @Test
    public void aClosedMainScreenNoLongerTakesBroadcastScans() throws Exception {
        ShadowBuild.setManufacturer("Sonimtech");
        Intent scan = new Intent("com.sonim.barcode_read");
        MainActivity main = ready();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scan).size());
        main.recreate();    // e.g. the screen turned: this one closes, a new one opens
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isDestroyed());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scan).size());
    }

    // --- Discover, connect over GATT, notified scans on this screen and the scanner tab, disconnect, defaults ---
    @Test
    public void bleScannerConnectsAndScans() throws Exception {
        MainActivity main = ready();
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScannerTabJobsTest.tab(main, R.id.tab_5_ll);
        ScannerTabJobsTest.tab(main, R.id.tvBluetooth);
        View screen = main.findViewById(R.id.content_fragment);
        // the permission result reaches the screen, which then asks to turn Bluetooth on
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, grantAndNextAction(main, 2, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);

        // Restore Defaults puts back the advanced fields after a change
        ScannerTabJobsTest.tab(main, R.id.btnAdvanced);
        EditText serviceId = main.findViewById(R.id.editServiceId);
        serviceId.setText("ABCD");
        ScannerTabJobsTest.tab(main, R.id.btnDefaults);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FEE7", serviceId.getText().toString());
        assertEquals("FEE7", BCS_App.getPreferences("bluetooth_le.serviceid"));

        // Discover lists only the device advertising the service id
        BluetoothDevice device = adapter.getRemoteDevice("12:34:56:78:9A:BC");
        shadowOf(device).setName("Door Scanner");
        BluetoothGattCharacteristic notify = gattDevice(device);
        ScannerTabJobsTest.tab(main, R.id.btnDiscover);
        assertEquals("Discovering...", ScannerTabJobsTest.text(screen, R.id.btnDiscover));
        StandIns.waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 10);
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(adapter.getRemoteDevice("12:34:56:78:9A:00"), 0x180F));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(device, 0xFEE7));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(device, 0xFEE7));
        ListView list = main.findViewById(R.id.listDevices);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(device, list.getAdapter().getItem(0));

        // tapping it connects; leaving for the scanner tab meanwhile, that tab shows the connected scanner
        list.performItemClick(null, 0, 0);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        main.getOnBackPressedDispatcher().onBackPressed();
        ScannerTabJobsTest.tab(main, R.id.tab_1_ll);
        assertTrue(ScannerTabJobsTest.shown(main) instanceof ScannerFragment);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtBluetoothConnected).getVisibility());

        // a licence notified in two chunks reaches the main screen's handler: decoded and shown
        String last = name();
        pause();
        notifyData(gatt, notify, licence(last));
        assertScanShown(main, last);

        // back in Settings, Bluetooth: connected; a scan there is counted; Disconnect
        main.getOnBackPressedDispatcher().onBackPressed();
        ScannerTabJobsTest.tab(main, R.id.tab_5_ll);
        ScannerTabJobsTest.tab(main, R.id.tvBluetooth);
        View again = main.findViewById(R.id.content_fragment);
        assertEquals("Connection Status: Connected, Door Scanner", ScannerTabJobsTest.text(again, R.id.txtStatus));
        assertEquals("FEEA", BCS_App.getPreferences("bluetooth_le.serivceuuid"));
        notifyData(gatt, notify, "0123456789");
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "A barcode was scanned with 10 characters."
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5);
        assertEquals("Disconnect", ScannerTabJobsTest.text(again, R.id.btnDiscover));
        ScannerTabJobsTest.tab(main, R.id.btnDiscover);
        assertEquals("Connection Status: Not Connected", ScannerTabJobsTest.text(again, R.id.txtStatus));
        assertFalse(BluetoothManager.getInstance(main).isConnected());
    }

    // --- Discover waits for the permissions; back stops a running scan; a failed scan unlocks the settings ---
    @Test
    public void bleDiscoverWaitsForPermissionsAndEndsItsScan() throws Exception {
        MainActivity main = ready();
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        ScannerTabJobsTest.tab(main, R.id.tab_5_ll);
        ScannerTabJobsTest.tab(main, R.id.tvBluetooth);
        ScannerTabJobsTest.tab(main, R.id.btnDiscover);
        assertEquals("Discover Devices", ScannerTabJobsTest.text(main.findViewById(R.id.content_fragment), R.id.btnDiscover));
        grantAndNextAction(main, 2, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        ScannerTabJobsTest.tab(main, R.id.btnDiscover);
        StandIns.waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 10);
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        ScannerTabJobsTest.tab(main, R.id.tvBluetooth);
        ScannerTabJobsTest.tab(main, R.id.btnDiscover);
        assertFalse(main.findViewById(R.id.editServiceId).isEnabled());
        StandIns.waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 10);
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Discover", ScannerTabJobsTest.text(main.findViewById(R.id.content_fragment), R.id.btnDiscover));
        assertTrue(main.findViewById(R.id.editServiceId).isEnabled());
    }

    // --- A caller's beacon events: found, updated (again and again), filtered out, removed on expiry ---
    @Test
    public void beaconsAreFoundUpdatedAndRemoved() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // a device's clock reads today: "24" is 2024
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        ZebraBeaconFilter filter = new ZebraBeaconFilter();
        filter.setzModelNumber("ds22");
        for (String all : new String[]{"BatteryChargeStatus", "InMotion", "InCradle", "Connected", "VirtualTetherAlarm"}) {
            ZebraBeaconFilter.class.getMethod("setz" + all, String.class).invoke(filter, BeaconManager.BEACON_FILTER_ALL);
        }
        BeaconManager beacons = BeaconManager.getInstance(RuntimeEnvironment.getApplication(), new IDcsBeaconEvents() {
            public boolean getBeaconScanEnable() { return true; }
            public ZebraBeaconFilter getBeaconFilters() { return filter; }
            public void onFoundBeacon(ArrayList<ZebraBeacon> l, ZebraBeacon b) { events.add("found " + l.size() + " " + describe(b)); }
            public void onBeaconUpdated(ArrayList<ZebraBeacon> l, ZebraBeacon b) { events.add("updated " + l.size() + " " + describe(b)); }
            public void onBeaconRemoved(ArrayList<ZebraBeacon> l, ZebraBeacon b) { events.add("removed " + l.size() + " " + describe(b)); }
        });
        Field expiry = BeaconManager.class.getDeclaredField("BEACON_EXPIRE_TIMER");
        expiry.setAccessible(true);
        expiry.set(beacons, 500L); // 20 s on a scanner; shortened for the test

        beacons.processBeaconData(beacon("DS2278", "S20001", 0xC9, 0x09));
        beacons.processBeaconData(beacon("DS2278", "S20001", 0x64, 0x00));
        beacons.processBeaconData(beacon("DS2278", "S20001", 0x64, 0x02));
        beacons.processBeaconData(beacon("LI4278", "S20002", 0xC9, 0x00)); // filtered out by model
        byte[] other = beacon("DS2278", "S20003", 0xC9, 0x00);
        other[5] = 0x12; // not a Zebra beacon
        beacons.processBeaconData(other);
        beacons.processBeaconData(new byte[40]);
        assertEquals("found 1 DS2278 S20001 100 ON YES NO ON 15 Mar 2024", events.get(0));
        assertEquals("updated 1 DS2278 S20001 50 OFF NO NO OFF 15 Mar 2024", events.get(1));
        assertEquals("updated 1 DS2278 S20001 50 OFF NO YES OFF 15 Mar 2024", events.get(2));
        assertEquals(3, events.size());
        StandIns.waitFor(() -> events.size() == 4, 5);
        assertEquals("removed 0 DS2278 S20001 50 OFF NO YES OFF 15 Mar 2024", events.get(3)); // its last packet expired

        // two scanners in sight, the first one's beacon expiring before the second's
        beacons.processBeaconData(beacon("DS2278", "S20004", 0xC9, 0x00));
        Thread.sleep(200);
        beacons.processBeaconData(beacon("DS2278", "S20005", 0xC9, 0x00));
        StandIns.waitFor(() -> events.size() == 8, 5);
        assertEquals("removed 1 DS2278 S20004 100 ON NO NO OFF 15 Mar 2024", events.get(6));
        assertEquals("removed 0 DS2278 S20005 100 ON NO NO OFF 15 Mar 2024", events.get(7));
    }

    // --- Framed barcodes, one split across reads of a socket's stream, reach the barcode handler ---
    @Test
    public void socketReaderHandsFramedBarcodes() throws Exception {
        List<Object> got = new ArrayList<>();
        BCS_App.setCurrentBTBarCodeHandler(new Handler(Looper.getMainLooper(), m -> got.add(m.arg1 + ":" + m.obj)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("12:34:56:78:9A:BD")
                .createInsecureRfcommSocketToServiceRecord(UUID.randomUUID());
        String longCode = licence(name());
        byte[] stream = ("noise".repeat(20) + "\u0002\u0003" + longCode + "\u0002junk\u0003SHORT\u0002").getBytes(StandardCharsets.ISO_8859_1);
        assertTrue(stream.length > 200 + 20); // the frame spans two reads of the reader's 200-byte buffer
        AtomicBoolean dropped = new AtomicBoolean();
        Field in = ShadowBluetoothSocket.class.getDeclaredField("inputStream");
        in.setAccessible(true);
        in.set(shadowOf(socket), new FilterInputStream(new ByteArrayInputStream(stream)) {
            @Override
            public int available() throws IOException {
                if (dropped.get()) {
                    throw new IOException("socket closed"); // as a Bluetooth socket's stream once the link is gone
                }
                return super.available();
            }
        });
        BluetoothConnectedThread reader = new BluetoothConnectedThread(socket, null);
        reader.start();
        try {
            StandIns.waitFor(() -> got.size() == 2, 5);
            assertEquals(List.of("2:" + longCode, "2:SHORT"), got);
        } finally {
            dropped.set(true);
            reader.join(5000);
        }
        assertFalse(reader.isAlive());
    }

    // --- helpers ---

    /** The main screen once the /settings sync has given the parser's URL. */
    static MainActivity ready() throws Exception {
        MainActivity main = AppStartTest.launch();
        StandIns.waitFor(() -> !BCS_App.getPreferences("url.onlineparser2").isEmpty()
                && ScannerTabJobsTest.shown(main) instanceof ScannerFragment, 20);
        return main;
    }

    /** Grants the requested permissions, hands the result to the activity as Android does; the next screen's action. */
    static String grantAndNextAction(Activity activity, int requestCode, String... permissions) {
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        int[] granted = new int[permissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(requestCode, permissions, granted);
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
                return i.getAction();
            }
        }
        return null;
    }

    /** The app drops a scan within 2 s of the last one. */
    static void pause() throws InterruptedException {
        Thread.sleep(Math.max(0, lastScan + 2100 - System.currentTimeMillis()));
        lastScan = System.currentTimeMillis();
    }

    static void assertScanShown(MainActivity main, String last) throws Exception {
        StandIns.waitFor(() -> ScannerTabJobsTest.shown(main) instanceof ZebraScanDetailFragment
                && ScannerTabJobsTest.text(main.findViewById(R.id.content_fragment), R.id.name_tv).contains(last), 15);
    }

    /** A fresh surname, so no scan is a multi-scan of another. */
    static String name() {
        StringBuilder s = new StringBuilder("Q");
        for (char c : Long.toString(System.nanoTime()).toCharArray()) {
            s.append((char) ('A' + c - '0'));
        }
        return s.toString();
    }

    /** An AAMVA PDF417 driver licence text (version 08, one DL subfile). */
    static String licence(String last) {
        String body = "DLDAQD" + last.substring(last.length() - 7) + "\nDCS" + last + "\nDACJANE\nDADNONE\nDBB01151990"
                + "\nDBA01152035\nDBD01152020\nDBC2\nDAG1 MAIN ST\nDAIOAKLAND\nDAJCA\nDAK94601\nDAU066 IN\nDAYBRO\r";
        return "@\n\u001e\rANSI 636014080001DL0031" + String.format("%04d", body.length()) + body;
    }

    /** The device behind the address: a GATT service FEEA whose characteristic 2AA1 notifies. */
    static BluetoothGattCharacteristic gattDevice(BluetoothDevice device) {
        BluetoothGattService service = new BluetoothGattService(uuid("FEEA"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("2AA1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        return notify;
    }

    static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** A legacy advertisement: flags and one complete 16-bit service UUID. */
    static ScanResult advert(BluetoothDevice device, int service) {
        byte[] data = {2, 1, 6, 3, 3, (byte) service, (byte) (service >> 8)};
        return new ScanResult(device, ScanRecord.parseFromBytes(data), -50, 0);
    }

    /** The device notifies the text in two chunks, as a scanner with a small MTU does. */
    static void notifyData(BluetoothGatt gatt, BluetoothGattCharacteristic c, String text) {
        byte[] all = text.getBytes(StandardCharsets.ISO_8859_1);
        int half = all.length / 2;
        c.setValue(java.util.Arrays.copyOfRange(all, 0, half));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        c.setValue(java.util.Arrays.copyOfRange(all, half, all.length));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    /** A Zebra scanner's beacon: code c1 ad, model, serial, battery byte, state byte, release, 15-03-24, config. */
    static byte[] beacon(String model, String serial, int battery, int state) {
        byte[] b = new byte[61];
        b[2] = 0x59;
        b[4] = (byte) 0xad;
        b[5] = (byte) 0xc1;
        put(b, 6, model);
        put(b, 12, (serial + "              ").substring(0, 14));
        b[26] = (byte) 0xc4;
        b[27] = (byte) battery;
        b[28] = (byte) state;
        put(b, 33, "R01RELEAS");
        b[42] = 0x15;
        b[43] = 0x03;
        b[44] = 0x24;
        put(b, 45, "CONFIG0123456789");
        return b;
    }

    static void put(byte[] b, int at, String s) {
        System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, at, s.length());
    }

    static String describe(ZebraBeacon b) {
        return b.getzModelNumber() + " " + b.getzSerialNumber().trim() + " " + b.getzBatteryPercentage() + " "
                + b.getzBatteryChargeStatus() + " " + b.getzInMotion() + " " + b.getzInCradle() + " "
                + b.getzVirtualTetherAlarm() + " " + b.getzDateOfManufacture();
    }
}
