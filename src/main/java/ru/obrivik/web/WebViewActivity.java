/*
 * Shows a web page in a WebView under a toolbar, using the title, URL and internal-mode flag
 * passed in the starting Intent. onCreate sets up the toolbar and status bar tint, writes account
 * and theme values from the default SharedPreferences as cookies for the ApiClient site URL, and
 * then loads the URL. PageClient shows the progress bar while a page loads, closes the screen on a
 * load error, and sends links outside the site to another app unless internal mode is on. If such
 * a link was opened from the payment page, onResume closes this activity when the user comes back.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import api.ApiClient;
import app.util.StatusBarHelper;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends AppCompatActivity {

    /**
     * onResume calls equals on toolbarTitle once externalOpened is true, so the "toolbar_title"
     * extra must be present whenever a link can leave the site.
     */
    private String toolbarTitle, toolbarUrl;
    private String cachedTitle = "";
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * externalOpened is set only in PageClient.shouldOverrideUrlLoading, when a URL is handed to
     * another app, and onResume reads it.
     */
    private boolean internalMode, externalOpened = false;
    private SharedPreferences prefs;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        toolbarTitle = getIntent().getStringExtra("toolbar_title");
        toolbarUrl = getIntent().getStringExtra("toolbar_url");
        // When "toolbar_type" is true, every link stays in this WebView. When it is absent it
        // defaults to false, and links outside the site leave the app.
        internalMode = getIntent().getBooleanExtra("toolbar_type", false);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        Toolbar toolbar = findViewById(R.id.toolbar);

        //set the toolbar
        setSupportActionBar(toolbar);
        // The action bar was just set from the toolbar above, so getSupportActionBar is non-null
        // here.
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(toolbarTitle);

        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));


        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // This replaces the default client, so page loads, errors and link routing all go through
        // PageClient.
        webView.setWebViewClient(new PageClient());

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        List<String> cookies = new ArrayList<String>();
        cookies.add("user_email=" + prefs.getString("user_email", ""));
        cookies.add("user_password=" + prefs.getString("user_password", ""));
        cookies.add("user_id=" + prefs.getInt("user_id", 0));
        cookies.add("v=" + AppUtils.getAppVersion(this));
        // The "app_night_theme" value 1 forces night mode, and the default 2 follows the system
        // night flag; any other value gives mode_night=0. For example, system night with 2 gives
        // 1, system day with 1 gives 1, and system night with 0 gives 0.
        cookies.add((((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) && (prefs.getInt("app_night_theme", 2) == 2)) ||
                (prefs.getInt("app_night_theme", 2) == 1) ? "mode_night=1" : "mode_night=0");

        //set the cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (String cookie : cookies) {
            // Each entry is a single name=value pair attached to the site URL, so requests to that
            // site carry the account values, app version and theme.
            cookieManager.setCookie(ApiClient.siteUrl(), cookie);
            cookieManager.setCookie(ApiClient.siteUrl(), cookie);
            cookieManager.setCookie(ApiClient.siteUrl(), cookie);
        }

        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // The page is loaded only after every cookie above has been handed to the CookieManager.
        webView.loadUrl(toolbarUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up closes the screen, and the superclass result is still returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // This restores the WebView history saved in onSaveInstanceState, on top of the toolbarUrl
        // that onCreate has already started loading.
        webView.restoreState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // close the payment page once the user returns from the external browser
        if (externalOpened && toolbarTitle.equals("Процесс оплаты"))
            this.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        webView.saveState(bundle);
    }

    private class PageClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(100);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Every load, including links routed back into this WebView, shows the bar again and
            // resets it to 0.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any error this callback reports shows a long toast and then finishes the activity.
            Toast.makeText(getApplicationContext(), "Загрузит не удалось, возможно, отсутствует сеть", Toast.LENGTH_LONG).show();
            finish();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        // outside links open in an external app unless internal mode is requested
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL that starts with the site URL, or any URL when internalMode is true, loads
            // here. Any other URL opens with ACTION_VIEW in another app. Returning true stops the
            // WebView's own load, which is why the else branch calls loadUrl itself.
            if (!(url.startsWith(ApiClient.siteUrl())) && !internalMode) {
                externalOpened = true;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
            } else {
                view.loadUrl(url);
            }

            return true;
        }
    }
}
