// Stand-in for the Zebra Scanner Control SDK's IDcsBeaconEvents (vendor device SDK, not served): what BeaconManager asks
// of and reports to its caller.
package com.zebra.scannercontrol.beacon;

import com.zebra.scannercontrol.beacon.entities.ZebraBeacon;
import com.zebra.scannercontrol.beacon.entities.ZebraBeaconFilter;

import java.util.ArrayList;

public interface IDcsBeaconEvents {
    boolean getBeaconScanEnable();
    ZebraBeaconFilter getBeaconFilters();
    void onFoundBeacon(ArrayList<ZebraBeacon> beacons, ZebraBeacon beacon);
    void onBeaconUpdated(ArrayList<ZebraBeacon> beacons, ZebraBeacon beacon);
    void onBeaconRemoved(ArrayList<ZebraBeacon> beacons, ZebraBeacon beacon);
}
