/*
 * Displays one page in an embedded WebView, with the layout's spinner visible while the URL from
 * the intent loads and hidden once the WebViewClient reports that the page finished.
 */
package com.calmemex.toymail.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmemex.toymail.R;

/**
 * Shows the web page given in the extra "url_to_open", with a spinner until it has loaded.
 */
public class WebActivity extends Activity {

    public static final String EXTRA_URL = "url_to_open";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        final View progressBar = findViewById(R.id.progressBarWeb);
        WebView webView = (WebView) findViewById(R.id.webView);
        // With a WebViewClient set, link taps load inside this WebView instead of going to a
        // browser; the spinner, once hidden, stays hidden for later loads.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
