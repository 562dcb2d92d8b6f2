/*
 * Shows the signed-in user's post list in a RecyclerView. It fetches the list by POSTing the
 * session user id to the server and rebuilds the shared list from the JSON reply. The fetch runs
 * on creation, on pull-to-refresh, when the add screen returns request and result code 2, and when
 * a local broadcast on the "post-message" action carries post_deleted set to "yes". A "from" extra
 * of "notification" makes Up and Back open HomeActivity in a cleared task instead of only closing
 * this screen.
 */
package com.galbevik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galbevik.Adapter.PostAdapter;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;
import com.galbevik.Model.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostActivity extends AppCompatActivity {

    /**
     * Endpoint that getPosts POSTs to, built by appending the path to the shared base in
     * Utils.URL.
     */
    String url = Utils.URL + "post_list.php";
    /**
     * Starts empty rather than null, so the equals checks in the Up and Back handlers never meet
     * null; onCreate sets it from the "from" extra.
     */
    private String is_from = "";

    private RecyclerView rvPosts;
    /**
     * The same list instance is handed to PostAdapter, so getPosts clears and refills it in place
     * and then calls notifyDataSetChanged; assigning a new list here would leave the adapter
     * showing the old one.
     */
    private ArrayList<Post> allPosts;
    private PostAdapter adapter;
    private SessionManager sessionManager;
    private Bundle extra;
    RelativeLayout rAdd;
    private SwipeRefreshLayout swipeRefreshLayout;
    TextView tvEmpty,tvMembers;

    // Reloads the list when a post is deleted elsewhere
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                // A broadcast without the extra makes getStringExtra return null, and the
                // exception that follows is swallowed by the catch below, so only the exact value
                // "yes" triggers a reload.
                if(intent.getStringExtra("post_deleted").equals("yes")){

                    getPosts();
                }
            } catch (Exception e) { }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Posts");

        // Registered before the first fetch and unregistered in onDestroy, so deletions announced
        // by PostViewActivity reach this screen for its whole lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("post-message"));
        tvEmpty = findViewById(R.id.tvEmpty);
        tvMembers = findViewById(R.id.tvMembers);
        rAdd = findViewById(R.id.rAdd);
        rvPosts = findViewById(R.id.rvPosts);
        rvPosts.setHasFixedSize(true);
        rvPosts.setLayoutManager(new LinearLayoutManager(PostActivity.this));
        allPosts = new ArrayList<>();
        adapter = new PostAdapter(PostActivity.this, allPosts);
        rvPosts.setAdapter(adapter);

        sessionManager = new SessionManager(PostActivity.this);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPosts();
            }
        });

        getPosts();
        listener();
        // The members link stays visible only when the session user type equals "HOF", ignoring
        // case; every other type hides it.
        if(!sessionManager.getUserType().equalsIgnoreCase("HOF")){
            tvMembers.setVisibility(View.GONE);
        }

        // Read after the first fetch is queued, and the fetch does not depend on it. A missing
        // bundle or a failing read leaves is_from empty, which means ordinary navigation.
        try {
            extra = getIntent().getExtras();
            if(extra!=null){
                is_from = extra.getString("from","");
            }}catch (Exception e){
            is_from = "";
        }
    }

    private void listener() {
        rAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 2 is matched in onActivityResult to decide whether to reload.
                startActivityForResult(new Intent(PostActivity.this,PostAddActivity.class),2);
            }
        });
        tvMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PostActivity.this,FamilyMemberListActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A notification launch starts a new task rooted at HomeActivity, and the flags clear
            // the existing task first; in every case this screen then finishes.
            if(is_from.equals("notification")){
                Intent intent = new Intent(PostActivity.this,HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            finish();
        }
        // Returning true reports every menu item as handled, including ones other than Up.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the pair 2 and 2 reloads; any other request or result code leaves the list as it
        // is.
        if(requestCode==2 && resultCode == 2){
            getPosts();

        }

    }

    private void getPosts() {
        // The spinner is switched on here and off in both the success and the error listener, so
        // it stops whatever the outcome.
        swipeRefreshLayout.setRefreshing(true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                swipeRefreshLayout.setRefreshing(false);
                Log.e("response", response);
                try {
                    JSONArray ja = new JSONArray(response);
                    // First element carries the status, posts follow from index 1
                    String status = ja.getJSONObject(0).getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        allPosts.clear();
                        tvEmpty.setVisibility(View.GONE);
                        // Index 0 holds only the status, so posts start at 1; a reply of
                        // [{"status":"success"}] alone yields an empty list with tvEmpty still
                        // hidden.
                        for (int i = 1; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            // Encoding as ISO-8859-1 turns each char back into one byte, and
                            // decoding those bytes as UTF-8 rejoins multi-byte sequences; for
                            // example the two chars Ã and © become é.
                            String id = new String(jo.getString("id").getBytes("ISO-8859-1"), "utf-8");
                            String user_id = new String(jo.getString("user_id").getBytes("ISO-8859-1"), "utf-8");
                            String user_name = Utils.utfString(jo.getString("user_name"));
                            String user_gender = Utils.utfString(jo.getString("user_gender"));
                            String photo = Utils.utfString(jo.getString("photo"));
                            String post_title = Utils.utfString(jo.getString("post_title"));

                            // unescapeJava turns escape sequences left in the text into real
                            // characters, for example a backslash followed by n into a line break.
                            post_title  = StringEscapeUtils.unescapeJava(post_title);

                           String post_desc = Utils.utfString(jo.getString("post_desc"));
                          post_desc  = StringEscapeUtils.unescapeJava(post_desc);

                            String is_media = new String(jo.getString("is_media").getBytes("ISO-8859-1"), "utf-8");
                            String media_id = new String(jo.getString("post_media_id").getBytes("ISO-8859-1"), "utf-8");
                            String media_type = Utils.utfString(jo.getString("post_media_type"));
                            String media_url = Utils.utfString(jo.getString("post_media_url"));
                            String media_thumbnail = Utils.utfString(jo.getString("post_media_thumbnail"));
                            String is_location = new String(jo.getString("is_location").getBytes("ISO-8859-1"), "utf-8");
                            String location_id = new String(jo.getString("post_location_id").getBytes("ISO-8859-1"), "utf-8");
                            String location_name = Utils.utfString(jo.getString("post_location_name"));
                            String location_address = Utils.utfString(jo.getString("post_location_address"));
                            String location_lat = Utils.utfString(jo.getString("post_location_lat"));
                            String location_lng = Utils.utfString(jo.getString("post_location_lng"));
                            String created = Utils.utfString(jo.getString("created"));
                            allPosts.add(new Post(id, user_id, user_name,user_gender,photo,post_title, post_desc,
                                    is_media, media_id,media_type,media_url, media_thumbnail,is_location,
                                    location_id, location_name,location_address, location_lat,location_lng, created));
                        }
                        // Called once after the loop rather than per item, since the whole list
                        // was replaced.
                        adapter.notifyDataSetChanged();
                    } else if (status.equalsIgnoreCase("empty_list")) {
                        allPosts.clear();
                        adapter.notifyDataSetChanged();
                        tvEmpty.setVisibility(View.VISIBLE);
                        // The cleared list and the visible tvEmpty together form the empty state;
                        // this snackbar is the infinite kind, unlike the one for a parse failure
                        // below.
                        Utils.showSnackBarInfinite(PostActivity.this, "No post yet.");
                    } else {
                        // Any other status leaves the current list untouched and only reports the
                        // failure.
                        Utils.showSnackBarInfinite(PostActivity.this, "Sorry, something went wrong");
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Utils.showSnackBar(PostActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
                Utils.isConnected(PostActivity.this);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The only parameter sent is the session user's id.
                params.put("user_id", sessionManager.getId());
                return params;
            }
        };

        // The timeout is Utils.VOLLEY_RETRY_TIME, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(PostActivity.this).addToRequestQueue(stringRequest);

    }

    @Override
    public void onBackPressed() {
        // Mirrors the Up handler: a notification launch restarts at HomeActivity in a cleared task
        // and other launches finish; super.onBackPressed then runs its default handling in both
        // cases.
        if(is_from.equals("notification")){
            Intent intent = new Intent(PostActivity.this,HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else {
            finish();
        }
        super.onBackPressed();
    }
}
