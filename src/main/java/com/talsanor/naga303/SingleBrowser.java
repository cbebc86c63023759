/*
 * Shows one web page in a WebView, taking the address from the "url" extra. JavaScript and DOM
 * storage are on, and the user agent comes from the "external_data" preferences. After loading
 * starts, onCreate waits for a configuration string and opens an error screen if none arrives. The
 * inner chrome client blocks touches while a page loads and treats a particular JavaScript alert
 * as a signal to log out. It also shows full-screen custom views on the window's decor view and
 * removes them again. Back presses walk the WebView history, except on one host, which closes the
 * activity at once.
 */
package com.talsanor.naga303;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class SingleBrowser extends AppCompatActivity {

    private static final String TAG = SingleBrowser.class.getSimpleName();
    private WebView mWebView;
    private RelativeLayout progressbarLoading;
    private String configL;
    /**
     * Loading flag, 0 or 1, so that the touch listener is swapped only when loading starts or
     * ends, not on every progress update.
     */
    private int isLoading = 0;
    /**
     * Set of system UI visibility flags applied whenever a custom view is shown full screen.
     */
    private static final int FULL_SCREEN_SETTING = 3846;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_browser);

        Intent in = getIntent();
        String url = in.getStringExtra("url");
        Log.d(TAG,"single browser "+url);
        mWebView = findViewById(R.id.webView);
        progressbarLoading = findViewById(R.id.layout_loading);

        //clear cached content
        mWebView.clearCache(true);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        SharedPreferences sharedPreferences = getSharedPreferences("external_data",
                Context.MODE_PRIVATE);
        webSettings.setUserAgentString(sharedPreferences.getString("user_agent",""));

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webSettings.setBuiltInZoomControls(true);

        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        mWebView.setWebChromeClient(new WebChromeClientCustom());
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(url);

        // Each attempt calls get() on the task, which blocks this thread until the task finishes
        // or fails. A null result means another attempt is needed.
        configL = null;
        try {
            configL = new BrowseActivity.GetConfL().execute().get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        // One attempt is made above and up to five more here. When the counter reaches 6 the loop
        // starts ErrorActivity with the connection message and stops. This activity is not
        // finished.
        int tryConnectCount = 0;
        while(configL==null){
            tryConnectCount++;
            if(tryConnectCount>5){
                Intent errorPage = new Intent(SingleBrowser.this, ErrorActivity.class);
                errorPage.putExtra("ERROR",getString(R.string.connection));
                startActivity(errorPage);
                break;
            }
            try {
                configL = new BrowseActivity.GetConfL().execute().get();
            } catch (InterruptedException | ExecutionException e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Holds the state of one custom view (for example a full-screen video) between
     * onShowCustomView and onHideCustomView, so the UI visibility and orientation saved on show
     * can be restored on hide.
     */
    private class WebChromeClientCustom extends WebChromeClient {
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        /**
         * Example: at progress 40 with isLoading 0, the flag becomes 1 and a listener that
         * consumes every touch is installed. At progress 100 the flag returns to 0 and a listener
         * that returns false lets the WebView handle touches again.
         */
        public void onProgressChanged (WebView view, int newProgress){
            String url = mWebView.getUrl();
            // block touches while a page is loading
            if (newProgress == 100){
                if (isLoading == 1){
                    isLoading = 0;
                    mWebView.setOnTouchListener((v, event) -> false);
                }
            } else {
                if (isLoading == 0){
                    isLoading = 1;
                    mWebView.setOnTouchListener((v, event) -> true);
                }
            }

            // Once the WebView has a URL, the options menu is invalidated on every progress update
            // so it is rebuilt.
            if(mWebView.getUrl()!=null) {
                Uri uri = Uri.parse(url);
                uri.getLastPathSegment();
                uri.getFragment();
                uri.getPathSegments();
                invalidateOptionsMenu();
            }
        }

        /**
         * Alerts are handled here rather than shown as dialogs. Confirming the result and
         * returning true lets the page continue.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
            String lastPathSegment = Uri.parse(url).getLastPathSegment();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Objects.equals tolerates a URL with no last path segment. The "loginsuccessapk"
                // message from a page whose last segment is "home" triggers the toast, the loading
                // overlay and a logout. Any other alert hides the overlay.
                if (Objects.equals(lastPathSegment, "home")) {
                    if (message.equals("loginsuccessapk")){
                        Toast.makeText(SingleBrowser.this,"Sukses Register, Silahkan Login Kembali",Toast.LENGTH_LONG).show();

                        progressbarLoading.setVisibility(View.VISIBLE);
                        logout();
                    }else{
                        progressbarLoading.setVisibility(View.GONE);
                    }
                }else{
                    progressbarLoading.setVisibility(View.GONE);
                }
            }
            result.confirm();
            return true;
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
            // Runs after the saved orientation has been restored, so the requested orientation
            // always ends up as SCREEN_ORIENTATION_USER.
            SingleBrowser.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        public void updateControls() {
            // Re-applies match-parent size, zero margins and the full-screen flags. Runs
            // whenever system UI visibility changes, so the custom view stays full screen.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.mCustomView.getLayoutParams();
            params.bottomMargin = 0;
            params.topMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            this.mCustomView.setLayoutParams(params);
            SingleBrowser.this.getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_SETTING);
        }

        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while a view is already up hides the current view and returns
            // without showing the new one.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            this.mOriginalSystemUiVisibility = SingleBrowser.this.getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = SingleBrowser.this.getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout) SingleBrowser.this.getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            SingleBrowser.this.getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_SETTING);
            SingleBrowser.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            // Applies the full-screen settings again each time the system UI visibility changes
            // while the view is shown.
            this.mCustomView.setOnSystemUiVisibilityChangeListener(visibility -> updateControls());
        }
    }

    @Override
    public void onBackPressed() {
        // Pages on one particular host close the activity directly, skipping WebView history.
        if(mWebView.getUrl() != null && mWebView.getUrl().contains("id2.portal.example")){
            finish();
            return;
        }
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Removes all cookies and clears the web view and its cache. It then replaces this activity
     * with the login screen, with no animation in either direction.
     */
    protected void logout() {

        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();

        mWebView.clearView();
        mWebView.clearCache(true);
        Intent homepage = new Intent(SingleBrowser.this, LoginActivity.class);
        homepage.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        SingleBrowser.this.finish();
        SingleBrowser.this.startActivityForResult(homepage, 0);
        // Passing 0 for both animations suppresses the transition between this activity and the
        // login screen.
        overridePendingTransition(0,0);
    }
}
