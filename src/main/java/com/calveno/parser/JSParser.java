/*
 * Parses barcode text either locally, by running a JavaScript parser library inside a V8 runtime,
 * or online, by posting the text to a parser service; useLocal picks between them on each call
 * from the registration state and preferences. The local library comes from an encrypted engine
 * package that a background thread downloads into the cache directory, or else from a bundled raw
 * resource; both are gzip tar archives holding main.js and signature files. getInstance keeps one
 * static instance and rebuilds it when the download thread sets parserUpdated or when the
 * local/online choice no longer matches the instance. Version, build date and signature count are
 * static, so they are shared by rebuilt instances and are also overwritten by online responses.
 */
package com.calveno.parser;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.calveno.BCS_App;
import com.calveno.R;
import com.calveno.ScannerFragment;
import com.calveno.model.ScanRecord2;
import com.calveno.server.BarcodeResultListener;
import com.calveno.server.DecodeResult;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8ArrayBuffer;
import com.eclipsesource.v8.V8Object;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.lang3.tuple.Pair;

/***************************************************************************************************
 * JSParser
 *
 * This file implements two entities. First it is a class to load and parser the javascript based
 * parser library. That library can either be loaded from the local storage of the application
 * or loaded from an online source.
 *
 * It also acts as a singleton to proxy to the local or online parser depending on the application
 * preferences.
 *
 **************************************************************************************************/

public class JSParser implements Runnable {

    //------------------------------------------------------------------------------------------------------
    // Member Variables

    //Milliseconds difference due to timezone offset.
    long tzmilliDiff = Calendar.getInstance().get(java.util.Calendar.ZONE_OFFSET);
    ScanRecord2 lastScan = null;
    Context context;

    /**
     * Replaced by getInstance whenever it rebuilds; the static version fields keep their values
     * across these rebuilds.
     */
    static JSParser parser = null; //Singleton
    /**
     * Used only by online parsing; callTimeout caps the whole call at 3 seconds, and a timeout
     * arrives through onFailure.
     */
    OkHttpClient client = new OkHttpClient.Builder()
            .callTimeout(3000, TimeUnit.MILLISECONDS)
            .build();
    static boolean offlinefallback = false;

    /**
     * A null runtime marks an instance built for online use; getInstance compares this with
     * useLocal to detect a change of mode.
     */
    V8 runtime = null;
    V8Object library = null;
    static String version;
    static String builddate;
    static int sigcount;
    /**
     * Set by the download thread or setParserUpdated, and cleared by getInstance when it builds
     * the replacement instance.
     */
    static boolean parserUpdated = false;
    /**
     * 120 minutes, so run sleeps 120 * 60 * 1000 = 7,200,000 ms between server checks.
     */
    static final int CHECK_MINUTES = 2 * 60;
    /**
     * Static and only tested for null, so at most one update thread is started across all rebuilt
     * instances.
     */
    static Thread updatethread = null;

    static Date onlineTimeout;


    //------------------------------------------------------------------------------------------------------
    // Construction

