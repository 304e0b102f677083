/*
 * Holds the mdoc side of an encrypted session: both session keys, derived once in the constructor
 * through the reader class's shared derivation, plus one message counter per direction. Reader
 * messages decrypt with SKReader under identifier 0, and replies encrypt with SKDevice under
 * identifier 1. Each counter starts at 1 and rises by one per data message.
 */
package com.android.identity;

import androidx.core.util.Pair;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.OptionalLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

/**
 * Session encryption of the mdoc (holder device) side, ISO 18013-5 9.1.1: the counterpart of
 * {@link SessionEncryptionReader}.
 */
public final class SessionEncryptionDevice {
    private final SecretKeySpec mSKDevice;
    private final SecretKeySpec mSKReader;
    private int mSKReaderCounter = 1;
    private int mSKDeviceCounter = 1;

    public SessionEncryptionDevice(PrivateKey eDeviceKeyPrivate, PublicKey eReaderKeyPublic,
                                   byte[] encodedSessionTranscript) {
        // ECDH gives the same secret from the EDeviceKey private key and EReaderKey public key as
        // the reader gets from the opposite pair, so both sides end up with equal keys. deriveKeys
        // returns {SKDevice, SKReader} in that order.
        SecretKeySpec[] keys = SessionEncryptionReader.deriveKeys(eDeviceKeyPrivate, eReaderKeyPublic,
                encodedSessionTranscript);
        mSKDevice = keys[0];
        mSKReader = keys[1];
    }

    /**
     * Decrypts a SessionEstablishment or SessionData from the reader into (plaintext or null,
     * status), or returns null when the data does not decrypt with the expected counter.
     */
    public Pair<byte[], OptionalLong> decryptMessageFromReader(byte[] messageData) {
        Map map = (Map) Util.cborDecode(messageData);
        DataItem data = map.get(new UnicodeString("data"));
        DataItem status = map.get(new UnicodeString("status"));
        byte[] plaintext = null;
        if (data != null) {
            try {
                plaintext = SessionEncryptionReader.gcm(Cipher.DECRYPT_MODE, mSKReader, 0,
                        mSKReaderCounter, Util.cborBytes(data));
            } catch (GeneralSecurityException e) {
                // A failed decrypt leaves mSKReaderCounter unchanged, so the next message is tried
                // with the same counter.
                return null;
            }
            // Advanced only after a successful decrypt and only for messages that carry data; a
            // status-only message uses no counter.
            mSKReaderCounter++;
        }
        return new Pair<>(plaintext,
                status == null ? OptionalLong.empty() : OptionalLong.of(Util.cborLong(status)));
    }

    /** SessionData to the reader with the message and/or a status. */
    public byte[] encryptMessageToReader(byte[] messagePlaintext, OptionalLong statusCode) {
        Map map = new Map();
        if (messagePlaintext != null) {
            try {
                // The counter is post-incremented, so the first reply uses counter 1 and the
                // second uses 2.
                map.put(new UnicodeString("data"), new ByteString(SessionEncryptionReader.gcm(
                        Cipher.ENCRYPT_MODE, mSKDevice, 1, mSKDeviceCounter++, messagePlaintext)));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Error encrypting message", e);
            }
        }
        if (statusCode.isPresent()) {
            map.put(new UnicodeString("status"), new UnsignedInteger(statusCode.getAsLong()));
        }
        return Util.cborEncode(map);
    }
}
