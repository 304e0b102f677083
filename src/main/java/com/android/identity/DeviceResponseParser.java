/*
 * Decodes a DeviceResponse into Document objects and runs issuer data authentication inside each
 * Document's constructor, so a Document is already checked once it exists. While comparing
 * digests, the constructor keeps every returned element value as encoded CBOR. It then reads the
 * document signer certificate from x5chain and verifies issuerAuth. The accessors decode the
 * stored values on demand.
 */
package com.android.identity;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

/**
 * Reads a DeviceResponse (ISO 18013-5 8.3.2.1.2.2) into its documents and checks each document's
 * issuer data authentication (9.1.2): the issuerAuth COSE_Sign1 must verify with the key of the
 * document signer certificate in its x5chain, the MobileSecurityObject must be for the document's
 * docType, and every returned IssuerSignedItem must match its SHA-256 value digest.
 */
public class DeviceResponseParser {

    /** Documents of an encoded DeviceResponse, in order. */
    public static List<Document> parse(byte[] encodedDeviceResponse) {
        // The top level must be a CBOR map. A missing documents key, as in a response that carries
        // only a status, yields an empty list.
        DataItem response = Util.cborDecode(encodedDeviceResponse);
        List<Document> documents = new ArrayList<>();
        DataItem docs = ((Map) response).get(new UnicodeString("documents"));
        if (docs != null) {
            for (DataItem doc : Util.cborArray(docs)) {
                documents.add(new Document(doc));
            }
        }
        return documents;
    }

    /** One returned document. */
    public static class Document {
        private final String mDocType;
        // namespace -> element identifier -> encoded elementValue
        private final LinkedHashMap<String, LinkedHashMap<String, byte[]>> mIssuerData = new LinkedHashMap<>();
        private boolean mIssuerSignedAuthenticated;

        /**
         * When a required field is absent (docType, issuerSigned, issuerAuth, or the MSO's
         * valueDigests), cborMapGet throws IllegalArgumentException. A malformed document
         * therefore fails parse rather than coming out unauthenticated.
         */
        Document(DataItem doc) {
            mDocType = Util.cborString(Util.cborMapGet(doc, "docType"));
            DataItem issuerSigned = Util.cborMapGet(doc, "issuerSigned");
            List<DataItem> issuerAuth = Util.cborArray(Util.cborMapGet(issuerSigned, "issuerAuth"));
            // issuerAuth is [protected, unprotected, payload, signature]. The payload bytes decode
            // to a #6.24(bstr) whose contents are the MSO.
            DataItem mso = Util.cborExtractTagged(Util.cborDecode(Util.cborBytes(issuerAuth.get(2))));
            DataItem digests = Util.cborMapGet(Util.cborMapGet(mso, "valueDigests"), "nameSpaces");

            // Starts true, so a document with no issuer namespaces passes the digest part of the
            // check.
            boolean digestsMatch = true;
            DataItem nameSpaces = ((Map) issuerSigned).get(new UnicodeString("nameSpaces"));
            if (nameSpaces != null) {
                for (DataItem ns : ((Map) nameSpaces).getKeys()) {
                    String nsName = Util.cborString(ns);
                    LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>();
                    DataItem nsDigests = ((Map) digests).get(ns);
                    // Each entry is an IssuerSignedItem inside #6.24(bstr). If an
                    // elementIdentifier repeats within one namespace, the later value is kept.
                    for (DataItem itemBytes : Util.cborArray(((Map) nameSpaces).get(ns))) {
                        DataItem item = Util.cborExtractTagged(itemBytes);
                        entries.put(Util.cborString(Util.cborMapGet(item, "elementIdentifier")),
                                Util.cborEncode(Util.cborMapGet(item, "elementValue")));
                        DataItem expected = nsDigests == null ? null
                                : ((Map) nsDigests).get(new UnsignedInteger(Util.cborLong(Util.cborMapGet(item, "digestID"))));
                        // The digest is recomputed over the tagged byte string as re-encoded here
                        // and compared with valueDigests[namespace][digestID]. A missing namespace
                        // or digestID makes the match false. Using &= lets the loop still collect
                        // every element after a mismatch.
                        digestsMatch &= expected != null && Arrays.equals(Util.cborBytes(expected), sha256(Util.cborEncode(itemBytes)));
                    }
                    mIssuerData.put(nsName, entries);
                }
            }
            // Label 33 is x5chain in the unprotected header. Without it the signer is null and the
            // document is not authenticated.
            X509Certificate signer = documentSigner(Util.cborMapGet(issuerAuth.get(1), 33));
            // All conditions must hold. Short-circuiting skips the signature check once an earlier
            // one fails, and a null signer never reaches getPublicKey.
            mIssuerSignedAuthenticated = digestsMatch && signer != null
                    && "SHA-256".equals(Util.cborString(Util.cborMapGet(mso, "digestAlgorithm")))
                    && mDocType.equals(Util.cborString(Util.cborMapGet(mso, "docType")))
                    && Util.coseSign1CheckSignature(Util.cborMapGet(issuerSigned, "issuerAuth"),
                    signer.getPublicKey());
        }

        private static byte[] sha256(byte[] data) {
            try {
                return MessageDigest.getInstance("SHA-256").digest(data);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The first (document signer) certificate of an x5chain, or null if there is none. */
        private static X509Certificate documentSigner(DataItem x5chain) {
            if (x5chain == null) {
                return null;
            }
            // x5chain is either a bare bstr for a single certificate or an array whose first entry
            // is the signer; these are the two forms coseSign1Sign emits.
            DataItem first = x5chain instanceof Array ? Util.cborArray(x5chain).get(0) : x5chain;
            try {
                return (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(((ByteString) first).getBytes()));
            } catch (GeneralSecurityException e) {
                // Unparsable certificate bytes give null rather than an exception, which leaves
                // the document unauthenticated.
                return null;
            }
        }

        public String getDocType() {
            return mDocType;
        }

        /** True if the issuer data authentication above succeeded. */
        public boolean getIssuerSignedAuthenticated() {
            return mIssuerSignedAuthenticated;
        }

        public List<String> getIssuerNamespaces() {
            // Returns a copy, so callers cannot alter the stored map. The order is the order in
            // which namespaces appeared in the response.
            return new ArrayList<>(mIssuerData.keySet());
        }

        public List<String> getIssuerEntryNames(String namespaceName) {
            return new ArrayList<>(mIssuerData.get(namespaceName).keySet());
        }

        private DataItem getIssuerEntry(String namespaceName, String name) {
            // Values are kept encoded and decoded again on every call, so each accessor works on a
            // fresh item.
            return Util.cborDecode(mIssuerData.get(namespaceName).get(name));
        }

        public byte[] getIssuerEntryByteString(String namespaceName, String name) {
            return Util.cborBytes(getIssuerEntry(namespaceName, name));
        }

        public long getIssuerEntryNumber(String namespaceName, String name) {
            return Util.cborLong(getIssuerEntry(namespaceName, name));
        }

        /** A tstr element, also a tagged one such as full-date (#6.1004) or tdate (#6.0). */
        public String getIssuerEntryString(String namespaceName, String name) {
            // cborString reads the text and ignores any tag, which is why tagged dates come back
            // as plain text.
            return Util.cborString(getIssuerEntry(namespaceName, name));
        }
    }
}
