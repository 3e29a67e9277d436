/*
 * Registers the device for push messages on a worker thread. When the start intent asks for it, it
 * fetches the instance-ID token for the configured sender, reports the token with the phone number
 * to the app server, and subscribes the token to the topic list. Whether the server accepted the
 * token is saved as the "sent_token_to_server" preference. A "registration_complete" local
 * broadcast ends every intent, whether or not registration was requested or succeeded.
 */
package com.calvoro.passenger.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.calvoro.passenger.R;
import com.calvoro.passenger.app.AppController;
import com.calvoro.passenger.utility.Constants;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Each entry becomes a "/topics/<name>" subscription, and MyGcmListenerService counts messages
     * on these topics as Bulk.
     */
    private static final String[] TOPICS = {"global"};
    SharedPreferences sharedPreferences;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This is loaded before the try block because the catch branch and the Volley callbacks
        // all call saveTokenSentStatus, which needs it.
        sharedPreferences = getSharedPreferences("CalvoRoPassengerSharedPrefs", MODE_PRIVATE);
        try {
            // When the extra is missing or false, nothing is fetched and only the completion
            // broadcast is sent.
            boolean sendToken = intent.getBooleanExtra("sendToken", false);
            if(sendToken){
                String phone = intent.getStringExtra("phone");
                // getToken blocks on the network, which is allowed because onHandleIntent runs off
                // the main thread; any failure lands in the catch below.
                String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                sendTokenToServer(phone, token);
                // sendTokenToServer only queues the request, so subscription happens before the
                // server replies, and the saved status may be written after the completion
                // broadcast.
                subscribeTopics(token);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            saveTokenSentStatus(false);
        }
        // Notify UI that registration has completed, so the progress indicator can be hidden.
        Intent registrationComplete = new Intent("registration_complete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Persist registration to the app's server.
     *
     * @param phone  The passenger's phone number.
     * @param token  The GCM registration token.
     */
    private void sendTokenToServer(String phone, String token) {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    if(response!=null){
                        Log.d("Response ::: ", response.toString());
                        int success = response.getInt("success");
                        System.out.println("///// success  "+success);
                        // Only a success value of 1 saves true. Any other value, a null response,
                        // or a missing "success" key (which throws JSONException) saves false.
                        if(success == 1) {
                            saveTokenSentStatus(true);
                        }else {
                            saveTokenSentStatus(false);
                        }
                    }else {
                        saveTokenSentStatus(false);
                    }
                } catch (JSONException e){
                    saveTokenSentStatus(false);
                    e.printStackTrace();
                    String err=e.getLocalizedMessage();
                    Log.e(TAG, (err!=null)?err:"Null error message");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                saveTokenSentStatus(false);
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        };
        // Preparing the json object request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Constants.URL_UPDATE_GCM_TOKEN+"?phone="+Uri.encode(phone)+"&gcmtoken="+token, null, responseListener, errorListener);
        // Setting retry policy, adding request in the queue
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.SOCKET_TIME_OUT,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A GET request in which the phone is URL-encoded but the token is appended as it is. The
        // timeout comes from Constants.SOCKET_TIME_OUT, with Volley's default retry count and
        // backoff multiplier.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Subscribe to any GCM topics channels
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // With TOPICS holding "global", this subscribes "/topics/global". An IOException stops
            // the loop and reaches the catch in onHandleIntent, which saves false.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    private void saveTokenSentStatus (boolean isTokenSentToServer){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("sent_token_to_server", isTokenSentToServer);
        // commit writes synchronously, whether it is called on the worker thread or from a Volley
        // callback on the main thread.
        editor.commit();
    }
}
