/*
 * Drives one ISO 18013-5 reader session at a time through a VerificationHelper and forwards its
 * events to the dialog listener that last supplied an engagement. initVerificationHelper builds
 * the helper, and setQrDeviceEngagement or nfcProcessOnTagDiscovered hands it the holder's
 * engagement. The class connects with the first connection method reported and sends the fixed
 * request once connected. On a response it disconnects, parses, and passes the first mDL document
 * on as a ScanRecord2. The helper and listener fields are shared state: the QR path needs
 * initVerificationHelper to have run first, while the NFC path calls it itself.
 */
package com.calveno.mobiledl;

import android.app.Activity;
import android.content.Context;
import android.nfc.Tag;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.identity.ConnectionMethod;
import com.android.identity.DeviceResponseGenerator;
import com.android.identity.DeviceResponseParser;
import com.android.identity.Util;
import com.android.identity.VerificationHelper;
import com.calveno.mobiledl.document.RequestMdl;
import com.calveno.model.ScanRecord2;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;

/**
 * Reads mobile driving licences (ISO 18013-5) for the scanner screens: takes the holder's
 * engagement (QR code or NFC tap), requests the mDL data elements that ScanRecord2 stores, and
 * hands the dialog a ScanRecord2 of the returned mDL. Dialog calls come on the main thread.
 */
public class TransferManager {
    private static final String TAG = "TransferManager";
    /**
     * Document type both requested and looked for in responses. MDL_NAMESPACE below is the one
     * namespace under which every requested element sits.
     */
    private static final String MDL_DOCTYPE = "org.iso.18013.5.1.mDL";
    private static final String MDL_NAMESPACE = "org.iso.18013.5.1";
    /**
     * Fifteen elements are asked for. EXTRA, AGE_IN_YEARS, SIGNATURE_USUAL_MARK and GENDER of
     * RequestMdl are not requested.
     */
    private static final RequestMdl.DataItems[] REQUESTED_ITEMS = {
            RequestMdl.DataItems.FAMILY_NAME, RequestMdl.DataItems.GIVEN_NAMES,
            RequestMdl.DataItems.BIRTH_DATE, RequestMdl.DataItems.ISSUE_DATE,
            RequestMdl.DataItems.EXPIRY_DATE, RequestMdl.DataItems.ISSUING_AUTHORITY,
            RequestMdl.DataItems.DOCUMENT_NUMBER, RequestMdl.DataItems.PORTRAIT,
            RequestMdl.DataItems.SEX, RequestMdl.DataItems.HEIGHT, RequestMdl.DataItems.EYE_COLOUR,
            RequestMdl.DataItems.RESIDENT_ADDRESS, RequestMdl.DataItems.RESIDENT_CITY,
            RequestMdl.DataItems.RESIDENT_STATE, RequestMdl.DataItems.RESIDENT_POSTAL_CODE};

    public static final Companion Companion = new Companion();

    /** One TransferManager for the app. */
    public static final class Companion {
        private TransferManager instance;

        private Companion() {
        }

        /**
         * Synchronized so two callers cannot each create an instance. The application context is
         * kept rather than the activity, so the singleton does not hold on to a finished activity.
         */
        public synchronized TransferManager getInstance(Activity activity) {
            if (instance == null) {
                instance = new TransferManager(activity.getApplicationContext());
            }
            return instance;
        }
    }

    private final Context context;
    private VerificationHelper verificationHelper;
    /**
     * The dialog that receives events. Each engagement method replaces it, so events of an ongoing
     * session go to the newest dialog.
     */
    private VerificationHelper.Listener listener;

    public TransferManager(Context context) {
        this.context = context;
    }

