/*
 * Gathers stateless helpers for the rest of the package. These cover hex conversion, HKDF key
 * derivation, CBOR encoding and decoding, and typed accessors that cast and throw on the wrong
 * type. COSE support is limited to P-256 keys and ES256 signatures. The COSE signer and checker
 * share one Sig_structure builder and convert, in opposite directions, between the JDK's
 * DER-encoded ECDSA signatures and COSE's raw 64-byte r||s form.
 */
package com.android.identity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.Number;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.Tag;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

/**
 * Hex, HKDF, CBOR and COSE helpers for ISO 18013-5 (CBOR through co.nstant.in:cbor, crypto
 * through the JDK and BouncyCastle's ASN.1 classes).
 */
public class Util {
    private static final long COSE_LABEL_ALG = 1;
    private static final long COSE_LABEL_X5CHAIN = 33;
    /**
     * ES256 in the COSE algorithm registry; it is written as a negative integer in the protected
     * header.
     */
    private static final long COSE_ALG_ES256 = -7;

    /** Hex text (either case) to bytes. */
    public static byte[] stringToBytes(String hex) {
        // Takes two hex digits per byte, and an odd final digit is left out because the length is
        // halved with integer division. Example: "0aFF" gives {0x0a, (byte) 0xff}.
        byte[] out = new byte[hex.length() / 2];
        for (int n = 0; n < out.length; n++) {
            out[n] = (byte) Integer.parseInt(hex.substring(2 * n, 2 * n + 2), 16);
        }
        return out;
    }

    public static byte[] fromHex(String hex) {
        return stringToBytes(hex);
    }

    /** Bytes to upper-case hex text. */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255, which prints as FF.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** HKDF (RFC 5869) with the given HMAC algorithm; an empty salt means hash-length zeros. */
    public static byte[] computeHkdf(String macAlgorithm, byte[] ikm, byte[] salt, byte[] info,
                                     int size) {
        try {
            Mac mac = Mac.getInstance(macAlgorithm);
            // RFC 5869 extract step: a null or empty salt becomes zeros of the MAC length, which
            // is 32 bytes for HmacSha256.
            if (salt == null || salt.length == 0) {
                salt = new byte[mac.getMacLength()];
            }
            mac.init(new SecretKeySpec(salt, macAlgorithm));
            byte[] prk = mac.doFinal(ikm);
            mac.init(new SecretKeySpec(prk, macAlgorithm));
            ByteArrayOutputStream okm = new ByteArrayOutputStream();
            byte[] t = new byte[0];
            // Expand step: T(n) = HMAC(PRK, T(n-1) || info || n), starting from an empty T(0).
            // Blocks are appended until size is reached and the excess is cut. With HmacSha256,
            // size 32 takes one block, and size 40 takes two blocks and keeps the first 40 of 64
            // bytes.
            for (int n = 1; okm.size() < size; n++) {
                mac.update(t);
                mac.update(info);
                mac.update((byte) n);
                t = mac.doFinal();
                okm.write(t, 0, t.length);
            }
            return Arrays.copyOf(okm.toByteArray(), size);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Error computing HKDF", e);
        }
    }

    // ---- CBOR ----