    private JSParser(Context context)
    {
        this.context = context;

        // Local mode prefers the downloaded engine and falls back to the bundled resource. If
        // loading throws, the resource is tried again; if there is still no library, runtime is
        // cleared so this instance acts as an online one.
        if (useLocal()) {
            runtime = V8.createV8Runtime();
            try {
                // loadFromCache catches its own errors and returns false when the cached file is
                // absent or unreadable, so the resource is loaded in those cases.
                if (loadFromCache()) {
                } else {
                    loadFromResource();
                }
            } catch (Exception e) {
                try {
                    loadFromResource();
                } catch (Exception ee) {
                    Log.e("JSParser", "Second exception reading parser library");
                }
                if (library == null) {
                    runtime = null;
                    version = "ONLINE";
                    builddate = "";
                }
            }

            // V8 runtimes are bound to a thread; acquiring the locker lets this thread call into
            // the library, and the finally releases it on every path.
            if (library != null && runtime != null)
            {
                try {
                    runtime.getLocker().acquire();
                    Object result = library.executeStringFunction("getVersion", null);
                    String str = (String) result;
                    Gson gson = new Gson();
                    Map map = gson.fromJson(str, Map.class);
                    this.version = map.get("version").toString();
                    builddate = map.get("builddate").toString();
                    if (map.containsKey("sigcount")) {
                        // Gson maps JSON numbers to Double, hence the cast before intValue; when
                        // the key is absent, sigcount keeps its previous value.
                        sigcount = ((Double) map.get("sigcount")).intValue();
                    }
                } catch (Exception e) {
                    // Any failure, including a missing version or builddate key, leaves these
                    // placeholder values.
                    version = "0.0.0";
                    builddate = "Unknown";
                }
                finally {
                    runtime.getLocker().release();
                }
            }
        }
        else
        {
            version = "ONLINE";
            builddate = "";
        }

        // The update thread starts only for subscribed users in mode 2 or 3347, the same modes in
        // which useLocal can return true.
        if (updatethread == null) {
            int mode = BCS_App.getIntPreferences("jsparser_mode");
            if (ScannerFragment.getRegistrationState() == ScannerFragment.RegistrationState.SUBSCRIBED
                 && (mode == 2 || mode == 3347)) {

                //Schedule a re-check for the engine.
                updatethread = new Thread(JSParser.this);
                updatethread.start();
            }
        }
    }

    //------------------------------------------------------------------------------------------------------
    // Turning it into a singleton.

    static JSParser getInstance(Context context)
    {
        // Three cases build a new instance: none exists yet, a new engine was flagged, or the
        // instance's runtime no longer matches the current local/online choice.
        if (parser == null)
        {
            parser = new JSParser(context);
        }
        else if (parserUpdated){
            // Cleared before rebuilding, so the following calls reuse the new instance.
            parserUpdated = false;
            parser = new JSParser(context);
        }
        else if (parser != null) {
            boolean local = parser.useLocal();
            // For example, when offline scanning expires, useLocal turns false while runtime is
            // still set, and an online instance replaces the local one.
            if (parser.runtime == null && local == true) {
                //Previously online and is now offline.
                parser = new JSParser(context);
            } else if (parser.runtime != null && local == false) {
                //Previously offline and is now online.
                parser = new JSParser(context);
            }
        }
        return parser;
    }

    //------------------------------------------------------------------------------------------------------
    // Utility Methods

