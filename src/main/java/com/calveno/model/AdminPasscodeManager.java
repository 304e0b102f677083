/*
 * Mirrors a per-user Firebase admin node into app preferences and sends the server requests that
 * change the admin settings. A lazily built singleton attaches a child listener that writes the
 * email, passcode and emailConfirmed children to preferences, or clears them. The query methods
 * read only those preferences, so they show the node as last synced. The four POST methods report
 * through AdminApiCompletion and write no preferences themselves. Local state changes only when
 * the listener sees the node change.
 */
package com.calveno.model;

import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calveno.BCS_App;
import com.calveno.server.Firebase;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;

import java.util.Formatter;
import java.util.Locale;

public class AdminPasscodeManager {

    /**
     * OnError receives the HTTP status (0 when no response came back), a message chosen by the
     * error listeners' fallback order, and the Volley cause, which may be null.
     */
    public interface  AdminApiCompletion
    {
        public void OnSuccess(String data);
        public void OnError(int statusCode, String message, Throwable cause);
    }

    static AdminPasscodeManager instance;

    /**
     * Built on first call. Later calls return the same instance, and so the same listener, until
     * updateUserId clears it.
     */
    public static AdminPasscodeManager getInstance()
    {
        if (instance == null)
            instance = new AdminPasscodeManager();
        return  instance;
    }

    /**
     * Clears the singleton and returns a fresh one, so the admin node's path is rebuilt from the
     * user id in BCS_App. The old one stops listening to the previous user's node.
     */
    public static AdminPasscodeManager updateUserId(String userid)
    {
        // The old listener is detached before the reference is dropped; otherwise it would keep
        // writing the previous user's values into the shared preferences.
        if (instance != null)
            instance.fb_admin.removeEventListener(instance.fb_listener);
        instance = null;
        return getInstance();
    }

    /**
     * Stored together with the listener so that updateUserId can remove exactly this listener from
     * this reference.
     */
    final DatabaseReference fb_admin;
    final ChildEventListener fb_listener;

