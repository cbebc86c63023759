/*
 * Runs the whole startup sequence inside onCreate and waits for each network fetch before taking
 * the next step. The end-point JSON replaces the pages and pools tables and may save a page
 * script, and the domain JSON is saved as two preference strings. Device registration is then
 * sent, and the login screen replaces this one. A fetch or parse failure only skips the steps it
 * feeds, so the app still reaches LoginActivity either way.
 */
package com.talsanor.naga303;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.talsanor.naga303.storage.navigation.Navigation;
import com.talsanor.naga303.storage.navigation.NavigationDataSource;
import com.talsanor.naga303.storage.pool.Pool;
import com.talsanor.naga303.storage.pool.PoolDataSource;
import com.talsanor.naga303.utils.Constant;
import com.talsanor.naga303.utils.PreferenceConnector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. It refreshes the pages, pools, page script and domain lists from the backend,
 * registers the device, then opens the login screen. Offline, the login screen opens with what
 * is stored.
 */
public class MainActivity extends AppCompatActivity {
    public static String PACKAGENUMBER = Constant.GAME_ID;
    public static String PACKAGENAME = Constant.GAME_NAME;
    /**
     * PACKAGE and UID stay null until onCreate runs here; FingerPrintActivity passes all four
     * static values in its login parameters.
     */
    public static String PACKAGE;
    public static String UID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PACKAGE = getPackageName();
        UID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // getJson waits on the background fetch, so onCreate does not continue until the end-point
        // answer or its failure is known.
        JSONObject endPoint = getJson(Constant.URL_END_POINT);
        if (endPoint != null) {
            try {
                // Pages are handled before pools, so a JSONException while reading the pages skips
                // the pools and the script as well.
                storePages(endPoint.getJSONArray(Constant.KEY_PAGES));
                storePools(endPoint.getJSONArray(Constant.KEY_POOLS));
                // The script key is optional; without it, the previously saved script stays as it
                // was.
                if (endPoint.has(Constant.KEY_INIT)) {
                    PreferenceConnector.writeString(this, PreferenceConnector.JAVA_SCRIPT,
                            endPoint.getString(Constant.KEY_INIT));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Stored as {"a.com,b.com"}, the form BrowseActivity unwraps and splits on ','.
        JSONObject domain = getJson(Constant.URL_DOMAIN);
        if (domain != null) {
            try {
                PreferenceConnector.writeString(this, PreferenceConnector.ALLOWED_DOMAIN,
                        "{\"" + join(domain.getJSONArray("allowed")) + "\"}");
                PreferenceConnector.writeString(this, PreferenceConnector.BLOKED_DOMAIN,
                        "{\"" + join(domain.getJSONArray("blocked")) + "\"}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Registration is sent whether or not either fetch worked. RegisterDeviceType receives the
        // model and the id joined by '&', e.g. MODEL&ID.
        Connection connection = new Connection();
        connection.RegisterDevice(UID);
        connection.RegisterDeviceType(Build.MODEL + "&" + UID);

        // finish() removes the launcher from the back stack, so pressing Back on the login screen
        // does not return here.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void storePages(JSONArray pages) throws JSONException {
        NavigationDataSource dataSource = new NavigationDataSource(this);
        dataSource.open();
        // Deleting first makes the table hold exactly the fetched list. A name that appears twice
        // keeps only its first row, because the name column is UNIQUE and SQLiteDatabase.insert
        // returns -1 instead of throwing.
        dataSource.deleteAllNavigation();
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            Navigation navigation = new Navigation();
            navigation.setName(page.getString("name"));
            navigation.setUrl(page.getString("url"));
            // A missing icon does not fail the row, whereas a missing name or url makes getString
            // throw and stops the loop.
            navigation.setIconUrl(page.optString("icon"));
            dataSource.insertNavigation(navigation);
        }
        dataSource.close();
    }

    private void storePools(JSONArray pools) throws JSONException {
        PoolDataSource dataSource = new PoolDataSource(this);
        dataSource.open();
        dataSource.deleteAllPool();
        for (int i = 0; i < pools.length(); i++) {
            JSONObject item = pools.getJSONObject(i);
            Pool pool = new Pool();
            pool.setName(item.getString("name"));
            pool.setSlug(item.getString("slug"));
            pool.setIconUrl(item.optString("icon"));
            dataSource.insertPool(pool);
        }
        dataSource.close();
    }

    private static String join(JSONArray array) throws JSONException {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getString(i));
        }
        return TextUtils.join(",", items);
    }

    /**
     * null when the fetch fails or the body is no JSON object.
     */
    private static JSONObject getJson(String url) {
        try {
            String body = new getText().execute(url).get();
            // A null body means fetch failed. Text that is not a JSON object throws JSONException
            // here, and that case also yields null.
            return body == null ? null : new JSONObject(body);
        } catch (InterruptedException | ExecutionException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The body text of a GET, or null on a network failure.
     */
    private static String fetch(String url) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response once its body is read. The body is returned
        // whatever the HTTP status, so an error page reaches the caller as text.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs fetch off the main thread; callers in this class block on get() for its result.
     */
    private static class getText extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... urls) {
            return fetch(urls[0]);
        }
    }

    /**
     * execute() answers the poker domain list, execute("wa"), execute("line") and execute("tele")
     * the WhatsApp, LINE and Telegram ones, as the JSON array text BrowseActivity.formatArray
     * parses; "" when the fetch fails.
     */
    public static class getExternalDomain extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // With no argument, the base URL is used; execute("wa") requests Constant.URL_EXT_DOM
            // + "?type=wa". Only the first argument is read.
            String url = params.length == 0 ? Constant.URL_EXT_DOM : Constant.URL_EXT_DOM + "?type=" + params[0];
            String body = fetch(url);
            return body == null ? "" : body;
        }
    }
}
