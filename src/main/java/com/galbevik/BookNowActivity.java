/*
 * Shows a fixed external booking page in a WebView built in code and added to rContainer, reusing
 * the privacy policy screen's layout with a different toolbar title. load() runs once from
 * onCreate. A progress bar follows the page load and is hidden when loading reaches 100.
 */
package com.galbevik;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class BookNowActivity extends AppCompatActivity {

    /**
     * The only page load() opens; links followed inside it stay in the same WebView.
     */
    String url="http://www.tickets.example/";
    ProgressBar pbLoading;
    RelativeLayout rContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any layout used here must provide topHeader, tvTitle, pbLoading and rContainer.
        setContentView(R.layout.activity_privacy_policy);

        Toolbar topHeader = findViewById(R.id.topHeader);
        setSupportActionBar(topHeader);

        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = topHeader.findViewById(R.id.tvTitle);
        tvTitle.setText("Book Tickets Now");

        pbLoading = findViewById(R.id.pbLoading);
        rContainer = findViewById(R.id.rContainer);

        load();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    public  void load(){
        // A new WebView is made on every call. clearCache(true) also clears the app's WebView disk
        // cache, which other WebViews in the app share.
        WebView webView = new WebView(this);
        webView.removeAllViews();
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        webView.setBackgroundResource(R.color.white);
        webView.loadUrl("about:blank");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        webView.setWebViewClient(new WebViewClient(){
            // Loading the link in the same view and returning true keeps navigation inside the app
            // instead of handing it to an outside browser.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100. The bar shows again whenever a new navigation
                // reports less than 100.
                pbLoading.setProgress(newProgress);
                if(newProgress==100){
                    pbLoading.setVisibility(View.GONE);
                }
                else {
                    pbLoading.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.loadUrl(url);
        // The view is attached after loading starts. Each load() call adds another WebView to
        // rContainer, so calling it twice would stack two views.
        rContainer.addView(webView);
    }
}
