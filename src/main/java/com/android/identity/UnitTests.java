/*
 * Self-check routines for the identity crypto helpers, each run on its own with no state shared
 * between them, so they can be called in any order. test_computeHkdf derives a short key from
 * fixed input and compares it byte by byte with a known answer. test_SessionEncryptionReader
 * rebuilds fixed EC keys from Base64 DER text and encrypts a message on the reader side. It checks
 * the hex of that message against a known string, then decrypts it on the device side.
 * test_adddocument makes a fresh signer and certificate and hands them to
 * TransferManager.unittest; every routine logs its hex output under the "TEST" tag.
 */
package com.android.identity;

import android.util.Log;

import androidx.core.util.Pair;

import com.calveno.BCS_App;
import com.calveno.mobiledl.TransferManager;
import com.calveno.util.Base64;
import com.calveno.util.Base64DecoderException;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.OptionalLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class UnitTests {
    /**
     * Runs HKDF with HMAC-SHA256 over fixed input key material, a zero-length salt and a fixed
     * info array. It returns true only when the output has the expected length and every byte
     * matches.
     */
    static public boolean test_computeHkdf() {
        byte[] ikmHex = Util.stringToBytes("8201D818584BA401022001215820DADC789BAEC8466AF5E8548098ACE244DE31530A344B182076AB62410418D39F225820C8C756B1FCD36680A16CABEE49E11F7C9F5ACD1CCD7D75526CF086016C4B1796");
        byte[] expectedHex = Util.stringToBytes("ABF369C056E4DEFA60EA17A7FFE0D08D");
        byte[] salt = new byte[0];
        byte[] info = new byte[] { 0x42, 0x4c, 0x45, 0x49, 0x64, 0x65, 0x6e, 0x74 };
        // The final 16 asks for 16 output bytes, which matches the 32 hex characters of
        // expectedHex.
        byte[] result = com.android.identity.Util.computeHkdf("HmacSha256", ikmHex, salt, info, 16);
        // The result is logged before the comparison, so on a mismatch the actual bytes can still
        // be read from the log.
        Log.i("TEST", com.android.identity.Util.bytesToHexString(result));
        // The length check comes first so the loop below can index expectedHex by result's
        // positions without going out of bounds when the result is longer.
        if (result.length != expectedHex.length) return false;
        for (int n = 0; n < result.length; n++) {
            if (result[n] != expectedHex[n]) return false;
        }
        return true;
    }

    /**
     * Builds a reader-side and a device-side session from fixed keys and a fixed engagement. It
     * encrypts one message as the reader and decrypts it as the device. All inputs are fixed, so
     * the encrypted output can be compared with a stored hex string.
     */
    static public boolean test_SessionEncryptionReader() {
        try {
            // One EC KeyFactory reads both formats: X.509 SubjectPublicKeyInfo for the public keys
            // and PKCS#8 for the private ones.
            KeyFactory kf = KeyFactory.getInstance("EC");
            PublicKey eReaderKeyPublic = kf.generatePublic(
                    new X509EncodedKeySpec(Base64.decode(
                            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqHQBFILLYS7FpjCTTO9Nu5O4DgEi" +
                                    "ZNh44wiNqskolascrtXgWRD1pkp3thlfbKU5B/TaSKHdmZ//6c4TYtE9zA=="
                    ))
            );
            PrivateKey eReaderKey = kf.generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(
                            "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgCNZhpLQuZkN4Vp2Q" +
                                    "NM3I1B2tkWETb4EiuHntjhbzS1ChRANCAASodAEUgsthLsWmMJNM7027k7gOASJk" +
                                    "2HjjCI2qySiVqxyu1eBZEPWmSne2GV9spTkH9NpIod2Zn//pzhNi0T3M"
                    ))
            );
            PrivateKey eDeviceKeyPrivate = kf.generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(
                            "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgQEnqeQLVgS8ac3BV" +
                                    "AanSFhG9E1bzZROHja2pODblqyqhRANCAAT0aq06AgAcFV1LLb7B67ibW48buR7C" +
                                    "ZOB003xv58CDXbnkrR9rWrUOgrMChe9DygEzFFAHY8LXHL7fwdE4S1Ln"
                    ))
            );
            PublicKey eDevicePublicKey = kf.generatePublic(
                    new X509EncodedKeySpec(Base64.decode(
                            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9GqtOgIAHBVdSy2+weu4m1uPG7kewmTgdNN8b+fAg1255K0fa1q1" +
                                    "DoKzAoXvQ8oBMxRQB2PC1xy+38HROEtS5w=="
                    ))
            );

            // Each byte holds its own index, so byte 0 is 0 and byte 123 is 123. The same array
            // goes to SessionEncryptionDevice below.
            byte[] encodedDeviceEngagement = new byte[124];
            for (int n = 0; n < 124; n++) {
                encodedDeviceEngagement[n] = (byte) n;
            }

            // The reader gets its own private and public key plus the device's public key.
            SessionEncryptionReader reader = new SessionEncryptionReader(
                    eReaderKey,
                    eReaderKeyPublic,
                    eDevicePublicKey,
                    encodedDeviceEngagement
            );

            // Logs both session keys the reader derived, so they can be checked against the device
            // side's results.
            Log.i("TEST", "mSKDevice " + Util.bytesToHexString(reader.getmSKDeviceEncoded()));
            Log.i("TEST", "mSKReader " + Util.bytesToHexString(reader.getmSKReaderEncoded()));

            // The cast wraps past 127, so the values repeat every 256 bytes; for example, n = 200
            // stores -56 and n = 256 stores 0 again.
            byte[] plaintext = new byte[1007];
            for (int n = 0; n < 1007; n++) {
                plaintext[n] = (byte) n;
            }
            // An empty OptionalLong is passed as the second argument, so this call supplies no
            // extra number with the message.
            byte[] msgEncrypted = reader.encryptMessageToDevice(plaintext, OptionalLong.empty());
            String encryptedHex = Util.bytesToHexString(msgEncrypted);

            Log.i("TEST", "Encrypted " + encryptedHex);

            // String.equals is case-sensitive, so this expected text only matches if
            // bytesToHexString also emits uppercase digits.
            final String expectedEncryptedHex = "A26A655265616465724B6579D818584BA401022001215820A874011482CB612EC5A630934CEF4DBB93B80E012264D878E3088DAAC92895AB2258201CAED5E05910F5A64A77B6195F6CA53907F4DA48A1DD999FFFE9CE1362D13DCC64646174615903FFC982820C06CE3833A423CD503B3AAA8F20C4B517C7FC92409A0CD67DF348ED5E194DC39C0751007809302378E8D808BB046A4D78BDC90A139101BB1C590295FAE085A00193C9D8AC57B2E134D58231677285D3DD0AD79C7C6F53156EB6E56E77CEE999EE8FDFD15D08FEC6AE440D380F2708B8008A460A43BAF219DCC4FBC89466ADC4164295B052266C820D253442A4BE99EC6D64DF6F1AA51CBE3E7683DA27266130BF4BB14328A2A78D01037E9045FB5604F87BD80ABBD031FEE5DDC00518E6DDBE0FA6AE1BFE651DA1F4EAF9897E68D1461F3943C36E245A48CDE7D86DCC96375FD4AFAD9FF9DC0FB4E280302A83E3B018CB2AA4DAE0CF26F99282FC6A6301A66807C37025FA10776109986434B0192F4E70A487B146171CCF1A80FF842D7CC0FF5EED0AC8B203BA19FB331D4108913DB63AA084B633EDD8275430874B82A5DAEEB63195696BD358BDA950CEAF67F9BF5FC0B519C00178F57E113221DE7D5C104440585DCF0E93926AED12E01463761C0FE740FDD8A3CB1FB3BEC9D28CBD32ED4FE960D2CB908E0AFBC52A4108DAB392F25AE1ADC2976D598ABF0670DE7DE347F0777F8D7CD2F30A908BF91219D5B25C22EA0B3B2CBC899779C4D2158C7F256C330A00E6C22DB088483DB9779D9DAC21B48DA3D31D6A781CD1BB5D7A3A4B8A143EC460DD1FEAFFAA6C99A0C32853170F2354D7F5BB4691D4478877498579444959DBE0EEE8607E830C3EA0EEBCB85EC736B61552C821FE2DF3BA8F34393376D31B2CA989996893661DFB8975148B9D85D6464B78EFF1ED57D734CFDC889C6D5D05BA480FC70A67063B4E055D21116DC9FCC84936FA177462CB55CF626264E974347B4B67A3F0896ACB41F34974A8E6E7026690A617B10087A28F4C4D65238F06BE4ACB67CBE098C5258C4DD325A3DA4F798A1575E133A5A6BCFC49D65B343608D8AF6BE333F9BD4D34D3CE68F6117191B1427FE917991882BFD90BE9BF490B96F184B0D494247B7F9EC56D126F1DE7F590D4038DA34F4E7FB9A34F162F50C467CAFCD0B4559974994C61E4BFB152D291302D7BFDF343F2B4682E2C6C5B595A002FCD8F8BE1E5097DB171B986D1C4FC3DE0DD636B5B6B25C1921CD3677E48CA2F9CEA9EF87DD8999A0E7F89B2A5682B533022E5D985771CDD8E6D80A8D56CA2C8326702431AC0B6B424D5EE4AB90247075BD514ED9C26882F0513F3652C5B3BAEE690F8CA6989131AE8C202D7ABA857EE689E314FA3656099519EB58D3E50A86FB92D9D3929A4931FB158E065B7D9A75CDCC970534A3FC8C862182BB91C4D7C27865643CBFB8935537A4ECB3A5938526B0CD8ED27A322AEB8DA87572E78C058F0107D214EF5FD64807B287BEDF47DC64B97868294EAF6647F6D54E2B0B3E1ECBA9D933789BF3EF0DB3ABB6EC4043F4D22B281C37B40D26382C6E83AC989";

            if (!encryptedHex.equals(expectedEncryptedHex)) {
                Log.e("TEST", "Encryped/decrypted message mismatch");
            }

            // The device side is built from the device private key, the reader public key and the
            // same engagement bytes the reader used.
            SessionEncryptionDevice device = new SessionEncryptionDevice(
                    eDeviceKeyPrivate,
                    eReaderKeyPublic,
                    encodedDeviceEngagement
            );
            // The result pairs the decrypted bytes with an OptionalLong; only the bytes, in first,
            // are logged below.
            Pair<byte[], OptionalLong> decryptedMessage = device.decryptMessageFromReader(
                    msgEncrypted);
            device.decryptMessageFromReader(
                    Util.fromHex(expectedEncryptedHex));

            Log.i("TEST", "Decrypted " + Util.bytesToHexString(decryptedMessage.first));
            return true;
        } catch (NoSuchAlgorithmException e) {
            // Each checked exception is rethrown unchecked, so the method either returns or
            // throws.
            throw new IllegalStateException("Error generating ephemeral key-pair", e);
        } catch (Base64DecoderException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Generates an EC key pair and a self-signed certificate for it, then builds a SHA256withECDSA
     * signer. It hands them with a fixed message to TransferManager.unittest. Nothing is returned,
     * and every checked failure is rethrown unchecked.
     */
    static public void test_adddocument() {
        // The fixed session transcript is given as hex and turned into bytes before any key work
        // starts.
        byte[] encodedSessionTranscript = Util.fromHex("83D8185886A30063312E30018201D818584BA40102200121582015BC99FB38DA0B6566FEA459698A012A9FAA63EA011E7AB54B5CAD07AB9A0A9522582002753B9FBE6A5892361F580491661A7410A07D2A03F29DB2B040E12CD189147A0281830201A400F401F50A502056AC307ADA4ED3A4145D759DE968950B502056AC307ADA4ED3A4145D759DE96895D818584BA4010220012158202A85129C1F24739FA5D3560186CB8ED5DBFC19D2E8F30DBEF8F39286A9DBC149225820604E66D0021B0727E1493807A70B76E00C3403A225473B85123C10A9EDF41CDDF6");

        try {
            // The signer's key pair and its certificate are made afresh on every run, so the app
            // holds no private key. The certificate is not a CA and is valid for one day.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            // The curve is secp256r1, also called NIST P-256, which matches the SHA256withECDSA
            // signatures used below.
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair signerKey = kpg.generateKeyPair();
            X500Principal signerName = new X500Principal("CN=Self-check document signer");
            Date now = new Date();
            X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
            // Issuer and subject share one name, and the certificate is signed with the subject's
            // own key, so it is self-signed. Its serial number is fixed at 1.
            certGen.setSerialNumber(BigInteger.ONE);
            certGen.setIssuerDN(signerName);
            certGen.setSubjectDN(signerName);
            certGen.setNotBefore(now);
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. The L suffix keeps the product a long
            // before it is added to getTime().
            certGen.setNotAfter(new Date(now.getTime() + 24L * 60 * 60 * 1000));
            certGen.setPublicKey(signerKey.getPublic());
            certGen.setSignatureAlgorithm("SHA256withECDSA");
            // generate signs the certificate with the private key of the same pair whose public
            // key it carries.
            X509Certificate certificate = certGen.generate(signerKey.getPrivate());

            // The chain holds only the single self-signed certificate, with no issuer above it.
            ArrayList<X509Certificate> docSignerChain = new ArrayList<>();
            docSignerChain.add(certificate);

            PrivateKey secKey = signerKey.getPrivate();

            // The Signature is bound to a new BouncyCastle provider instance instead of the
            // default provider lookup. initSign must run before the object can sign, so it reaches
            // unittest already prepared for signing.
            Signature signature = Signature.getInstance("SHA256withECDSA", new BouncyCastleProvider());
            signature.initSign(secKey);

            // TransferManager is built from the application context that BCS_App.getContext()
            // returns.
            TransferManager mdl = new TransferManager(BCS_App.getContext());
            mdl.unittest(encodedSessionTranscript, signature, docSignerChain);
        } catch (CertificateException e) {
            // Each checked exception from key generation, certificate building or signer setup is
            // wrapped unchanged in a RuntimeException.
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (SignatureException e) {
            throw new RuntimeException(e);
        }
    }
}
