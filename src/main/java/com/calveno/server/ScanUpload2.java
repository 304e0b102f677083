/*
 * Sends scan, answer, photo and address data to server endpoints by HTTP POST through one Volley
 * queue, and reports each outcome through a listener. Callers call init once with a Context, then
 * reach the shared object through getInstance. Each URL is a preference value, a slash and the
 * user id. Each response is rewritten so the string reaching onResponse begins with the
 * three-digit status. Only UploadScan looks further: a status other than 200 and below 300 has its
 * body parsed by HandleUploadResponse, which posts a multi-scan alert to the main thread when an
 * activity context is set.
 */
package com.calveno.server;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calveno.BCS_App;
import com.calveno.ScanAlertFragment;
import com.calveno.model.ScanRecord2;
import com.calveno.util.DialogUtil;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class ScanUpload2 {

    /**
     * One queue serves every request this object sends; it is created from the Context passed to
     * the first init call, and requests placed on it complete asynchronously.
     */
    public RequestQueue requestQueue;
    DBHelper dbHelper;
    /**
     * Shared object, set by the first init call and never replaced afterwards.
     */
    static ScanUpload2 instance;
    /**
     * Context the multi-scan dialog is shown in. It stays null until setActivityContext is called,
     * and while it is null the alert is skipped.
     */
    Context activityContext=null;
    /**
     * Formats the last-scan time in the alert. The constructor sets it to UTC, so a lastScan of 0
     * prints as Jan 01 1970 00:00:00 in an English locale, whatever the device time zone.
     */
    DateFormat dateTimeFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
    String appVersion=null;

    /**
     * Reached only through init. It builds the database helper and the request queue from the
     * given Context, and fixes the formatter to UTC before any dialog can use it.
     */
    ScanUpload2(Context context) {
        dbHelper = new DBHelper(context);
        requestQueue = Volley.newRequestQueue(context);
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Creates the shared object on the first call only. Later calls return it unchanged and ignore
     * their Context, so the queue keeps the first Context.
     */
    public static ScanUpload2 init(Context context) {
        if(instance==null) {
            instance=new ScanUpload2(context);
        }
        return instance;
    }

    /**
     * Returns null until init has run, so init must be called first.
     */
    public static ScanUpload2 getInstance() {
        return instance;
    }

    /**
     * Posts the scan's street, city, state and zip for checking and maps the reply to one of the
     * three listener calls. It returns before the server answers.
     */
    public void VerifyAddress(final ScanRecord2 scan, final AddressVerificationListener callback) {
        String scanUrl;
        String url;

        // The URL is the configured address, a slash, then the user id appended as text.
        scanUrl = BCS_App.getPreferences("url.addressvalidate") + "/";
        url = scanUrl + BCS_App.getUserId_2();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // respond to server acknowledgment
                int retCode=Integer.parseInt(response.substring(0,3));
                // The first three characters are the status that parseNetworkResponse put there.
                // 200 means verified, 202 means unknown, and any other delivered status means
                // failed with a null cause.
                if(retCode==200) {
                    callback.onVerified(scan);
                }
                else if(retCode==202) {
                    callback.onVerificationUnknown(scan);
                }
                else {
                    callback.onVerificationFailed(scan, null);
                }
                // Logged at error level for every outcome, success included.
                Log.e("AddrVer","Address verification result "+retCode);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String myErr;
                if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                    myErr = new String(error.networkResponse.data);
                } else {
                    myErr = error.toString();
                }

                Log.e("AddrVer", error.toString());
                // Network errors, timeouts and error statuses all report unknown rather than
                // failed, so an unreachable server never produces onVerificationFailed.
                callback.onVerificationUnknown(scan);
            }
        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The JSON is built by concatenation, each value written by Gson, with the
                    // platform default charset. address2 is always sent empty.
                    Gson gson = new Gson();
                    // Gson writes each value quoted and escaped, or as the literal null when a
                    // getter returns null.
                    return ("{\"address1\":"+gson.toJson(scan.getStreet())+", \"address2\":\"\"," +
                            "\"city\":"+gson.toJson(scan.getCity())+", \"state\":"+gson.toJson(scan.getState())+", " +
                            "\"zip\":"+ gson.toJson(scan.getZip())+" }").getBytes();
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", scan.toString(), "utf-8");
                    // Returning null makes Volley send the POST with no body.
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Builds the string the listener parses: the status code followed directly by the
                // body, decoded with the default charset. Status 202 with body {"ok":1} becomes
                // 202{"ok":1}, and with an empty body it is just 202.
                String s="";
                if (response != null) {
                    s=String.valueOf(response.statusCode);
                    if(response.data.length>0) s=s+new String(response.data);
                }
                return Response.success(s, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {
                return "text/plain";
            }
        };
        // Volley's default timeout is handed to the connection. With zero retries the 2.5
        // backoff multiplier never applies.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 2500.0F));
        // Queuing returns at once; the listeners run later, when Volley delivers the result.
        requestQueue.add(stringRequest);
    }

    /**
     * Posts a scan's text and reports the status to the listener together with the caller's token.
     * The token is passed back untouched, so the caller can match each reply to its request.
     */
    public void UploadScan(final String scanData, final Object token, final ScanUploadListener callback) {
        String scanUrl;
        String url;

        scanUrl = BCS_App.getPreferences("url.scanupload2") + "/";
        url = scanUrl + BCS_App.getUserId_2();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // respond to server acknowledgment
                int retCode=Integer.parseInt(response.substring(0,3));
                // A plain 200, and any status of 300 or more that reaches this listener, go
                // straight to onSuccess. Other statuses, such as 201 or 202, carry a multi-scan
                // body.
                if(retCode==200||retCode>=300) {
                    callback.onSuccess(retCode, token);
                }
                else {
                    // substring(3) drops the three status digits, so 202{...} hands only the JSON
                    // object to the parser.
                    HandleUploadResponse(retCode, response.substring(3));
                    // onSuccess is called in both branches. The alert, if there is one, appears
                    // later from the main-thread queue.
                    callback.onSuccess(retCode, token);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String myErr;
                if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                    myErr = new String(error.networkResponse.data);
                } else {
                    myErr = error.toString();
                }

                Log.e("LOG_RESPONSE", error.toString());
                // Any transport or HTTP error goes to onFailure with the VolleyError as the
                // throwable.
                callback.onFailure(token,error);

            }
        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The scan text is sent as UTF-8 bytes, and a null scan sends a POST with no
                    // body.
                    return scanData == null ? null : scanData.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", scanData, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String s="";
                if (response != null) {
                    s=String.valueOf(response.statusCode);
                    if(response.data.length>0) s=s+new String(response.data);
                }
                return Response.success(s, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {
                return "text/plain";
            }
        };
        // No retries, so a timed-out upload reaches onFailure after one attempt and the caller
        // decides whether to send it again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 2500.0F));
        requestQueue.add(stringRequest);
    }

    /**
     * Reads First, Last and LastScan from the server's JSON and schedules an alert naming the
     * person and the time of the earlier scan. Any parse or lookup error is logged, and no alert
     * is shown.
     */
    void HandleUploadResponse(int retCode, String body) {
        final String first;
        final String last;
        final long lastScan;
        try {
            Gson gson = new Gson();
            // Gson reads a JSON object into a raw Map with every number as a Double, which is why
            // LastScan is cast to Double before longValue.
            Map msg = gson.fromJson(body, Map.class);
            // A missing key makes get return null and toString throw, which lands in the catch
            // below, so all three keys must be present.
            first = msg.get("First").toString();
            last = msg.get("Last").toString();
            // Taken as milliseconds since the epoch, as new Date expects. The fraction is
            // truncated, so 1.5E12 becomes 1500000000000.
            lastScan = ((Double) msg.get("LastScan")).longValue();
            // Create runnable to run UI operations on main thread
            Handler uiHandler = new Handler(Looper.getMainLooper());
            // The runnable reads the alert minutes and the activity context when it runs, not when
            // the response arrives, so a context cleared in between suppresses the alert.
            Runnable uiRunnable = new Runnable() {
                public void run() {
                    int mins = BCS_App.getMultiScanMinutes();
                    if(activityContext!=null) {
                        String lastScanStr = dateTimeFormat.format(new Date(lastScan));
                        // The message joins the two names, the window from getMultiScanMinutes
                        // formatted by minutesToHourString, and the UTC time of the earlier scan.
                        DialogUtil.showDialogOK(activityContext, "Network Multi-Scan Alert",
                                "This ID for " + first + " " + last + " has been scanned already within the past " +
                                        ScanAlertFragment.minutesToHourString(mins) +
                                        " on " + lastScanStr + ".", 0, "Dismiss",
                                new DialogInterface.OnClickListener() {
                                    // The Dismiss button's listener performs no action of its own.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    }
                }
            };

            // Posting to the main looper puts the dialog on the UI thread, whichever thread parsed
            // the reply.
            uiHandler.post(uiRunnable);
        }
        catch(Exception parseErr) {
            // The error is only logged; UploadScan still reports onSuccess with the same status.
            Log.e("Multiscan","Error parsing multiscan response."+parseErr);
        }

    }


    /**
     * Posts answer text as UTF-8 and passes every delivered status to onSuccess without reading
     * the response body. Errors go to onFailure, and nothing is retried.
     */
    public void UploadAnswer(final String answerData, final Object token, final ScanUploadListener callback) {
        String scanUrl;
        String url;

        scanUrl = BCS_App.getPreferences("url.answerupload") + "/";
        url = scanUrl + BCS_App.getUserId_2();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // respond to server acknowledgment
                int retCode=Integer.parseInt(response.substring(0,3));
                 callback.onSuccess(retCode, token);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String myErr;
                if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                    myErr = new String(error.networkResponse.data);
                } else {
                    myErr = error.toString();
                }

                Log.e("LOG_RESPONSE", error.toString());
                callback.onFailure(token,error);

            }
        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return answerData == null ? null : answerData.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", answerData, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String s="";
                if (response != null) {
                    s=String.valueOf(response.statusCode);
                    if(response.data.length>0) s=s+new String(response.data);
                }
                return Response.success(s, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {
                return "text/plain";
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 2500.0F));
        requestQueue.add(stringRequest);
    }

    /**
     * Same request shape as UploadAnswer, sent to the url.photoupload address. photoData is sent
     * as given, only converted to UTF-8 bytes.
     */
    public void UploadPhoto(final String photoData, final Object token, final ScanUploadListener callback) {
        String scanUrl;
        String url;

        scanUrl = BCS_App.getPreferences("url.photoupload") + "/";
        url = scanUrl + BCS_App.getUserId_2();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // respond to server acknowledgment
                int retCode=Integer.parseInt(response.substring(0,3));
                callback.onSuccess(retCode, token);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String myErr;
                if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                    myErr = new String(error.networkResponse.data);
                } else {
                    myErr = error.toString();
                }

                Log.e("LOG_RESPONSE", error.toString());
                callback.onFailure(token,error);

            }
        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return photoData == null ? null : photoData.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", photoData, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
            String s="";
            if (response != null) {
                s=String.valueOf(response.statusCode);
                if(response.data.length>0) s=s+new String(response.data);
            }
            return Response.success(s, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {
                return "text/plain";
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 2500.0F));
        requestQueue.add(stringRequest);
    }


    /**
     * Handled the same way as UploadPhoto, posted to the url.groupphotoupload address.
     */
    public void UploadGroupPhoto(final String photoData, final Object token, final ScanUploadListener callback) {
        String scanUrl;
        String url;

        scanUrl = BCS_App.getPreferences("url.groupphotoupload") + "/";
        url = scanUrl + BCS_App.getUserId_2();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // respond to server acknowledgment
                int retCode=Integer.parseInt(response.substring(0,3));
                callback.onSuccess(retCode, token);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String myErr;
                if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                    myErr = new String(error.networkResponse.data);
                } else {
                    myErr = error.toString();
                }

                Log.e("LOG_RESPONSE", error.toString());
                callback.onFailure(token,error);

            }
        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return photoData == null ? null : photoData.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", photoData, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String s="";
                if (response != null) {
                    s=String.valueOf(response.statusCode);
                    if(response.data.length>0) s=s+new String(response.data);
                }
                return Response.success(s, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {
                return "text/plain";
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 2500.0F));
        requestQueue.add(stringRequest);
    }


    /**
     * Handled the same way as UploadPhoto, posted to the url.photorecordupload address.
     */
    public void UploadPhotoRecord(final String photoData, final Object token, final ScanUploadListener callback) {
        String scanUrl;
        String url;

        scanUrl = BCS_App.getPreferences("url.photorecordupload") + "/";
        url = scanUrl + BCS_App.getUserId_2();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // respond to server acknowledgment
                int retCode=Integer.parseInt(response.substring(0,3));
                callback.onSuccess(retCode, token);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String myErr;
                if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                    myErr = new String(error.networkResponse.data);
                } else {
                    myErr = error.toString();
                }

                Log.e("LOG_RESPONSE", error.toString());
                callback.onFailure(token,error);

            }
        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return photoData == null ? null : photoData.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", photoData, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String s="";
                if (response != null) {
                    s=String.valueOf(response.statusCode);
                    if(response.data.length>0) s=s+new String(response.data);
                }
                return Response.success(s, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {
                return "text/plain";
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 2500.0F));
        requestQueue.add(stringRequest);
    }

    /**
     * Sets the context the multi-scan alert is shown in; passing null stops alerts. Only the
     * latest value is kept, and each queued alert reads it when it runs.
     */
    public void setActivityContext(Context context) {
        activityContext=context;
    }
}
