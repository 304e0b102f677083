/*
 * Stand-in for an ePassport chip (a device): the ICAO 9303 LDS application behind an IsoDep tag. It answers
 * SELECT (applet by AID, file by id), READ BINARY (by offset, or by short file id), GET CHALLENGE and the BAC
 * MUTUAL AUTHENTICATE with the keys from its own MRZ, then 3DES secure messaging (ISO 9797-1 MAC alg. 3, send
 * sequence counter), and INTERNAL AUTHENTICATE (Active Authentication: ISO 9796-2 scheme 1 with SHA-1, signed
 * with the RSA private key it is given). It has no PACE: EF.CardAccess and EF.CardSecurity are absent. Its files
 * (EF.COM, DG1, DG2, DG5, DG15) are made with jmrtd's LDS classes from the data it is given; data groups are
 * readable only after BAC.
 */
package standin;

import net.sf.scuba.data.Gender;

import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.ImageInfo;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG5File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class PassportChip {
    private static final byte[] LDS_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};

    private final Map<Integer, byte[]> files = new HashMap<>();
    private final byte[] keySeed;
    private PrivateKey aaPrivateKey;
    private final SecureRandom random = new SecureRandom();
    private boolean appletSelected;
    private byte[] selected;
    private byte[] challenge;
    private SecretKey ksEnc;
    private SecretKey ksMac;
    private long ssc;

    /**
     * A chip whose DG1 holds the MRZ text (TD3, two lines), DG2 and DG5 the JPEG portrait (DG2 with the eye and
     * hair colour), and DG15 the Active Authentication public key, if a key pair is given (its private key signs;
     * RSA of up to 1848 bits, whose signatures fit the short APDUs that this chip takes).
     */
    public PassportChip(String mrz, byte[] portraitJpeg, FaceImageInfo.EyeColor eyeColor, int hairColor, KeyPair aaKey)
            throws IOException, GeneralSecurityException {
        MRZInfo info = new MRZInfo(mrz.replace("\n", ""));
        // ICAO 9303: a number of fewer than nine characters is padded with '<'
        String number = String.format("%-9s", info.getDocumentNumber()).replace(' ', '<');
        keySeed = Util.computeKeySeed(number, info.getDateOfBirth(), info.getDateOfExpiry(), "SHA-1", true);
        FaceImageInfo face = new FaceImageInfo(info.getGender() == null ? Gender.UNSPECIFIED : info.getGender(), eyeColor,
                0, hairColor, 0, new int[3], new int[3], FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, 0,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, new FaceImageInfo.FeaturePoint[0], 240, 320,
                new ByteArrayInputStream(portraitJpeg), portraitJpeg.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        put(PassportService.EF_DG1, new DG1File(info));
        put(PassportService.EF_DG2, new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(face)))));
        put(PassportService.EF_DG5, new DG5File(Collections.singletonList(new DisplayedImageInfo(ImageInfo.TYPE_PORTRAIT, portraitJpeg))));
        int[] tags = {LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG, LDSFile.EF_DG5_TAG};
        if (aaKey != null) {
            put(PassportService.EF_DG15, new DG15File(aaKey.getPublic()));
            aaPrivateKey = aaKey.getPrivate();
            tags = new int[] {LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG, LDSFile.EF_DG5_TAG, LDSFile.EF_DG15_TAG};
        }
        put(PassportService.EF_COM, new COMFile("1.7", "4.0.0", tags));
    }

    private void put(int fid, LDSFile file) {
        files.put(fid, file.getEncoded());
    }

    /** One command APDU in, its response APDU (data and status word) out. */
    public synchronized byte[] transceive(byte[] apdu) throws GeneralSecurityException {
        if (ksEnc == null || (apdu[0] & 0x0C) != 0x0C) {
            ksEnc = null;
            return process(apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, commandData(apdu), le(apdu));
        }
        // secure messaging: DO'87' (encrypted data), DO'97' (Le), DO'8E' (MAC over the counter, header and objects)
        ssc++;
        byte[] body = commandData(apdu);
        byte[] data = new byte[0];
        int le = 0;
        int macAt = -1;
        for (int i = 0; i < body.length; ) {
            int tag = body[i] & 0xFF;
            int[] len = length(body, i + 1);
            byte[] value = Arrays.copyOfRange(body, len[1], len[1] + len[0]);
            if (tag == 0x87) {
                data = Util.unpad(crypt(Cipher.DECRYPT_MODE, Arrays.copyOfRange(value, 1, value.length)));
            } else if (tag == 0x97) {
                le = value.length == 0 ? 0 : value[value.length - 1] & 0xFF;
                le = le == 0 ? 256 : le;
            } else if (tag == 0x8E) {
                macAt = i;
                byte[] header = Util.pad(new byte[] {apdu[0], apdu[1], apdu[2], apdu[3]}, 8);
                byte[] expected = mac(concat(header, Arrays.copyOfRange(body, 0, macAt)));
                if (!Arrays.equals(expected, value)) {
                    ksEnc = null;
                    return sw(0x6988);
                }
            }
            i = len[1] + len[0];
        }
        if (macAt < 0) {
            ksEnc = null;
            return sw(0x6987);
        }
        byte[] plain = process(apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, data, le);
        ssc++;
        byte[] out = Arrays.copyOfRange(plain, 0, plain.length - 2);
        byte[] objects = new byte[0];
        if (out.length > 0) {
            objects = tlv(0x87, concat(new byte[] {1}, crypt(Cipher.ENCRYPT_MODE, Util.pad(out, 8))));
        }
        objects = concat(objects, tlv(0x99, Arrays.copyOfRange(plain, plain.length - 2, plain.length)));
        return concat(objects, tlv(0x8E, mac(objects)), Arrays.copyOfRange(plain, plain.length - 2, plain.length));
    }

    private byte[] process(int ins, int p1, int p2, byte[] data, int le) throws GeneralSecurityException {
        switch (ins) {
            case 0xA4: // SELECT
                if (p1 == 0x04) {
                    appletSelected = Arrays.equals(data, LDS_AID);
                    selected = null;
                    return sw(appletSelected ? 0x9000 : 0x6A82);
                }
                selected = appletSelected && data.length == 2 ? files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) : null;
                return selected == null ? sw(0x6A82) : sw(0x9000);
            case 0xB0: // READ BINARY
                int offset = ((p1 << 8) | p2) & 0x7FFF;
                if ((p1 & 0x80) != 0) {
                    selected = appletSelected ? files.get(0x0100 | (p1 & 0x1F)) : null;
                    offset = p2;
                }
                if (selected == null) {
                    return sw(0x6A82);
                }
                if (ksEnc == null) {
                    return sw(0x6982);
                }
                if (offset > selected.length) {
                    return sw(0x6B00);
                }
                return concat(Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + le)), sw(0x9000));
            case 0x84: // GET CHALLENGE
                challenge = new byte[8];
                random.nextBytes(challenge);
                return concat(challenge, sw(0x9000));
            case 0x82: // MUTUAL AUTHENTICATE (BAC)
                return mutualAuthenticate(data);
            case 0x88: // INTERNAL AUTHENTICATE (Active Authentication)
                return aaPrivateKey == null ? sw(0x6D00) : concat(internalAuthenticate(data), sw(0x9000));
            default:
                return sw(0x6D00);
        }
    }

    private byte[] mutualAuthenticate(byte[] data) throws GeneralSecurityException {
        SecretKey kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
        SecretKey kMac = Util.deriveKey(keySeed, Util.MAC_MODE);
        if (challenge == null || data.length != 40) {
            return sw(0x6700);
        }
        byte[] eIfd = Arrays.copyOfRange(data, 0, 32);
        if (!Arrays.equals(retailMac(kMac, eIfd), Arrays.copyOfRange(data, 32, 40))) {
            return sw(0x6300);
        }
        byte[] s = des(kEnc, Cipher.DECRYPT_MODE, eIfd);
        byte[] rndIfd = Arrays.copyOfRange(s, 0, 8);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge)) {
            return sw(0x6300);
        }
        byte[] kIc = new byte[16];
        random.nextBytes(kIc);
        byte[] eIc = des(kEnc, Cipher.ENCRYPT_MODE, concat(challenge, rndIfd, kIc));
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (s[16 + i] ^ kIc[i]);
        }
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
        ksMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = ByteBuffer.wrap(concat(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8))).getLong();
        challenge = null;
        return concat(eIc, retailMac(kMac, eIc), sw(0x9000));
    }

    /** ISO 9796-2 scheme 1, partial recovery: '6A' | M1 (random) | SHA-1(M1 | challenge) | 'BC', raised to the private key. */
    private byte[] internalAuthenticate(byte[] challenge) throws GeneralSecurityException {
        byte[] m1 = new byte[(((RSAPrivateKey) aaPrivateKey).getModulus().bitLength() + 7) / 8 - 22];
        random.nextBytes(m1);
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(concat(m1, challenge));
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.ENCRYPT_MODE, aaPrivateKey);
        return rsa.doFinal(concat(new byte[] {0x6A}, m1, hash, new byte[] {(byte) 0xBC}));
    }

    private byte[] crypt(int mode, byte[] data) throws GeneralSecurityException {
        return des(ksEnc, mode, data);
    }

    private byte[] mac(byte[] data) throws GeneralSecurityException {
        return retailMac(ksMac, concat(ByteBuffer.allocate(8).putLong(ssc).array(), data));
    }

    private static byte[] des(SecretKey key, int mode, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    private static byte[] retailMac(SecretKey key, byte[] data) throws GeneralSecurityException {
        Mac mac = Util.getMac("ISO9797Alg3Mac", key);
        return mac.doFinal(Util.pad(data, 8));
    }

    // ---- APDU and TLV bytes

    private static byte[] commandData(byte[] apdu) {
        return apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
    }

    private static int le(byte[] apdu) {
        int le = apdu.length == 5 ? apdu[4] & 0xFF : apdu.length > 5 + (apdu[4] & 0xFF) ? apdu[apdu.length - 1] & 0xFF : 0;
        return le == 0 ? 256 : le;
    }

    /** The length at i and where the value starts. */
    private static int[] length(byte[] b, int i) {
        int first = b[i] & 0xFF;
        if (first < 0x80) {
            return new int[] {first, i + 1};
        }
        int n = first & 0x7F;
        int len = 0;
        for (int k = 1; k <= n; k++) {
            len = (len << 8) | (b[i + k] & 0xFF);
        }
        return new int[] {len, i + 1 + n};
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (value.length >= 0x100) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length >= 0x80) {
            out.write(0x81);
        }
        out.write(value.length & 0xFF);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
