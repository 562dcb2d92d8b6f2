/*
 * Builds a list of drawable ids from the from extra, feeds it to a fragment pager, and keeps the
 * single Next/Done button in step with the current page. The label is recomputed once at start and
 * again on every page change. A click either advances one page or, on the last page, closes the
 * screen. A missing or unknown from leaves the list empty, so the pager has no pages and the
 * button reads Done at once.
 */
package com.galbevik;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.galbevik.Adapter.TutorialAdapter;

import java.util.ArrayList;

/**
 * A feature's tutorial: its pictures, chosen by the "from" extra, one page each, through
 * TutorialAdapter. Next moves to the following page and Done on the last one closes it. Opened
 * from a membership offer ("is_from_pricing" = "yes"), it also offers the membership plans.
 */
public class TutorialActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private Button btnNext;
    /**
     * Filled once in onCreate before the adapter is built. The button logic uses its size as the
     * page count.
     */
    private ArrayList<Integer> arrayListImages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        //###################### TOP HEADER WITH BACK BUTTON #####################
        Toolbar toolbar = (Toolbar) findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);

        // getStringExtra returns null when the extra is absent, and the constant-first equals
        // calls below treat that null as matching nothing.
        String from = getIntent().getStringExtra("from");
        String isFromPricing = getIntent().getStringExtra("is_from_pricing");

        if ("family_finder".equals(from)) {
            tvTitle.setText("Find Family");
            arrayListImages.add(R.drawable.tutorial_family_finder_1);
            arrayListImages.add(R.drawable.tutorial_family_finder_2);
            arrayListImages.add(R.drawable.tutorial_family_finder_3);
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new TutorialAdapter(getSupportFragmentManager(), arrayListImages));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setNextText();
            }
        });

        btnNext = (Button) findViewById(R.id.btnNext);
        // Called once here because onPageSelected does not fire for the page shown at start.
        setNextText();
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with 3 images: pages 0 and 1 move to the next page, and on page 2 the
                // test 2 < 2 is false, so the screen closes.
                if (viewPager.getCurrentItem() < arrayListImages.size() - 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                } else {
                    finish();
                }
            }
        });

        Button btnBuy = (Button) findViewById(R.id.btnBuy);
        // Without the extra, the buy button keeps its layout visibility and gets no listener.
        if ("yes".equalsIgnoreCase(isFromPricing)) {
            btnBuy.setVisibility(View.VISIBLE);
            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(TutorialActivity.this, PricingActivity.class));
                    // The tutorial finishes as the plans open, so Back from the plans does not
                    // return here.
                    finish();
                }
            });
        }
    }

    private void setNextText() {
        // Uses the same test as the click handler, so the label always matches what a click will
        // do.
        btnNext.setText(viewPager.getCurrentItem() < arrayListImages.size() - 1 ? "Next" : "Done");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
