/*
 * Feeds licence, passport and ID-card texts to DecodingEngine and checks the ScanRecord2 it
 * reports. The texts go first through the online parser, then, for a scanner whose user has an
 * active subscription, through the local parser in its offline-window and forced modes. decode()
 * calls doDecode and waits for its callback, parsed() adds the GOOD check, and assertHolder()
 * compares the holder fields; OcrJobsTest reuses these and the TD3 and TD1 fixtures. put() writes
 * JSON values to the local server that StandIns.start() brings up, and AndroidKeyStore supplies an
 * in-memory key store provider for the subscribed-scanner test.
 */
package com.calveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.security.keystore.KeyGenParameterSpec;

import com.calveno.decoding.DecodingEngine;
import com.calveno.model.ScanRecord2;
import com.calveno.server.Firebase;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.LocalDate;
import java.time.Period;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A scan's parse step (online, through the stand-in's onlineparser2) and the local engine of a subscribed
 * scanner (offline window, engine download). Texts go in as the app's scan paths hand them to DecodingEngine.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserJobsTest {
    /**
     * ICAO 9303 TD3 passport MRZ, two lines of 44. Line two holds document number C47X21985, birth
     * date 850315, sex F and expiry 450921, each followed by its check digit. That is why the
     * holder reads 03-15-1985 and 09-21-2045. Surname and given names are split at the double
     * filler in line one.
     */
    static final String TD3 = "P<USAPETERSEN<WARD<<ANNA<MARIE<KATE<<<<<<<<<\nC47X219853USA8503150F4509213<<<<<<<<<<<<<<<6";
    /**
     * TD1 card MRZ, three lines of 30. The document number D23145892 follows type and country in
     * line one. Line two holds birth date 920704, sex M and expiry 450412. Line three holds the
     * name.
     */
    static final String TD1 = "C<CAND231458929<<<<<<<<<<<<<<<\n9207042M4504126CAN<<<<<<<<<<<8\nWALKER<<DAVE<JAMES<<<<<<<<<<<<";
    /**
     * DBB is the AAMVA birth date (06-15-1990 after parsing) and DBA is the expiry. The expiry
     * lies far ahead, like those in the MRZs, so assertHolder's isExpired check holds.
     */
    static final String LICENCE = aamva("DAQD1234567\nDCSSMITH\nDACJANE\nDADANN\nDBD01152020\nDBB06151990\nDBA06152045\n"
            + "DBC2\nDAU065 in\nDAYBLU\nDAG123 MAIN ST\nDAIRIVERSIDE\nDAJCA\nDAK925010000\n");

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** A PDF417 licence text: AAMVA header, one DL subfile designator, the subfile. */
    static String aamva(String elements) {
        // The header is 21 characters, so the offset field is 21 + 10 = 31, past the 10-character
        // designator to where the subfile starts. The length field counts the subfile with its DL
        // prefix and closing carriage return: 144 for LICENCE.
        String header = "@\n\u001e\rANSI 636014080102";
        String subfile = "DL" + elements + "\r";
        return header + String.format("DL%04d%04d", header.length() + 10, subfile.length()) + subfile;
    }

    static int age(int y, int m, int d) {
        // Counts whole years up to today's clock, so a birthday not yet reached this year is not
        // counted and expected ages stay right on any run date.
        return Period.between(LocalDate.of(y, m, d), LocalDate.now()).getYears();
    }

    /** What DecodingEngine reported to its caller: [SCAN_RESULT, ScanRecord2]. */
    static Object[] decode(Activity activity, String text) throws Exception {
        Thread.sleep(2100);     // DecodingEngine takes one scan each 2 s
        // out[0] doubles as the arrival flag for the wait. out[1] stays null when no record is
        // reported, as in the ERROR case.
        Object[] out = new Object[2];
        DecodingEngine.getInstance(activity).doDecode(text, ScanRecord2.ScanSource.CAMERA, activity, (result, record) -> {
            out[0] = result;
            out[1] = record;
        });
        StandIns.waitFor(() -> out[0] != null, 15);
        return out;
    }

    static ScanRecord2 parsed(Activity activity, String text) throws Exception {
        Object[] out = decode(activity, text);
        assertEquals(DecodingEngine.SCAN_RESULT.GOOD, out[0]);
        return (ScanRecord2) out[1];
    }

    /**
     * Dates are compared as MM-dd-yyyy strings. Because isValid and isExpired are asserted too,
     * every text passed here must yield a valid, unexpired record.
     */
    static void assertHolder(ScanRecord2 r, String first, String last, String dob, String expires, int age, String id) {
        assertEquals(first, r.getFirst());
        assertEquals(last, r.getLast());
        assertEquals(dob, r.getDOBString());
        assertEquals(expires, r.getExpiresString());
        assertEquals(age, r.getAge());
        assertEquals(id, r.getLicenseId());
        assertTrue(r.isValid());
        assertFalse(r.isExpired());
    }

    @Test
    public void onlineParseReadsLicenceAndMrzAndReportsUnreadableText() throws Exception {
        MainActivity main = AppStartTest.launch();

        ScanRecord2 licence = parsed(main, LICENCE);
        assertHolder(licence, "JANE ANN", "SMITH", "06-15-1990", "06-15-2045", age(1990, 6, 15), "D1234567");
        assertEquals("123 MAIN ST", licence.getStreet());
        assertEquals("RIVERSIDE", licence.getCity());
        assertEquals("CA", licence.getState());
        assertEquals("92501", licence.getZip());
        assertTrue(licence.isGenderFemale());
        assertFalse(licence.getLocalParse());

        ScanRecord2 passport = parsed(main, TD3);
        assertHolder(passport, "ANNA MARIE KATE", "PETERSEN WARD", "03-15-1985", "09-21-2045", age(1985, 3, 15), "C47X21985");
        assertEquals("USA Passport", passport.getIdType());

        ScanRecord2 card = parsed(main, TD1);
        assertHolder(card, "DAVE JAMES", "WALKER", "07-04-1992", "04-12-2045", age(1992, 7, 4), "D23145892");
        assertTrue(card.isGenderMale());

        // a birth date that does not match its check digit: read, but not valid
        assertFalse(parsed(main, TD3.replace("8503150F", "8503160F")).isValid());

        Object[] error = decode(main, "NOT AN ID " + UUID.randomUUID());
        assertEquals(DecodingEngine.SCAN_RESULT.ERROR, error[0]);
        assertNull(error[1]);

        // a parser address that answers with a web page, not JSON: the scan ends in an error
        BCS_App.savePreferences("url.onlineparser2", "https://backend.example:8443/termsofservice");
        assertEquals(DecodingEngine.SCAN_RESULT.ERROR, decode(main, LICENCE)[0]);
    }

    @Test
    public void subscribedScannerParsesLocallyInItsModesAndLoadsTheDownloadedEngine() throws Exception {
        // a registered scanner whose user has paid: test code writes what billing and registration would
        String uid = Firebase.stringToMD5("parser-" + UUID.randomUUID() + "@example.com");
        String sid = "PARSER-" + UUID.randomUUID();
        BCS_App.savePreferences("scanner_id", sid);
        BCS_App.savePreferences("user_id", uid);
        BCS_App.savePreferences("venue_id", "V" + sid);
        BCS_App.savePreferences("user_registered", true);
        BCS_App.savePreferences("registration_completed", true);
        // Values are JSON literals: ids are sent as quoted strings, while the JSParser mode is a
        // bare number.
        put("bcs_config/scanners/" + sid + "/user_id", "\"" + uid + "\"");
        put("bcs_config/users/" + uid + "/scanners/" + sid, "\"on\"");
        put("bcs_config/users/" + uid + "/stripe/subscriptions/data",
                "{\"sub_1\":{\"status\":\"active\",\"plan\":{\"product\":\"prod_C6H9kL0aR4T09h\"}}}");
        put("bcs_config/users/" + uid + "/JSParser", "3347");
        // The provider goes in before the app starts, so it is present whenever the app looks up
        // its key store.
        AndroidKeyStore.install();
        try {
            MainActivity main = AppStartTest.launch();
            // SUBSCRIBED follows from the subscription written above, and jsparser_mode from the
            // JSParser path; the parse checks below rely on both.
            StandIns.waitFor(() -> ScannerFragment.getRegistrationState() == ScannerFragment.RegistrationState.SUBSCRIBED
                    && BCS_App.getIntPreferences("jsparser_mode") == 3347, 20);

            // mode 3347 with offline scanning off: online, and the newer engine is fetched for later
            assertFalse(parsed(main, LICENCE).getLocalParse());
            File engine = new File(main.getCacheDir(), "engine.txt");
            // The test waits for engine.txt to appear in the cache directory rather than for any
            // callback.
            StandIns.waitFor(engine::exists, 20);

            // offline scanning on until a later time: the downloaded engine is decrypted (a file that fails is
            // deleted) and parses on the device
            BCS_App.savePreferences("offline_scanning", true);
            BCS_App.savePreferences("offline_expires", new Date().getTime() + 3600_000L);
            ScanRecord2 card = parsed(main, TD1);
            assertTrue(card.getLocalParse());
            assertHolder(card, "DAVE JAMES", "WALKER", "07-04-1992", "04-12-2045", age(1992, 7, 4), "D23145892");
            // The file surviving a local parse shows its decryption succeeded.
            assertTrue(engine.exists());
            assertEquals("1.0.0 (0)", com.calveno.parser.JSParser.getParserVersion().getKey());

            // the window has passed: online again, and the switch is turned off
            BCS_App.savePreferences("offline_expires", new Date().getTime() - 1000);
            assertFalse(parsed(main, TD3).getLocalParse());
            assertFalse(BCS_App.getBoolPreferences("offline_scanning"));

            // mode 2 from the database: local always; unreadable text takes the error path there too
            put("bcs_config/users/" + uid + "/JSParser", "2");
            // The app picks up the changed JSParser value from the server by itself; the wait ends
            // once it reaches the preferences.
            StandIns.waitFor(() -> BCS_App.getIntPreferences("jsparser_mode") == 2, 20);
            ScanRecord2 licence = parsed(main, LICENCE);
            assertTrue(licence.getLocalParse());
            assertEquals("06-15-1990", licence.getDOBString());
            // The text opens like a passport MRZ, but the random remainder is unreadable, so the
            // local parser must also report ERROR.
            assertEquals(DecodingEngine.SCAN_RESULT.ERROR, decode(main, "P<USA" + UUID.randomUUID())[0]);
        } finally {
            // the state lives in memory only: a fresh process starts in PREVIEW
            Field state = ScannerFragment.class.getDeclaredField("registrationState");
            state.setAccessible(true);
            state.set(null, ScannerFragment.RegistrationState.PREVIEW);
        }
    }

    static void put(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9000/" + path + ".json").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response makes the write complete before the caller goes on. getInputStream
        // throws IOException on an error status, so a rejected write fails the test.
        try (InputStream in = c.getInputStream()) {
            in.readAllBytes();
        }
    }

    /**
     * The device's "AndroidKeyStore", which Robolectric lacks: RSA key pairs made on request, kept by alias in
     * memory, their public keys given as certificates.
     */
    static final class AndroidKeyStore extends Provider {
        /**
         * This map is shared by Generator and every Store instance, so a pair made through the
         * generator is visible to any key store opened later.
         */
        static final Map<String, KeyPair> KEYS = Collections.synchronizedMap(new HashMap<>());

        static void install() {
            // A provider of the same name is not added twice, so install() can run in every test.
            if (Security.getProvider("AndroidKeyStore") == null) {
                Security.addProvider(new AndroidKeyStore());
            }
        }

        /**
         * Two services are offered: a KeyStore of type AndroidKeyStore, backed by Store, and an
         * RSA KeyPairGenerator, backed by Generator. addProvider places this provider after the
         * built-in ones, so an RSA generator comes from here only when the lookup names
         * AndroidKeyStore.
         */
        AndroidKeyStore() {
            super("AndroidKeyStore", "1", "test key store");
            putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
                @Override
                public Object newInstance(Object param) {
                    return new Store();
                }
            });
            putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object param) {
                    return new Generator();
                }
            });
        }

        /**
         * The alias comes from initialize(AlgorithmParameterSpec), whose spec must be a
         * KeyGenParameterSpec. The keysize form is accepted and ignored, since every pair is
         * 2048-bit RSA.
         */
        static final class Generator extends KeyPairGeneratorSpi {
            String alias;

            @Override
            public void initialize(int keysize, SecureRandom random) {
            }

            @Override
            public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            }

            @Override
            public KeyPair generateKeyPair() {
                try {
                    // SunRsaSign is named explicitly so this request cannot resolve back to this
                    // provider's own RSA service.
                    KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                    rsa.initialize(2048);
                    KeyPair pair = rsa.generateKeyPair();
                    // A new pair for an alias already present replaces the earlier one.
                    KEYS.put(alias, pair);
                    return pair;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        /**
         * Reads come straight from KEYS. Passwords are ignored, and the setters and delete do
         * nothing, so entries exist only through Generator.
         */
        static final class Store extends KeyStoreSpi {
            @Override
            public Key engineGetKey(String alias, char[] password) {
                KeyPair pair = KEYS.get(alias);
                return pair == null ? null : pair.getPrivate();
            }

            @Override
            public Certificate engineGetCertificate(String alias) {
                KeyPair pair = KEYS.get(alias);
                // The certificate is a minimal X.509-typed wrapper: its encoding is empty, verify
                // does nothing, and getPublicKey returns the stored public key.
                return pair == null ? null : new Certificate("X.509") {
                    @Override
                    public byte[] getEncoded() {
                        return new byte[0];
                    }

                    @Override
                    public void verify(PublicKey key) {
                    }

                    @Override
                    public void verify(PublicKey key, String sigProvider) {
                    }

                    @Override
                    public String toString() {
                        return alias;
                    }

                    @Override
                    public PublicKey getPublicKey() {
                        return pair.getPublic();
                    }
                };
            }

            @Override
            public Certificate[] engineGetCertificateChain(String alias) {
                return null;
            }

            @Override
            public Date engineGetCreationDate(String alias) {
                return null;
            }

            @Override
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            }

            @Override
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            }

            @Override
            public void engineSetCertificateEntry(String alias, Certificate cert) {
            }

            @Override
            public void engineDeleteEntry(String alias) {
            }

            @Override
            public Enumeration<String> engineAliases() {
                return Collections.enumeration(KEYS.keySet());
            }

            @Override
            public boolean engineContainsAlias(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public int engineSize() {
                return KEYS.size();
            }

            @Override
            public boolean engineIsKeyEntry(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public boolean engineIsCertificateEntry(String alias) {
                // Every entry counts as a key entry, never as a certificate entry.
                return false;
            }

            @Override
            public String engineGetCertificateAlias(Certificate cert) {
                return null;
            }

            /**
             * Load and store do nothing, so a KeyStore.load call before use succeeds and nothing
             * is kept beyond the process.
             */
            @Override
            public void engineStore(OutputStream stream, char[] password) {
            }

            @Override
            public void engineLoad(InputStream stream, char[] password) {
            }
        }
    }
}
