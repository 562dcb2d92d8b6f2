package com.galbevik;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * A page shipped with the app: its title in the toolbar and its text, a string resource, below.
 * AboutActivity, TermsConditionActivity, FAQActivity and GlossaryActivity are its pages.
 */
public class PageActivity extends AppCompatActivity {

    private final String title;
    private final int page;

    PageActivity(String title, int page) {
        this.title = title;
        this.page = page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);

        Toolbar topHeader = (Toolbar) findViewById(R.id.topHeader);
        setSupportActionBar(topHeader);

        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = (TextView) topHeader.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        TextView tvPage = (TextView) findViewById(R.id.tvPage);
        tvPage.setText(page);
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
