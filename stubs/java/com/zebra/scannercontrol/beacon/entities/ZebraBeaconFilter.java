// Stand-in for the Zebra Scanner Control SDK's ZebraBeaconFilter (vendor device SDK, not served): the filters
// BeaconManager applies; a null filter lets every beacon through.
package com.zebra.scannercontrol.beacon.entities;

import java.util.HashMap;

public class ZebraBeaconFilter {
    private String zModelNumber;
    private String zSerialNumber;
    private String zRSSIPowerReference;
    private HashMap<String, Integer> zBatteryPercentage;
    private String zBatteryChargeStatus;
    private String zInMotion;
    private String zInCradle;
    private String zConnected;
    private String zVirtualTetherAlarm;
    private String zProductReleaseName;
    private String zConfigFileName;
    private HashMap<String, String> zDateOfManufacture;

    public String getzModelNumber() { return zModelNumber; }
    public void setzModelNumber(String v) { zModelNumber = v; }
    public String getzSerialNumber() { return zSerialNumber; }
    public void setzSerialNumber(String v) { zSerialNumber = v; }
    public String getzRSSIPowerReference() { return zRSSIPowerReference; }
    public void setzRSSIPowerReference(String v) { zRSSIPowerReference = v; }
    public HashMap<String, Integer> getzBatteryPercentage() { return zBatteryPercentage; }
    public void setzBatteryPercentage(HashMap<String, Integer> v) { zBatteryPercentage = v; }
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
    public String getzConfigFileName() { return zConfigFileName; }
    public void setzConfigFileName(String v) { zConfigFileName = v; }
    public HashMap<String, String> getzDateOfManufacture() { return zDateOfManufacture; }
    public void setzDateOfManufacture(HashMap<String, String> v) { zDateOfManufacture = v; }
}