    AdminPasscodeManager()
    {

        // The template's two %s slots take the config root and the id from BCS_App.getUserId_2().
        String firebase_url = "https://sample-project.firebaseio.example/%s/users/%s/admin";
        Formatter fmt = new Formatter(Locale.ENGLISH);
        String url = fmt.format(
                firebase_url, "bcs_config", BCS_App.getUserId_2()).toString();
        fb_admin = FirebaseDatabase.getInstance().getReferenceFromUrl(url);
        // addChildEventListener returns the listener it was given, and that listener is kept in
        // fb_listener. Firebase delivers each existing child through onChildAdded when listening
        // starts, so the preferences are filled at startup as well as on later changes.
        fb_listener = fb_admin.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                if (dataSnapshot != null) {
                    ProcessChildNode(dataSnapshot.getKey(), dataSnapshot.getValue());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                ProcessChildNode(dataSnapshot.getKey(), dataSnapshot.getValue());
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                RemoveChildNode(snapshot.getKey());
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }

            void RemoveChildNode(String key)
            {
                // Removing a child clears its preference. With email or passcode gone,
                // getAdminEmail returns null and hasAdminPasscode returns false.
                if (key.equals("email"))
                    BCS_App.savePreferences("admin_email", null);
                else if (key.equals("passcode"))
                    BCS_App.savePreferences("admin_hash", null);
                else if (key.equals("emailConfirmed"))
                    BCS_App.savePreferences("admin_email_confirmed", null);
            }

            // Keys other than these three are ignored. The passcode is kept only as the
            // Firebase.stringToMD5 result, and isAdminPasscode applies the same function to a
            // candidate.
            void ProcessChildNode(String key, Object value)
            {
                if (key.equals("email"))
                    BCS_App.savePreferences("admin_email", value.toString());
                else if (key.equals("passcode"))
                    BCS_App.savePreferences("admin_hash", Firebase.stringToMD5(value.toString()));
                else if (key.equals("emailConfirmed"))
                {
                    // Example: the String "true" or "TRUE" gives true and "yes" gives false. A
                    // Boolean is taken as it is. Any other type, such as a number, stores false.
                    boolean newVal = false;
                    if (value instanceof String)
                    {
                        try
                        {
                            newVal = Boolean.parseBoolean(value.toString());

                        } catch (Exception e)
                        {

                        }
                    } else if (value instanceof Boolean)
                        newVal  = (boolean) value;
                    BCS_App.savePreferences("admin_email_confirmed", newVal);
                }
            }
        });
    }

    /**
     * Returns the email only when both the email and the hash are non-empty; unlike
     * hasAdminPasscode, confirmation is not required.
     */
    public String getAdminEmail()
    {
        String email = BCS_App.getPreferences("admin_email");
        String hash = BCS_App.getPreferences("admin_hash");
        if ((email != null && email.length() > 0) && (hash != null && hash.length() > 0))
            return email;
        return null;
    }
    /**
     * True only in the active state, where email and hash are present and the confirmed flag is
     * set.
     */
    public boolean hasAdminPasscode() {
        String email = BCS_App.getPreferences("admin_email");
        String hash = BCS_App.getPreferences("admin_hash");
        boolean confirmed = BCS_App.getBoolPreferences("admin_email_confirmed");
        return confirmed && (email != null && email.length() > 0) && (hash != null && hash.length() > 0);
    }
    /**
     * Returns exactly hasAdminPasscode, so it is also false when the email is confirmed but no
     * passcode hash is stored.
     */
    public boolean isAdminEmailConfirmed() { return hasAdminPasscode(); }


    /**
     * Callers need a stored admin_hash, because equals is called on it directly. Check
     * hasAdminPasscode or getAdminEmail first.
     */
    public boolean isAdminPasscode(String passcode)
    {
        String hash = BCS_App.getPreferences("admin_hash");

        return hash.equals(Firebase.stringToMD5(passcode));
    }

    /**
     * True in the pending state: email and hash are present but not confirmed. Together with
     * hasAdminPasscode this separates a confirmed admin from one awaiting confirmation; when both
     * are false, no admin is set up.
     */
    public boolean adminEmailCofirmationNeeded() {
        String hash = BCS_App.getPreferences("admin_hash");
        String email = BCS_App.getPreferences("admin_email");
        boolean confirmed = BCS_App.getBoolPreferences("admin_email_confirmed");
        return (email != null && email.length() > 0 && hash != null && hash.length() > 0) && !confirmed;
    }

    public void updateAdminPasscode(String newPasscode, AdminApiCompletion completion)
    {
        // The endpoint is the stored url.updateadminpassword value plus "/" and the user id. If
        // the preference is missing, the path starts with the text "null".
        Uri.Builder builder = Uri.parse(BCS_App.getPreferences("url.updateadminpassword") + "/" + BCS_App.getUserId_2()).buildUpon();
        String fullPath = builder.build().toString();
        // Read once at call time and captured for getBody, so a later change to the preference
        // does not affect this request.
        final String adminEmail = BCS_App.getPreferences("admin_email");
        StringRequest stringRequest = new StringRequest( Request.Method.POST, fullPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                completion.OnSuccess(response);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String message;
                NetworkResponse networkResponse = error.networkResponse;
                // The status is 0 when Volley got no response at all, as on a connection failure.
                int statusCode = networkResponse != null ? networkResponse.statusCode : 0;
                if (networkResponse != null && networkResponse.data != null)
                    message = new String(networkResponse.data);
                else
                    message = null;
                // Messages fall back in this order: response body, then the cause's message, then
                // fixed text. With no response and no cause, the message is "Network Error 0.
                // Admin passcode could not be changed, please try again later."
                if (message == null || message.length() == 0)
                {
                    if (error.getCause() != null)
                        message = error.getCause().getMessage();
                    else
                        message = "Network Error " + statusCode + ".  Admin passcode could not be changed, please try again later.";
                }
                completion.OnError(statusCode, message, error.getCause());
            }
        }){
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    String json = "{" +
                            "\"email\":" + JSONObject.quote(String.valueOf(adminEmail)) + "," +
                            "\"password\":" + JSONObject.quote(String.valueOf(newPasscode)) + " }";
                    return json.getBytes();
                } catch (Exception uee) {
                    Log.e("APM","Error getting body");
                    return null;
                }
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // An empty body yields "" as a success instead of an error. Non-empty bytes are
                // decoded with the platform default charset.
                String data = "";
                if (response != null && response.data.length > 0)
                    data = new String(response.data);
                return Response.success(data,
                        HttpHeaderParser.parseCacheHeaders(response));
            }
            @Override
            public String getBodyContentType() {
                // The body is JSON text but is sent with a text/plain content type.
                return "text/plain";
            }

        };

        // Add the request to the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(BCS_App.getContext());
        // The arguments are initial timeout in ms (0), maximum retries (0) and backoff multiplier
        // (2.5). With zero retries, each request is sent only once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                2500.0F));

        // Each call creates a new queue. The request runs asynchronously, and Volley delivers the
        // completion on the main thread.
        queue.add(stringRequest);

    }

    /**
     * Same request shape as updateAdminPasscode, but email and password come from the caller, and
     * the default StringRequest parsing handles the response.
     */
    public void setupAdminPasscode(String password, String email, AdminApiCompletion completion)
    {
        Uri.Builder builder = Uri.parse(BCS_App.getPreferences("url.setadminpassword") + "/" + BCS_App.getUserId_2()).buildUpon();
        String fullPath = builder.build().toString();
        StringRequest stringRequest = new StringRequest( Request.Method.POST, fullPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                completion.OnSuccess(response);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String message;
                NetworkResponse networkResponse = error.networkResponse;
                int statusCode = networkResponse != null ? networkResponse.statusCode : 0;
                if (networkResponse != null && networkResponse.data != null)
                    message = new String(networkResponse.data);
                else
                    message = null;
                if (message == null || message.length() == 0)
                {
                    if (error.getCause() != null)
                        message = error.getCause().getMessage();
                    else
                        message = "Network Error " + statusCode + ".  Admin passcode could not be changed, please try again later.";
                }
                completion.OnError(statusCode, message, error.getCause());
            }
        }){
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    String json = "{" +
                            "\"email\":" + JSONObject.quote(String.valueOf(email)) + "," +
                            "\"password\":" + JSONObject.quote(String.valueOf(password)) + " }";
                    return json.getBytes();
                } catch (Exception uee) {
                    Log.e("APM","Error getting body");
                    return null;
                }
            }
            @Override
            public String getBodyContentType() {
                return "text/plain";
            }

        };

        // Add the request to the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(BCS_App.getContext());
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                2500.0F));
        queue.add(stringRequest);
    }

    public void removeAdminPasscode(AdminApiCompletion completion)
    {
        // The only input is the user id in the path; the body is empty.
        Uri.Builder builder = Uri.parse(BCS_App.getPreferences("url.adminpwdreset") + "/" + BCS_App.getUserId_2()).buildUpon();
        String fullPath = builder.build().toString();
        StringRequest stringRequest = new StringRequest( Request.Method.POST, fullPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                completion.OnSuccess(response);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String message;
                NetworkResponse networkResponse = error.networkResponse;
                int statusCode = networkResponse != null ? networkResponse.statusCode : 0;
                if (networkResponse != null && networkResponse.data != null)
                    message = new String(networkResponse.data);
                else
                    message = null;
                if (message == null || message.length() == 0)
                {
                    if (error.getCause() != null)
                        message = error.getCause().getMessage();
                    else
                        message = "Network Error " + statusCode + ".  Admin passcode could not be changed, please try again later.";
                }
                // Uses the same fallback as the other requests, so the fixed text still mentions
                // changing the passcode.
                completion.OnError(statusCode, message, error.getCause());
            }
        }){
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return new byte[0];
                } catch (Exception uee) {
                    Log.e("APM","Error getting body");
                    return null;
                }
            }
            @Override
            public String getBodyContentType() {
                return "text/plain";
            }

        };

        // Add the request to the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(BCS_App.getContext());
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                2500.0F));
        queue.add(stringRequest);
    }

    public void updateAdminEmail(String newEmail, AdminApiCompletion completion)
    {
        // The endpoint is the url.setadminemail preference plus "/" and the user id; the body
        // carries only the new email.
        Uri.Builder builder = Uri.parse(BCS_App.getPreferences("url.setadminemail") + "/" + BCS_App.getUserId_2()).buildUpon();
        String fullPath = builder.build().toString();

        StringRequest stringRequest = new StringRequest( Request.Method.POST, fullPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                completion.OnSuccess(response);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String message;
                NetworkResponse networkResponse = error.networkResponse;
                int statusCode = networkResponse != null ? networkResponse.statusCode : 0;
                if (networkResponse != null && networkResponse.data != null)
                    message = new String(networkResponse.data);
                else
                    message = null;
                if (message == null || message.length() == 0)
                {
                    if (error.getCause() != null)
                        message = error.getCause().getMessage();
                    else
                        message = "Network Error " + statusCode + ".  Admin passcode could not be changed, please try again later.";
                }
                completion.OnError(statusCode, message, error.getCause());
            }
        }){
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    String json = "{" +
                            "\"email\":" + JSONObject.quote(String.valueOf(newEmail)) + " }";

                    return json.getBytes();
                } catch (Exception uee) {
                    Log.e("APM","Error getting body");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "text/plain";
            }

        };

        // Add the request to the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(BCS_App.getContext());
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                2500.0F));
        // No preference is written here; admin_email changes only when the listener sees the email
        // child change.
        queue.add(stringRequest);

    }
}
