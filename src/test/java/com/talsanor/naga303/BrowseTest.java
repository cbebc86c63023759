/*
 * Drives BrowseActivity and SingleBrowser under Robolectric against a Backend that is started once
 * for the class and stopped after it. Before each test, the login flow runs through
 * StartApp.launch and BackendLoginTest.signIn, and BrowseActivity is built from the intent that
 * sign-in yields. Tests then call the WebView's shadow clients directly, feeding in JS alerts,
 * link URLs, progress, downloads and new windows. They check the loaded URLs, started activities,
 * dialogs, toasts, cookies and preferences that result. Dialog and snackbar work is posted to the
 * main looper, so the helpers idle it after each click.
 */
package com.talsanor.naga303;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.livechatinc.inappchat.ChatWindowActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BrowseActivity, opened by a login against the stand-in backend, and SingleBrowser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowseTest.RecordingWebView.class)
public class BrowseTest {
    /**
     * Used as the page URL of alerts and as the cookie URL; links on its host stay in the WebView,
     * as linksAreRoutedByHost expects.
     */
    private static final String HOME = "https://api.webhost.example/indexv2.php?id=12";
    /**
     * Kept so pageChosenElsewhereLoadsOnCurrentHost can drive pause, stop, new intent and restart
     * on the same instance.
     */
    private ActivityController<BrowseActivity> controller;
    private BrowseActivity browse;
    private WebView web;
    /**
     * The loginprompt extra from sign-in; the first notloginapk alert is expected to load exactly
     * this URL.
     */
    private String prompt;

    /** WebView's shadow, also keeping every URL loaded, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per shadow, and so per WebView; only a test clears it, so it holds every load
         * since the view was made.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before the super call, which keeps ShadowWebView's own getLastLoadedUrl
            // tracking intact.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once per class; withoutConfigShowsConnectionError stops it and restarts it in
        // its finally block, so later tests still find it running.
        Backend.start();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        Backend.stop();
    }

    @Before
    public void logIn() {
        // setup() below runs create through resume, so BrowseActivity has already set its clients
        // and started its first load before any test body runs.
        Intent intent = BackendLoginTest.signIn(StartApp.launch(), "budi", "rahasia1");
        prompt = intent.getStringExtra("loginprompt");
        controller = Robolectric.buildActivity(BrowseActivity.class, intent).setup();
        browse = controller.get();
        web = browse.findViewById(R.id.webView);
    }

    private static void alert(WebView view, String url, String message) {
        // The JsResult listener does nothing, because the tests check only what the activity's
        // chrome client does with the message.
        shadowOf(view).getWebChromeClient().onJsAlert(view, url, message, new JsResult(result -> { }));
    }

    private boolean route(String url) {
        // True means the activity's client handled the URL itself; false means it left the WebView
        // to load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private Intent next() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next start
        // or null, and assertNull means nothing started since the previous call.
        return shadowOf(browse).getNextStartedActivity();
    }

    private static void assertStarted(Class<?> activity, Intent intent) {
        // An implicit intent or null has no component, so the test fails with an exception here
        // rather than a mismatch.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }

    /** Confirms the latest dialog, after checking its question. */
    private static void answerYes(String question) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message TextView is looked up by android.R.id.message, so this works only for
        // dialogs built with a plain message.
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive button posted, such as the intent start, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays a page visit: the WebView loads it and keeps it in its history. */
    private static void visit(WebView view, String url) {
        view.loadUrl(url);
        // loadUrl alone adds no shadow history, so the entry is pushed to give onBackPressed
        // something to go back over.
        shadowOf(view).pushEntryToHistory(url);
    }

    private void clickSnackbarAction() {
        // The snackbar is shown through the main looper; idling first makes its action view exist
        // in the decor view.
        shadowOf(Looper.getMainLooper()).idle();
        browse.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
    }

