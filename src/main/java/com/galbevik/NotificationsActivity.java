/*
 * Hosts four notification fragments in a ViewPager with a TabLayout bound to it. The pager adapter
 * builds one instance of each fragment along with itself and serves them by position. The
 * fragments and titles arrays are therefore matched by index and must keep the same length and
 * order.
 */
package com.galbevik;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galbevik.Fragment.FragmentNotificationAll;
import com.galbevik.Fragment.FragmentNotificationFamily;
import com.galbevik.Fragment.FragmentNotificationGeneral;
import com.galbevik.Fragment.FragmentNotificationPosts;
import com.google.android.material.tabs.TabLayout;

/**
 * The user's notifications in four tabs: All, Family, General and Posts. Each tab loads its own
 * category whenever it resumes.
 */
public class NotificationsActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Notifications");

        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            // The fragment instances are created once per adapter; getItem returns the same object
            // every time rather than building a new one.
            private final Fragment[] fragments = {new FragmentNotificationAll(), new FragmentNotificationFamily(),
                    new FragmentNotificationGeneral(), new FragmentNotificationPosts()};
            // titles[i] labels fragments[i]; getCount follows fragments.length, so a longer
            // fragments array would overrun titles in getPageTitle.
            private final String[] titles = {"All", "Family", "General", "Posts"};

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // The tabs take their count and labels from the adapter's getCount and getPageTitle, so
        // this call comes after setAdapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, and the call still falls through to super.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
