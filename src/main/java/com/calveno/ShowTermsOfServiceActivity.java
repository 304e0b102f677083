/*
 * Fetches the Terms of Service, or the privacy statement when the "privacy" extra is true, over
 * HTTP with Volley and shows it as HTML in a TextView. A spinner that cannot be cancelled covers
 * the screen until the response or error listener dismisses it. The email and accept buttons stay
 * disabled until the text has loaded. Accepting copies the current tos_version into
 * accepted_tos_version locally, writes that version and a timestamp under the user's node in
 * Firebase, and returns RESULT_OK. The privacy and showaccept flags come from the intent and must
 * be set before getTOSStart runs, because it reads privacy to choose the URL.
 */
package com.calveno;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;

public class ShowTermsOfServiceActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.terms_of_service_layout);
        Log.d(TAG, "--");

        Intent intent =  getIntent();
        if (intent != null)
        {
            // The extra defaults to false, and only a true value changes the field, so a missing
            // intent keeps the Terms of Service mode.
            boolean showPrivacy = intent.getBooleanExtra("privacy", false);
            if (showPrivacy)
            {
                privacy = true;
            }
        }
        if (intent != null)
        {
            // The extra defaults to true, so the accept button is hidden only when the caller
            // passes false explicitly.
            boolean showAccept = intent.getBooleanExtra("showaccept", true);
            if (!showAccept)
            {
                showaccept = false;
            }
        }

        tv = findViewById(R.id.tvTOS);

        // The spinner is shown before the request is queued and ignores back presses and outside
        // touches, so the screen stays blocked until one of the Volley listeners dismisses it.
        progress = new ProgressDialog(this);
        progress.setMessage("Retrieving Terms of Service...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);

        btnSave = findViewById(R.id.btnSave);
        // Both buttons start disabled and only onResponse enables them, so nothing can be accepted
        // or emailed before the text is shown.
        btnSave.setEnabled(false);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The accepted version is whatever tos_version holds now. For example, tos_version
                // 3 makes accepted_tos_version 3, both in preferences and in Firebase.
                int toSave = BCS_App.getIntPreferences("tos_version"); // get current
                BCS_App.savePreferences("accepted_tos_version", toSave);

                // Firebase save
                String userId = BCS_App.getUserId_2();
                // The user id is placed under users inside the bcs_config node, and the date
                // written below goes to a sibling key of the same user.
                String FirebaseReference1 = String.format("https://bcs-db.example/%s/users/%s/tos_accepted_version",
                        new Object[]{"bcs_config",userId}).toString();
                DatabaseReference newPostRef =  FirebaseDatabase.getInstance().getReferenceFromUrl(FirebaseReference1);
                newPostRef.setValue(toSave);

                // The acceptance time is stored as milliseconds since the epoch.
                long longDate = (new Date()).getTime();
                String FirebaseReference2 = String.format("https://bcs-db.example/%s/users/%s/tos_acceptance_date",
                        new Object[]{"bcs_config",userId}).toString();
                DatabaseReference newPostRef2 =  FirebaseDatabase.getInstance().getReferenceFromUrl(FirebaseReference2);
                newPostRef2.setValue(longDate);

                Intent returnIntent = new Intent();
                returnIntent.putExtra("streetkey", "streetname");
                returnIntent.putExtra("citykey", "cityname");
                returnIntent.putExtra("homekey", "homename");
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        btnEmail = findViewById(R.id.btnEmail);
        btnEmail.setEnabled(false);
        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A bare mailto: with ACTION_SENDTO limits the chooser to email apps and leaves
                // the recipient for the user to fill in.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                if (privacy)
                {
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BCS ID Scanner Privacy Statement");
                } else
                {
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BCS ID Scanner Terms of Service");
                }
                // The displayed styled text is put in both the plain and the HTML extra, so the
                // mail app can use either one.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, tv.getText());
                emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, tv.getText());
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        btnSave.setVisibility((showaccept)?View.VISIBLE:View.GONE);
        // With the accept button gone, the email button drops its LEFT_OF rule and is aligned to
        // the parent's end edge instead.
        if (!showaccept)
        {
            //---get the parameters---
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)btnEmail.getLayoutParams();
            //---remove the rule---
            params.removeRule(RelativeLayout.LEFT_OF);
            //---add a new rule---
            params.addRule(RelativeLayout.ALIGN_PARENT_END);

            btnEmail.setLayoutParams(params);
        }

        // The request starts last, after the privacy flag and all views have been set up, because
        // the listeners use them.
        getTOSStart();
    }

    @Override
    protected void onDestroy() {
        // The spinner goes with the screen; a later answer's dismiss then does nothing.
        progress.dismiss();
        super.onDestroy();
    }

    Button btnSave, btnEmail;
    TextView tv;
    ProgressDialog progress;
    static final String TAG = "ShowTermsOfServiceAct";
    /**
     * This selects the URL, the email subject and the error dialog title.
     */
    boolean privacy = false;
    boolean showaccept = true;

    void getTOSStart()
    {
        String tosURL;
        // The privacy URL is used exactly as stored. The terms URL has ".rtf" swapped for ".html",
        // so ".../tos.rtf" becomes ".../tos.html", which Html.fromHtml can render.
        if (privacy)
        {
            tosURL = BCS_App.getPreferences("url.privacystatement");
        }
        else
        {
            tosURL = BCS_App.getPreferences("url.termsofservice").replace(".rtf", ".html");
        }
        StringRequest createRequest = new StringRequest(Request.Method.GET, tosURL,

                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        // Html.fromHtml turns the markup into styled text for the TextView.
                        tv.setText(Html.fromHtml(response));
                        progress.dismiss();
                        btnEmail.setEnabled(true);
                        btnSave.setEnabled(true);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progress.dismiss();
                        String errorresponse = "Unknown Error";
                        // The server's body is shown only for an authentication failure; every
                        // other error shows "Unknown Error".
                        if (error instanceof AuthFailureError)
                        {
                            AuthFailureError err = (AuthFailureError)error;
                            errorresponse = new String(err.networkResponse.data);
                        }
                        if (privacy)
                        {
                            BCS_App.alert(BCS_App.getContext(), "Get Privacy Statement Error", errorresponse, null);
                        }
                        else
                        {
                            BCS_App.alert(BCS_App.getContext(), "Get Terms of Service Error", errorresponse, null);
                        }
                    }
                });

        // Each call builds a new request queue on the application context.
        RequestQueue volleyQueue = Volley.newRequestQueue(BCS_App.getContext());
        // Volley's default timeout, so a missing connection or a silent server ends in the error
        // listener
        // With zero retries, a failure reaches the error listener after the first attempt.
        createRequest.setRetryPolicy( new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 2500.0f));
        volleyQueue.add(createRequest);
    }
}
