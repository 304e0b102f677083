/*
 * Declares the operations a scanner SDK wrapper must supply: setup, delegate registration, event
 * subscription, session control, command execution, pairing barcode views and scanner settings.
 * Events come back through ZebraScannerDelegate, keyed by scannerId. The opcode and LED enums
 * carry the int values used with these calls.
 */
package com.calveno.dynamicfeaturemodules;

import android.view.View;

/**
 * This is the methods that you have to implement with
 * Zebra SDK.
 */
public interface ZebraScannerInterface {

    /**
     * As an interface field this is implicitly public, static and final, so it is always null.
     */
    final Object sdkHandler = null;

    /**
     * Callbacks for session start and end and for each decoded barcode, given as raw bytes with a
     * type code and the id of the scanner that read it.
     */
    public static abstract interface ZebraScannerDelegate {
        void dcssdkEventCommunicationSessionEstablished(String activeScannerName, int scannerId);
        void dcssdkEventCommunicationSessionTerminated(int scannerId);
        void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int scannerId);
    }
    public void setupZebraScanner();
    public boolean dcssdkSetDelegate(ZebraScannerDelegate delegate);
    public boolean dcssdkEnableAvailableScannersDetection(boolean enable);
    public boolean dcssdkSubsribeForEvents();
    public boolean dcssdkEnableAutomaticSessionReestablishment(boolean enable, int scannerId);
    /**
     * The opcode is a plain int, so callers pass a DCSSDK_COMMAND_OPCODE value field rather than
     * the enum itself.
     */
    public boolean executeCommand(int scannerId, int opcode, String inXml);
    public View dcssdkGetPairingBarcode(String type);
    public void setBarcodeViewSize(View barcode, int width, int height);
    public boolean dcssdkTerminateCommunicationSession(int scannerId);
    public String beepScanner(int scannerId, boolean enabled);
    public String setScannerVolume(int scannerId, int volumeAttrValue);
    public String setAvailableBarcodes(int scannerId);

    public enum DCSSDK_COMMAND_OPCODE {
        DCSSDK_DEVICE_PULL_TRIGGER(2011),
        DCSSDK_DEVICE_RELEASE_TRIGGER(2012),
        DCSSDK_DEVICE_SCAN_DISABLE(2013),
        DCSSDK_DEVICE_SCAN_ENABLE(2014),
        DCSSDK_RSM_ATTR_GETALL(5000),
        DCSSDK_RSM_ATTR_GET(5001),
        DCSSDK_RSM_ATTR_SET(5004),
        DCSSDK_RSM_ATTR_STORE(5005),
        DCSSDK_UPDATE_FIRMWARE(5016),
        DCSSDK_START_NEW_FIRMWARE(5014),
        DCSSDK_ABORT_UPDATE_FIRMWARE(2001),
        DCSSDK_SET_ACTION(6000),
        DCSSDK_DEVICE_AIM_OFF(2002),
        DCSSDK_DEVICE_AIM_ON(2003),
        DCSSDK_DEVICE_VIDEO_MODE(4000),
        DCSSDK_DEVICE_IMAGE_MODE(3000),
        DCSSDK_DEVICE_BARCODE_MODE(3500),
        DCSSDK_DEVICE_VIBRATION_FEEDBACK(2020),
        DCSSDK_ENABLE_SCALE(7020),
        DCSSDK_DISABLE_SCALE(7021),
        DCSSDK_READ_WEIGHT(7000),
        DCSSDK_ZERO_SCALE(7002),
        DCSSDK_RESET_SCALE(7015);

        /**
         * Holds the numeric opcode; the constructor sets it once per constant.
         */
        public int value = 0;
        DCSSDK_COMMAND_OPCODE(int v)
        {
            this.value = v;
        }
    }

    public enum LED_STATE
    {
        RMD_ATTR_VALUE_ACTION_LED_GREEN_OFF(42),
        RMD_ATTR_VALUE_ACTION_LED_GREEN_ON(43),
        RMD_ATTR_VALUE_ACTION_LED_OTHER_ON(45),
        RMD_ATTR_VALUE_ACTION_LED_OTHER_OFF(46),
        RMD_ATTR_VALUE_ACTION_LED_RED_ON(47),
        RMD_ATTR_VALUE_ACTION_LED_RED_OFF(48);

        /**
         * Holds the numeric LED action code given with each constant.
         */
        public int value = 0;

        LED_STATE(int v) {
            this.value = v;
        }
    }
}
