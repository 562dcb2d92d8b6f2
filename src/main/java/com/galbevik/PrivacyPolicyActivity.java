package com.galbevik;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the privacy policy shipped with the app (an HTML string) in a WebView built in code, in
 * the activity_privacy_policy layout that BookNowActivity shares.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    ProgressBar pbLoading;
    RelativeLayout rContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        Toolbar topHeader = (Toolbar) findViewById(R.id.topHeader);
        setSupportActionBar(topHeader);

        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = (TextView) topHeader.findViewById(R.id.tvTitle);
        tvTitle.setText("Privacy Policy");

        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        rContainer = (RelativeLayout) findViewById(R.id.rContainer);

        WebView webView = new WebView(this);
        webView.setBackgroundResource(R.color.white);
        webView.loadDataWithBaseURL(null, getString(R.string.page_privacy_policy), "text/html", "utf-8", null);
        // The page is in the app: there is nothing to wait for.
        pbLoading.setVisibility(View.GONE);
        rContainer.addView(webView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
