// Stand-in for the Zebra Scanner Control SDK's SDKHandler (vendor device SDK, not served). It keeps the delegate and the
// subscribed events; connect/scan deliver a session and a barcode to that delegate as the SDK does when a scanner
// pairs or reads; each command answers success and is recorded in `commands` ("OPCODE inXML", "AUTO_RECONNECT on id").
package com.zebra.scannercontrol;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SDKHandler {
    private static SDKHandler last;

    private final Context context;
    private IDcsSdkApiDelegate delegate;
    private int events;
    private DCSScannerInfo session;
    public final List<String> commands = new ArrayList<>();

    public SDKHandler(Context context) {
        this.context = context;
        last = this;
    }

    /** The handler the app created last. */
    public static SDKHandler getLast() { return last; }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE mode) {
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkSetDelegate(IDcsSdkApiDelegate delegate) {
        this.delegate = delegate;
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkEnableAvailableScannersDetection(boolean enable) {
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkSubsribeForEvents(int eventMask) {
        events |= eventMask;
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public BarCodeView dcssdkGetPairingBarcode(DCSSDKDefs.DCSSDK_BT_PROTOCOL protocol, DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG config, String address) {
        return new BarCodeView(context, protocol + " " + config + " " + address);
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkEnableAutomaticSessionReestablishment(boolean enable, int scannerId) {
        commands.add("AUTO_RECONNECT " + enable + " " + scannerId);
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public String dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opcode, String inXML) {
        StringBuilder outXML = new StringBuilder();
        dcssdkExecuteCommandOpCodeInXMLForScanner(opcode, inXML, outXML, session == null ? -1 : session.getScannerID());
        return outXML.toString();
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opcode, String inXML, StringBuilder outXML, int scannerId) {
        commands.add(opcode.name() + " " + inXML);
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkTerminateCommunicationSession(int scannerId) {
        if (session != null && session.getScannerID() == scannerId) {
            session = null;
            if (subscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION))
                delegate.dcssdkEventCommunicationSessionTerminated(scannerId);
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /** A scanner read the pairing barcode: its session is established. */
    public void connect(DCSScannerInfo scanner) {
        session = scanner;
        if (subscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT))
            delegate.dcssdkEventCommunicationSessionEstablished(scanner);
    }

    /** The connected scanner read a barcode. */
    public void scan(byte[] barcodeData, int barcodeType) {
        if (session != null && subscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE))
            delegate.dcssdkEventBarcode(barcodeData, barcodeType, session.getScannerID());
    }

    private boolean subscribed(DCSSDKDefs.DCSSDK_EVENT event) {
        return delegate != null && (events & event.value) != 0;
    }
}
