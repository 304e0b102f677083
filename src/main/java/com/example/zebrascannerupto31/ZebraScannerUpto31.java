/*
 * Wraps one Zebra SDKHandler behind ZebraScannerInterface and doubles as the SDK's
 * IDcsSdkApiDelegate, so commands flow out through the handler and callbacks flow back in here.
 * Boolean methods report whether the SDK answered DCSSDK_RESULT_SUCCESS, while the XML commands
 * build an inArgs string and return the SDK's response string. Session and barcode callbacks are
 * relayed to the ZebraScannerDelegate saved by dcssdkSetDelegate, which therefore has to succeed
 * before any session starts or a barcode is read.
 */
package com.example.zebrascannerupto31;

import android.content.Context;
import android.view.View;

import com.calveno.BCS_App;
import com.calveno.dynamicfeaturemodules.ZebraScannerInterface;
import com.zebra.scannercontrol.BarCodeView;
import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.FirmwareUpdateEvent;
import com.zebra.scannercontrol.IDcsSdkApiDelegate;
import com.zebra.scannercontrol.SDKHandler;

public class ZebraScannerUpto31 implements ZebraScannerInterface, IDcsSdkApiDelegate {
    /**
     * Assigned a new SDKHandler in the constructor, before any method uses it.
     */
    SDKHandler sdkHandler;
    /**
     * Null until dcssdkSetDelegate succeeds; the relaying callbacks call it directly.
     */
    ZebraScannerDelegate delegate;
    /**
     * Holds the open session's scanner id, or -1 when there is none; only the session callbacks
     * change it.
     */
    int scannerId;

    public ZebraScannerUpto31(Context context){
        sdkHandler = null;
        delegate = null;
        scannerId = -1;

        sdkHandler = new SDKHandler(context);

    }