    /** Encodes one item, map entries in insertion order (the encoder itself sorts a map's keys). */
    public static byte[] cborEncode(DataItem item) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            new CborEncoder(baos) {
                @Override
                public void encode(DataItem dataItem) throws CborException {
                    // Every non-map item, and every chunked map, goes to the library's own
                    // encoder.
                    if (!(dataItem instanceof Map) || ((Map) dataItem).isChunked()) {
                        super.encode(dataItem);
                        return;
                    }
                    // The tag has to be written before the map head, since a CBOR tag prefixes the
                    // item it tags.
                    if (dataItem.hasTag()) {
                        super.encode(dataItem.getTag());
                    }
                    // a map's head is that of an unsigned integer with major type 5
                    byte[] head = cborEncode(new UnsignedInteger(((Map) dataItem).getKeys().size()));
                    // The count's encoding differs from a map head only in its top three bits
                    // (major type 0), so OR-ing 0xa0 sets major type 5. For example, 3 entries
                    // give 0x03, which becomes 0xa3; 30 entries give 0x18 0x1e, which becomes 0xb8
                    // 0x1e.
                    head[0] |= (byte) 0xa0;
                    baos.write(head, 0, head.length);
                    for (DataItem key : ((Map) dataItem).getKeys()) {
                        // These calls go through the overridden encode, so a map placed directly
                        // as a key or value also keeps insertion order.
                        encode(key);
                        encode(((Map) dataItem).get(key));
                    }
                }
            }.encode(item);
        } catch (CborException e) {
            throw new IllegalStateException("Error encoding CBOR", e);
        }
        return baos.toByteArray();
    }

    public static DataItem cborDecode(byte[] encoded) {
        try {
            List<DataItem> items = CborDecoder.decode(encoded);
            // Refuses both empty input and trailing data after the first item, so callers always
            // get exactly one item.
            if (items.size() != 1) {
                throw new IllegalArgumentException("Expected 1 CBOR item, found " + items.size());
            }
            return items.get(0);
        } catch (CborException e) {
            throw new IllegalArgumentException("Data is not valid CBOR", e);
        }
    }

    /** #6.24(bstr) holding already encoded CBOR. */
    public static DataItem cborBuildTaggedByteString(byte[] encoded) {
        DataItem item = new ByteString(encoded);
        item.setTag(new Tag(24));
        return item;
    }

    /** The CBOR inside a #6.24(bstr). */
    public static DataItem cborExtractTagged(DataItem taggedByteString) {
        // Throws ClassCastException when the item is not a byte string; the tag itself is not
        // checked.
        return cborDecode(((ByteString) taggedByteString).getBytes());
    }

    public static DataItem cborMapGet(DataItem map, String key) {
        // Unlike the integer-key variant below, a missing string key throws instead of returning
        // null.
        DataItem value = ((Map) map).get(new UnicodeString(key));
        if (value == null) {
            throw new IllegalArgumentException("CBOR map has no " + key);
        }
        return value;
    }

    /** The value under an integer key, or null if there is none. */
    public static DataItem cborMapGet(DataItem map, long key) {
        // Negative keys are built as NegativeInteger items, the type used for keys such as the
        // COSE_Key labels -1, -2 and -3.
        return ((Map) map).get(key < 0 ? new NegativeInteger(key) : new UnsignedInteger(key));
    }

    public static String cborString(DataItem item) {
        return ((UnicodeString) item).getString();
    }

    public static byte[] cborBytes(DataItem item) {
        return ((ByteString) item).getBytes();
    }

    public static long cborLong(DataItem item) {
        // Covers both UnsignedInteger and NegativeInteger; the value is narrowed to long.
        return ((Number) item).getValue().longValue();
    }

    public static List<DataItem> cborArray(DataItem item) {
        return ((Array) item).getDataItems();
    }

    // ---- COSE (RFC 8152), P-256 keys and ES256 only ----

    private static ECParameterSpec p256() throws GeneralSecurityException {
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        return params.getParameterSpec(ECParameterSpec.class);
    }

    private static byte[] unsigned32(BigInteger value) {
        // toByteArray returns two's complement, so a value with its top bit set comes back as 33
        // bytes with a leading zero, which is dropped here. Shorter values are left-padded with
        // zeros to 32 bytes.
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int len = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - len, out, 32 - len, len);
        return out;
    }

    /** COSE_Key {kty: EC2, crv: P-256, x, y}. */
    public static DataItem cborBuildCoseKey(PublicKey key) {
        ECPoint w = ((ECPublicKey) key).getW();
        Map map = new Map();
        // Label 1 (kty) = 2 (EC2), label -1 (crv) = 1 (P-256), and labels -2 and -3 hold the x and
        // y coordinates.
        map.put(new UnsignedInteger(1), new UnsignedInteger(2));
        map.put(new NegativeInteger(-1), new UnsignedInteger(1));
        map.put(new NegativeInteger(-2), new ByteString(unsigned32(w.getAffineX())));
        map.put(new NegativeInteger(-3), new ByteString(unsigned32(w.getAffineY())));
        return map;
    }

    public static PublicKey coseKeyDecode(DataItem coseKey) {
        try {
            // The coordinates are read as unsigned, and the curve is taken to be P-256 without
            // reading kty or crv.
            BigInteger x = new BigInteger(1, cborBytes(cborMapGet(coseKey, -2)));
            BigInteger y = new BigInteger(1, cborBytes(cborMapGet(coseKey, -3)));
            return KeyFactory.getInstance("EC").generatePublic(
                    new ECPublicKeySpec(new ECPoint(x, y), p256()));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Invalid COSE_Key", e);
        }
    }

    private static byte[] coseSigStructure(byte[] protectedHeaders, byte[] payload) {
        // Builds the Sig_structure for COSE_Sign1: the context "Signature1", the protected header
        // bytes, an empty external AAD, then the payload. Signing and checking build the same
        // bytes.
        return cborEncode(new Array()
                .add(new UnicodeString("Signature1"))
                .add(new ByteString(protectedHeaders))
                .add(new ByteString(new byte[0]))
                .add(new ByteString(payload)));
    }

    /**
     * COSE_Sign1 with ES256 made with an ECDSA signer already initialized for signing. A payload
     * that is detached is left out (nil) of the structure; the chain, if any, goes in x5chain.
     */
    public static DataItem coseSign1Sign(Signature signer, byte[] payload, boolean detached,
                                         Collection<X509Certificate> certificateChain) {
        try {
            Map protectedMap = new Map();
            protectedMap.put(new UnsignedInteger(COSE_LABEL_ALG), new NegativeInteger(COSE_ALG_ES256));
            // The protected header is encoded once, and those same bytes are both signed and
            // placed in the output.
            byte[] protectedHeaders = cborEncode(protectedMap);
            signer.update(coseSigStructure(protectedHeaders, payload));
            // The JDK produces a DER SEQUENCE of r and s. COSE needs each as a fixed 32-byte
            // big-endian value, concatenated into 64 bytes.
            ASN1Sequence der = ASN1Sequence.getInstance(signer.sign());
            ByteArrayOutputStream rs = new ByteArrayOutputStream();
            rs.write(unsigned32(ASN1Integer.getInstance(der.getObjectAt(0)).getValue()));
            rs.write(unsigned32(ASN1Integer.getInstance(der.getObjectAt(1)).getValue()));

            Map unprotected = new Map();
            if (certificateChain != null && !certificateChain.isEmpty()) {
                Array chain = new Array();
                for (X509Certificate certificate : certificateChain) {
                    chain.add(new ByteString(certificate.getEncoded()));
                }
                // A single certificate goes in as a bare bstr and more than one as an array;
                // DeviceResponseParser's documentSigner accepts both forms.
                unprotected.put(new UnsignedInteger(COSE_LABEL_X5CHAIN),
                        chain.getDataItems().size() == 1 ? chain.getDataItems().get(0) : chain);
            }
            return new Array()
                    .add(new ByteString(protectedHeaders))
                    .add(unprotected)
                    .add(detached ? SimpleValue.NULL : new ByteString(payload))
                    .add(new ByteString(rs.toByteArray()));
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Error signing COSE_Sign1", e);
        }
    }

    /** Checks an ES256 COSE_Sign1 with its embedded payload against the given key. */
    public static boolean coseSign1CheckSignature(DataItem coseSign1, PublicKey key) {
        List<DataItem> items = cborArray(coseSign1);
        byte[] rs = cborBytes(items.get(3));
        // A raw ES256 signature is exactly 64 bytes, so any other length fails without attempting
        // verification.
        if (rs.length != 64) {
            return false;
        }
        try {
            // r and s are rebuilt as unsigned integers and re-encoded as DER, the form
            // SHA256withECDSA verifies.
            byte[] der = new DERSequence(new ASN1Integer[]{
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 0, 32))),
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64)))}).getEncoded();
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(coseSigStructure(cborBytes(items.get(0)), cborBytes(items.get(2))));
            return verifier.verify(der);
        } catch (GeneralSecurityException | IOException e) {
            // Any crypto or encoding failure is reported as an invalid signature rather than
            // thrown.
            return false;
        }
    }
}
