/*
 * Handles a refreshed Firebase instance token. onTokenRefresh first saves it to private
 * preferences under regId. It then hands the token to RegToken, which posts it with the device's
 * ANDROID_ID to a remote endpoint off the main thread. Finally it sends a local
 * "registrationComplete" broadcast carrying the token. The broadcast goes out as soon as the post
 * is queued, so receivers are not told whether the upload succeeded.
 */
package com.talsanor.naga303.google;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FireBaseIDService extends FirebaseInstanceIdService {
    private static final String TAG = FireBaseIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        storeRegIdInPref(refreshedToken);
        sendRegistrationToServer(refreshedToken);
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", refreshedToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    public void sendRegistrationToServer(String refreshedToken){
        Log.e(TAG, "sendRegistrationToServer: "+refreshedToken);
        // execute runs doInBackground on a worker thread, which keeps the network call off the
        // caller's thread. doInBackground reads params[0] as the token.
        new RegToken().execute(new String[]{refreshedToken,"23","23"});
    }

    private void storeRegIdInPref(String token) {
        // commit() writes synchronously, so the token is stored before the post is queued.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("androidrace", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);
        editor.commit();
    }

    /**
     * Worker that posts the token. doInBackground reports "success" whatever trigger does, because
     * trigger catches its own exceptions.
     */
    private class RegToken extends AsyncTask<String, String, String> {
        public Exception exception;

        @Override
        public String doInBackground(String... params) {
            trigger(params[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        private void trigger(String params){
            try {
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                JSONObject jsonObject = new JSONObject();
                // Keeps the text before the first comma; a token without commas, such as "abc",
                // passes through unchanged.
                String token = params.split(",")[0];
                String deviceId = Settings.Secure.getString(FireBaseIDService.this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                jsonObject.put("token", token);
                jsonObject.put("deviceid", deviceId);
                jsonObject.put("code", "n303");
                jsonObject.put("action", "firebase");

                OkHttpClient client = new OkHttpClient();
                // The body is the JSON object's text, holding token, deviceid, code and action
                // "firebase", sent with the JSON media type.
                RequestBody body = RequestBody.create(String.valueOf(jsonObject), JSON);
                Request requests = new Request.Builder()
                        .url("https://api.cloud.example/external/mime_device.php")
                        .post(body)
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .addHeader("cache-control", "no-cache")
                        .build();

                // The call runs synchronously on the worker thread and the response is closed
                // unread. An IOException is caught with no action; a JSONException prints a stack
                // trace.
                client.newCall(requests).execute().close();


            } catch (IOException e) {

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

    }
}
