/*
 * Hosts the signed-in web session: before the base activity is set up, onCreate waits on
 * background HTTP calls for a login-script config and four domain lists, then inflates the browse
 * layout, configures the ObservableWebView and loads the home page. Each navigation goes through
 * the WebViewClient, which sends it by host to one of several places: home and allowed hosts load
 * in place, blocked hosts are reported and sent home, and listed hosts go to outside apps, the
 * chat screen or SingleBrowser. The chrome client keeps login state in int flags (0 or 1) that
 * page JavaScript sets through alert() messages, and injects scripts as pages load. logout clears
 * cookies and cache, resets those flags and hands control back to LoginActivity.
 */
package com.talsanor.naga303;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.talsanor.naga303.enumCol.BottomNaviItem;
import com.talsanor.naga303.google.FireBaseMessaging;
import com.talsanor.naga303.utils.PreferenceConnector;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.google.android.material.snackbar.Snackbar;
import com.livechatinc.inappchat.ChatWindowActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides updateWebview and logout from BaseActivity and calls its setBottomNaviMenu,
 * enableNavArrow, disableNavArrow and updateSharedPref, so this screen relies on the base class
 * for the frame, navigation arrows and shared preferences.
 */
@SuppressWarnings("deprecation")
public class BrowseActivity extends BaseActivity {

    private static final String TAG = BrowseActivity.class.getSimpleName();
    Context context;
    /**
     * Set on every onCreate, so it points at the most recently created instance.
     */
    static BrowseActivity instance;

    /**
     * Read from the "login" and "logout" keys of the config JSON and passed to loadUrl by
     * onProgressChanged; both stay null if the config can't be parsed.
     */
    private String jsLogin, jsLogout;
    /**
     * Set to 1 by the "loginsuccessapk" alert and back to 0 by logout; while 0, finished pages
     * outside the home host get both login and logout scripts.
     */
    private int isLogin = 0;
    /**
     * Set to 1 together with isLogin; a later "notloginapk" alert seen while it is 1 means the
     * session ended, so logout is called.
     */
    private int isLogout = 0;
    /**
     * Only ever set to 1 here; when it is 1, onBackPressed asks for confirmation at the site root
     * instead of leaving on empty history.
     */
    private int login_success = 0;
    /**
     * Makes sure loginprompt is loaded at most once per session; logout resets it to 0.
     */
    private int LoginAttempt = 0;
    /**
     * Records whether the loading overlay is showing, so onProgressChanged changes the overlay and
     * touch handling only when it goes between loading and finished.
     */
    private int isLoading = 0;
    /**
     * URL from the "loginprompt" intent extra, loaded the first time the page reports
     * "notloginapk" before any login.
     */
    private String loginprompt;
    private RelativeLayout layoutLoading;
    ObservableWebView observableWebView;

    private String Username;
    /**
     * Raw responses of the domain lookups; the arrays below are their comma-split forms, used for
     * host matching in shouldOverrideUrlLoading.
     */
    private String domainapkpoker, linedmn, wadmn, teledmn;
    private String[] pokerdmn, alinedmn, awadmn, ateledmn;

    private MessageReceiver messageReceiver;

