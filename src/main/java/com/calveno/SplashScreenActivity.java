/*
 * Shows a splash layout, then after one second opens MainActivity and closes itself. If the
 * pushDBtoServer preference is set, it first clears the flag and uploads the local database file
 * with OkHttp on a worker thread. It then reruns the same runnable on the main thread, which now
 * goes straight to MainActivity. Firebase.updateLocalVenueName is called during onCreate, before
 * the delay ends.
 */
package com.calveno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.calveno.server.Firebase;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SplashScreenActivity extends Activity
{

    /** Duration of wait **/
    private static int SPLASH_TIME_OUT = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash2);

        // The Handler is created on the main thread, so the runnable runs there after
        // SPLASH_TIME_OUT milliseconds.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run() {

                if (BCS_App.getBoolPreferences("pushDBtoServer"))
                {
                    // The flag is cleared before the upload, so the rerun of this runnable opens
                    // MainActivity instead of uploading again, and a failed upload is not retried
                    // on the next launch.
                    BCS_App.savePreferences("pushDBtoServer", false);

                    // The upload blocks until it answers, so it runs on its own thread. MainActivity
                    // starts only after that, when this runnable runs again on the main thread
                    // with the flag cleared.
                    final Runnable openMain = this;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Any exception is only logged, and MainActivity opens afterwards
                                // either way.
                                pushDbFileToServer(getApplicationInfo().dataDir);

                            } catch (Exception e) {
                                Log.e("DBPush","Exception sending db file "+e.getMessage());
                            }
                            runOnUiThread(openMain);
                        }
                    }).start();
                    return;
                }
                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(i);
                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);

        Firebase.updateLocalVenueName();
    }
    /**
     * Set on OkHttp's callback thread and read after the latch wait. The latch's countDown and
     * await order that write before the read.
     */
    boolean pushDbResult = false;

    public boolean pushDbFileToServer(String dataDir) throws InterruptedException
    {
        // This is reset first so a previous call's success cannot carry over.
        pushDbResult = false;

        // The file is read from the app's private databases folder and sent as a raw octet-stream
        // body. Its name goes in the filename query parameter.
        String dbFilePath = dataDir + "/databases/BarAndClub.db";
        File f = new File(dbFilePath);

        // The count of one makes this method block its calling thread until either callback fires,
        // so it must not run on the main thread.
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        OkHttpClient client = new OkHttpClient();

        String fname = "BarAndClub.db";
        Long fsize = f.length();
        // create our request
        Request request = new Request.Builder()
                .url("https://upload-server.example:8443/restapi/rest/export/dbpush?userid=" + BCS_App.getUserId_2()+ "&filename=" + fname)
                .post(RequestBody.create(MediaType.parse("application/octet-stream; charset=utf-8"), f))
                .build();
        // submit request
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("DBPush","Failed to connect: "+e.getMessage());
                countDownLatch.countDown();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException
            {
                Log.i("DBPush","Success: "+ response.code());
                if (response.code() == 200)
                {
                    // Only HTTP 200 counts as success; any other status leaves the result false.
                    pushDbResult = true;
                }
                countDownLatch.countDown();
            }
        });
        // There is no timeout here; the wait ends only when OkHttp calls onFailure or onResponse.
        countDownLatch.await();
        Log.e("DBPush","Finished sending db file");
        return pushDbResult;

    }
}
