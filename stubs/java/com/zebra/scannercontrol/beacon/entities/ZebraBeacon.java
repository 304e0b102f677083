// Stand-in for the Zebra Scanner Control SDK's ZebraBeacon (vendor device SDK, not served): the fields BeaconManager
// decodes from a scanner's beacon. Two beacons are the same scanner when model and serial number match.
package com.zebra.scannercontrol.beacon.entities;

import java.util.Objects;

public class ZebraBeacon {
    private String zBeaconCode;
    private String zCompanyId;
    private String zScannerBeaconCode;
    private String zModelNumber;
    private String zSerialNumber;
    private String zRSSIPowerReference;
    private String zBatteryPercentage;
    private String zBatteryChargeStatus;
    private String zInMotion;
    private String zInCradle;
    private String zConnected;
    private String zVirtualTetherAlarm;
    private String zProductReleaseName;
    private String zDateOfManufacture;
    private String zConfigFileName;

    public String getzBeaconCode() { return zBeaconCode; }
    public void setzBeaconCode(String v) { zBeaconCode = v; }
    public String getzCompanyId() { return zCompanyId; }
    public void setzCompanyId(String v) { zCompanyId = v; }
    public String getzScannerBeaconCode() { return zScannerBeaconCode; }
    public void setzScannerBeaconCode(String v) { zScannerBeaconCode = v; }
    public String getzModelNumber() { return zModelNumber; }
    public void setzModelNumber(String v) { zModelNumber = v; }
    public String getzSerialNumber() { return zSerialNumber; }
    public void setzSerialNumber(String v) { zSerialNumber = v; }
    public String getzRSSIPowerReference() { return zRSSIPowerReference; }
    public void setzRSSIPowerReference(String v) { zRSSIPowerReference = v; }
    public String getzBatteryPercentage() { return zBatteryPercentage; }
    public void setzBatteryPercentage(String v) { zBatteryPercentage = v; }
    public String getzBatteryChargeStatus() { return zBatteryChargeStatus; }
    public void setzBatteryChargeStatus(String v) { zBatteryChargeStatus = v; }
    public String getzInMotion() { return zInMotion; }
    public void setzInMotion(String v) { zInMotion = v; }
    public String getzInCradle() { return zInCradle; }
    public void setzInCradle(String v) { zInCradle = v; }
    public String getzConnected() { return zConnected; }
    public void setzConnected(String v) { zConnected = v; }
    public String getzVirtualTetherAlarm() { return zVirtualTetherAlarm; }
    public void setzVirtualTetherAlarm(String v) { zVirtualTetherAlarm = v; }
    public String getzProductReleaseName() { return zProductReleaseName; }
    public void setzProductReleaseName(String v) { zProductReleaseName = v; }
    public String getzDateOfManufacture() { return zDateOfManufacture; }
    public void setzDateOfManufacture(String v) { zDateOfManufacture = v; }
    public String getzConfigFileName() { return zConfigFileName; }
    public void setzConfigFileName(String v) { zConfigFileName = v; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ZebraBeacon)) return false;
        ZebraBeacon b = (ZebraBeacon) o;
        return Objects.equals(zModelNumber, b.zModelNumber) && Objects.equals(zSerialNumber, b.zSerialNumber);
    }

    @Override
    public int hashCode() { return Objects.hash(zModelNumber, zSerialNumber); }
}