    /**
     * Request code passed with PERMISSIONS_STORAGE; no result handler for it is shown here.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both fields are filled before any other work so that the helpers and anonymous classes
        // below can use them.
        context = this;
        instance = this;
        setContext(context);

        updateSharedPref("ACTIVITY", this.getClass().getSimpleName());
        getIntent().getStringExtra("IsCliked");

        try {
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String css = null;
        try {
            // get() waits for the background request to end, so onCreate does not go on until the
            // response body comes back, or null on an I/O error.
            css = new GetConfL().execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Keep retrying the login config; after 5 attempts the error screen is shown
        int loop = 0;
        // One first try plus up to five retries: loop reaches 6 on the sixth null, which starts
        // ErrorActivity and breaks out, and onCreate then goes on with css still null.
        if (css == null) {
            while (css == null) {
                loop++;
                if (loop > 5) {
                    Intent i = new Intent(BrowseActivity.this, ErrorActivity.class);
                    i.putExtra("ERROR", getString(R.string.connection));
                    startActivity(i);
                    break;
                } else {
                    try {
                        css = new GetConfL().execute().get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        try {
            // With css null, String.valueOf gives "null", which JSONObject rejects; the
            // JSONException is caught and jsLogin and jsLogout stay null.
            JSONObject loginConfig = new JSONObject(String.valueOf(css));
            jsLogin = loginConfig.getString("login");
            jsLogout = loginConfig.getString("logout");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The calls share one try block, so an exception in any of them skips the ones after
            // it and leaves those strings null.
            domainapkpoker = new MainActivity.getExternalDomain().execute().get();
            wadmn = new MainActivity.getExternalDomain().execute("wa").get();
            linedmn = new MainActivity.getExternalDomain().execute("line").get();
            teledmn = new MainActivity.getExternalDomain().execute("tele").get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each raw list becomes a host array; for example ["a.com","b.com"] becomes {"a.com",
        // "b.com"}.
        pokerdmn = formatArray(domainapkpoker);
        awadmn = formatArray(wadmn);
        ateledmn = formatArray(teledmn);
        alinedmn = formatArray(linedmn);

        // RUNNING is stored in the preference file named "true"; onStop and a confirmed logout set
        // it back to "false".
        SharedPreferences settings = getSharedPreferences("true", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("RUNNING", "true");
        editor.apply();

        // The base onCreate runs only after all the network waits above; the layout lookups below
        // come after it.
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = findViewById(R.id.frame_content);
        // The browse layout is inflated into the base frame, so the views looked up next live
        // inside that frame.
        getLayoutInflater().inflate(R.layout.browse_activity, contentFrameLayout);

        layoutLoading = findViewById(R.id.layout_loading);
        // The overlay starts visible and is hidden by the alert, progress or navigation handlers
        // once the page reports its state.
        layoutLoading.setVisibility(View.VISIBLE);
        isLogin = 0;
        isLogout = 0;

        // Username stays null without extras; String.valueOf then passes the text "null" to
        // setUser, while the raw value is written to preferences.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loginprompt = extras.getString("loginprompt");
            Username = extras.getString("Username");
        }
        FireBaseMessaging.setUser(String.valueOf(Username));
        PreferenceConnector.writeString(mContext, "USERNAME", Username);

        // Remote debugging of web contents is turned on only for debuggable builds on KitKat or
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) { WebView.setWebContentsDebuggingEnabled(true); }

        // Firebase Messaging
        messageReceiver = new MessageReceiver();
        // The receiver listens for "MESSAGING_ACTION" broadcasts; onStop unregisters it and
        // onStart registers it again with an empty filter.
        IntentFilter filter = new IntentFilter();
        filter.addAction("MESSAGING_ACTION");
        registerReceiver(messageReceiver, filter);
        // The service is both started and bound, so it keeps running after unbindService in
        // onDestroy.
        Intent intent = new Intent(BrowseActivity.this, FireBaseMessaging.class);
        startService(intent);
        // Bind service for communication between activity and service.
        bindService(intent, mServerConn, BIND_AUTO_CREATE);

        observableWebView = findViewById(R.id.webView);

        // DOM storage, a database, an app cache and file/content access are enabled, while
        // file-URL pages are kept from reaching other files or origins on Jelly Bean and later.
        WebSettings webSettings = observableWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        SharedPreferences mPrefs = getSharedPreferences("external_data", MODE_PRIVATE);
        // The user agent comes from the "external_data" preferences, with an empty string as the
        // default.
        webSettings.setUserAgentString(mPrefs.getString("user_agent", ""));
        // Cookies, including third-party cookies on Lollipop and later, are accepted so the site
        // session survives between pages; logout removes them.
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(observableWebView, true);
        }
        CookieManager.allowFileSchemeCookies();

        observableWebView.setClickable(false);
        observableWebView.setWebChromeClient(new myWebChromeClient());

        // Pages come from cache when they can at first; an allowed-host navigation switches the
        // mode to LOAD_DEFAULT for the rest of the session.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        final Activity activity = this;
        // A download first asks for storage permission without waiting for the answer, then offers
        // a snackbar; only the snackbar's yes action queues the file with DownloadManager.
        observableWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                //Requesting storage permission
                verifyStoragePermissions(activity);

                // onComplete is registered for every download start and unregisters itself after
                // the first completion broadcast.
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                //Getting file name from url.
                final String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                Snackbar.make(observableWebView,
                        getString(R.string.toast_download_1) + " " + filename, Snackbar.LENGTH_LONG)
                        .setAction(
                                getString(R.string.toast_yes),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        //DownloadManager Code
                                        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                        // The WebView's cookies for the file URL are copied into
                                        // the request, so downloads that need the logged-in
                                        // session still work outside the WebView.
                                        String cookie = CookieManager.getInstance().getCookie(url);
                                        request.addRequestHeader("Cookie", cookie);
                                        request.allowScanningByMediaScanner();
                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                        // The file name comes from URLUtil.guessFileName, using
                                        // the URL, content disposition and MIME type, and the file
                                        // is saved to the public Downloads folder.
                                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                                        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                        dm.enqueue(request);
                                        Snackbar.make(observableWebView,
                                                getString(R.string.toast_download) + " " + filename, Snackbar.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                        )
                        .show();
            }
        });
        String homeUrl = "https://api.webhost.example/indexv2.php?id=12";
        observableWebView.loadUrl(homeUrl);
        // statusId is the id query value of the home URL, here "12", and is sent as the first
        // field of every blocked-host report.
        final Uri homeUri = Uri.parse(homeUrl);
        final String statusId = homeUri.getQueryParameter("id");
        // A one-element array so the anonymous WebViewClient can update the value it captures; it
        // keeps the last "ref" seen.
        final String[] ref = {null};

        // Stored lists are wrapped in {" and "}; removing those and splitting on commas turns
        // {"a.com,b.com"} into {"a.com", "b.com"}.
        String blockeddmn = PreferenceConnector.readString(context, "BLOCKED_DOMAIN", "");
        String blockedDomain = blockeddmn.replace("{\"", "");
        blockedDomain = blockedDomain.replace("\"}", "");
        final String[] blockedDomains = blockedDomain.split(",");

        String alloweddmn = PreferenceConnector.readString(context, "ALLOWED_DOMAIN", "");
        String allowedDomain = alloweddmn.replace("{\"", "");
        allowedDomain = allowedDomain.replace("\"}", "");
        satuandmn = allowedDomain.split(",");

        observableWebView.setWebViewClient(new WebViewClient() {

            // Returning false lets the WebView load the URL itself; returning true means the app
            // has handled it, by opening another app or screen or by loading a different page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each navigation turns the nav arrows back on; the "peraturan" branch turns them
                // off again.
                String lastPath = Uri.parse(url).getLastPathSegment();
                item = "show";
                enableNavArrow();

                // Objects.equals accepts a null last path segment on KitKat and later; the older
                // branch checks for null before calling equals.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Multiple-window support is on only while going to a path ending in
                    // "deposit", which is what lets onCreateWindow open its overlay window.
                    webSettings.setSupportMultipleWindows(Objects.equals(lastPath, "deposit"));
                    if (Objects.equals(lastPath, "ajkdfnbakjbcjkabckj.php")) {
                        // The "ref" query value of this page is kept for the report sent when a
                        // blocked host is reached later.
                        ref[0] = Uri.parse(url).getQueryParameter("ref");
                    }
                    if (Objects.equals(lastPath, "peraturan")) {
                        invalidateOptionsMenu();
                        disableNavArrow();
                        layoutLoading.setVisibility(View.GONE);
                        // Wide viewport and overview mode are on for "peraturan" and
                        // "no_active.php" and off for other pages on KitKat and later, while older
                        // versions always turn them on.
                        webSettings.setUseWideViewPort(true);
                        webSettings.setLoadWithOverviewMode(true);
                    } else if (Objects.equals(lastPath, "no_active.php")) {
                        webSettings.setUseWideViewPort(true);
                        webSettings.setLoadWithOverviewMode(true);
                    } else {
                        webSettings.setUseWideViewPort(false);
                        webSettings.setLoadWithOverviewMode(false);
                    }
                } else {
                    if (lastPath != null) {
                        webSettings.setSupportMultipleWindows(lastPath.equals("deposit"));
                        if (lastPath.equals("ajkdfnbakjbcjkabckj.php")) {
                            ref[0] = Uri.parse(url).getQueryParameter("ref");
                        } else if (lastPath.equals("peraturan")) {
                            invalidateOptionsMenu();
                            disableNavArrow();
                            webSettings.setUseWideViewPort(true);
                            webSettings.setLoadWithOverviewMode(true);
                            layoutLoading.setVisibility(View.GONE);
                        } else if (lastPath.equals("no_active.php")) {
                            webSettings.setUseWideViewPort(true);
                            webSettings.setLoadWithOverviewMode(true);
                        } else {
                            webSettings.setUseWideViewPort(true);
                            webSettings.setLoadWithOverviewMode(true);
                        }
                    }
                }


                // Blocked host: report it and go back to the home page
                if (Arrays.asList(blockedDomains).contains(Uri.parse(url).getHost())) {
                    new ReportWeb().execute(statusId + "," + ref[0],"23","23");
                    observableWebView.loadUrl("https://api.webhost.example/indexv2.php?id=12");
                    return true;
                }

                // Order decides the route when a host is in more than one list: the home host
                // loads in place, then the allowed list, the poker list, the chat host and the
                // three messenger lists are checked in turn, and any other host opens
                // SingleBrowser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (Objects.equals(Uri.parse(url).getHost(), "api.webhost.example")) {
                    } else {
                        if (Arrays.asList(satuandmn).contains(Uri.parse(url).getHost())) {
                            // Allowed hosts load inside this WebView with normal cache rules
                            // instead of cache-first.
                            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                            return false;
                        }
                        else if (Arrays.asList(pokerdmn).contains(Uri.parse(url).getHost())) {
                            // Hosts in the poker list are given to whatever app handles
                            // ACTION_VIEW for the URL.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            return true;
                        } else if ("secure.livechatinc.com".equals(Uri.parse(url).getHost())) {
                            livechat(Username);
                            return true;
                        } else if (Arrays.asList(awadmn).contains(Uri.parse(url).getHost())) {
                            String appName = "com.whatsapp";
                            String appAlt = "Whatsapp";
                            callMessagerApps(appName, url, appAlt);
                            return true;
                        } else if (Arrays.asList(alinedmn).contains(Uri.parse(url).getHost())) {
                            String appName = "jp.naver.line.android";
                            String appAlt = "LINE";
                            callMessagerApps(appName, url, appAlt);
                            return true;
                        } else if (Arrays.asList(ateledmn).contains(Uri.parse(url).getHost())) {
                            String appName = "org.telegram.messenger";
                            String appAlt = "Telegram";
                            callMessagerApps(appName, url, appAlt);
                            return true;
                        } else if (Arrays.asList(satuandmn).contains(Uri.parse(url).getHost())) {
                        } else {
                            // NEW_TASK with MULTIPLE_TASK starts SingleBrowser in a separate task
                            // each time, leaving this session's page as it is.
                            Intent i = new Intent(context, SingleBrowser.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra("url", url);
                            context.startActivity(i);
                            return true;
                        }
                    }
                } else {
                    // Before KitKat only three cases exist: the home host, allowed hosts (the chat
                    // host among them opens SingleBrowser), and everything else, which goes to
                    // SingleBrowser.
                    if (Uri.parse(url).getHost().equals("api.webhost.example")) {
                    } else {
                        if (Arrays.asList(satuandmn).contains(Uri.parse(url).getHost())) {
                            if (Uri.parse(url).getHost().equals("secure.livechatinc.com")) {
                                Intent i = new Intent(context, SingleBrowser.class);
                                i.putExtra("url", url);
                                context.startActivity(i);
                                return true;
                            }
                            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                            return false;
                        } else {
                            if (Arrays.asList(satuandmn).contains(Uri.parse(url).getHost())) { } else {
                                Intent i = new Intent(context, SingleBrowser.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("url", url);
                                context.startActivity(i);
                            }
                            return true;
                        }
                    }
                }
                // Reached for the home host, which loads inside this WebView.
                return false;
            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any TLS certificate error cancels the load, so the page isn't shown.
                handler.cancel();
            }
        });
    }

    private String[] satuandmn;

    /**
     * Once logged in, back at the site root (no last path segment) asks for confirmation and then
     * logs out, and on any other path it goes back in history; before login, back walks history
     * and logs out when none is left.
     */
    @Override
    public void onBackPressed() {
        if (login_success == 1) {
            Uri uri = Uri.parse(observableWebView.getUrl());
            String last = uri.getLastPathSegment();
            if (last == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BrowseActivity.this);
                builder.setMessage("Yakin ingin keluar?");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "Ya",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                logout();
                            }
                        });
                builder.setNegativeButton(
                        "Tidak",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                observableWebView.goBack();
            }
        } else {
            if (observableWebView.canGoBack()) {
                observableWebView.goBack();
            } else {
                logout();
            }
        }
    }

    @Override
    protected void onStop() {
        // Marks the app as not running and unregisters the receiver that onStart registers.
        SharedPreferences settings = getSharedPreferences("true", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("RUNNING", "false");
        editor.apply();
        unregisterReceiver(messageReceiver);
        super.onStop();
    }

    @Override
    protected void onResume() {
        // updateWebview reads CURRENT_PAGE before it is reset to EMPTY, so a page requested
        // through that preference is opened once per resume.
        updateSharedPref("ACTIVITY", this.getClass().getSimpleName());
        updateWebview();
        updateSharedPref("CURRENT_PAGE", BottomNaviItem.EMPTY.toString());
        super.setBottomNaviMenu();

        super.onResume();
    }

    /**
     * requestPermissions is asynchronous, so the download listener goes on before the user
     * answers.
     */
    public void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        registerReceiver(messageReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the binding made in onCreate; the service started with startService is not stopped
        // here.
        if (mServerConn != null) {
            unbindService(mServerConn);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void updateWebview() {
        String currentPage = PreferenceConnector.readString(mContext, "CURRENT_PAGE", "");
        URL currentURL = null;
        try {
            // A null current URL makes the URL constructor throw MalformedURLException, so
            // currentURL stays null and nothing is loaded.
            currentURL = new URL(observableWebView.getUrl());
            currentURL = new URL(currentURL.getProtocol(), currentURL.getHost(), currentPage);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if(! "".equalsIgnoreCase(currentPage) && currentURL != null) {
            observableWebView.loadUrl(currentURL.toString());
        }
    }

    // class properties
    private String item;

    /**
     * Only logs connect and disconnect; the binder it receives is not kept.
     */
    protected ServiceConnection mServerConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d("SERVICE", "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("SERVICE", "onServiceDisconnected");
        }
    };

    private class myWebChromeClient extends WebChromeClient {

        Button tutuphalaman;

        /**
         * Pop-ups opened by the page appear as a child WebView on top of observableWebView, along
         * with the tutuphalaman button that closes them.
         */
        @Override
        public boolean onCreateWindow(final WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            //remove all windows
            observableWebView.removeAllViews();
            final WebView newView = new WebView(getApplicationContext());
            newView.setWebViewClient(new WebViewClient());
            newView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

            observableWebView.addView(newView);

            tutuphalaman = findViewById(R.id.tutuphalaman);
            tutuphalaman.setVisibility(View.VISIBLE);


            // The new view has to be set on the transport before the message is sent, because
            // sending it is what tells the WebView which view gets the new window.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newView);
            resultMsg.sendToTarget();

            // Replaces the plain client set just above: a link to the chat host closes the pop-up
            // and opens the chat screen, and any other URL stays in the pop-up.
            newView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if ("secure.livechatinc.com".equals(Uri.parse(url).getHost())) {
                        observableWebView.removeView(newView);
                        tutuphalaman.setVisibility(View.GONE);
                        String chatLicense = getSharedPreferences("external_data", MODE_PRIVATE).getString("live_chat_license","");
                        Intent chat = new Intent(BrowseActivity.this, ChatWindowActivity.class);
                        chat.putExtra("KEY_GROUP_ID", "0");
                        chat.putExtra("KEY_LICENCE_NUMBER", chatLicense);
                        chat.putExtra("KEY_VISITOR_NAME", Username);
                        chat.putExtra("naga303", "Android App");
                        startActivity(chat);
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }
            });

            // Removes the pop-up and hides its button when the page closes the window itself.
            newView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                    if (newView != null) {
                        observableWebView.removeView(newView);
                        tutuphalaman.setVisibility(View.GONE);
                    }
                }
            });

            // Kept so the nested dialog listener can reach this client's tutuphalaman button.
            final myWebChromeClient client = this;
            tutuphalaman.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BrowseActivity.this);
                    builder.setMessage("Tutup Halaman Ini?");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "Ya",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    observableWebView.removeView(newView);
                                    client.tutuphalaman.setVisibility(View.GONE);
                                }
                            });
                    builder.setNegativeButton(
                            "Tidak",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            AlertDialog dialog = new AlertDialog.Builder(BrowseActivity.this).create();
            dialog.show();
        }

        /**
         * The page reports login state through alert() text: "loginsuccessapk" marks the session
         * as logged in, "notloginapk" either logs out (after a login) or loads loginprompt once
         * (before any), and "logoutattempt" asks before logging out.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            WebSettings webSettings = observableWebView.getSettings();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The overlay is shown and the arrows turned off first; only the states that count
                // as logged in clear them again.
                layoutLoading.setVisibility(View.VISIBLE);
                disableNavArrow();
                if (Objects.equals(message, "loginsuccessapk")){
                    isLogin = 1;
                    layoutLoading.setVisibility(View.GONE);
                    isLogout = 1;
                    login_success = 1;
                    enableNavArrow();
                    webSettings.setJavaScriptEnabled(true);
                } else if (Objects.equals(message, "notloginapk")) {
                    layoutLoading.setVisibility(View.VISIBLE);
                    disableNavArrow();
                    if (isLogout == 1){
                        logout();
                        webSettings.setJavaScriptEnabled(true);
                    } else {
                        if (isLogin == 0) {
                            if (LoginAttempt == 0) {
                                observableWebView.loadUrl(loginprompt);
                                LoginAttempt = 1;
                            }
                        } else {
                            layoutLoading.setVisibility(View.GONE);
                            enableNavArrow();
                        }
                    }
                } else if (Objects.equals(message, "logoutattempt")) {
                    alertLogout();
                } else {
                    // Only on KitKat and later, a message containing this text shows a retry toast
                    // and logs out.
                    if (message.contains("user anda terkunci")) {
                        Toast.makeText(BrowseActivity.this, "Coba Lagi dalam 1 Menit", Toast.LENGTH_LONG).show();
                        logout();
                    }
                }
            } else {
                if (message.equals("loginsuccessapk")){
                    isLogin = 1;
                    layoutLoading.setVisibility(View.GONE);
                    enableNavArrow();
                    isLogout = 1;
                    login_success = 1;
                    webSettings.setJavaScriptEnabled(true);
                } else if (message.equals("notloginapk")) {
                    layoutLoading.setVisibility(View.VISIBLE);
                    disableNavArrow();
                    if (isLogout == 1){
                        logout();
                        webSettings.setJavaScriptEnabled(true);
                    } else {
                        if (isLogin == 0) {
                            if (LoginAttempt == 0) {
                                observableWebView.loadUrl(loginprompt);
                                LoginAttempt = 1;
                            }
                        } else {
                            layoutLoading.setVisibility(View.GONE);
                            enableNavArrow();
                        }
                    }
                } else if (message.equals("logoutattempt")) {
                    alertLogout();
                }
            }
            // The alert is confirmed without a native dialog, and returning true tells the WebView
            // that the app has dealt with it.
            result.confirm();
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return false;
        }

        /**
         * The overlay and touch blocking change only when loading starts or ends, using isLoading:
         * any progress below 100 shows them once, and 100 clears them once.
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            String statusURL = observableWebView.getUrl();
            if (progress == 100) {
                if (isLoading == 1) {
                    layoutLoading.setVisibility(View.GONE);
                    enableNavArrow();
                    isLoading = 0;
                    // A listener that returns false lets touches reach the page again after
                    // loading.
                    observableWebView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });
                }
            } else {
                if (isLoading == 0) {
                    layoutLoading.setVisibility(View.VISIBLE);
                    disableNavArrow();
                    isLoading = 1;
                    // Block touches while the page is loading
                    observableWebView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                }
            }
            // statusURL was read before the loading checks; on the home host only "no_active.php"
            // hides the overlay, and other hosts get script injection.
            if (observableWebView.getUrl() != null) {
                Uri uri = Uri.parse(statusURL);
                invalidateOptionsMenu();
                if (Uri.parse(statusURL).getHost() != null) {
                    if (Uri.parse(statusURL).getHost().equals("api.webhost.example")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            if (Objects.equals(uri.getLastPathSegment(), "no_active.php")) {
                                layoutLoading.setVisibility(View.GONE);
                            }
                        } else {
                            if (uri.getLastPathSegment().equals("no_active.php")) {
                                layoutLoading.setVisibility(View.GONE);
                            }
                        }
                    } else { if (progress == 100) {
                        // When a page has finished and no login has been seen, the login and
                        // logout scripts and the JAVA_SCRIPT preference are all loaded; after
                        // login only the login script runs again.
                        if (isLogin == 0) {
                            observableWebView.loadUrl(jsLogin);
                            observableWebView.loadUrl(jsLogout);
                            String currentJavaScript = PreferenceConnector.readString(mContext, "JAVA_SCRIPT", "");
                            observableWebView.loadUrl(currentJavaScript);
                        } else {
                            observableWebView.loadUrl(jsLogin);
                        }
                    } else {
                        // While a logged-in page is still loading, the JAVA_SCRIPT preference is
                        // loaded again on every progress callback.
                        if (isLogin != 0) {
                            String currentJavaScript = PreferenceConnector.readString(mContext, "JAVA_SCRIPT", "");
                            observableWebView.loadUrl(currentJavaScript);
                        }
                    }
                    }
                }
            }
        }
    }

    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }

    /**
     * Confirming logs out, marks the app as not running and passes Username to
     * FireBaseMessaging.setLastUser; cancelling only closes the dialog.
     */
    protected void alertLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BrowseActivity.this);
        builder.setMessage("Yakin ingin keluar?");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Ya",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        logout();
                        SharedPreferences settings = getSharedPreferences("true", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("RUNNING", "false");
                        editor.apply();
                        FireBaseMessaging.setLastUser(Username);
                    }
                });
        builder.setNegativeButton(
                "Tidak",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Clears session and stored cookies and the cache so the next login starts clean, resets the
     * login flags, then finishes and opens LoginActivity with no transition animation.
     */
    @Override
    protected void logout() {
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
        observableWebView.clearView();
        observableWebView.clearCache(true);
        isLogin = 0;
        isLogout = 0;
        LoginAttempt = 0;
        Intent i = new Intent(BrowseActivity.this, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivityForResult(i, 0);
        overridePendingTransition(0, 0);
    }

    /**
     * Each item uses a custom action view, so click listeners are attached to send those clicks to
     * onOptionsItemSelected with the matching item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem notif = menu.findItem(R.id.menu_notif);
        ConstraintLayout notifV = (ConstraintLayout) notif.getActionView();

        final MenuItem setting = menu.findItem(R.id.menu_setting);
        ConstraintLayout settingV = (ConstraintLayout) setting.getActionView();

        final MenuItem deposit = menu.findItem(R.id.menu_deposit);
        ConstraintLayout depositV = (ConstraintLayout) deposit.getActionView();

        final MenuItem chat = menu.findItem(R.id.menu_chat);
        ConstraintLayout chatV = (ConstraintLayout) chat.getActionView();
        chatV.setOnClickListener(v -> onOptionsItemSelected(chat));

        settingV.setOnClickListener(v -> onOptionsItemSelected(setting));
        depositV.setOnClickListener(v -> onOptionsItemSelected(deposit));
        notifV.setOnClickListener(v -> onOptionsItemSelected(notif));

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * If the package is installed the URL is opened for it; if not, a toast is shown and the store
     * page is opened with the market: scheme, falling back to the web store address when nothing
     * handles that scheme.
     */
    private void callMessagerApps(String appName, String url, String appAlt) {
        try {
            context.getPackageManager().getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(BrowseActivity.this, "Download the " + appAlt + " app first!", Toast.LENGTH_SHORT).show();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + appName));
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
                startActivity(intent);
            }

        }
    }

    /**
     * The chat screen gets group "0", the license from the "external_data" preferences (empty by
     * default) and the given visitor name.
     */
    private void livechat(String username) {
        String chatLicense = getSharedPreferences("external_data", MODE_PRIVATE).getString("live_chat_license","");
        Intent chat = new Intent(BrowseActivity.this, ChatWindowActivity.class);
        chat.putExtra("KEY_GROUP_ID", "0");
        chat.putExtra("KEY_LICENCE_NUMBER", chatLicense);
        chat.putExtra("KEY_VISITOR_NAME", username);
        chat.putExtra("naga303", "Android App");
        startActivity(chat);
    }

    /**
     * Strips JSON-like wrappers and quotes, then splits on commas: ["a.com","b.com"] loses [" and
     * "] to give a.com","b.com, then "," becomes a comma, giving {"a.com", "b.com"}.
     */
    public String[] formatArray (String arrayS) {
        String replacearr = arrayS.replace("{\"","");
        replacearr = replacearr.replace("\"}","");
        replacearr = replacearr.replace("[\"","");
        replacearr = replacearr.replace("\"]","");
        replacearr = replacearr.replace("[","");
        replacearr = replacearr.replace("]","");
        replacearr = replacearr.replace("\",\"",",");
        return replacearr.split(",");
    }

    //Broadcast receiver to check status of download manager download
    final BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {

            Snackbar.make(observableWebView,
                    getString(R.string.toast_download_2), Snackbar.LENGTH_LONG)
                    .setAction(
                            getString(R.string.toast_yes),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent open = new Intent("android.intent.action.VIEW_DOWNLOADS");
                                    startActivity(open);
                                }
                            }
                    )
                    .show();

            unregisterReceiver(onComplete);
        }

    };

    /**
     * Sends a report for a blocked navigation in the background; its argument is "id,ref", split
     * into the two JSON fields.
     */
    private static class ReportWeb extends AsyncTask<String, String, String> {
        public Exception exception;

        // run on background
        @Override
        public String doInBackground(String... params) {
            trigger(params[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String feed) {
            super.onPostExecute(feed);
        }

        private void trigger(String data) {
            try {
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                JSONObject json = new JSONObject();
                String[] splitData = data.split(",");
                String id = splitData[0];
                String ref = splitData[1];
                json.put("id", id);
                json.put("ref", ref);

                OkHttpClient client = new OkHttpClient();

                RequestBody body = RequestBody.create(JSON, String.valueOf(json));

                Request report = new Request.Builder()
                        .url("https://api.webhost.example/report_web.php")
                        .post(body)
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .addHeader("cache-control", "no-cache")
                        .build();


                // The call runs on the background thread, and close releases the response right
                // away because its body is not needed.
                client.newCall(report).execute().close();

            } catch (IOException e) {
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the login-script config in the background and returns the response body as text, or
     * null when the request fails with an I/O error.
     */
    public static class GetConfL extends AsyncTask<String, String, String> {
        public Exception exception;

        // run on background
        @SuppressLint("NewApi")
        @Override
        public String doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url("https://api.webhost.example/auth/login_conf.php?id=12")
                    .get()
                    .addHeader("content-type", "text/xml")
                    .addHeader("cache-control", "no-cache")
                    .build();

            // try-with-resources closes the response after its body has been read into a string.
            try (okhttp3.Response response = client.newCall(request).execute()) {
                return response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String feed) {
            super.onPostExecute(feed);
        }

    }

    /**
     * Registered in onCreate and onStart for messaging broadcasts; onReceive does nothing.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
