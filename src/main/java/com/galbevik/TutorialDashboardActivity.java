/*
 * Builds one plain text row for each entry of the two parallel arrays and adds the rows to a
 * container in onCreate. Tapping a row starts TutorialActivity with that row's from value. To add
 * a tutorial, put a title and a from at the same index, and use a from that TutorialActivity
 * recognises.
 */
package com.galbevik;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Lists the tutorials, one row each; a row opens TutorialActivity with the tutorial's "from".
 */
public class TutorialDashboardActivity extends AppCompatActivity {

    // The tutorials TutorialActivity shows: their titles and "from" values, in the same order.
    String[] titles = {"Find Family"};
    /**
     * The loop runs over titles and reads froms with the same index, so froms must be at least as
     * long as titles.
     */
    String[] froms = {"family_finder"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_dashboard);

        Toolbar topHeader = (Toolbar) findViewById(R.id.topHeader);
        setSupportActionBar(topHeader);

        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = (TextView) topHeader.findViewById(R.id.tvTitle);
        tvTitle.setText("Tutorials");

        LinearLayout lContainer = (LinearLayout) findViewById(R.id.lContainer);
        for (int i = 0; i < titles.length; i++) {
            // Copied to a final local so each click listener keeps its own row's value.
            final String from = froms[i];
            TextView tvTutorial = new TextView(this);
            tvTutorial.setText(titles[i]);
            tvTutorial.setTextSize(16);
            tvTutorial.setTextColor(getResources().getColor(R.color.black));
            // setPadding takes pixels, not density-independent units.
            tvTutorial.setPadding(48, 48, 48, 48);
            tvTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TutorialDashboardActivity.this, TutorialActivity.class);
                    intent.putExtra("from", from);
                    startActivity(intent);
                }
            });
            lContainer.addView(tvTutorial);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up closes the list, and every item is reported as handled by returning true.
            finish();
        }
        return true;
    }
}
