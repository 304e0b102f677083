/*
 * Lets the user edit this scanner's name and send it to the server. onCreateView fills the field
 * from the stored name and keeps that value in originalName. A text watcher enables the update
 * button only while the field differs from originalName. The button shows the progress bar,
 * disables itself and calls updateScannerName, which posts a JSON body on the app's shared Volley
 * queue. On success the new name is stored locally and the screen is popped; on failure the button
 * comes back and an alert shows the error text.
 */
package com.calveno;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.calveno.server.ScanUpload2;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerNameFragment extends TabBaseFragment {

    TextView    tvScannerName;
    Button      btnUpdate;
    ProgressBar progressUpdate;
    Context     context;

    /**
     * Baseline the watcher compares against; it is set to the stored name or to "" in onCreateView
     * before any text change can reach the watcher.
     */
    String originalName = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.scanner_name_fragment_layout, container, false);
        context = view.getContext();

        tvScannerName = view.findViewById(R.id.tvScannerName);

        String name = BCS_App.getScannerName();
        // The text is set before the watcher is attached, so filling in the stored name does not
        // enable the button.
        if(name != null && name.length() > 0) {
            tvScannerName.setText(name);
            originalName = name;
        } else
            originalName = "";

        progressUpdate = view.findViewById(R.id.progressUpdate);

        btnUpdate = view.findViewById(R.id.btnUpdate);
        // Starts disabled because the field still holds the saved name.
        btnUpdate.setEnabled(false);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressUpdate.setVisibility(View.VISIBLE);
                // Disabling here blocks a second request while one is pending; only the error
                // listener or the JSON failure path turns it back on.
                btnUpdate.setEnabled(false);

                updateScannerName(tvScannerName.getText().toString());
            }
        });

        // Enable the update button only when the name differs from the saved one
        tvScannerName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With a saved name "Dock 1", typing "Dock 12" enables the button and deleting
                // back to "Dock 1" disables it again.
                if(originalName.equals(s.toString())) {
                    btnUpdate.setEnabled(false);
                } else
                    btnUpdate.setEnabled(true);
            }
            @Override
            public void afterTextChanged(Editable s) {  }
        });

        return view;
    }

    void updateScannerName(String name) {

        String email = BCS_App.getPreferences("registration_email");
        String user_id = BCS_App.getUserId_2();

        // The endpoint comes from preferences under "url.setscannername".
        String url = BCS_App.getPreferences("url.setscannername");
        JSONObject postparams = new JSONObject();
        try {
            postparams.put("user_id", BCS_App.getUserId_2());
            postparams.put("scanner_id",BCS_App.getScannerId());
            postparams.put("scanner_name",name);
        } catch (JSONException e) {
            // The UI is put back as it was before the click, so the user can try again.
            BCS_App.alert(context, "Set Scanner Name Error", "Error while update scanner name request.", null);
            progressUpdate.setVisibility(View.GONE);
            btnUpdate.setEnabled(true);
            return;
        }

        // Built once here and captured as final so getBody can return it when Volley sends the
        // request.
        final String mRequestBody = postparams.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The field is read again at response time. originalName is updated so the watcher
                // keeps the button off if this screen is shown again. The screen is left only while
                // it is still shown; if the user already left it, the name is saved all the same.
                BCS_App.setScannerName(tvScannerName.getText().toString());
                progressUpdate.setVisibility(View.GONE);
                originalName = tvScannerName.getText().toString();
                if (isAdded()) getActivity().getSupportFragmentManager().popBackStack();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error text is chosen in this order: the server's response body, then the error's
                // message, then "Unknown Error".
                String respStr = "Unknown Error";
                if(error.networkResponse != null)
                    respStr = new String(error.networkResponse.data);
                else if(error.getMessage() != null)
                    respStr = error.getMessage();
                Log.d("SetScannerName","Error setting scanner name, "+respStr);
                progressUpdate.setVisibility(View.GONE);
                btnUpdate.setEnabled(true);
                BCS_App.alert(context, "Set Scanner Name Error", respStr, null);
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // Sends the JSON as UTF-8 bytes, matching the charset in getBodyContentType.
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The listener receives the status code and body joined by a colon, for example
                // "200:" for an empty body; onResponse does not read this string.
                String responseString = "";
                if (response != null) {
                    responseString = String.valueOf(response.statusCode) + ":";
                    // can get more details such as response.headers
                    if(response.data.length > 0)
                        responseString += new String(response.data);
                }
                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        // The app's shared queue, which BCS_App sets up at start.
        RequestQueue requestQueue = ScanUpload2.getInstance().requestQueue;
        // With zero retries, a failed attempt goes straight to the error listener and the backoff
        // multiplier never comes into play.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 2500.0f));
        requestQueue.add(stringRequest);
    }

}
