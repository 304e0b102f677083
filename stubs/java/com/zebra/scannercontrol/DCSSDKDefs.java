// Stand-in for the Zebra Scanner Control SDK's DCSSDKDefs (vendor device SDK, not served): the constants the app uses.
package com.zebra.scannercontrol;

public class DCSSDKDefs {
    /**
     * Only success is defined, so no result in this stub can report a failure, unlike the Zebra
     * SDK, whose result type also has failure values.
     */
    public enum DCSSDK_RESULT { DCSSDK_RESULT_SUCCESS }

    public enum DCSSDK_MODE { DCSSDK_OPMODE_BT_NORMAL, DCSSDK_OPMODE_SNAPI, DCSSDK_OPMODE_BT_LE }

    /** Event bits for dcssdkSubsribeForEvents. */
    public enum DCSSDK_EVENT {
        DCSSDK_EVENT_SCANNER_APPEARANCE(1),
        DCSSDK_EVENT_SCANNER_DISAPPEARANCE(2),
        DCSSDK_EVENT_SESSION_ESTABLISHMENT(4),
        DCSSDK_EVENT_SESSION_TERMINATION(8),
        DCSSDK_EVENT_BARCODE(16);

        public int value;
        DCSSDK_EVENT(int v) { value = v; }
    }

    public enum DCSSDK_BT_PROTOCOL { SSI_BT_CRADLE_HOST }

    public enum DCSSDK_BT_SCANNER_CONFIG { KEEP_CURRENT }

    /** Same order as the app's ZebraScannerInterface.DCSSDK_COMMAND_OPCODE, which is sent by ordinal. */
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

        public int value;
        DCSSDK_COMMAND_OPCODE(int v) { value = v; }
    }
}
