/*
 * Reads the holder's engagement, builds the session keys and transcript, then exchanges encrypted
 * messages. The engagement comes from a QR string or from NFC reading on the worker thread.
 * setDeviceEngagement stores the holder key, engagement bytes and handover that connect later puts
 * into the SessionTranscript. connect fills mSession and mTransport, which sendRequest, the
 * receiver thread and disconnect then share. So the order is engagement, connect, then
 * sendRequest. Because a single worker thread runs these tasks in order, a request queued after
 * connect sees the transport connect set.
 */
package com.android.identity;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Base64;
import android.util.Log;

import androidx.core.util.Pair;

import com.calveno.model.ScanRecord2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalLong;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.SimpleValue;

/**
 * The mdoc reader side of an ISO 18013-5 session: takes the holder's DeviceEngagement (QR code
 * "mdoc:" URI, or NFC static handover), connects over one of its connection methods, sets up
 * session encryption, sends the DeviceRequest and hands back the decrypted DeviceResponse.
 * Listener calls go through the executor given (the app passes the main thread) and stop once
 * {@link #disconnect} was called.
 */
public class VerificationHelper {
    private static final String TAG = "VerificationHelper";
    /**
     * Both the status disconnect sends and the incoming status that makes receiveMessages end the
     * session.
     */
    private static final long STATUS_SESSION_TERMINATION = 20;

    /**
     * Every callback goes through report, so it runs on the listener executor and is dropped once
     * mStopped is set.
     */
    public interface Listener {
        void onReaderEngagementReady(byte[] readerEngagement);

        void onMoveIntoNfcField();

        void onDeviceEngagementReceived(List<ConnectionMethod> connectionMethods);

        void onDeviceConnected();

        void onDeviceDisconnected(boolean transportSpecificTermination);

        void onResponseReceived(byte[] deviceResponseBytes);

        /** The app's step after a response: a record made from a returned document. */
        void onMessageProcessed(ScanRecord2 idRecord);

        void onError(Throwable error);
    }

    private final Listener mListener;
    private final Executor mListenerExecutor;
    /**
     * One thread runs NFC reads, connect, sends and disconnect in call order, so state set by an
     * earlier task is visible to a later one.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the listener executor and the receiver thread read it while disconnect
     * writes it.
     */
    private volatile boolean mStopped = false;
    private byte[] mEncodedDeviceEngagement;
    /**
     * Stays null for QR engagement, which is the Handover value the SessionTranscript uses in that
     * case.
     */
    private DataItem mHandover = SimpleValue.NULL;
    private PublicKey mEDeviceKey;
    /**
     * Set on the worker by connect and then used by both the receiver thread and later worker
     * tasks.
     */
    private SessionEncryptionReader mSession;
    private ConnectionMethod.Transport mTransport;

    public VerificationHelper(Listener listener, Executor listenerExecutor) {
        mListener = listener;
        mListenerExecutor = listenerExecutor;
    }

    /**
     * mStopped is checked when the task runs, not when it is queued, so a callback queued just
     * before disconnect is still dropped.
     */
    private void report(java.util.function.Consumer<Listener> call) {
        mListenerExecutor.execute(() -> {
            if (!mStopped) call.accept(mListener);
        });
    }

