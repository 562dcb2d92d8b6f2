/*
 * Shows the user's chat dashboard. On every resume and every pull-to-refresh it first posts the
 * user id to the membership endpoint and records the paid status in is_paid. Only then does it
 * post to the dashboard endpoint and rebuild four sections (all, family, virtual, group) from the
 * returned JSON arrays, inflating one row per conversation that opens MessageActivity when tapped.
 * The arrays stay in fields so that the popup "view all" item, used after a header icon has
 * recorded which section via viewAllType, can pass the chosen list as JSON text to
 * MessageViewAllActivity. The launch extra "from" decides whether leaving the screen restarts
 * HomeActivity in a fresh task.
 */
package com.galbevik;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the popup menu's item listener in showMenu, so every popup item tap arrives
 * in onMenuItemClick.
 */
public class MessageDashboardActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    private ImageView imgNewChat, imgNewChat1, imgAll, imgFamily, imgVF;
    /**
     * Each section is a pair: an outer layout (llAll, llFamily, llGroup, llVF) that is hidden
     * unless rows exist, and an inner ...Chat layout that receives the inflated rows.
     */
    private LinearLayout llAll, llAllChat, llFamily, llFamilyChat, llGroup, llGroupChat, llVF, llVFChat;

    /**
     * viewAllType is empty until a header icon is tapped. It is then "all", "family" or "virtual",
     * and onMenuItemClick reads it to pick the array to pass on.
     */
    String url, urlMemberShip, viewAllType = "";
    /**
     * These hold the arrays from the last successful dashboard response. They stay null until one
     * arrives.
     */
    JSONArray jsonArrayAll, jsonArrayFamily, jsonArrayVirtual, jsonArrayGroup;
    SessionManager sessionManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ScrollView llContainer;
    private RelativeLayout llEmpty;

    /**
     * is_from stays "" unless the launch intent carries a "from" extra. is_paid stays "" until the
     * membership reply says paid_member or not_member, and "" hides virtual rows the same way "no"
     * does.
     */
    private String is_from = "", is_paid = "";
    private Bundle extra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_home);

        // Both endpoints are built from the shared Utils.URL base, so changing the base moves both
        // requests.
        url = Utils.URL + "message_dashboard.php";
        urlMemberShip = Utils.URL + "membership_check.php";
        //set header
        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar mab = getSupportActionBar();
        // The up arrow this enables is handled in onOptionsItemSelected as android.R.id.home.
        mab.setHomeButtonEnabled(true);
        mab.setDisplayHomeAsUpEnabled(true);
        TextView title = toolbar.findViewById(R.id.tvTitle);
        title.setText("Chat");

        llAll = findViewById(R.id.llAll);
        llAllChat = findViewById(R.id.llAllChat);

        llFamily = findViewById(R.id.llFamily);
        llFamilyChat = findViewById(R.id.llFamilyChat);

        llVF = findViewById(R.id.llVF);
        llVFChat = findViewById(R.id.llVFChat);

        llGroup = findViewById(R.id.llGroup);
        llGroupChat = findViewById(R.id.llGroupChat);

        imgNewChat = findViewById(R.id.imgSearch);
        imgAll = findViewById(R.id.imgAll);
        imgFamily = findViewById(R.id.imgFamily);
        imgVF = findViewById(R.id.imgVF);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        sessionManager = new SessionManager(MessageDashboardActivity.this);

        // The listeners are attached before llContainer and llEmpty are looked up. This works
        // because the refresh callback reads those fields only when a pull happens, after onCreate
        // has finished.
        listener();


        // If the intent has no extras, or reading them throws, is_from ends as "" and back/up
        // navigation simply finishes the activity.
        try {
            extra = getIntent().getExtras();
            if (extra != null) {
                is_from = extra.getString("from", "");
            }
        } catch (Exception e) {
            is_from = "";
        }


        llContainer = findViewById(R.id.llContainer);
        llEmpty = findViewById(R.id.llEmpty);


        // The new-chat icon starts invisible and is shown only when a dashboard reply has status
        // "success".
        imgNewChat.setVisibility(View.INVISIBLE);
    }

    private void listener() {
        imgNewChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageDashboardActivity.this, MessageNewActivity.class);
                startActivity(intent);
            }
        });


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                llContainer.setVisibility(View.VISIBLE);
                llEmpty.setVisibility(View.GONE);
                CheckMemberShip();
            }
        });

        // All three icons share one popup and differ only in the section they record first. The
        // group section has no such icon.
        imgAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewAllType = "all";
                showMenu(v);
            }
        });
        imgFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewAllType = "family";
                showMenu(v);
            }
        });
        imgVF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewAllType = "virtual";
                showMenu(v);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume follows onCreate, so this loads the first time as well. Every later return from
        // a chat or the view-all screen reloads both requests again.
        CheckMemberShip();
    }

    /**
     * The popup is anchored on the tapped icon and inflated fresh on each tap. Its clicks reach
     * onMenuItemClick.
     */
    public void showMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);

        // Set a listener that will be notified when a menu item is clicked
        popup.setOnMenuItemClickListener(this);

        // Inflate the menu from xml
        popup.inflate(R.menu.menu_dashboard);

        // Finally show the PopupMenu
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only tvViewAll is consumed. Other ids return false so they are not treated as handled.
        // If viewAllType matches none of the cases, the intent starts without viewType or viewData
        // extras.
        switch (menuItem.getItemId()) {
            case R.id.tvViewAll:
                Intent intent = new Intent(MessageDashboardActivity.this, MessageViewAllActivity.class);
                switch (viewAllType) {
                    case "all":
                        intent.putExtra("viewType", viewAllType);
                        intent.putExtra("viewData", jsonArrayAll.toString());
                        break;
                    case "family":
                        intent.putExtra("viewType", viewAllType);
                        intent.putExtra("viewData", jsonArrayFamily.toString());
                        break;
                    case "virtual":
                        intent.putExtra("viewType", viewAllType);
                        intent.putExtra("viewData", jsonArrayVirtual.toString());
                        break;
                }

                startActivity(intent);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item returns true. Only home does anything: arriving from a notification,
        // it clears the task and starts HomeActivity as its root, and in all cases this screen
        // then finishes.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (is_from.equals("notification")) {
                Intent intent = new Intent(MessageDashboardActivity.this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            finish();
        }
        return true;
    }

    /**
     * Builds one family row from the object and appends it to layout. Any missing key, a bad
     * encoding or a non-numeric total_unread throws before addView, so the exception is printed
     * and the row is simply left out. The message id's text is re-read by taking its ISO-8859-1
     * bytes and decoding them as UTF-8.
     */
    private void setFamily(JSONObject jsonObject, LinearLayout layout) {
        try {
            String msg_main_id = new String(jsonObject.getString("message_main_id").getBytes("ISO-8859-1"), "utf-8");
            String user_name = Utils.utfString(jsonObject.getString("sec_user_name"));
            String user_photo = jsonObject.getString("photo");
            String msg_count = jsonObject.getString("total_unread");

            LinearLayout childView = (LinearLayout) View.inflate(MessageDashboardActivity.this, R.layout.layout_chat_dashboard, null);
            TextView tvUserName = childView.findViewById(R.id.tvUserName);
            ImageView imgUser = childView.findViewById(R.id.imgUser);
            TextView tvMsgCount = childView.findViewById(R.id.tvMsgCount);

            Glide.with(MessageDashboardActivity.this).load(user_photo).into(imgUser);
            tvUserName.setText(user_name);
            // The parse decides only the badge's visibility. For example, "3" shows the badge,
            // while "0" or an empty string leave it at the visibility set in
            // layout_chat_dashboard.
            if (msg_count != null && !msg_count.isEmpty()) {
                int msgCount = Integer.parseInt(msg_count);
                if (msgCount > 0) {
                    tvMsgCount.setText(String.valueOf(msgCount));
                    tvMsgCount.setVisibility(View.VISIBLE);
                }
            }

            // Whatever the branch above did, the badge text ends as the raw server string.
            tvMsgCount.setText(msg_count);

            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty "type" extra marks this row as a one-to-one conversation for
                    // MessageActivity, unlike the "group" rows from setGroup.
                    Intent intent = new Intent(MessageDashboardActivity.this, MessageActivity.class);
                    intent.putExtra("is_from_dashboard", "Yes");
                    intent.putExtra("user_sender", sessionManager.getId());
                    intent.putExtra("user_name", user_name);
                    intent.putExtra("msg_main_id", msg_main_id);
                    intent.putExtra("type", "");
                    startActivity(intent);
                }
            });
            layout.addView(childView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a virtual row the same way as setFamily, from sec_vf_name. The name here is used as
     * returned and is not passed through Utils.utfString. The same exceptions drop the row.
     */
    private void setVirtual(JSONObject jsonObject, LinearLayout layout) {
        try {
            String msg_main_id = new String(jsonObject.getString("message_main_id").getBytes("ISO-8859-1"), "utf-8");
            String vf_name = jsonObject.getString("sec_vf_name");
            String vf_photo = jsonObject.getString("photo");
            String msg_count = jsonObject.getString("total_unread");

            LinearLayout childView = (LinearLayout) View.inflate(MessageDashboardActivity.this, R.layout.layout_chat_dashboard, null);
            TextView tvUserName = childView.findViewById(R.id.tvUserName);
            ImageView imgUser = childView.findViewById(R.id.imgUser);
            TextView tvMsgCount = childView.findViewById(R.id.tvMsgCount);

            tvUserName.setText(vf_name);
            Glide.with(MessageDashboardActivity.this).load(vf_photo).into(imgUser);

            if (msg_count != null && !msg_count.isEmpty()) {
                int msgCount = Integer.parseInt(msg_count);
                if (msgCount > 0) {
                    tvMsgCount.setVisibility(View.VISIBLE);
                    tvMsgCount.setText(String.valueOf(msgCount));
                }
            }

            tvMsgCount.setText(msg_count);

            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MessageDashboardActivity.this, MessageActivity.class);
                    intent.putExtra("is_from_dashboard", "Yes");
                    intent.putExtra("user_sender", sessionManager.getId());
                    intent.putExtra("user_name", vf_name);
                    intent.putExtra("msg_main_id", msg_main_id);
                    intent.putExtra("type", "");
                    startActivity(intent);
                }
            });
            layout.addView(childView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a group row from vf_name, passed through Utils.utfString. The row opens
     * MessageActivity with type "group", while family and virtual rows send an empty type.
     */
    private void setGroup(JSONObject jsonObject, LinearLayout layout) {
        try {
            String msg_main_id = new String(jsonObject.getString("message_main_id").getBytes("ISO-8859-1"), "utf-8");
            String vf_name = Utils.utfString(jsonObject.getString("vf_name"));
            String vf_photo = jsonObject.getString("photo");
            String msg_count = jsonObject.getString("total_unread");

            LinearLayout childView = (LinearLayout) View.inflate(MessageDashboardActivity.this, R.layout.layout_chat_dashboard, null);
            TextView tvUserName = childView.findViewById(R.id.tvUserName);
            ImageView imgUser = childView.findViewById(R.id.imgUser);
            TextView tvMsgCount = childView.findViewById(R.id.tvMsgCount);

            tvUserName.setText(vf_name);
            Glide.with(MessageDashboardActivity.this).load(vf_photo).into(imgUser);

            if (msg_count != null && !msg_count.isEmpty()) {
                int msgCount = Integer.parseInt(msg_count);
                if (msgCount > 0) {
                    tvMsgCount.setText(String.valueOf(msgCount));
                    tvMsgCount.setVisibility(View.VISIBLE);
                }
            }

            tvMsgCount.setText(msg_count);

            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MessageDashboardActivity.this, MessageActivity.class);
                    intent.putExtra("is_from_dashboard", "Yes");
                    intent.putExtra("user_sender", sessionManager.getId());
                    intent.putExtra("user_name", vf_name);
                    intent.putExtra("msg_main_id", msg_main_id);
                    intent.putExtra("type", "group");
                    startActivity(intent);
                }
            });
            layout.addView(childView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getDashboard() {
        // The spinner is turned on here as well as by a pull, so a load started from onResume also
        // shows it. Both listeners below turn it off.
        swipeRefreshLayout.setRefreshing(true);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);
                        swipeRefreshLayout.setRefreshing(false);
                        // Every rebuild starts from empty, hidden sections. onResume and
                        // swipe-to-refresh both reload, so without this the rows would be appended
                        // again each time.
                        llAllChat.removeAllViews();
                        llFamilyChat.removeAllViews();
                        llGroupChat.removeAllViews();
                        llVFChat.removeAllViews();
                        llAll.setVisibility(View.GONE);
                        llFamily.setVisibility(View.GONE);
                        llGroup.setVisibility(View.GONE);
                        llVF.setVisibility(View.GONE);
                        try {
                            // The reply is expected to be a JSON array whose first object carries
                            // status. On success that object also carries the four arrays and the
                            // vf_id, vf_name and vf_photo fields. A malformed reply throws into
                            // the catch below, leaving the sections cleared and hidden.
                            JSONArray array = new JSONArray(response);
                            JSONObject object = array.getJSONObject(0);
                            String status = object.getString("status");
                            if (status.equalsIgnoreCase("success")) {
                                // An earlier empty_list reply hid the container and showed llEmpty.
                                llContainer.setVisibility(View.VISIBLE);
                                llEmpty.setVisibility(View.GONE);
                                imgNewChat.setVisibility(View.VISIBLE);
                                jsonArrayAll = object.getJSONArray("all");
                                jsonArrayFamily = object.getJSONArray("family");
                                jsonArrayVirtual = object.getJSONArray("virtual");
                                jsonArrayGroup = object.getJSONArray("group");

                                // The "all" list mixes types and dispatches on conv_type. An
                                // unknown conv_type adds no row. llAll is shown as soon as the
                                // array has any entry, so for example a list holding only one
                                // virtual entry with is_paid "no" shows the section with no rows.
                                for (int i = 0; i < jsonArrayAll.length(); i++) {
                                    llAll.setVisibility(View.VISIBLE);
                                    JSONObject chatObject = jsonArrayAll.getJSONObject(i);
                                    switch (chatObject.getString("conv_type")) {
                                        case "family":
                                            setFamily(chatObject, llAllChat);
                                            break;

                                        case "virtual":
                                            if (is_paid.equals("yes")) {
                                                setVirtual(chatObject, llAllChat);
                                            }
                                            break;

                                        case "group":
                                            setGroup(chatObject, llAllChat);
                                            break;
                                    }
                                }

                                // The family section is visible exactly when its array is
                                // non-empty, because the loop body is what sets it visible.
                                for (int i = 0; i < jsonArrayFamily.length(); i++) {
                                    llFamily.setVisibility(View.VISIBLE);
                                    JSONObject familyObject = jsonArrayFamily.getJSONObject(i);
                                    setFamily(familyObject, llFamilyChat);
                                }

                                for (int i = 0; i < jsonArrayVirtual.length(); i++) {
                                    // The virtual section becomes visible only for paid members
                                    // with at least one virtual entry. Otherwise llVF stays
                                    // hidden.
                                    if (is_paid.equals("yes")) {
                                        llVF.setVisibility(View.VISIBLE);
                                        JSONObject virtualObject = jsonArrayVirtual.getJSONObject(i);
                                        setVirtual(virtualObject, llVFChat);
                                    }
                                }

                                // With no group conversations, a single starter row is built from
                                // the top-level vf_id, vf_name and vf_photo. The section is made
                                // visible before these are read, so a missing key leaves it
                                // visible and empty, with the exception printed.
                                if (jsonArrayGroup.length() == 0) {
                                    llGroup.setVisibility(View.VISIBLE);
                                    final String vf_id = object.getString("vf_id");
                                    final String vf_name = object.getString("vf_name");
                                    String vf_photo = object.getString("vf_photo");
                                    LinearLayout childView = (LinearLayout) View.inflate(MessageDashboardActivity.this, R.layout.layout_chat_dashboard, null);
                                    TextView tvUserName = childView.findViewById(R.id.tvUserName);
                                    ImageView imgUser = childView.findViewById(R.id.imgUser);

                                    tvUserName.setText(vf_name);
                                    Glide.with(MessageDashboardActivity.this).load(vf_photo).into(imgUser);

                                    childView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The starter row opens MessageActivity with a
                                            // different set of extras from the rows built by
                                            // setGroup: is_from_dashboard "No", a vf_id and
                                            // message_type "family_group", and no msg_main_id.
                                            Intent intent = new Intent(MessageDashboardActivity.this, MessageActivity.class);
                                            intent.putExtra("is_from_dashboard", "No");
                                            intent.putExtra("user_send_to", "");
                                            intent.putExtra("vf_sender", "");
                                            intent.putExtra("vf_send_to", "");
                                            intent.putExtra("vf_id", vf_id);
                                            intent.putExtra("message_type", "family_group");
                                            intent.putExtra("user_name", vf_name);
                                            startActivity(intent);
                                        }
                                    });
                                    llGroupChat.addView(childView);

                                } else {
                                    for (int i = 0; i < jsonArrayGroup.length(); i++) {
                                        llGroup.setVisibility(View.VISIBLE);
                                        JSONObject groupObject = jsonArrayGroup.getJSONObject(i);
                                        setGroup(groupObject, llGroupChat);
                                    }
                                }

                            } else if (status.equalsIgnoreCase("empty_list")) {
                                llEmpty.setVisibility(View.VISIBLE);
                                llContainer.setVisibility(View.GONE);
                                imgNewChat.setVisibility(View.GONE);
                                // The second new-chat button inside the empty panel is looked up
                                // and bound on each empty_list reply. Binding again replaces the
                                // earlier listener rather than adding another.
                                imgNewChat1 = findViewById(R.id.imgSearch1);
                                imgNewChat1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(MessageDashboardActivity.this, MessageNewActivity.class);
                                        startActivity(intent);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
//hiding the progressbar after completion
                        swipeRefreshLayout.setRefreshing(false);
                        // Stops the spinner and hands the activity to Utils.isConnected. The
                        // sections keep the rows from the previous load because nothing is cleared
                        // on error.
                        Utils.isConnected(MessageDashboardActivity.this);
                        volleyError.printStackTrace();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //creating parameters
                Map<String, String> params = new HashMap<>();

                //adding parameters to request
                params.put("user_id", sessionManager.getId());

                //returning parameter
                return params;
            }
        };

        //adding the request to volley
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1.0f));
        MySingleton.getInstance(MessageDashboardActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * Posts the user id and plan id, then sets is_paid from the status: "paid_member" gives "yes",
     * "not_member" gives "no", and any other status keeps the previous value ("" on first load). A
     * parsed reply of any status then chains into getDashboard.
     */
    private void CheckMemberShip() {

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, urlMemberShip,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);
                        try {
                            JSONArray array = new JSONArray(response);
                            JSONObject object = array.getJSONObject(0);
                            String status = object.getString("status");
                            if (status.equalsIgnoreCase("paid_member")){
                                is_paid = "yes";
                            }else if (status.equalsIgnoreCase("not_member")) {
                                is_paid = "no";
                            }
                            // The dashboard is fetched only after the membership answer, because
                            // the virtual rows depend on is_paid. If this request fails or its
                            // response cannot be parsed, getDashboard is never called: the previous
                            // rows stay on screen and a pull's spinner is stopped there.
                            getDashboard();

                        } catch (Exception e) {
                            e.printStackTrace();
                            // A reply that is not a JSON array with a status object ends here. The
                            // spinner is stopped and a snackbar is shown, and no dashboard request
                            // is sent.
                            swipeRefreshLayout.setRefreshing(false);
                            Utils.showSnackBar(MessageDashboardActivity.this, "Sorry, something went wrong");

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On a network error, as in getDashboard's error path, the spinner is
                        // stopped and Utils.isConnected is called. No dashboard request is sent.
                        swipeRefreshLayout.setRefreshing(false);
                        Utils.isConnected(MessageDashboardActivity.this);
                        volleyError.printStackTrace();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //creating parameters
                Map<String, String> params = new HashMap<>();

                //adding parameters to request
                params.put("user_id", sessionManager.getId());
                // The plan id is sent as the fixed value "1", so the paid check always refers to
                // that one plan.
                params.put("mem_plan_id", "1");

                //returning parameter
                return params;
            }
        };
        //adding the request to volley
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1.0f));
        MySingleton.getInstance(MessageDashboardActivity.this).addToRequestQueue(stringRequest);
    }

    @Override
    public void onBackPressed() {
        // Mirrors the up-arrow path. Arriving from a notification, back starts HomeActivity as the
        // new task root before the default back handling finishes this screen.
        if (is_from.equals("notification")) {
            Intent intent = new Intent(MessageDashboardActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        super.onBackPressed();
    }
}