    boolean useLocal()
    {
        boolean result = false;
        // Result is true only for a subscribed user in mode 2, or in mode 3347 with
        // offline_scanning on and not yet expired; every other mode or registration state gives
        // online parsing.
        int mode = BCS_App.getIntPreferences("jsparser_mode");

        ScannerFragment.RegistrationState registrationState = ScannerFragment.getRegistrationState();
        if (registrationState == ScannerFragment.RegistrationState.SUBSCRIBED) {
            if (mode == 2) {
                result = true;
            } else if (mode == 3347) {
                //Offline scanning is used until it expires.
                result = BCS_App.getBoolPreferences("offline_scanning");
                if (result) {
                    long expires = BCS_App.getLongPreferences("offline_expires");
                    long now = new Date().getTime();
                    // Both values are epoch milliseconds. On expiry the flag is saved as false, so
                    // later calls return false without checking the date again.
                    if (expires < now) {
                        //disable offline scanning since it expired
                        BCS_App.savePreferences("offline_scanning", false);
                        BCS_App.savePreferences("offline_expires", now);
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    public static void setParserUpdated()
    {
        parserUpdated = true;
    }

    public static Pair<String, String> getParserVersion()
    {
        Pair<String, String>  result;
        // Reports placeholders before any instance exists rather than creating one.
        if (parser != null) {
            result = parser.getParserVersionInternal();
        } else {
            result = Pair.of("Unknown Version", "Unknown Date");
        }
        return result;
    }

    Pair<String, String> getParserVersionInternal()
    {
        // For example, version "1.2.3" with 40 signatures gives "1.2.3 (40)".
        Pair p = Pair.of(version + " (" + sigcount + ")", builddate);
        return p;
    }

    //------------------------------------------------------------------------------------------------------
    // Parsing methods

    /**
     * parseBarcode
     *
     * Generic interface to parsing a barcode.
     *
     * This is a singleton method which may use an online or local method call.
     * @param text PDF417 barcode string
     * @param context Android context
     * @param decodeHandler Handler for decoding completion.
     * @param resultHandler Barcode result listener.
     */
    public static void parseBarcode(String text, Context context, DecodeResult decodeHandler, BarcodeResultListener resultHandler)
    {
        // Because getInstance may rebuild first, a mode change or a newly downloaded engine takes
        // effect on the next scan.
        getInstance(context).parseBarcodeInternal(text, context, decodeHandler, resultHandler);
    }

    void parseBarcodeInternal(String text, Context context, DecodeResult decodeHandler, BarcodeResultListener resultHandler){
        // useLocal is evaluated again here, so the decision follows the current preferences even
        // when the instance was built earlier.
        if (!useLocal()) {
            parseBarcodeOnline2(text, decodeHandler, resultHandler);
        } else {
            V8 rt = runtime;
            try {
                rt.getLocker().acquire();

                //Parse the barcode.
                String userId = null;
                // The library's parseBarcode receives two arguments: the barcode text and then the
                // user id.
                V8Array params = new V8Array(runtime).push(text);
                userId = BCS_App.getUserId_2();
                params.push(userId);
                // A true result means the library holds parsed data, which getIdInfo then returns
                // as a JSON object string.
                Boolean parsorResult = library.executeBooleanFunction("parseBarcode", params);

                //Create the result.
                if (parsorResult) {
                    String idInfo = library.executeStringFunction("getIdInfo", null);
                    Gson gson = new Gson();
                    Map map = gson.fromJson(idInfo, Map.class);

                    if (map != null) {
                        if (map.containsKey("valid")) {
                            boolean valid = ((Boolean)map.get("valid")).booleanValue();
                        }
                        // Marks the record as produced by the local parser; the online path sets
                        // this key to false.
                        map.put("local", true);
                        ScanRecord2 result = new ScanRecord2(map);
                        resultHandler.onBarcodeResult(text, context, result, decodeHandler);
                    } else {
                        resultHandler.onBarcodeError(text, null, null, decodeHandler);
                    }
                } else {
                    resultHandler.onBarcodeError(text, null, null, decodeHandler);
                }

                // A V8Array holds a native handle, so it is released explicitly instead of being
                // left to Java garbage collection.
                params.release();
            } catch (Exception e) {
                resultHandler.onBarcodeError(text, null, null, decodeHandler);
            }
            finally {
                runtime.getLocker().release();
            }
        }
    }

    //------------------------------------------------------------------------------------------------------
    // Internal parser file management.

    boolean loadFromCache()
    {
        boolean result = false;
        // The cached engine file is written only by run; a file that fails to decrypt or load is
        // deleted, so later starts go straight to the bundled resource.
        File cacheDir = context.getCacheDir();
        File engineFile = new File(cacheDir, "engine.txt");
        if (engineFile.exists() == true) {
            try {
                ReadTextFile(engineFile);
                result = true;
            } catch (Exception e) {
                if (engineFile.exists()) {
                    engineFile.delete();
                }
            }
        }

        return result;
    }

    boolean loadFromResource() throws Exception {
        boolean result = false;
        // The bundled package is not encrypted; it goes directly to the archive reader, and any
        // error propagates to the constructor.
        ReadResource(R.raw.main);
        result = true;

        return result;
    }

    /**
     * Cached engine layout: the first 256 bytes are an AES key encrypted with the keystore RSA
     * public key that run sends to the server; the remainder is the AES-encrypted gzip tar
     * package.
     */
    void ReadTextFile(File file) throws Exception
    {
        //read the key string
        FileInputStream fis = new FileInputStream(file);
        // The private key is fetched from the "JSParser" keystore alias; if it is missing or does
        // not match, decryption fails and loadFromCache deletes the file.
        PrivateKey privateKey = getPrivateKey();
        Cipher cipherRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipherRSA.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] keybytes = new byte[256];
        fis.read(keybytes);

        // PKCS#1 decryption strips the padding and leaves the raw AES key bytes; their length
        // decides the AES key size.
        keybytes = cipherRSA.doFinal(keybytes);
        SecretKeySpec keySpec = new SecretKeySpec(keybytes, 0, keybytes.length, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);

        // Decrypts the rest of the file as it is read, starting right after the 256 key bytes
        // already taken from fis.
        CipherInputStream cis = new CipherInputStream(fis, cipher);
        UncompressStream(cis);
        cis.close();
        fis.close();
    }

    void ReadResource(int resourceId) throws Exception
    {
        // The raw resource stream is closed by the try-with-resources in UncompressStream through
        // the streams that wrap it.
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        UncompressStream(inputStream);
    }

    /**
     * The first tar entry is expected to be main.js, which is run to define the global MyLibrary
     * object kept as library. Each later entry whose name starts with "signatures" is handed to
     * the library's addSignature; other entries are only logged.
     */
    void UncompressStream(InputStream inputstream)  throws Exception{
        try{
            try(BufferedInputStream bis = new BufferedInputStream(inputstream);
                GzipCompressorInputStream gcis = new GzipCompressorInputStream(bis);
                TarArchiveInputStream tais = new TarArchiveInputStream(gcis)) {

                // The locker is acquired inside the outer try, so its finally releases it even
                // when reading the archive fails.
                runtime.getLocker().acquire();
                ArchiveEntry entry = tais.getNextEntry();
                // If the first entry has another name, no script runs and library is not assigned
                // here.
                if (entry.getName().equals("main.js")) {
                    // The buffer is sized from the size declared in the tar header of the entry.
                    byte[] data = new byte[(int)entry.getSize()];
                    int size = tais.read(data);
                    String script = new String(data);

                    runtime.executeScript(script);
                    library = runtime.getObject("MyLibrary");

                    if (library == null)
                    {
                        throw new IOException("The barcode scanning engine could not find its library.");
                    }
                }
                while ((entry = tais.getNextEntry()) != null) {
                    if (entry.getName().startsWith("signatures")) {
                        ByteBuffer data = ByteBuffer.allocateDirect((int)entry.getSize()+4);
                        int misread = tais.read(data.array(),4,(int)entry.getSize());
                        V8ArrayBuffer datawrapper = new V8ArrayBuffer(runtime, data);
                        V8Array params = new V8Array(runtime).push(datawrapper);
                        // addSignature returns how many signatures it accepted; zero is only
                        // logged, and loading continues with the next entry.
                        int sigs = library.executeIntegerFunction("addSignature", params);
                        if (sigs == 0) {
                            Log.e("JSParser", "No signatures added from file");
                        }
                    } else {
                        Log.e("JSParser", "Extra file in parser package " + entry.getName());
                    }
                }
            }
        } finally {
            runtime.getLocker().release();
        }
    }

    /**
     * Every two hours: POST this device's public key along with user, version and scanner id. HTTP
     * 200 delivers a new engine package, 202 means the current version is latest, and 210 removes
     * the cached engine. An interrupt ends the loop.
     */
    @Override
    public void run() {
        //Thread to check foruploaded code variation from local version.
        boolean done = false;
        while (!done) {
            //ask the engine server for a newer parser package.
            String url = BCS_App.getPreferences("url.jsengine");
            url += "?user="+BCS_App.getUserId_2();
            url += "&ver="+version;
            url += "&uuid="+BCS_App.getScannerId();
            PublicKey publicKey = null;
            // The key pair is created once under the "JSParser" alias and reused; the server
            // encrypts the package's AES key with this public key, and ReadTextFile decrypts it
            // with the private half.
            try {
                publicKey = getKeys();
                if (publicKey == null) {
                    publicKey = generateKeys();
                }
            } catch (Exception ee) {
                Log.e("JSParser", "Error generating keys.");
            }
            try {
                URL jsengine = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection)jsengine.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
                urlConnection.connect();

                OutputStream ostream = urlConnection.getOutputStream();
                // The request body is the standard X.509 encoding of the RSA public key.
                ostream.write(publicKey.getEncoded());

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    int contentLength = urlConnection.getContentLength();
                    InputStream inputStream = urlConnection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int size = 0;
                    File cacheDir = context.getCacheDir();
                    // The download goes to a ".new" file first, so an interrupted transfer never
                    // replaces the current engine; only a completed file is renamed over
                    // engine.txt.
                    File engineFile = new File(cacheDir, "engine.txt.new");
                    FileOutputStream fos = new FileOutputStream(engineFile);
                    while ((size = inputStream.read(buffer))>0) {
                        fos.write(buffer, 0, size);
                    }
                    fos.close();
                    File oldEngine = new File(cacheDir,"engine.txt");
                    oldEngine.delete();
                    engineFile.renameTo(oldEngine);
                    Log.d("JSParser", "Download of new engine parser complete.");
                    // The flag is set only in local mode, because an online instance never reads
                    // this file; the next getInstance call rebuilds the instance and loads the new
                    // package.
                    if (useLocal()) {
                        parserUpdated = true;
                    }
                } else if (responseCode == 202) {
                    Log.e("JSEngine", "Engine is at latest version.");
                } else if (responseCode == 210) {
                    // Deleting the cached engine makes the next local build fall back to the
                    // bundled resource.
                    File cacheDir = context.getCacheDir();
                    File oldEngine = new File(cacheDir, "engine.txt");
                    if (oldEngine.exists()) {
                        oldEngine.delete();
                        if (useLocal()) {
                            parserUpdated = true;
                        }
                    }
                    Log.d("JSParser", "No active sub, using original engine.");
                } else {
                    Log.e("JSEngine", "HTTP error trying to dowload engine file." + responseCode);
                }
            } catch (Exception e) {
                Log.e("JSEngine", "Error trying to dowload engine file.");
            }
            //sleep for the hours to re-check.
            try {
                // Failed or rejected checks also wait the full interval; only an interrupt stops
                // the loop.
                Thread.sleep(CHECK_MINUTES*60*1000);
            } catch (InterruptedException e) {
                done = true;
            }
        }
    }

    //------------------------------------------------------------------------------------------------------
    // Wrappings for generating ephemeral keys.

    PublicKey generateKeys() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        // The key pair is created inside AndroidKeyStore, which keeps the private key there; ECB
        // mode and PKCS#1 padding match the "RSA/ECB/PKCS1Padding" cipher used in ReadTextFile.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("JSParser", KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT);
        builder.setBlockModes(KeyProperties.BLOCK_MODE_ECB);
        builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);

        keyPairGenerator.initialize(builder.build());
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        return keyPair.getPublic();
    }