    /** Engagement from a QR code: "mdoc:" (or the older "mdl:") + base64url DeviceEngagement. */
    public void setDeviceEngagementFromQrCode(String qrText) {
        try {
            // The text after the first colon is decoded, so "mdoc:ABC" gives "ABC". With no colon,
            // indexOf gives -1 and the whole string is decoded.
            byte[] engagement = Base64.decode(qrText.substring(qrText.indexOf(':') + 1),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            setDeviceEngagement(engagement, SimpleValue.NULL);
        } catch (RuntimeException e) {
            // A bad Base64 string, or any RuntimeException thrown while parsing the engagement,
            // reaches onError rather than the caller.
            report(l -> l.onError(e));
        }
    }

    /** Engagement by NFC static handover: reads the NDEF message of the holder's Type 4 tag. */
    public void nfcProcessOnTagDiscovered(Tag tag) {
        mWorker.execute(() -> {
            IsoDep isoDep = IsoDep.get(tag);
            try {
                if (isoDep == null) {
                    throw new IOException("Tag is not ISO-DEP");
                }
                isoDep.connect();
                byte[] handoverSelect = readNdefMessage(isoDep);
                isoDep.close();
                byte[] engagement = null;
                // If several records match, the last one wins.
                for (NdefRecord record : new NdefMessage(handoverSelect).getRecords()) {
                    if (record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE && "iso.org:18013:deviceengagement"
                            .equals(new String(record.getType(), StandardCharsets.US_ASCII))) {
                        engagement = record.getPayload();
                    }
                }
                if (engagement == null) {
                    throw new IOException("No DeviceEngagement in the NFC handover");
                }
                // The whole NDEF message read from the tag becomes the Handover, with null in the
                // second slot.
                setDeviceEngagement(engagement, new Array().add(new ByteString(handoverSelect)).add(SimpleValue.NULL));
            } catch (IOException | FormatException | RuntimeException e) {
                report(l -> l.onError(e));
            }
        });
    }

    private static byte[] transceive(IsoDep isoDep, byte[] apdu) throws IOException {
        // The last two bytes are the status word; only 90 00 counts as success, and it is
        // stripped. For example, 01 02 90 00 returns 01 02.
        byte[] response = isoDep.transceive(apdu);
        int n = response.length;
        if (n < 2 || response[n - 2] != (byte) 0x90 || response[n - 1] != 0x00) {
            throw new IOException("APDU failed: " + Util.bytesToHexString(response));
        }
        return Arrays.copyOf(response, n - 2);
    }

    /** NFC Forum Type 4 Tag: NDEF application, capability container, NDEF file. */
    private static byte[] readNdefMessage(IsoDep isoDep) throws IOException {
        transceive(isoDep, Util.fromHex("00A4040007D276000085010100"));
        transceive(isoDep, Util.fromHex("00A4000C02E103"));
        byte[] cc = transceive(isoDep, Util.fromHex("00B000000F"));
        // Selects the file whose identifier is in bytes 9 and 10 of the capability container.
        transceive(isoDep, new byte[]{0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, cc[9], cc[10]});
        byte[] nlen = transceive(isoDep, Util.fromHex("00B0000002"));
        // The file starts with a big-endian length, so 01 2C gives 300 bytes of message.
        int size = ((nlen[0] & 0xff) << 8) | (nlen[1] & 0xff);
        // The read limit comes from bytes 3 and 4 of the capability container, capped at 255
        // because the read length fits in one byte.
        int maxRead = Math.min(((cc[3] & 0xff) << 8) | (cc[4] & 0xff), 0xFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < size) {
            // The offset skips the two length bytes. With size 300 and limit 255, the first read
            // takes 255 bytes at offset 2 and the next takes 45 at offset 257.
            int offset = 2 + out.size();
            int n = Math.min(size - out.size(), maxRead);
            byte[] chunk = transceive(isoDep, new byte[]{0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) n});
            // Without this check, an empty reply would never advance out.size() and the loop would
            // not end.
            if (chunk.length == 0) {
                throw new IOException("Empty NDEF read");
            }
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }

    /** DeviceEngagement = {0: version, 1: Security [cipher suite 1, EDeviceKeyBytes], ? 2: methods}. */
    private void setDeviceEngagement(byte[] engagement, DataItem handover) {
        DataItem de = Util.cborDecode(engagement);
        List<DataItem> security = Util.cborArray(Util.cborMapGet(de, 1));
        if (Util.cborLong(security.get(0)) != 1) {
            throw new IllegalArgumentException("Unsupported cipher suite " + security.get(0));
        }
        mEDeviceKey = Util.coseKeyDecode(Util.cborExtractTagged(security.get(1)));
        // Fields change only after the cipher suite check and key decode succeed, so a rejected
        // engagement leaves the earlier one in place.
        mEncodedDeviceEngagement = engagement;
        mHandover = handover;
        List<ConnectionMethod> methods = new ArrayList<>();
        // The connection methods are optional; without them the listener gets an empty list.
        DataItem retrievalMethods = Util.cborMapGet(de, 2);
        if (retrievalMethods != null) {
            for (DataItem method : Util.cborArray(retrievalMethods)) {
                ConnectionMethod cm = ConnectionMethod.fromDeviceEngagement(method);
                // Methods that fromDeviceEngagement returns as null are left out of the list.
                if (cm != null) methods.add(cm);
            }
        }
        report(l -> l.onDeviceEngagementReceived(methods));
    }

    /**
     * Makes EReaderKey and the SessionTranscript [DeviceEngagementBytes, EReaderKeyBytes,
     * Handover], connects and then reads the holder's messages until the session ends.
     */
    public void connect(ConnectionMethod connectionMethod) {
        mWorker.execute(() -> {
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
                // A P-256 key, to match cipher suite 1 checked in setDeviceEngagement.
                kpg.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair eReaderKey = kpg.generateKeyPair();
                byte[] sessionTranscript = Util.cborEncode(new Array()
                        .add(Util.cborBuildTaggedByteString(mEncodedDeviceEngagement))
                        .add(Util.cborBuildTaggedByteString(Util.cborEncode(Util.cborBuildCoseKey(eReaderKey.getPublic()))))
                        .add(mHandover));
                mSession = new SessionEncryptionReader(eReaderKey.getPrivate(), eReaderKey.getPublic(),
                        mEDeviceKey, sessionTranscript);
                // Connecting may block, which is one reason this runs on the worker.
                mTransport = connectionMethod.connect();
            } catch (GeneralSecurityException | IOException e) {
                report(l -> l.onError(e));
                return;
            }
            report(Listener::onDeviceConnected);
            // Receiving runs on its own thread, so the worker stays free for sendRequest and
            // disconnect.
            new Thread(this::receiveMessages, TAG).start();
        });
    }

