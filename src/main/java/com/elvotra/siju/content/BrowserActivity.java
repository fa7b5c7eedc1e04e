/*
 * Shows one web page in its own screen. createIntent packs the link and the title into extras, and
 * onCreate reads them back, builds a WebView in code, loads the link in it and puts the title on
 * the action bar.
 */
package com.elvotra.siju.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.elvotra.siju.AppSettings;

/**
 * The in-app web view that the web directory opens for accounts that are not Nauta: the page of
 * the given link, under the given title.
 */
public class BrowserActivity extends AppCompatActivity {

    /**
     * The extra keys are shared by createIntent and onCreate; the two must use the same strings.
     */
    private static final String EXTRA_URL = "URL";
    private static final String EXTRA_TITLE = "TITLE";

    public static Intent createIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, or the window is created with the manifest
        // theme.
        setTheme(AppSettings.getInstance(this).getThemeStyle());
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links followed inside the page stay in this view.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // A theme without an action bar returns null here, and the title is then not shown.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
