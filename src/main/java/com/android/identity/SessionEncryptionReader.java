/*
 * Holds the reader side of an encrypted session and supplies the key derivation and AES-GCM
 * helpers that SessionEncryptionDevice also calls. The constructor derives both keys from the
 * EReaderKey private key and EDeviceKey public key. The first encryptMessageToDevice call adds
 * eReaderKey, so that call has to come before any other outgoing message. Each data message in
 * either direction consumes the next counter for its key.
 */
package com.android.identity;

import androidx.core.util.Pair;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.OptionalLong;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

/**
 * Session encryption of the mdoc reader side (ISO 18013-5 9.1.1): ECDH between EReaderKey and
 * EDeviceKey, SKReader/SKDevice by HKDF-SHA256 salted with SHA-256(SessionTranscriptBytes),
 * AES-256-GCM with the message counters of 9.1.1.5. The first message sent is a
 * SessionEstablishment carrying eReaderKey, later ones SessionData.
 */
public class SessionEncryptionReader {
    private final PublicKey mEReaderKeyPublic;
    private final SecretKeySpec mSKDevice;
    private final SecretKeySpec mSKReader;
    private int mSKReaderCounter = 1;
    private int mSKDeviceCounter = 1;
    /**
     * Set on the first encrypt, so eReaderKey is sent only once.
     */
    private boolean mSentSessionEstablishment = false;

    public SessionEncryptionReader(PrivateKey eReaderKeyPrivate, PublicKey eReaderKeyPublic,
                                   PublicKey eDeviceKeyPublic, byte[] encodedSessionTranscript) {
        mEReaderKeyPublic = eReaderKeyPublic;
        SecretKeySpec[] keys = deriveKeys(eReaderKeyPrivate, eDeviceKeyPublic, encodedSessionTranscript);
        mSKDevice = keys[0];
        mSKReader = keys[1];
    }

    /** {SKDevice, SKReader}; the same derivation serves both sides. */
    static SecretKeySpec[] deriveKeys(PrivateKey ownPrivate, PublicKey otherPublic,
                                      byte[] encodedSessionTranscript) {
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(ownPrivate);
            ka.doPhase(otherPublic, true);
            byte[] sharedSecret = ka.generateSecret();
            // The salt is SHA-256 over the transcript wrapped as #6.24(bstr), that is, over
            // SessionTranscriptBytes rather than the bare transcript.
            byte[] salt = MessageDigest.getInstance("SHA-256").digest(
                    Util.cborEncode(Util.cborBuildTaggedByteString(encodedSessionTranscript)));
            // Each key is 32 bytes of HKDF output (AES-256), and the info string selects which key
            // is produced. Index 0 is SKDevice and index 1 is SKReader, the order both
            // constructors rely on.
            return new SecretKeySpec[]{
                    new SecretKeySpec(Util.computeHkdf("HmacSha256", sharedSecret, salt,
                            "SKDevice".getBytes(StandardCharsets.UTF_8), 32), "AES"),
                    new SecretKeySpec(Util.computeHkdf("HmacSha256", sharedSecret, salt,
                            "SKReader".getBytes(StandardCharsets.UTF_8), 32), "AES")};
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Error deriving session keys", e);
        }
    }

    /** AES-256-GCM with IV = 8-byte identifier (0 reader, 1 device) and the 4-byte counter. */
    static byte[] gcm(int mode, SecretKeySpec key, int identifier, int counter, byte[] data)
            throws GeneralSecurityException {
        // The 12-byte IV holds four zero bytes, then the identifier in bytes 4..7, then the
        // counter in bytes 8..11. Reader counter 1 gives 00000000 00000000 00000001; device
        // counter 1 gives 00000000 00000001 00000001.
        ByteBuffer iv = ByteBuffer.allocate(12);
        iv.putInt(4, identifier);
        iv.putInt(8, counter);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag; decryption throws when the key, IV or ciphertext do not match.
        cipher.init(mode, key, new GCMParameterSpec(128, iv.array()));
        return cipher.doFinal(data);
    }

    /** SessionEstablishment (first call) or SessionData, with the message and/or a status. */
    public byte[] encryptMessageToDevice(byte[] messagePlaintext, OptionalLong statusCode) {
        Map map = new Map();
        if (!mSentSessionEstablishment) {
            // The reader's public key is sent as a COSE_Key wrapped in #6.24(bstr).
            map.put(new UnicodeString("eReaderKey"),
                    Util.cborBuildTaggedByteString(Util.cborEncode(Util.cborBuildCoseKey(mEReaderKeyPublic))));
            mSentSessionEstablishment = true;
        }
        if (messagePlaintext != null) {
            try {
                // mSKReaderCounter is read and then advanced, so the first data message uses
                // counter 1.
                map.put(new UnicodeString("data"), new ByteString(
                        gcm(Cipher.ENCRYPT_MODE, mSKReader, 0, mSKReaderCounter++, messagePlaintext)));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Error encrypting message", e);
            }
        }
        if (statusCode.isPresent()) {
            map.put(new UnicodeString("status"), new UnsignedInteger(statusCode.getAsLong()));
        }
        return Util.cborEncode(map);
    }

    /** SessionData from the device: (plaintext or null, status); throws if it does not decrypt. */
    public Pair<byte[], OptionalLong> decryptMessageFromDevice(byte[] messageData) {
        Map map = (Map) Util.cborDecode(messageData);
        DataItem data = map.get(new UnicodeString("data"));
        DataItem status = map.get(new UnicodeString("status"));
        byte[] plaintext = null;
        if (data != null) {
            try {
                // The counter is advanced while the arguments are evaluated, before gcm runs, so
                // it moves on even when decryption then throws.
                plaintext = gcm(Cipher.DECRYPT_MODE, mSKDevice, 1, mSKDeviceCounter++, Util.cborBytes(data));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Error decrypting message from device", e);
            }
        }
        return new Pair<>(plaintext,
                status == null ? OptionalLong.empty() : OptionalLong.of(Util.cborLong(status)));
    }

    /**
     * Return the raw AES key bytes of SKDevice and SKReader.
     */
    public byte[] getmSKDeviceEncoded() {
        return mSKDevice.getEncoded();
    }

    public byte[] getmSKReaderEncoded() {
        return mSKReader.getEncoded();
    }
}
