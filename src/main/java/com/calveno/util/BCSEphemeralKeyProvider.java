/*
 * Gets a Stripe customer ephemeral key from the app's own backend. createEphemeralKey reads the
 * setup URL from preferences and the customer id from BCS_App. It POSTs both, with the API version
 * Stripe asked for, through Volley, and hands the response body to Stripe's listener on success. A
 * failed request is logged.
 */
package com.calveno.util;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calveno.BCS_App;
import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class BCSEphemeralKeyProvider implements EphemeralKeyProvider {

    @Override
    public void createEphemeralKey(final String apiVersion, final EphemeralKeyUpdateListener listener) {

        BCS_App.getPreferences("registration_email");
        final String userId = BCS_App.getUserId_2();

        // apiVersion and userId travel twice: here in the query string, and through getParams as
        // POST form fields.
        String upload_URL = BCS_App.getPreferences("url.setupstripe") + "?api_version=" + apiVersion;
        upload_URL = upload_URL + "&customer_id=" + userId;
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, upload_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response holds the ephemeral key, so it is not logged.
                        Log.d("strrrrr", ">> ephemeral key received");
                        // The body goes to Stripe unchanged as the key string; nothing here parses
                        // or checks it.
                        listener.onKeyUpdate(response);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("EphemeralCHeckout", "Error getting ephemeral key. " + error.getMessage());
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new LinkedHashMap<>();
                params.put("api_version", apiVersion);
                params.put("custsomer_id", userId);
                return params;
            }

        };

        // A new queue is created and started on every call, unlike Utils.testBackend, which reuses
        // the shared queue held by ScanUpload2.
        RequestQueue requestQueue = Volley.newRequestQueue(BCS_App.getContext());
        // With zero retries the request is sent once, so the 2500 backoff multiplier never
        // applies.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 2500f));
        requestQueue.add(jsonObjectRequest);
    }

}
