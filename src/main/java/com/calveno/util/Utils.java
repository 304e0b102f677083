/*
 * Collects small helpers: string trimming, a one-button dialog, a connectivity check, and
 * string-to-boolean parsing. isConnectedToInternet first checks the device network. It reports
 * offline straight to BCS_App.setOnline, or else calls testBackend, whose Volley callback later
 * reports whether the backend answered.
 */
package com.calveno.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calveno.BCS_App;
import com.calveno.server.ScanUpload2;

public class Utils {

    /**
     * Example with "*", "#", "~": " **ab** " trims to "**ab**", beginIndex goes 0→1→2 and endIndex
     * 6→5→4, giving "ab". An input made only of markers, such as "**", comes back as "".
     */
    public static String trimStringByString(String text, String trimBy1,String trimBy2,String trimBy3) {
        String trimmedString = text.trim();
        int beginIndex = 0;
        int endIndex = trimmedString.length();
        // None of the three may be empty, since an empty string matches at every position and the
        // index would keep moving.
        while (trimmedString.substring(beginIndex,endIndex).startsWith(trimBy1) || trimmedString.substring(beginIndex,endIndex).startsWith(trimBy2) || trimmedString.substring(beginIndex,endIndex).startsWith(trimBy3)) {
            // The step is always trimBy1.length(), even when trimBy2 or trimBy3 matched, so all
            // three must have the same length.
            beginIndex += trimBy1.length();
        }
        while (trimmedString.substring(beginIndex,endIndex).endsWith(trimBy1) || trimmedString.substring(beginIndex,endIndex).endsWith(trimBy2) || trimmedString.substring(beginIndex,endIndex).endsWith(trimBy3)) {
            endIndex -= trimBy1.length();
        }
        return trimmedString.substring(beginIndex,endIndex);
    }

    /**
     * setCancelable(false) means back or an outside tap will not close it; only OK does.
     */
    public static void showDialog(String title, String message, Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message)
                    .setTitle(title)
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                }
                            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns nothing; the result goes to BCS_App.setOnline, and when a network is present it is
     * reported asynchronously by testBackend.
     */
    public static void isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) BCS_App.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null with no active network, which counts as offline. A
        // connecting network counts as online, and the backend probe then decides the second flag.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();
        if (isConnected) {
            testBackend();
        } else {
            BCS_App.setOnline(false, false);
        }
    }

    /**
     * Any successful response means online with the backend up. Any Volley error, including a
     * timeout or a non-2xx status, means online with the backend down. Both callbacks run on the
     * main thread.
     */
    public static void testBackend() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://backend.example:8443",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        BCS_App.setOnline(true, true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        BCS_App.setOnline(true, false);
                    }
                }
        );

        // The app's shared queue, which BCS_App sets up at start.
        RequestQueue requestQueue = ScanUpload2.getInstance().requestQueue;
        // Default timeout and zero retries, so one failed attempt is reported right away and the
        // backoff multiplier is never used.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 2500f));
        requestQueue.add(stringRequest);
    }

    /**
     * Matching ignores case, so "Yes" gives true and "OFF" gives false. null or any other text,
     * such as "2", throws IllegalArgumentException, because equalsIgnoreCase(null) is false for
     * every option.
     */
    public static boolean convertToBoolean(String isEnable) throws IllegalArgumentException {
        boolean enable;

        if ("1".equalsIgnoreCase(isEnable)     ||
                "yes".equalsIgnoreCase(isEnable) ||
                "true".equalsIgnoreCase(isEnable)||
                "on".equalsIgnoreCase(isEnable)) {
            enable = true;
        } else if ("0".equalsIgnoreCase(isEnable)  ||
                "no".equalsIgnoreCase(isEnable)  ||
                "false".equalsIgnoreCase(isEnable) ||
                "off".equalsIgnoreCase(isEnable)) {
            enable = false;
        } else {
            // Can't interpret it.
            throw new IllegalArgumentException();
        }
        return enable;
    }
}
