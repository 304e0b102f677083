// Stand-in for the Zebra Scanner Control SDK's IDcsSdkApiDelegate (vendor device SDK, not served): the events SDKHandler
// delivers. dcssdkEventConfigurationUpdate, which only newer SDKs have, has a default body so both app wrappers compile.
package com.zebra.scannercontrol;

import com.zebra.barcode.sdk.sms.ConfigurationUpdateEvent;

public interface IDcsSdkApiDelegate {
    void dcssdkEventScannerAppeared(DCSScannerInfo scanner);
    void dcssdkEventScannerDisappeared(int scannerId);
    void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo scanner);
    void dcssdkEventCommunicationSessionTerminated(int scannerId);
    void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int scannerId);
    void dcssdkEventImage(byte[] imageData, int dataLength);
    void dcssdkEventVideo(byte[] videoFrame, int dataLength);
    void dcssdkEventBinaryData(byte[] binaryData, int dataLength);
    void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent event);
    void dcssdkEventAuxScannerAppeared(DCSScannerInfo newTopology, DCSScannerInfo host);
    default void dcssdkEventConfigurationUpdate(ConfigurationUpdateEvent event) {}
}