    private void receiveMessages() {
        try {
            while (true) {
                byte[] message = mTransport.receiveMessage();
                // A null message means the transport ended without a termination status.
                if (message == null) {
                    report(l -> l.onDeviceDisconnected(false));
                    return;
                }
                Pair<byte[], OptionalLong> decrypted = mSession.decryptMessageFromDevice(message);
                if (decrypted.first != null) {
                    report(l -> l.onResponseReceived(decrypted.first));
                }
                // Any other status, or none, keeps the loop reading.
                if (decrypted.second.isPresent() && decrypted.second.getAsLong() == STATUS_SESSION_TERMINATION) {
                    mTransport.close();
                    report(l -> l.onDeviceDisconnected(false));
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            // After disconnect closes the transport, the failing receive is expected and is not
            // reported.
            if (!mStopped) {
                Log.e(TAG, "Session failed", e);
                report(l -> l.onError(e));
            }
        }
    }

    /** Sends an encoded DeviceRequest (the first message also carries eReaderKey). */
    public void sendRequest(byte[] deviceRequestBytes) {
        mWorker.execute(() -> {
            try {
                // If connect failed, mTransport is null; the NullPointerException is caught as a
                // RuntimeException and goes to onError.
                mTransport.sendMessage(mSession.encryptMessageToDevice(deviceRequestBytes, OptionalLong.empty()));
            } catch (IOException | RuntimeException e) {
                report(l -> l.onError(e));
            }
        });
    }

    /**
     * Ends the session: sends the session termination status (20) first if asked and a session
     * was set up, then closes the transport. No listener call follows.
     */
    public void disconnect(boolean sendSessionTerminationMessage) {
        if (mStopped) return;
        // Set before queuing, so callbacks still pending are dropped at once.
        mStopped = true;
        mWorker.execute(() -> {
            // Null when connect never got as far as a transport, so there is nothing to close.
            if (mTransport != null) {
                if (sendSessionTerminationMessage) {
                    try {
                        mTransport.sendMessage(mSession.encryptMessageToDevice(null,
                                OptionalLong.of(STATUS_SESSION_TERMINATION)));
                    } catch (IOException e) {
                        Log.w(TAG, "Session termination not sent", e);
                    }
                }
                mTransport.close();
            }
        });
        // Work queued before this line still runs, including the close above.
        mWorker.shutdown();
    }
}
