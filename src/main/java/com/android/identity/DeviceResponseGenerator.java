/*
 * Assembles a DeviceResponse that holds any number of documents. Each document is built in full by
 * addDocument and appended to a shared array, which generate encodes. For every document, each
 * issuer element is salted and digested, and a fresh MobileSecurityObject over those digests is
 * signed with the supplied issuer signer. A DeviceAuthentication for the given session transcript
 * is then signed with the device key.
 */
package com.android.identity;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.Tag;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

/**
 * Builds a DeviceResponse (ISO 18013-5 8.3.2.1.2.2) on the holder's side: per document the
 * IssuerSigned items with the issuer's MobileSecurityObject (SHA-256 value digests, signed as
 * COSE_Sign1 by the document signer) and DeviceSigned with a deviceSignature over
 * DeviceAuthentication for the session.
 */
public class DeviceResponseGenerator {
    /**
     * 365 days in milliseconds, 31,536,000,000; it is used only for the validUntil date.
     */
    private static final long VALIDITY_MILLIS = 365L * 24 * 3600 * 1000;
    /**
     * Each addDocument appends one Document map here; generate leaves the documents key out while
     * this is still empty.
     */
    private final Array mDocuments = new Array();
    private final long mStatus;

    public DeviceResponseGenerator(long status) {
        mStatus = status;
    }

