package com.android.identity.wallet;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import androidx.core.util.Pair;

import com.android.identity.ConnectionMethod;
import com.android.identity.ConnectionMethodTcp;
import com.android.identity.DeviceResponseGenerator;
import com.android.identity.SessionEncryptionDevice;
import com.android.identity.Util;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.OptionalLong;

import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.Tag;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

/**
 * Stand-in for a holder's wallet device (an mdoc, ISO 18013-5) holding one mobile driving
 * licence. It shows an engagement QR text ("mdoc:" + base64url DeviceEngagement naming a TCP
 * connection on this machine's loopback), or, held to the reader, answers as an NFC Forum Type 4
 * tag whose NDEF file is a Handover Select message carrying the DeviceEngagement (static
 * handover, which the SessionTranscript then names). It answers one reader session: it decrypts the
 * DeviceRequest and returns the requested elements it holds in a DeviceResponse, issuer-signed
 * with its own document signer key and self-signed certificate, device-signed with its device key.
 * Element values: String (tstr), Number (int), byte[] (bstr), Boolean, LocalDate (full-date).
 */
public class HolderWallet implements Closeable {
    public static final String MDL_DOCTYPE = "org.iso.18013.5.1.mDL";
    public static final String MDL_NAMESPACE = "org.iso.18013.5.1";
    private static final long STATUS_SESSION_ENCRYPTION_ERROR = 10;
    private static final long STATUS_SESSION_TERMINATION = 20;

    private final java.util.Map<String, Object> elements;
    private final KeyPair eDeviceKey = newKeyPair();
    private final KeyPair deviceKey = newKeyPair();
    private final KeyPair issuerKey = newKeyPair();
    private final X509Certificate issuerCertificate;
    private final ServerSocket serverSocket;
    private final byte[] deviceEngagement;
    private final byte[] ndefFile;
    private volatile boolean terminatedByReader;
    private volatile DataItem handover = SimpleValue.NULL;
    private byte[] selected;
    private boolean ndefApplication;