    PublicKey getKeys() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException
    {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded with a null parameter before use; a missing alias yields
        // a null certificate, and run then generates a new pair.
        keyStore.load(null);
        PublicKey result = null;
        Certificate entry = keyStore.getCertificate("JSParser");
        if (entry != null) {
            result = entry.getPublicKey();
        }
        return result;
    }

    PrivateKey getPrivateKey() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // AndroidKeyStore keys take no password, hence the null; the result is null when the alias
        // does not exist.
        PrivateKey result = (PrivateKey)keyStore.getKey("JSParser", null);

        return result;
    }

    byte[] decryptPackage(PrivateKey pkey, byte[] bytes) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException
    {
        // Uses the same RSA transform and key type as the key decryption in ReadTextFile.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pkey);
        byte[] decryptedBytes = cipher.doFinal(bytes);

        return decryptedBytes;
    }

    //------------------------------------------------------------------------------------------------------
    // Online parser operations.

    void parseBarcodeOnline2(final String barcode, final DecodeResult decodeHandler, final BarcodeResultListener resultHandler)
    {
        // Captured before the request, so the measured duration covers the whole network round
        // trip; it appears in the error log and as the record's "time".
        final long starttime = System.currentTimeMillis();
        //post to httpserver for parser result.
        String url = BCS_App.getPreferences("url.onlineparser2");
        url += "?userid="+BCS_App.getUserId_2();
        url += "&uuid="+BCS_App.getScannerId();

        // Gson serialises the barcode as a JSON string literal, escaping its quotes and control
        // characters.
        RequestBody body = RequestBody.create(new Gson().toJson(barcode), MediaType.get("application/json; charset=utf-8"));
        Request request = new Request.Builder().url(url).post(body).build();

        //Sends network request and instantiates a callback to catch the result.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e)
            {
                //report the error to the result handler.
                String msg = null;
                // The log message falls back from the exception message to its cause's message,
                // and then to "Network Error".
                if (e != null && e.getMessage() != null) {
                    msg = e.getMessage();
                }
                if (msg == null || msg.length() == 0) {
                    if (e.getCause() != null) {
                        msg = e.getCause().getMessage();
                    } else {
                        msg = "Network Error";
                    }
                }
                long endtime = System.currentTimeMillis();
                long timer = endtime - starttime;
                Log.e("JSParser", "Error parsing barcode " + msg + " duration " + timer);
                resultHandler.onBarcodeError(barcode, null, e, decodeHandler);
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //update result to result handler.
                Log.e("JSParser", "JSParser onResponse called.");

                // A body that is not JSON, or id info without one of its dates, ends in the
                // catch and is reported as an error, as the local parser does.
                try {
                    Gson gson = new Gson();
                    String json = response.body().string();
                    Map map = gson.fromJson(json, Map.class);
                    long endtime = System.currentTimeMillis();
                    long timer = endtime - starttime;
                    if (map != null){
                        Map idInfoMap = (Map)map.get("idinfo");
                        if (idInfoMap != null) {
                            //map dates from online to local equivelent.
                            idInfoMap.put("dob", ((Double) idInfoMap.get("dob")) - tzmilliDiff);
                            idInfoMap.put("issued", ((Double) idInfoMap.get("issued")) - tzmilliDiff);
                            idInfoMap.put("expires", ((Double) idInfoMap.get("expires")) - tzmilliDiff);
                            idInfoMap.put("time", timer);
                            Map versionMap = (Map)map.get("version");
                            if (versionMap != null){
                                // Online responses overwrite the static version fields, so
                                // getParserVersion then reports the server's build prefixed with
                                // "ONLINE: ".
                                builddate = versionMap.get("builddate").toString();
                                version = "ONLINE: "+versionMap.get("version").toString();
                                JSParser.sigcount = ((Double) versionMap.get("sigcount")).intValue();
                            }
                            map.put("local", false);
                            // The record is built from the nested idinfo map, which holds the
                            // adjusted dates and the timing.
                            ScanRecord2 sr2 = new ScanRecord2(idInfoMap);
                            resultHandler.onBarcodeResult(barcode, context, sr2, decodeHandler);
                        } else {
                            Log.e("JSParser", "ParseOnline map no idinfo");
                            resultHandler.onBarcodeError(barcode, null, null, decodeHandler);
                        }
                    } else {
                        resultHandler.onBarcodeError(barcode, null, null, decodeHandler);
                    }
                } catch (Exception e) {
                    resultHandler.onBarcodeError(barcode, null, e, decodeHandler);
                }
            }

        });
    }

}
