/*
 * Uploads a file as a raw octet-stream POST to the URL stored in the "url.sendcsv" preference,
 * adding filename and user id as query parameters. A lazily created shared instance holds one
 * OkHttp client. The call runs asynchronously: status 200 goes to the listener's onSuccess, while
 * network errors and any other status go to onFailure. The caller's token is passed through
 * unchanged to either callback.
 */
package com.calveno.server;

import android.net.Uri;

import com.calveno.BCS_App;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/*
    - for export upload
 */
public class ExportUpload {

    public static final MediaType MEDIA_TYPE = MediaType.get("application/octet-stream");
    public static final MediaType TEXTPLAIN = MediaType.get("text/plain");

    /**
     * getInstance creates this on the first call and returns the same object afterwards.
     */
    public static ExportUpload instance;

    /**
     * A single client is reused for every upload made through the shared instance.
     */
    OkHttpClient client = new OkHttpClient.Builder()
            .build();
    public static ExportUpload getInstance() {
        if (instance == null) {
            instance = new ExportUpload();
        }
        return instance;
    }

    public void UploadCSV(File file, String fileName, final Object token, ScanUploadListener callback_listener) {
        String url = BCS_App.getPreferences("url.sendcsv");

        final ScanUploadListener callback = callback_listener;
        // A "/" is added before the query, so a base X becomes X/?filename=a.csv&userid=u.
        Uri.Builder builder = Uri.parse(url + "/").buildUpon();
        builder.appendQueryParameter("filename", fileName);
        builder.appendQueryParameter("userid", BCS_App.getUserId_2());
        url = builder.build().toString();

        // The request body is read from the file when the request is sent.
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE, file);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                String causeMessage = null;
                if (e !=null && e.getMessage()!=null){
                    causeMessage = e.getMessage();
                }
                if (causeMessage == null || causeMessage.length() == 0) {
                    if (e.getCause() != null ) {
                        causeMessage = e.getCause().getMessage();
                    }
                }

                // The listener receives the original IOException together with the caller's token.
                callback.onFailure(token, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the status is read, so the body is closed at once.
                response.close();
                // Only 200 counts as success; any other status, such as 201 or 204, is reported as
                // a failure.
                if (response.code() == 200) {
                    callback.onSuccess(response.code(), token);
                }
                else {
                    callback.onFailure(token, new Exception("Server returned an error."));
                }

            }
        });
    }
}
