// Stand-in for the Zebra Scanner Control SDK's DCSScannerInfo (vendor device SDK, not served): a scanner's id and serial.
package com.zebra.scannercontrol;

public class DCSScannerInfo {
    private final int scannerID;
    private final String hwSerialNumber;

    public DCSScannerInfo(int scannerID, String hwSerialNumber) {
        this.scannerID = scannerID;
        this.hwSerialNumber = hwSerialNumber;
    }

    public int getScannerID() { return scannerID; }

    public String getScannerHWSerialNumber() { return hwSerialNumber; }
}
