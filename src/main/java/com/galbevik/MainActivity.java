/*
 * Hosts the app's three main sections in a swipeable pager under a row of three text tabs, with
 * side drawers opened from the header icons. Tab taps and page swipes both end in the same tab
 * click handlers, which move the pager and restyle the tabs, so the pager and the highlight stay
 * in step. The starting tab comes from a "from" extra in the launching intent. Message and
 * notification counts are reloaded on every resume, and each settings switch saves its changes
 * through SessionManager.
 */
package com.galbevik;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;
import com.galbevik.Fragment.FindFamilyFragment;
import com.galbevik.Fragment.HomeFinderFragment;
import com.galbevik.Fragment.WalkWithMeFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    ImageView imgLanugage, imgLogo, imgMenu, imgSetting;
    TextView tvFindFamily, tvWalkWithMe, tvHomeFinder, tvMsgCount, tvNotiCount;
    /**
     * Shared by both drawer toggles: true while either drawer is open. Only the drawer listener
     * set up in clickListener changes it.
     */
    Boolean mSlideState = false;
    DrawerLayout drawerLayout;
    ViewPagerAdapter adapter;
    RelativeLayout rMessage, rNotification;

    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);

        imgLogo = findViewById(R.id.imgLogo);
        imgLanugage = findViewById(R.id.imgLanugage);
        imgMenu = findViewById(R.id.imgMenu);
        imgSetting = findViewById(R.id.imgSetting);

        rMessage = findViewById(R.id.rMessage);
        rNotification = findViewById(R.id.rNotification);

        tvMsgCount = findViewById(R.id.tvMsgCount);
        tvNotiCount = findViewById(R.id.tvNotiCount);

        tvFindFamily = findViewById(R.id.tvFindFamily);
        tvWalkWithMe = findViewById(R.id.tvWalkWithMe);
        tvHomeFinder = findViewById(R.id.tvHomeFinder);

        viewPager = findViewById(R.id.viewPager);

        // Pages are added in order, so indices 0, 1 and 2 here must match the indices the tab
        // handlers pass to setCurrentItem and the cases in onPageSelected.
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new FindFamilyFragment(), "Find Family");
        adapter.addFragment(new WalkWithMeFragment(), "Walk with Me");
        adapter.addFragment(new HomeFinderFragment(), "Home Finder");
        viewPager.setAdapter(adapter);
        // Listeners must be attached before the performClick calls below, since clicking a tab
        // with no listener would neither move the pager nor restyle the tabs.
        clickListener();
        // The settings drawer's switches: the kinds of push MyFirebaseMessagingService shows.
        notiSwitch(R.id.switchNotiFamily, SessionManager.KEY_NOTI_FAMILY);
        notiSwitch(R.id.switchNotiWalk, SessionManager.KEY_NOTI_WALK);
        notiSwitch(R.id.switchNotiPost, SessionManager.KEY_NOTI_POST);
        notiSwitch(R.id.switchNotiMessage, SessionManager.KEY_NOTI_MESSAGE);

        try {
            // Selects and highlights the first tab up front, so a tab is highlighted even if
            // reading the extra below throws.
            tvFindFamily.performClick();

            // With no extras, getExtras() returns null, and a missing "from" key gives null, which
            // makes the switch throw. Either way the catch below handles it and the first tab
            // stays selected. For example, "walk_with_me" moves the pager to page 1.
            String from = getIntent().getExtras().getString("from");
            switch (from) {
                case "find_family":
                    tvFindFamily.performClick();
                    break;

                case "walk_with_me":
                    tvWalkWithMe.performClick();
                    break;

                case "find_home":
                    tvHomeFinder.performClick();
                    break;

                default:
                    tvFindFamily.performClick();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Utils.checkAppUpdate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the header counts update after coming back
        // from the message or notification screens opened below.
        Utils.getHomeData(this, tvMsgCount, tvNotiCount);
    }

    private void clickListener() {

        imgLanugage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new menu is built on each tap and anchored to the tapped icon.
                PopupMenu popup = new PopupMenu(MainActivity.this, view);
                //Inflating the Popup using xml file
                popup.inflate(R.menu.menu_language);
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        return false;
                    }
                });

                popup.show();//showing popup menu
            }
        });

        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logo closes this activity, returning to whatever screen is below it in the
                // back stack.
                finish();
            }
        });
        // The toggle is used only for its opened and closed callbacks, which keep mSlideState in
        // step with the drawers.
        drawerLayout.addDrawerListener(new ActionBarDrawerToggle(MainActivity.this, drawerLayout, 0, 0) {
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                mSlideState = false;
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mSlideState = true;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                // Swipes go through the same click handlers as taps. A position outside 0 to 2
                // matches no case and changes nothing.
                switch (i) {
                    case 0:
                        tvFindFamily.performClick();
                        break;

                    case 1:
                        tvWalkWithMe.performClick();
                        break;

                    case 2:
                        tvHomeFinder.performClick();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCloseDrawerMenu();
            }
        });
        imgSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCloseDrawerSetting();
            }
        });

        rMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, MessageDashboardActivity.class));
            }
        });
        rNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, NotificationsActivity.class));
            }
        });
        // Each tab handler sets all three tabs at once. The chosen tab gets dark green text on the
        // rounded white background, and the other two get white text and no background.
        tvFindFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0);
                tvFindFamily.setTextColor(getResources().getColor(R.color.darkGreen));
                tvWalkWithMe.setTextColor(getResources().getColor(R.color.white));
                tvHomeFinder.setTextColor(getResources().getColor(R.color.white));

                tvFindFamily.setBackgroundResource(R.drawable.dw_round_white_sec);
                tvWalkWithMe.setBackground(null);
                tvHomeFinder.setBackground(null);
            }
        });
        tvWalkWithMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1);
                tvFindFamily.setTextColor(getResources().getColor(R.color.white));
                tvWalkWithMe.setTextColor(getResources().getColor(R.color.darkGreen));
                tvHomeFinder.setTextColor(getResources().getColor(R.color.white));

                tvFindFamily.setBackground(null);
                tvWalkWithMe.setBackgroundResource(R.drawable.dw_round_white_sec);
                tvHomeFinder.setBackground(null);
            }
        });
        tvHomeFinder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(2);
                tvFindFamily.setTextColor(getResources().getColor(R.color.white));
                tvWalkWithMe.setTextColor(getResources().getColor(R.color.white));
                tvHomeFinder.setTextColor(getResources().getColor(R.color.darkGreen));

                tvFindFamily.setBackground(null);
                tvWalkWithMe.setBackground(null);
                tvHomeFinder.setBackgroundResource(R.drawable.dw_round_white_sec);
            }
        });
    }

    /**
     * Binds one switch to one stored flag. The stored value is applied before the listener is
     * attached, so restoring the state does not write it back. After that, every toggle is saved
     * under the given key.
     */
    private void notiSwitch(int id, final String key) {
        final SessionManager sessionManager = new SessionManager(this);
        Switch switchNoti = findViewById(id);
        switchNoti.setChecked(sessionManager.getNotiSetting(key));
        switchNoti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sessionManager.setNotiSetting(key, isChecked);
            }
        });
    }

    /**
     * Toggles the end-side drawer from mSlideState, which is true while either drawer is open.
     */
    public void openCloseDrawerSetting() {
        if (mSlideState)
            drawerLayout.closeDrawer(Gravity.END);
        else
            drawerLayout.openDrawer(Gravity.END);
    }

    /**
     * Toggles the start-side drawer in the same way, reading the same flag.
     */
    public void openCloseDrawerMenu() {
        if (mSlideState)
            drawerLayout.closeDrawer(Gravity.START);
        else
            drawerLayout.openDrawer(Gravity.START);
    }


    /**
     * Serves fragments in the order they were added. Titles are kept in a parallel list at the
     * same positions.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Appends to both lists together so a fragment and its title share an index. The page
         * index is simply the order of the calls.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

    }


}