    @Test
    public void pageProtocolLogsInAndOut() {
        View loading = browse.findViewById(R.id.layout_loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Before login, notloginapk sends the WebView to the loginprompt URL.
        alert(web, HOME, "notloginapk");
        assertEquals(prompt, shadowOf(web).getLastLoadedUrl());
        web.loadUrl("https://www.naga303.example/lobby");
        // A second notloginapk while already away from the prompt loads nothing new, so the lobby
        // URL stays last.
        alert(web, HOME, "notloginapk");
        assertEquals("https://www.naga303.example/lobby", shadowOf(web).getLastLoadedUrl());
        // loginsuccessapk hides the loading overlay and starts no activity.
        alert(web, HOME, "loginsuccessapk");
        assertEquals(View.GONE, loading.getVisibility());
        assertNull(next());
        // After a successful login, notloginapk ends the session: LoginActivity starts and
        // BrowseActivity finishes.
        alert(web, HOME, "notloginapk");
        assertStarted(LoginActivity.class, next());
        assertTrue(browse.isFinishing());
    }

    @Test
    public void finishedPageOffWebhostGetsLoginLogoutThenInitScript() throws Exception {
        web.loadUrl("https://www.naga303.example/lobby");
        List<String> loaded = ((RecordingWebView) Shadow.extract(web)).loaded;
        // Cleared so that only the loads caused by the progress callback below are compared.
        loaded.clear();
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        // At progress 100 on a host other than the webhost, exactly three loads are expected, in
        // this order, each taken from the backend config.
        assertEquals(Arrays.asList(Backend.get("login_js"), Backend.get("logout_js"), Backend.get("init_js")), loaded);
    }

    @Test
    public void logoutAttemptAsksThenClearsSession() {
        // Cookie set first so that its removal after the confirmation can be seen.
        CookieManager.getInstance().setCookie(HOME, "sid=42");
        alert(web, HOME, "logoutattempt");
        answerYes("Yakin ingin keluar?");
        assertStarted(LoginActivity.class, next());
        assertNull(CookieManager.getInstance().getCookie(HOME));
        // The logout also writes RUNNING = "false" into the preferences file named "true".
        assertEquals("false", browse.getSharedPreferences("true", 0).getString("RUNNING", ""));
    }

    @Test
    public void lockedUserIsLoggedOutWithToast() {
        // This exact alert text, rather than a keyword, triggers the retry toast and the logout.
        alert(web, HOME, "Maaf, user anda terkunci");
        assertEquals("Coba Lagi dalam 1 Menit", ShadowToast.getTextOfLatestToast());
        assertStarted(LoginActivity.class, next());
    }

    @Test
    public void linksAreRoutedByHost() {
        // The app's own host and the webhost host return false and stay in the WebView; every
        // other case below returns true and leaves it.
        assertFalse(route("https://www.naga303.example/lobby"));
        assertFalse(route("https://api.webhost.example/deposit"));
        assertTrue(route("https://poker.example/table"));
        Intent poker = next();
        // An unlisted external host is handed to the system as ACTION_VIEW with the original URL.
        assertEquals(Intent.ACTION_VIEW, poker.getAction());
        assertEquals("https://poker.example/table", poker.getDataString());

        assertTrue(route("https://secure.livechatinc.com/chat"));
        Intent chat = next();
        assertStarted(ChatWindowActivity.class, chat);
        // The chat intent carries the licence from the config and the visitor name, which is the
        // username used to sign in.
        assertEquals("8812345", chat.getStringExtra("KEY_LICENCE_NUMBER"));
        assertEquals("budi", chat.getStringExtra("KEY_VISITOR_NAME"));

        assertTrue(route("https://wa.me/62811"));
        // With the messaging app's package absent, a toast is shown and the store's market URI for
        // that package is opened instead.
        assertEquals("Download the Whatsapp app first!", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.whatsapp", next().getDataString());
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        // Once the package is installed, the same kind of link opens the app directly with its
        // URL.
        shadowOf(browse.getPackageManager()).installPackage(line);
        assertTrue(route("https://line.me/R/ti/p/abc"));
        assertEquals("https://line.me/R/ti/p/abc", next().getDataString());

        assertTrue(route("https://news.example/today"));
        Intent other = next();
        // A host not matched above opens inside SingleBrowser, passed through the url extra.
        assertStarted(SingleBrowser.class, other);
        assertEquals("https://news.example/today", other.getStringExtra("url"));
    }

    @Test
    public void downloadIsEnqueuedWithCookieAndCompletionOpensDownloads() {
        String url = "https://www.naga303.example/files/bukti.pdf";
        // The listener is expected to copy this cookie into the download request's headers.
        CookieManager.getInstance().setCookie(url, "sid=42");
        shadowOf(web).getDownloadListener().onDownloadStart(url, "ua", "attachment; filename=\"bukti.pdf\"",
                "application/pdf", 10);
        // The download is enqueued only after the snackbar action is clicked, not in
        // onDownloadStart itself.
        clickSnackbarAction();
        DownloadManager manager = (DownloadManager) browse.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(List.of(Pair.create("Cookie", "sid=42")), shadowOf(request).getRequestHeaders());
        // The file name bukti.pdf is taken from the Content-Disposition header, and the file is
        // placed under the Download directory.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/bukti.pdf"));

        browse.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The completion broadcast shows a second snackbar, whose action opens the system
        // downloads view.
        clickSnackbarAction();
        assertEquals("android.intent.action.VIEW_DOWNLOADS", next().getAction());
    }

    /** Lets the page open a window, as the WebView would. */
    private WebView openWindow() {
        // WebView expects the message's obj to be a WebViewTransport; its target handler sits on
        // the main looper so sending it runs in the test's thread.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = web.new WebViewTransport();
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message);
        // The activity is expected to add the new window as the first child of the main WebView.
        return (WebView) web.getChildAt(0);
    }

    @Test
    public void popUpWindowClosesOnConfirmAndChatLinkOpensChat() {
        openWindow();
        View close = browse.findViewById(R.id.tutuphalaman);
        // The close button is shown only while a pop-up window exists.
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        answerYes("Tutup Halaman Ini?");
        // Confirming removes the pop-up and hides the button again.
        assertEquals(0, web.getChildCount());
        assertEquals(View.GONE, close.getVisibility());

        WebView popUp = openWindow();
        // A link without a host stays in the window.
        assertTrue(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "tel:0811"));
        assertEquals("tel:0811", shadowOf(popUp).getLastLoadedUrl());
        shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "https://secure.livechatinc.com/c");
        // A chat link inside the pop-up starts the chat and also closes the pop-up.
        assertStarted(ChatWindowActivity.class, next());
        assertEquals(0, web.getChildCount());
    }

    @Test
    public void backGoesBackOrLogsOut() {
        // Two history entries, so the first back press has a page to return to.
        shadowOf(web).pushEntryToHistory(HOME);
        visit(web, "https://www.naga303.example/lobby");
        browse.onBackPressed();
        // With history, back calls goBack once and nothing starts.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(next());
        browse.onBackPressed();
        // With no history left and no loginsuccessapk seen, back goes straight to LoginActivity
        // with no dialog.
        assertStarted(LoginActivity.class, next());
    }

    @Test
    public void backAfterLoginAsksOnTheHomePage() {
        alert(web, HOME, "loginsuccessapk");
        shadowOf(web).pushEntryToHistory(HOME);
        visit(web, "https://www.naga303.example/lobby");
        browse.onBackPressed();
        // After login, back off the home page still just goes back.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(next());
        visit(web, "https://www.naga303.example/");
        browse.onBackPressed();
        // On the site root after login, back asks for confirmation before logging out.
        answerYes("Yakin ingin keluar?");
        assertStarted(LoginActivity.class, next());
    }

    @Test
    public void pageChosenElsewhereLoadsOnCurrentHost() {
        web.loadUrl("https://www.naga303.example/lobby");
        // Paused without a stop, as under a dialog, then left.
        controller.pause().resume();
        controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.menu_deposit).performClick();
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertStarted(BrowseActivity.class, back);
        // Exactly these two flags, so the existing BrowseActivity is reused through onNewIntent
        // rather than a new one being stacked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        controller.newIntent(back).restart().start().resume();
        // The chosen page path is loaded on the host the WebView was showing, not on the webhost.
        assertEquals("https://www.naga303.example/deposit", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withoutConfigShowsConnectionError() throws Exception {
        // With the backend down, BrowseActivity gets no config, which this test relies on.
        Backend.stop();
        try {
            // Built by hand with the extras BrowseActivity reads, because signing in needs the
            // backend.
            Intent intent = new Intent().putExtra("Username", "budi").putExtra("loginprompt", prompt);
            BrowseActivity offline = Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
            Intent error = shadowOf(offline).getNextStartedActivity();
            assertStarted(ErrorActivity.class, error);
            assertEquals(offline.getString(R.string.connection), error.getStringExtra("ERROR"));
        } finally {
            // Restarted so later tests in the class, and the AfterClass stop, find it running.
            Backend.start();
        }
    }

    private SingleBrowser single(String url) {
        // Built through resume, so the page from the url extra has already been requested.
        return Robolectric.buildActivity(SingleBrowser.class,
                new Intent().putExtra("url", url)).setup().get();
    }

    @Test
    public void singleBrowserLoadsPageAndHandlesAlerts() {
        SingleBrowser page = single("https://api.webhost.example/register");
        WebView view = page.findViewById(R.id.webView);
        assertEquals("https://api.webhost.example/register", shadowOf(view).getLastLoadedUrl());
        assertEquals("Naga303App/1.0 (Linux; Android)", view.getSettings().getUserAgentString());
        alert(view, "https://api.webhost.example/register", "isi semua kolom");
        // An ordinary alert only hides the loading overlay and starts nothing.
        assertEquals(View.GONE, page.findViewById(R.id.layout_loading).getVisibility());
        assertNull(shadowOf(page).getNextStartedActivity());
        alert(view, "https://api.webhost.example/member/home", "loginsuccessapk");
        // In SingleBrowser, loginsuccessapk means registration is finished: a toast is shown,
        // LoginActivity starts and the page finishes.
        assertEquals("Sukses Register, Silahkan Login Kembali", ShadowToast.getTextOfLatestToast());
        assertStarted(LoginActivity.class, shadowOf(page).getNextStartedActivity());
        assertTrue(page.isFinishing());
    }

    @Test
    public void singleBrowserShowsVideoFullScreenAndGoesBack() {
        SingleBrowser page = single("https://api.webhost.example/video");
        WebView view = page.findViewById(R.id.webView);
        View video = new View(page);
        boolean[] hidden = {false};
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // The full-screen view is attached straight to the window's decor view.
        assertEquals(page.getWindow().getDecorView(), video.getParent());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        // Hiding detaches the view and calls the callback the chrome client was given.
        assertTrue(hidden[0]);

        shadowOf(view).pushEntryToHistory("https://api.webhost.example/video");
        visit(view, "https://api.webhost.example/video/2");
        page.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        // With history, back goes back and keeps the page open; without it, back finishes
        // SingleBrowser.
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