    /**
     * Sets three operational modes one after another; no result is checked.
     */
    public void setupZebraScanner(){
        sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);
        sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI);
        sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE);
    }

    /**
     * The SDK gets this object as its delegate, so del only ever sees events relayed by the
     * callbacks below; a failed registration keeps the earlier delegate.
     */
    public boolean dcssdkSetDelegate(ZebraScannerDelegate del){
        if( sdkHandler.dcssdkSetDelegate(this) == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS){
            delegate = del;
            return true;
        }
        return false;
    }

    public boolean dcssdkEnableAvailableScannersDetection(boolean enable){
        return sdkHandler.dcssdkEnableAvailableScannersDetection(enable)== DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public boolean dcssdkTerminateCommunicationSession(int scannerId){
        return sdkHandler.dcssdkTerminateCommunicationSession(scannerId)==DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * Each event contributes its bit value to one mask; appearance and disappearance are included,
     * yet their handlers here are empty.
     */
    public boolean dcssdkSubsribeForEvents(){
        int events = 0;
        events |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value;
        events |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value;
        events |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value |DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value;
        events |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value;

        return sdkHandler.dcssdkSubsribeForEvents(events)==DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

    }

    /**
     * Package-private and returns the SDK's DCSSDK_RESULT unchanged.
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkSetOperationalMode( DCSSDKDefs.DCSSDK_MODE eOpMode ){
        return sdkHandler.dcssdkSetOperationalMode(eOpMode);
    }


    /**
     * Only the symbology comes from the caller; protocol and config are constant.
     */
    public View dcssdkGetPairingBarcode(String symbology){
        DCSSDKDefs.DCSSDK_BT_PROTOCOL protocol = DCSSDKDefs.DCSSDK_BT_PROTOCOL.SSI_BT_CRADLE_HOST;
        DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG config = DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG.KEEP_CURRENT;

        return sdkHandler.dcssdkGetPairingBarcode(protocol, config, symbology);
    }

    /**
     * Expects a View from dcssdkGetPairingBarcode; any other View type makes the cast throw
     * ClassCastException.
     */
    public void setBarcodeViewSize( View view, int width, int height){
        BarCodeView bcv = (BarCodeView)view;
        bcv.setSize(width,height);
    }

    public boolean dcssdkEnableAutomaticSessionReestablishment(boolean autoReestablish, int scannerId){
        return sdkHandler.dcssdkEnableAutomaticSessionReestablishment(autoReestablish, scannerId)==DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public String setAvailableBarcodes(int scannerId) {
        StringBuilder inXML = new StringBuilder();
        String barCodes =
                "<arg-xml><attrib_list>" +
                "";

        // Has to match the 42 ids in the array: more overruns it with
        // ArrayIndexOutOfBoundsException, fewer skips the last ids.
        int numBarcodes = 42;
        // attribute ids of the symbologies that get set to False
        int[] barcodes = {
                1, 2, 12, 4, 3,
                83, 8, 14, 0, 9,
                10, 6, 5, 408, 7,
                11, 86, 292, 576, 85,
                617, 84, 13, 618, 581,
                338, 339, 340, 227, 294,
                293, 573, 574, 1167, 291,
                90, 89, 326, 592, 91,
                290, 611
        };
        for( int i = 0; i < numBarcodes; i++){
            // Every id gets the same False value with datatype F; id 0 yields
            // <attribute><id>0</id><datatype>F</datatype><value>False</value></attribute>.
            barCodes += String.format("<attribute><id>%d</id><datatype>F</datatype><value>False</value></attribute>", barcodes[i]);
        }
        barCodes += "</attrib_list></arg-xml>";

        // Uses the scannerId argument; the assembled attribute list is sent as a single
        // attribute-set command and the SDK's reply string is returned.
        inXML.append("<inArgs><scannerID>" + scannerId + "</scannerID>");
        inXML.append("<cmdArgs>");
        inXML.append(barCodes);
        inXML.append("</cmdArgs>");
        inXML.append("</inArgs>");

        String res;
        DCSSDKDefs.DCSSDK_COMMAND_OPCODE code = DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_SET;
        res = sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(code, inXML.toString());

        return res;
    }

    public String beepScanner(int scannerId, boolean success){

        // beeper action code: 21 on success, 15 otherwise
        int action = success ? 21 : 15;

        StringBuilder XMLBuff = new StringBuilder();
        XMLBuff.append("<inArgs><scannerID>" + scannerId + "</scannerID>");
        // For scannerId 5 and success false this yields
        // <inArgs><scannerID>5</scannerID><cmdArgs><arg-int>15</arg-int></cmdArgs></inArgs>.
        XMLBuff.append("<cmdArgs><arg-int>" + action + "</arg-int></cmdArgs></inArgs>");

        String inXML = XMLBuff.toString();

        String res;
        DCSSDKDefs.DCSSDK_COMMAND_OPCODE code = DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_SET_ACTION;

        res = sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(code, inXML);

        return res;

    }

    public String setScannerVolume(int scannerId, int volume){
        // Attribute id written with datatype B; volume 4 with SDK id 5 sends
        // <scannerID>5</scannerID> and <value>4</value>.
        int attrVol = 140;

        // The scanner ID in this command comes from BCS_App.getZebraScannerSdkId(), not from the
        // scannerId argument. The volume is formatted as a decimal integer with no range check.
        String zebVolumeStr = String.format("<inArgs><scannerID>%d</scannerID><cmdArgs><arg-xml><attrib_list><attribute><id>%d</id><datatype>B</datatype><value>%d</value></attribute></attrib_list></arg-xml></cmdArgs></inArgs>",
                BCS_App.getZebraScannerSdkId(),
                attrVol,
                volume);

        String res;
        DCSSDKDefs.DCSSDK_COMMAND_OPCODE opcode = DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_SET;
        res = sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(opcode, zebVolumeStr);

        return res;
    }

    /**
     * opCode is an ordinal into DCSSDK_COMMAND_OPCODE.values(), so values outside its range throw
     * ArrayIndexOutOfBoundsException; the outXML reply is not returned, only whether the call
     * succeeded.
     */
    public boolean executeCommand( int scannerId, int opCode, String inXML ){
        StringBuilder outXML = new StringBuilder();
        DCSSDKDefs.DCSSDK_RESULT res = sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.values()[opCode],inXML, outXML, scannerId);

        if( res == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS ) {
            return true;
        }
        return false;
    }

    /**
     * Updates the field first, then passes the hardware serial number and id to the delegate.
     */
    public void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo dcsScannerInfo) {
        scannerId = dcsScannerInfo.getScannerID();
        delegate.dcssdkEventCommunicationSessionEstablished( dcsScannerInfo.getScannerHWSerialNumber(), dcsScannerInfo.getScannerID() );
    }

    /**
     * Data, video and image callbacks do nothing.
     */
    public void dcssdkEventBinaryData(byte[] binaryData, int dataLength) {}
    public void dcssdkEventVideo(byte[] videoFrame, int dataLength) {}
    public void dcssdkEventImage(byte[] imageData, int dataLength) {}

    /**
     * Sets the field to -1, while the id handed to the delegate is the parameter, which shadows
     * the field.
     */
    public void dcssdkEventCommunicationSessionTerminated(int scannerId) {
        this.scannerId = -1;
        delegate.dcssdkEventCommunicationSessionTerminated(scannerId);
    }

    public void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int scannerID){
        delegate.dcssdkEventBarcode(barcodeData, barcodeType, scannerID );
    }

    /**
     * Empty handlers: firmware updates and scanner appearance or disappearance are not relayed.
     */
    public void dcssdkEventAuxScannerAppeared(DCSScannerInfo newTopology, DCSScannerInfo host) {}
    public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent firmwareUpdateEvent){}
    public void dcssdkEventScannerAppeared(DCSScannerInfo dcsScannerInfo) {}
    public void dcssdkEventScannerDisappeared(int scannerId) {}

}
