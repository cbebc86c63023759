/*
 * Sends login and device data as JSON POSTs through OkHttp, each request running in its own
 * AsyncTask. getConfiguration joins four login fields with '+', the task splits and Base64-encodes
 * them, and the caller blocks until the server's reply text arrives, or "0" after a network error.
 * The four Register methods return at once: each hands one string to a task whose trigger builds a
 * body with deviceid, code and action (plus devicetype or location for three of them), posts it to
 * the device endpoint and closes the reply unread.
 */
package com.talsanor.naga303;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection extends AppCompatActivity {
    public String PACKAGE_NAME;

    /**
     * Send the login data to the configuration API and return its response
     */
    public String getConfiguration(String[] data) throws ExecutionException, InterruptedException {
        // Only indices 2 to 5 are sent, so data needs at least six elements; e.g. {a, b, "pkg",
        // "u", "p", "d"} becomes "pkg+u+p+d". None of those four fields may contain '+', or the
        // split in ConnectConfig yields parts in the wrong positions.
        String loginStat = data[2]+"+"+data[3]+"+"+data[4]+"+"+data[5];
        // get() waits for the background task to finish, so the calling thread is held for the
        // whole request; the task reads only its first argument.
        return String.valueOf(new ConnectConfig().execute(loginStat,"1","0").get());
    }

    /**
     * Register device to the system
     */
    public void RegisterDevice(String devID) {
        // Returns at once; the task's result is not read by any caller here.
        new RegDevice().execute(devID, "23", "23");
    }

    /**
     * Register device type to the system
     */
    public void RegisterDeviceType(String deviceType) {
        // deviceType has the form "type&deviceId"; trigger splits on '&' and uses the first two
        // parts, e.g. "phone&abc" sends devicetype phone and deviceid abc. A string with no '&'
        // has no second part and the lookup throws.
        new RegDevType().execute(deviceType,"23","23");
    }

    /**
     * Register device Geo-location to the system
     */
    public void RegisterDeviceLocation(String deviceLocation) {
        // Uses the same "value&deviceId" form as the type registration, sent with action location.
        new RegDevLocation().execute(deviceLocation,"23","23");
    }

    /**
     * Register System API Geo-location to the system
     */
    public void RegisterAPILocation (String GoogleAPI) {
        // Same "value&deviceId" form and location field as the device location call, but the
        // action is gapi.
        new RegGAPILocation().execute(GoogleAPI,"23","23");
    }

    /**
     * Inner class to call the API when customer Login to the system
     */
    private class ConnectConfig  extends AsyncTask<String,String,String> {
        @Override
        protected String doInBackground(String... strings) {
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            JSONObject jsonRequest = new JSONObject();
            String data = strings[0];
            // Splits on a literal '+', escaped because split takes a regular expression, into
            // package, user, password and device, in that order.
            String[] splitData = data.split("\\+");
            // Each part is Base64-encoded from its default-charset bytes before it goes into the
            // JSON.
            String packageID = Base64.encodeToString(splitData[0].getBytes(),Base64.DEFAULT);
            String userID = Base64.encodeToString(splitData[1].getBytes(),Base64.DEFAULT);
            String passID = Base64.encodeToString(splitData[2].getBytes(),Base64.DEFAULT);
            String deviceID = Base64.encodeToString(splitData[3].getBytes(),Base64.DEFAULT);

            // Each put sits in its own try, so a failure on one key leaves the other keys in place
            // and the request is still sent.
            try {
                jsonRequest.put("package",packageID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonRequest.put("usid",userID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonRequest.put("paid",passID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonRequest.put("devid",deviceID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonRequest.put("code","n303");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(String.valueOf(jsonRequest), mediaType);
            Request request = new Request.Builder()
                    .url("https://backend.example/external/mime-logintoto.php")
                    .post(body)
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .addHeader("cache-control", "no-cache")
                    .build();

            try {
                // The reply body text is returned unchanged to getConfiguration; any IOException,
                // including a failed connection, turns into the string "0" instead.
                Response response = client.newCall(request).execute();
                return response.body().string();
            } catch (IOException e) {
                return "0";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    private class RegDevice extends AsyncTask<String,String,String> {
        public Exception exception;

        @Override
        public String doInBackground(String... data) {
            // Only the first argument reaches trigger; the task returns "success" whenever trigger
            // returns, since trigger catches its IO and JSON exceptions.
            trigger(data[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String result){
            super.onPostExecute(result);
        }

        private void trigger(String data) {
            try {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                JSONObject jsonRequest = new JSONObject();
                // Posts the device id as given with action register; the other fields are fixed.
                jsonRequest.put("deviceid",data);
                jsonRequest.put("code", "n303");
                jsonRequest.put("action","register");

                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(String.valueOf(jsonRequest), mediaType);
                Request request = new Request.Builder()
                        .url("https://backend.example/external/mime_device.php")
                        .post(body)
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .addHeader("cache-control", "no-cache")
                        .build();

                // The response is closed unread. IOExceptions are dropped silently.
                client.newCall(request).execute().close();
            } catch (IOException e) {
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class RegDevType extends AsyncTask<String,String,String> {
        public Exception exception;

        @Override
        public String doInBackground(String... data) {
            trigger(data[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String result){
            super.onPostExecute(result);
        }

        private void trigger(String data) {
            try {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                JSONObject jsonRequest = new JSONObject();
                // Splits "type&deviceId" on '&'; parts past the second are ignored.
                String[] splitData = data.split("&");
                String devTYPE = splitData[0];
                String devID = splitData[1];
                jsonRequest.put("deviceid",devID);
                jsonRequest.put("code", "n303");
                jsonRequest.put("devicetype",devTYPE);
                jsonRequest.put("action","devicetype");

                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(String.valueOf(jsonRequest), mediaType);
                Request request = new Request.Builder()
                        .url("https://backend.example/external/mime_device.php")
                        .post(body)
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .addHeader("cache-control", "no-cache")
                        .build();

                // The reply is closed unread and IOExceptions are dropped, so the caller gets no
                // sign of failure.
                client.newCall(request).execute().close();
            } catch (IOException e) {
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class RegDevLocation extends AsyncTask<String,String,String> {
        public Exception exception;

        @Override
        public String doInBackground(String... data) {
            trigger(data[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String result){
            super.onPostExecute(result);
        }

        private void trigger(String data) {
            try {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                JSONObject jsonRequest = new JSONObject();
                // Splits "location&deviceId" on '&' with the same order and rules as the type
                // registration.
                String[] splitData = data.split("&");
                String devLOC = splitData[0];
                String devID = splitData[1];
                jsonRequest.put("deviceid",devID);
                jsonRequest.put("code", "n303");
                jsonRequest.put("location",devLOC);
                jsonRequest.put("action","location");

                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(String.valueOf(jsonRequest), mediaType);
                Request request = new Request.Builder()
                        .url("https://backend.example/external/mime_device.php")
                        .post(body)
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .addHeader("cache-control", "no-cache")
                        .build();

                client.newCall(request).execute().close();
            } catch (IOException e) {
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class RegGAPILocation extends AsyncTask<String,String,String> {
        public Exception exception;

        @Override
        public String doInBackground(String... data) {
            trigger(data[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String result){
            super.onPostExecute(result);
        }

        private void trigger(String data) {
            try {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                JSONObject jsonRequest = new JSONObject();
                // Same "location&deviceId" split as the location registration.
                String[] splitData = data.split("&");
                String devLOC = splitData[0];
                String devID = splitData[1];
                jsonRequest.put("deviceid",devID);
                jsonRequest.put("code", "n303");
                jsonRequest.put("location",devLOC);
                jsonRequest.put("action","gapi");

                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(String.valueOf(jsonRequest), mediaType);
                Request request = new Request.Builder()
                        .url("https://backend.example/external/mime_device.php")
                        .post(body)
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .addHeader("cache-control", "no-cache")
                        .build();

                client.newCall(request).execute().close();
            } catch (IOException e) {
                // Unlike the other registration tasks, a network failure here is logged under the
                // GAPI tag.
                Log.e("GAPI", e.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
