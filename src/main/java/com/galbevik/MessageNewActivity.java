/*
 * Shows the screen for starting a new chat. It first asks the server whether the signed-in user
 * holds a paid membership, then asks for the people they can message, and builds one or two pager
 * pages from the reply. onResume sends only the membership request, and only that request's
 * success handler calls getList. So by the time getList reads is_paid, the flag has been set by
 * the reply or left at its previous value. getList chooses a layout from the returned status and
 * hands JSON arrays to fragments as strings in their arguments. MessageTabAdapter holds the
 * fragments and titles that the pager shows.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;
import com.galbevik.Fragment.MessageEmptyFragment;
import com.galbevik.Fragment.MessageNewFamilyFragment;
import com.galbevik.Fragment.MessageNewVirtualFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageNewActivity extends AppCompatActivity {

    /**
     * Endpoint for the contact lists. It receives a POST carrying only the session's user id.
     */
    String url= Utils.URL+"message_search_new.php";
    String urlMemberShip = Utils.URL+"membership_check.php";
    SessionManager sessionManager;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    MessageTabAdapter adapter;
    /**
     * Membership result written by CheckMemberShip: "yes" for a paid member, "no" for a
     * non-member, and left unchanged for any other status. It is therefore "" until the first
     * reply. Only the exact value "yes" enables the Virtual Family page.
     */
    private String is_paid ="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_new);
        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar bar=getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("New Chat");
        // The session supplies the user id sent with both requests. It is created here, before
        // onResume fires the first request.
        sessionManager=new SessionManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen. Each time, membership is checked again and the
        // pager is rebuilt with a fresh adapter.
        CheckMemberShip();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home)
            finish();
        // Returns true for every menu item, so all selections are consumed. Only the home arrow
        // closes the screen.
        return true;
    }

    /**
     * Posts the user id and fills the pager from the reply. The reply must be a JSON array whose
     * first object has a status of hof, member or empty, compared ignoring case. Any other status
     * leaves the pager as it was. A blocking, non-cancelable dialog stays up until a reply or an
     * error arrives.
     */
    private void getList() {
        final ProgressDialog loading=ProgressDialog.show(this,null,"please wait...",false,false);
        StringRequest stringRequest=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response",response);
                loading.dismiss();
                try {
                    // Example: [{"status":"member","home_vf_id":"7","members":[...]}] yields a
                    // single Family Members page. A missing key or a non-array value throws and
                    // lands in the catch below.
                    JSONArray arrays=new JSONArray(response);
                    JSONObject object = arrays.getJSONObject(0);
                    String status = object.getString("status");

                    // hof builds a Family page from members and a Virtual Family page from
                    // vf_lists. Both pages get home_vf_id under the key vf_id.
                    if(status.equalsIgnoreCase("hof")) {
                        String home_vf_id = object.getString("home_vf_id");
                        String members = object.getJSONArray("members").toString();
                        Bundle args1 = new Bundle();
                        args1.putString("members", members);
                        args1.putString("vf_id", home_vf_id);
                        MessageNewFamilyFragment fragMember= new MessageNewFamilyFragment();
                        fragMember.setArguments(args1);

                        String vf_lists = object.getJSONArray("vf_lists").toString();
                        Bundle args2 = new Bundle();
                        args2.putString("vfmembers", vf_lists);
                        args2.putString("vf_id", home_vf_id);
                        MessageNewVirtualFragment fragVf = new MessageNewVirtualFragment();
                        fragVf.setArguments(args2);
                        viewPager =  findViewById(R.id.viewPager);
                        tabLayout=findViewById(R.id.tabLayout);
                        adapter = new MessageTabAdapter(getSupportFragmentManager());
                        adapter.addFragment(fragMember,"Family");

                        // The second page and the visible tab strip appear only for a paid member.
                        // Otherwise the strip is hidden and the pager holds just the Family page,
                        // even though fragVf was already built.
                        if(is_paid.equals("yes")) {
                            adapter.addFragment(fragVf,"Virtual Family");
                            viewPager.setAdapter(adapter);
                            tabLayout.setupWithViewPager(viewPager);
                        }else {
                            tabLayout.setVisibility(View.GONE);
                            viewPager.setAdapter(adapter);
                        }
                    }
                    // member gives a single page and hides the tab strip, because there is nothing
                    // to switch between.
                    if(status.equalsIgnoreCase("member")) {
                        String home_vf_id = object.getString("home_vf_id");
                        String members = object.getJSONArray("members").toString();
                        Bundle args1 = new Bundle();
                        args1.putString("members", members);
                        args1.putString("vf_id", home_vf_id);
                        MessageNewFamilyFragment fragMember= new MessageNewFamilyFragment();
                        fragMember.setArguments(args1);
                        viewPager =  findViewById(R.id.viewPager);
                        tabLayout=findViewById(R.id.tabLayout);
                        tabLayout.setVisibility(View.GONE);
                        adapter = new MessageTabAdapter(getSupportFragmentManager());
                        adapter.addFragment(fragMember,"Family Members");
                        viewPager.setAdapter(adapter);

                    }
                    // empty shows a placeholder page with no arguments and an empty title. The
                    // strip is hidden, so that title is never seen.
                    if(status.equalsIgnoreCase("empty")) {
                        MessageEmptyFragment fragEmpty= new MessageEmptyFragment();
                        viewPager =  findViewById(R.id.viewPager);
                        tabLayout=findViewById(R.id.tabLayout);
                        tabLayout.setVisibility(View.GONE);
                        adapter = new MessageTabAdapter(getSupportFragmentManager());
                        adapter.addFragment(fragEmpty,"");
                        viewPager.setAdapter(adapter);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any JSON or key error ends here, after the dialog has already been
                    // dismissed. The user sees this message whatever the actual cause.
                    Utils.showSnackBar(MessageNewActivity.this,"No user found");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissing here too means a failed request never leaves the blocking dialog on
                // screen.
                loading.dismiss();
                Utils.isConnected(MessageNewActivity.this);
                error.printStackTrace();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map=new HashMap<>();
                map.put("user_id", sessionManager.getId());
                return map;
            }
        };
        // Timeout taken from Utils.VOLLEY_RETRY_TIME, with at most one retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,1,1.0f));
        MySingleton.getInstance(MessageNewActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * Pager adapter backed by two parallel lists: a fragment and the title added with it share an
     * index. Pages must be added before setAdapter, because getCount reports the list size to the
     * pager.
     */
    class MessageTabAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        MessageTabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }



        /**
         * Appends a page. Nothing removes pages, so each call grows both lists by one and the
         * order of calls is the order of tabs.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Position indexes the title list directly. This is valid because both lists are
            // always appended together.
            return mFragmentTitleList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

    }
    //
    // Check Membership Plan
    //
    private void CheckMemberShip() {
        // Asks whether the user holds plan 1, then loads the list. If the request fails or the
        // reply cannot be parsed, a snackbar is shown and getList is never called, so the pager
        // stays empty.
        final StringRequest stringRequest=new StringRequest(Request.Method.POST, urlMemberShip, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response",response);
                try {
                    JSONArray array=new JSONArray(response);
                    JSONObject object = array.getJSONObject(0);
                    String status = object.getString("status");

                    // A status other than these two leaves is_paid unchanged but still continues
                    // to getList.
                    if(status.equalsIgnoreCase("paid_member")){
                        is_paid = "yes";
                    }else if(status.equalsIgnoreCase("not_member")){
                        is_paid = "no";
                    }

                    getList();

                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(MessageNewActivity.this,"Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showSnackBar(MessageNewActivity.this,"Sorry, something went wrong");
                error.printStackTrace();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map=new HashMap<>();
                map.put("user_id", sessionManager.getId());
                map.put("mem_plan_id", "1");
                return map;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,1,1.0f));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }
}