    public HolderWallet(java.util.Map<String, Object> elements) throws IOException, GeneralSecurityException {
        this.elements = elements;
        issuerCertificate = selfSignedCertificate(issuerKey);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(0, 1, loopback);
        ConnectionMethod tcp = new ConnectionMethodTcp(loopback.getHostAddress(), serverSocket.getLocalPort());
        Map engagement = new Map();
        engagement.put(new UnsignedInteger(0), new UnicodeString("1.0"));
        engagement.put(new UnsignedInteger(1), new Array().add(new UnsignedInteger(1))
                .add(Util.cborBuildTaggedByteString(Util.cborEncode(Util.cborBuildCoseKey(eDeviceKey.getPublic())))));
        engagement.put(new UnsignedInteger(2), new Array().add(tcp.toDeviceEngagement()));
        deviceEngagement = Util.cborEncode(engagement);
        byte[] handoverSelect = new NdefMessage(
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "Hs".getBytes(StandardCharsets.US_ASCII), null, new byte[]{0x15}),
                new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "iso.org:18013:deviceengagement".getBytes(StandardCharsets.US_ASCII),
                        "mdoc".getBytes(StandardCharsets.US_ASCII), deviceEngagement)).toByteArray();
        ndefFile = new byte[handoverSelect.length + 2];
        ndefFile[0] = (byte) (handoverSelect.length >> 8);
        ndefFile[1] = (byte) handoverSelect.length;
        System.arraycopy(handoverSelect, 0, ndefFile, 2, handoverSelect.length);
        Thread thread = new Thread(this::serve, "HolderWallet");
        thread.setDaemon(true);
        thread.start();
    }

    /** The text of the engagement QR code the wallet shows. */
    public String getQrText() {
        return "mdoc:" + Base64.getUrlEncoder().withoutPadding().encodeToString(deviceEngagement);
    }

    /**
     * One command APDU of the Type 4 tag (SELECT of the NDEF application or of a file, READ BINARY) in, its
     * response (data and status word) out. Reading the NDEF file makes the engagement an NFC handover.
     */
    public synchronized byte[] transceive(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        if (ins == 0xA4 && p1 == 0x04) {
            ndefApplication = Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)), Util.fromHex("D2760000850101"));
            selected = null;
            return ndefApplication ? Util.fromHex("9000") : Util.fromHex("6A82");
        }
        if (ins == 0xA4 && p1 == 0x00 && ndefApplication) {
            int fid = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            // capability container: mapping 2.0, MLe and MLc 255, NDEF file E104 of this size, read free, no write
            selected = fid == 0xE103 ? new byte[]{0x00, 0x0F, 0x20, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x04, 0x06,
                    (byte) 0xE1, 0x04, (byte) (ndefFile.length >> 8), (byte) ndefFile.length, 0x00, (byte) 0xFF}
                    : fid == 0xE104 ? ndefFile : null;
            return selected != null ? Util.fromHex("9000") : Util.fromHex("6A82");
        }
        if (ins == 0xB0 && selected != null) {
            int offset = ((p1 & 0x7F) << 8) | (apdu[3] & 0xFF);
            int length = apdu.length > 4 && apdu[4] != 0 ? apdu[4] & 0xFF : 256;
            byte[] data = Arrays.copyOfRange(selected, Math.min(offset, selected.length), Math.min(offset + length, selected.length));
            if (selected == ndefFile && offset + data.length == ndefFile.length) {
                handover = new Array().add(new ByteString(Arrays.copyOfRange(ndefFile, 2, ndefFile.length))).add(SimpleValue.NULL);
            }
            byte[] response = Arrays.copyOf(data, data.length + 2);
            response[data.length] = (byte) 0x90;
            return response;
        }
        return Util.fromHex("6D00");
    }

    /** True once the reader ended the session with the session termination status. */
    public boolean wasTerminatedByReader() {
        return terminatedByReader;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        try (Socket socket = serverSocket.accept()) {
            ConnectionMethod.Transport transport = ConnectionMethodTcp.wrap(socket);
            byte[] establishment = transport.receiveMessage();
            if (establishment == null) {
                return;
            }
            DataItem eReaderKeyBytes = Util.cborMapGet(Util.cborDecode(establishment), "eReaderKey");
            PublicKey eReaderKey = Util.coseKeyDecode(Util.cborExtractTagged(eReaderKeyBytes));
            byte[] sessionTranscript = Util.cborEncode(new Array()
                    .add(Util.cborBuildTaggedByteString(deviceEngagement)).add(eReaderKeyBytes).add(handover));
            SessionEncryptionDevice session = new SessionEncryptionDevice(eDeviceKey.getPrivate(), eReaderKey,
                    sessionTranscript);
            Pair<byte[], OptionalLong> request = session.decryptMessageFromReader(establishment);
            if (request == null || request.first == null) {
                transport.sendMessage(session.encryptMessageToReader(null, OptionalLong.of(STATUS_SESSION_ENCRYPTION_ERROR)));
                return;
            }
            transport.sendMessage(session.encryptMessageToReader(respond(request.first, sessionTranscript),
                    OptionalLong.empty()));
            byte[] message;
            while ((message = transport.receiveMessage()) != null) {
                Pair<byte[], OptionalLong> decrypted = session.decryptMessageFromReader(message);
                if (decrypted != null && decrypted.second.isPresent()
                        && decrypted.second.getAsLong() == STATUS_SESSION_TERMINATION) {
                    terminatedByReader = true;
                    return;
                }
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // session over: the reader went away or sent what a wallet cannot read
        }
    }

    /** DeviceResponse for a DeviceRequest: per mDL DocRequest, the requested elements held. */
    private byte[] respond(byte[] deviceRequest, byte[] sessionTranscript) throws GeneralSecurityException {
        DeviceResponseGenerator generator = new DeviceResponseGenerator(0);
        for (DataItem docRequest : Util.cborArray(Util.cborMapGet(Util.cborDecode(deviceRequest), "docRequests"))) {
            DataItem itemsRequest = Util.cborExtractTagged(Util.cborMapGet(docRequest, "itemsRequest"));
            DataItem requested = ((Map) Util.cborMapGet(itemsRequest, "nameSpaces")).get(new UnicodeString(MDL_NAMESPACE));
            if (!MDL_DOCTYPE.equals(Util.cborString(Util.cborMapGet(itemsRequest, "docType"))) || requested == null) {
                continue;
            }
            LinkedHashMap<String, DataItem> released = new LinkedHashMap<>();
            for (DataItem name : ((Map) requested).getKeys()) {
                Object value = elements.get(Util.cborString(name));
                if (value != null) {
                    released.put(Util.cborString(name), toCbor(value));
                }
            }
            Signature issuerSigner = Signature.getInstance("SHA256withECDSA");
            issuerSigner.initSign(issuerKey.getPrivate());
            generator.addDocument(MDL_DOCTYPE, Collections.singletonMap(MDL_NAMESPACE, released), deviceKey,
                    sessionTranscript, issuerSigner, Collections.singletonList(issuerCertificate));
        }
        return generator.generate();
    }

    private static DataItem toCbor(Object value) {
        if (value instanceof byte[]) return new ByteString((byte[]) value);
        if (value instanceof Boolean) return (Boolean) value ? SimpleValue.TRUE : SimpleValue.FALSE;
        if (value instanceof Number) {
            long n = ((Number) value).longValue();
            return n < 0 ? new NegativeInteger(n) : new UnsignedInteger(n);
        }
        DataItem text = new UnicodeString(value.toString());
        if (value instanceof LocalDate) text.setTag(new Tag(1004));
        return text;
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            return kpg.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate selfSignedCertificate(KeyPair key) throws IOException, GeneralSecurityException {
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=Stand-in mDL document signer");
        AlgorithmIdentifier ecdsaSha256 = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(now));
        tbs.setSignature(ecdsaSha256);
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new Date(now - 24L * 3600 * 1000)));
        tbs.setEndDate(new Time(new Date(now + 365L * 24 * 3600 * 1000)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()));
        TBSCertificate tbsCertificate = tbs.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        signer.update(tbsCertificate.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbsCertificate);
        certificate.add(ecdsaSha256);
        certificate.add(new DERBitString(signer.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(new DERSequence(certificate).getEncoded(ASN1Encoding.DER)));
    }
}