    /**
     * @param issuerData      namespace -> element identifier -> element value
     * @param deviceKey       the holder's device key pair, named in the MSO's deviceKeyInfo
     * @param issuerSigner    ECDSA signer initialized with the document signer key
     * @param issuerChain     the document signer certificate (chain) for x5chain
     */
    public DeviceResponseGenerator addDocument(String docType,
                                               java.util.Map<String, java.util.Map<String, DataItem>> issuerData,
                                               KeyPair deviceKey, byte[] encodedSessionTranscript,
                                               Signature issuerSigner, Collection<X509Certificate> issuerChain) {
        try {
            SecureRandom random = new SecureRandom();
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            Map nameSpaces = new Map();
            Map valueDigests = new Map();
            for (java.util.Map.Entry<String, java.util.Map<String, DataItem>> ns : issuerData.entrySet()) {
                Array items = new Array();
                Map digests = new Map();
                // digestID numbering restarts at 0 in every namespace. IDs are therefore unique
                // only within a namespace, which matches the MSO digests being keyed per
                // namespace.
                long digestId = 0;
                for (java.util.Map.Entry<String, DataItem> element : ns.getValue().entrySet()) {
                    // A fresh 16-byte random salt per item means equal element values in different
                    // items yield different digests.
                    byte[] salt = new byte[16];
                    random.nextBytes(salt);
                    Map item = new Map();
                    item.put(new UnicodeString("digestID"), new UnsignedInteger(digestId));
                    item.put(new UnicodeString("random"), new ByteString(salt));
                    item.put(new UnicodeString("elementIdentifier"), new UnicodeString(element.getKey()));
                    item.put(new UnicodeString("elementValue"), element.getValue());
                    // The item is carried as #6.24(bstr). The digest on the next line is taken
                    // over the encoding of that tagged byte string, the same bytes the parser
                    // hashes again on receipt.
                    DataItem itemBytes = Util.cborBuildTaggedByteString(Util.cborEncode(item));
                    items.add(itemBytes);
                    // MessageDigest.digest resets the instance, so one object serves every item.
                    digests.put(new UnsignedInteger(digestId++), new ByteString(sha256.digest(Util.cborEncode(itemBytes))));
                }
                nameSpaces.put(new UnicodeString(ns.getKey()), items);
                valueDigests.put(new UnicodeString(ns.getKey()), digests);
            }

            SimpleDateFormat tdate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            tdate.setTimeZone(TimeZone.getTimeZone("UTC"));
            // One timestamp backs both signed and validFrom, so those two are equal, and
            // validUntil lies 365 days later.
            long now = System.currentTimeMillis();
            Map validity = new Map();
            validity.put(new UnicodeString("signed"), tdate(tdate.format(new Date(now))));
            validity.put(new UnicodeString("validFrom"), tdate(tdate.format(new Date(now))));
            validity.put(new UnicodeString("validUntil"), tdate(tdate.format(new Date(now + VALIDITY_MILLIS))));
            Map deviceKeyInfo = new Map();
            deviceKeyInfo.put(new UnicodeString("deviceKey"), Util.cborBuildCoseKey(deviceKey.getPublic()));
            Map mso = new Map();
            mso.put(new UnicodeString("version"), new UnicodeString("1.0"));
            mso.put(new UnicodeString("digestAlgorithm"), new UnicodeString("SHA-256"));
            mso.put(new UnicodeString("valueDigests"), new Map().put(new UnicodeString("nameSpaces"), valueDigests));
            mso.put(new UnicodeString("deviceKeyInfo"), deviceKeyInfo);
            mso.put(new UnicodeString("docType"), new UnicodeString(docType));
            mso.put(new UnicodeString("validityInfo"), validity);
            // The MSO is wrapped as #6.24(bstr), and that encoding becomes the embedded payload
            // (detached is false), so a reader can pull the MSO out of issuerAuth. The issuer
            // chain goes into the x5chain header.
            DataItem issuerAuth = Util.coseSign1Sign(issuerSigner,
                    Util.cborEncode(Util.cborBuildTaggedByteString(Util.cborEncode(mso))), false, issuerChain);

            // Device-signed namespaces are always an empty map. The same tagged item is both
            // signed inside DeviceAuthentication and returned under deviceSigned nameSpaces.
            DataItem deviceNameSpacesBytes = Util.cborBuildTaggedByteString(Util.cborEncode(new Map()));
            // Builds DeviceAuthentication = ["DeviceAuthentication", SessionTranscript, docType,
            // DeviceNameSpacesBytes] and wraps it as #6.24(bstr) before encoding. The transcript
            // bytes are decoded first, so they sit in the array as CBOR rather than as a byte
            // string.
            byte[] deviceAuthentication = Util.cborEncode(Util.cborBuildTaggedByteString(Util.cborEncode(new Array()
                    .add(new UnicodeString("DeviceAuthentication"))
                    .add(Util.cborDecode(encodedSessionTranscript))
                    .add(new UnicodeString(docType))
                    .add(deviceNameSpacesBytes))));
            Signature deviceSigner = Signature.getInstance("SHA256withECDSA");
            deviceSigner.initSign(deviceKey.getPrivate());
            Map deviceSigned = new Map();
            deviceSigned.put(new UnicodeString("nameSpaces"), deviceNameSpacesBytes);
            // The device signature is detached: its payload slot is nil, so a verifier has to
            // rebuild DeviceAuthentication on its own side.
            deviceSigned.put(new UnicodeString("deviceAuth"), new Map().put(new UnicodeString("deviceSignature"),
                    Util.coseSign1Sign(deviceSigner, deviceAuthentication, true, null)));

            Map issuerSigned = new Map();
            issuerSigned.put(new UnicodeString("nameSpaces"), nameSpaces);
            issuerSigned.put(new UnicodeString("issuerAuth"), issuerAuth);
            Map document = new Map();
            document.put(new UnicodeString("docType"), new UnicodeString(docType));
            document.put(new UnicodeString("issuerSigned"), issuerSigned);
            document.put(new UnicodeString("deviceSigned"), deviceSigned);
            mDocuments.add(document);
            return this;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Error generating document", e);
        }
    }

    /**
     * Tag 0 marks the text as a standard date/time string, the tdate form used in validityInfo.
     */
    private static DataItem tdate(String text) {
        DataItem item = new UnicodeString(text);
        item.setTag(new Tag(0));
        return item;
    }

    /**
     * Can be called more than once; each call encodes the current documents without clearing them.
     */
    public byte[] generate() {
        Map response = new Map();
        response.put(new UnicodeString("version"), new UnicodeString("1.0"));
        // With no documents, only version and status are encoded.
        if (!mDocuments.getDataItems().isEmpty()) {
            response.put(new UnicodeString("documents"), mDocuments);
        }
        response.put(new UnicodeString("status"), new UnsignedInteger(mStatus));
        return Util.cborEncode(response);
    }
}