    /** Starts a new reader session, ending the one before. */
    public void initVerificationHelper() {
        // Ends the previous session, sending the termination message, before a new helper replaces
        // it.
        if (verificationHelper != null) {
            verificationHelper.disconnect(true);
        }
        // Callbacks run on the main thread through the main executor, so listener code may touch
        // views. listener must be set before any event arrives.
        verificationHelper = new VerificationHelper(new VerificationHelper.Listener() {
            @Override
            public void onReaderEngagementReady(byte[] readerEngagement) {
                listener.onReaderEngagementReady(readerEngagement);
            }

            @Override
            public void onMoveIntoNfcField() {
                listener.onMoveIntoNfcField();
            }

            @Override
            public void onDeviceEngagementReceived(List<ConnectionMethod> connectionMethods) {
                listener.onDeviceEngagementReceived(connectionMethods);
                // An engagement with no connection method ends as an error. Otherwise the first
                // method in the holder's list is used and the rest are ignored.
                if (connectionMethods.isEmpty()) {
                    listener.onError(new IllegalStateException("No supported connection method"));
                } else {
                    verificationHelper.connect(connectionMethods.get(0));
                }
            }

            @Override
            public void onDeviceConnected() {
                listener.onDeviceConnected();
                // The request is sent only once the connection is up, and it is rebuilt from
                // REQUESTED_ITEMS on each connection.
                verificationHelper.sendRequest(buildDeviceRequest());
            }

            @Override
            public void onDeviceDisconnected(boolean transportSpecificTermination) {
                listener.onDeviceDisconnected(transportSpecificTermination);
            }

            @Override
            public void onResponseReceived(byte[] deviceResponseBytes) {
                // The raw bytes reach the listener before parsing, so it gets them even when
                // parsing fails.
                listener.onResponseReceived(deviceResponseBytes);
                // The session is closed before parsing, so the holder is released whatever the
                // parse outcome.
                verificationHelper.disconnect(true);
                try {
                    // Only the first document of mDL type is used and other types are skipped. A
                    // response with no mDL is reported as an error.
                    for (DeviceResponseParser.Document doc : DeviceResponseParser.parse(deviceResponseBytes)) {
                        if (MDL_DOCTYPE.equals(doc.getDocType())) {
                            listener.onMessageProcessed(new ScanRecord2(doc));
                            return;
                        }
                    }
                    listener.onError(new IllegalStateException("No mDL in the response"));
                } catch (RuntimeException e) {
                    Log.e(TAG, "Response not read", e);
                    listener.onError(e);
                }
            }

            @Override
            public void onMessageProcessed(ScanRecord2 idRecord) {
                // Relays a record the helper itself produced, unchanged.
                listener.onMessageProcessed(idRecord);
            }

            @Override
            public void onError(Throwable error) {
                listener.onError(error);
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /** Engagement read from a QR code ("mdoc:" or "mdl:" text). */
    public void setQrDeviceEngagement(String qrText, VerificationHelper.Listener dialog, Activity activity) {
        listener = dialog;
        // verificationHelper must exist already, because this method does not create one.
        verificationHelper.setDeviceEngagementFromQrCode(qrText);
    }

    /** Engagement by NFC: the tapped tag is the holder's device. */
    public void nfcProcessOnTagDiscovered(Activity activity, VerificationHelper.Listener dialog, Tag tag) {
        listener = dialog;
        // A fresh helper is made for each tap, after listener is set, so the new session's first
        // events reach this dialog.
        initVerificationHelper();
        verificationHelper.nfcProcessOnTagDiscovered(tag);
    }

    /**
     * Ends the session. The transport in use (TCP) has no transport-specific termination, so
     * the session termination message is the only signal the holder gets.
     */
    public void stopVerification(boolean sendSessionTerminationMessage,
                                 boolean useTransportSpecificSessionTermination) {
        // Does nothing when no session was ever started.
        if (verificationHelper != null) {
            verificationHelper.disconnect(sendSessionTerminationMessage);
        }
    }

    /** DeviceRequest for one mDL with the elements above (the app may keep the scan). */
    private static byte[] buildDeviceRequest() {
        // Builds the CBOR inside out: the element map, then the ItemsRequest with docType and
        // nameSpaces, then that wrapped as a tagged byte string (ItemsRequestBytes) inside a
        // DocRequest, then the DeviceRequest with version "1.0".
        Map elements = new Map();
        for (RequestMdl.DataItems item : REQUESTED_ITEMS) {
            elements.put(new UnicodeString(item.getIdentifier()), SimpleValue.TRUE);
        }
        Map itemsRequest = new Map();
        itemsRequest.put(new UnicodeString("docType"), new UnicodeString(MDL_DOCTYPE));
        // One namespace only, holding every requested element.
        itemsRequest.put(new UnicodeString("nameSpaces"), new Map().put(new UnicodeString(MDL_NAMESPACE), elements));
        Map docRequest = new Map().put(new UnicodeString("itemsRequest"),
                Util.cborBuildTaggedByteString(Util.cborEncode(itemsRequest)));
        Map deviceRequest = new Map();
        deviceRequest.put(new UnicodeString("version"), new UnicodeString("1.0"));
        // A single DocRequest, so exactly one document is asked for.
        deviceRequest.put(new UnicodeString("docRequests"), new Array().add(docRequest));
        return Util.cborEncode(deviceRequest);
    }

    /**
     * Self-check: issues an mDL bound to the given SessionTranscript with the given document
     * signer, reads it back and throws unless the reader authenticates the issuer data.
     */
    public void unittest(byte[] encodedSessionTranscript, Signature documentSigner,
                         Collection<X509Certificate> docSignerChain) {
        try {
            // A fresh P-256 device key is made on each run. Only the issuer side uses the caller's
            // signer and certificate chain.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair deviceKey = kpg.generateKeyPair();
            LinkedHashMap<String, DataItem> elements = new LinkedHashMap<>();
            elements.put(RequestMdl.DataItems.GIVEN_NAMES.getIdentifier(), new UnicodeString("Test"));
            elements.put(RequestMdl.DataItems.FAMILY_NAME.getIdentifier(), new UnicodeString("Holder"));
            // Status 0 is the OK status of an ISO 18013-5 DeviceResponse. The document is bound to
            // the caller's SessionTranscript, and only given_name and family_name are issued.
            byte[] response = new DeviceResponseGenerator(0)
                    .addDocument(MDL_DOCTYPE, Collections.singletonMap(MDL_NAMESPACE, elements), deviceKey,
                            encodedSessionTranscript, documentSigner, docSignerChain)
                    .generate();
            // get(0) is safe because the response holds only the one document added above.
            DeviceResponseParser.Document doc = DeviceResponseParser.parse(response).get(0);
            Log.i("TEST", "Document " + doc.getIssuerEntryString(MDL_NAMESPACE, "given_name")
                    + " authenticated " + doc.getIssuerSignedAuthenticated());
            // Only issuer authentication decides the outcome, and the given_name value is only
            // logged.
            if (!doc.getIssuerSignedAuthenticated()) {
                throw new IllegalStateException("Issuer data not authenticated");
            }
        } catch (GeneralSecurityException e) {
            // Key-generation failures are rethrown unchecked, so callers see one failure type.
            throw new IllegalStateException(e);
        }
    }
}
