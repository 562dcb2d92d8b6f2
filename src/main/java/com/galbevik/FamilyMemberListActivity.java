/*
 * Shows the signed-in user's family as three stacked lists built from one server reply: current
 * members, incoming requests, and requests the user has sent. get() fetches and redraws the lists,
 * checkHOF() decides whether the add button and its tutorial appear, and getMember() fills the
 * member count. The three run together on create, on swipe refresh, after the add screen returns
 * result 2, and after most successful actions. Row buttons and the toolbar popup confirm through
 * dialogs, then call AddDeleteRequest or AddRequestResponse, whose callbacks start the reloads.
 * head_id and is_empty are written while rows are parsed and read by the remove-self menu item.
 */
package com.galbevik;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Back navigation goes through onBackPressed, which opens HomeActivity in a cleared task. The
 * toolbar home item only finishes this screen.
 */
public class FamilyMemberListActivity extends AppCompatActivity {
    TextView tvAddFamily;
    /**
     * get() posts user_id here and expects a JSON array whose first object carries status,
     * family_list, new_list and sent_list.
     */
    String url = Utils.URL + "family_member_list.php";
    /**
     * AddDeleteRequest posts to this endpoint, always with request_type "delete". It is used both
     * for removing oneself and for a head removing a member.
     */
    String url_add_request = Utils.URL + "family_member_request_add.php";
    /**
     * checkHOF posts here. A status of "yes" is the only reply that shows the add-member button.
     */
    final String url_add_option = Utils.URL + "check_add_member_option.php";

    /**
     * AddRequestResponse posts here to answer or cancel a request by its request_id.
     */
    String url_add_response = Utils.URL + "family_member_response_add.php";

    private ImageView imgMore;
    /**
     * getMember posts here and reads total_member from the first object of the reply.
     */
    private String urlMember = Utils.URL + "member_count.php";
    private SwipeRefreshLayout swipeRefreshLayout;
    SessionManager sessionManager;
    private LinearLayout linearLayoutContainer;
    /**
     * These hold the last parsed lists. They are assigned and read only inside get()'s response
     * callback.
     */
    private JSONArray jsonArrayfamily , jsonArraynew, jsonArraysent;
    private LinearLayout linearLayoutContainer_pending;
    private RelativeLayout rvNew,rvSent;
    private LinearLayout linearLayoutContainer_sent;
    private ScrollView scrollViewContainer;
    /**
     * Stays empty until a parsed row marked as head sets it. The remove-self action sends nothing
     * while it is empty, so remove-self needs at least one completed get() that found a head.
     */
    private String head_id="";
    private TextView tvList, tvMembers;
    /**
     * Key for the tutorial sequence started from checkHOF's "yes" branch.
     */
    private static final String SHOWCASE_ID = "FMLIST_INTRO";
    /**
     * 1 means the family list was empty or not yet loaded, and it hides the remove-self menu item.
     * get() sets it to 0 as soon as family_list has at least one row.
     */
    private int is_empty=1;
    Button btnNext;
    /**
     * rvNew and rvSent are looked up after get() is called. That order holds only because get()
     * touches them inside its response callback, and the refresh listener fires only on a later
     * swipe; both run after this method returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_member_list);
        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because the toolbar was installed as the action bar
        // two lines above.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Family Members");
        imgMore=toolbar.findViewById(R.id.imgMore);
        imgMore.setVisibility(View.VISIBLE);
        tvMembers=findViewById(R.id.tvMembers);
        tvAddFamily=findViewById(R.id.tvAddFamily);
        tvList=findViewById(R.id.tvList);
        // Cleared so no header shows before the first reply. get() sets "Family Members" only when
        // family_list is non-empty.
        tvList.setText("");
        btnNext=findViewById(R.id.btnNext);
        // Hidden until checkHOF gets a "yes" status, so users who may not add members never see
        // the button.
        tvAddFamily.setVisibility(View.GONE);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both request sections are hidden before reloading so stale headers are not
                // shown. get() re-shows each one only if its list comes back non-empty.
                rvSent.setVisibility(View.GONE);
                rvNew.setVisibility(View.GONE);
                get();
                checkHOF();
                getMember();
            }
        });
        linearLayoutContainer =  findViewById(R.id.linearLayoutContainer);
        linearLayoutContainer_pending =  findViewById(R.id.linearLayoutContainer1);
        linearLayoutContainer_sent =  findViewById(R.id.linearLayoutContainer2);
        scrollViewContainer =  findViewById(R.id.scrollViewContainer);
        sessionManager=new SessionManager(this);
        listener();
        checkHOF();
        get();
        getMember();
        rvNew = findViewById(R.id.rvNew);
        rvSent = findViewById(R.id.rvSent);
        rvNew.setVisibility(View.GONE);
        rvSent.setVisibility(View.GONE);
    }
    /**
     * Builds a tutorial with at most one step, pointing at the add button, and starts it after the
     * given delay in milliseconds. checkHOF calls it with 0 each time the add option is granted.
     */
    private void showTutorSequence(int delay) {
        final ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(delay);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, SHOWCASE_ID);

        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            @Override
            public void onShow(MaterialShowcaseView itemView, int position) {
            }
        });

        sequence.setConfig(config);

        // The step is added only when the add button reports a visible cursor. Otherwise the
        // sequence starts with no items.
        if (tvAddFamily.isCursorVisible()) {
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(tvAddFamily)
                    .setDismissText("GOT IT!")
                    .setDismissStyle(Typeface.DEFAULT_BOLD)
                    .setTitleText("Add Family Member")
                    .setTitleTextColor(getResources().getColor(R.color.white))
                    .setContentText("Click here to Add Family Member.")
                    .setContentTextColor(getResources().getColor(R.color.white))
                    .withRectangleShape()
                    .setShapePadding(20)
                    .setContentTextColor(Color.WHITE)
                    .setMaskColour(getResources().getColor(R.color.transparentBgDark))
                    .setDismissOnTouch(false)
                    .build()
            );
        }
        sequence.start();
    }

    /**
     * Only the toolbar home item is handled, and it just finishes, without opening HomeActivity
     * the way onBackPressed does. It returns true for every item, so all selections count as
     * consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * No reload happens on resume. A return from the add screen is handled in onActivityResult,
     * and other returns show the lists as they were.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 comes from the add-member screen started in listener(). Only result code
        // 2 triggers a reload of the lists, the add option and the member count.
        if (requestCode == 2 && resultCode == 2) {
            get();
            checkHOF();
            getMember();
        }
    }

    /**
     * Attaches the click handlers for the add button, the next button and the toolbar's more icon.
     * It must run after those views are found in onCreate.
     */
    private void listener() {
        tvAddFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 pairs with the check in onActivityResult, which reloads only when
                // the add screen also sets result code 2.
                startActivityForResult(new Intent(FamilyMemberListActivity.this, FamilyMemberAddActivity.class), 2);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain start with no flags, so this screen stays under GetStartedActivity in the
                // back stack.
                startActivity(new Intent(FamilyMemberListActivity.this, GetStartedActivity.class));
            }
        });
        imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is built again on every click, so the remove-self item reflects
                // is_empty as set by the latest get() reply.
                PopupMenu popup = new PopupMenu(FamilyMemberListActivity.this, imgMore);
                popup.inflate(R.menu.menu_family_members);
                Menu menu = popup.getMenu();
                // Hidden while is_empty is 1, meaning there is no family to leave, and shown once
                // family_list had rows.
                if(is_empty==1) {
                    MenuItem Item1 = menu.findItem(R.id.item_remove_self);
                    Item1.setVisible(false);
                }else
                {
                    MenuItem Item1 = menu.findItem(R.id.item_remove_self);
                    Item1.setVisible(true);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(sessionManager.getUserType().equalsIgnoreCase("HOF"))
                        {

                        }
                        int id=item.getItemId();

                        // Items other than remove-self fall through without any action.
                        if(id==R.id.item_remove_self)
                        {

                            // A head is blocked here with a snackbar. Only non-head users reach
                            // the confirmation dialog.
                            if(sessionManager.getUserType().equalsIgnoreCase("HOF"))
                            {
                                Utils.showSnackBar(FamilyMemberListActivity.this,"As you are HOF , you cant remove your self.");
                            }else
                            {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FamilyMemberListActivity.this);
                                alertDialogBuilder.setTitle("");
                                alertDialogBuilder.setMessage("Are you sure, you want to remove yourself from family ? ");
                                alertDialogBuilder.setPositiveButton("YES",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int which) {

                                                // The delete request goes from the user's own id to
                                                // the head's uid found during parsing. When head_id
                                                // is still empty, choosing YES does nothing.
                                                if(!head_id.isEmpty())
                                                {
                                                    AddDeleteRequest(sessionManager.getId(),head_id);
                                                }

                                            }
                                        });
                                alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                        }

                        // Returning false leaves the click unconsumed. The menu closes either way.
                        return false;
                    }
                });
                popup.show();
            }
        });
    }
    /**
     * Clears all three containers, shows the spinner, and posts user_id to the list endpoint. On
     * success it rebuilds the family, incoming and sent rows and sets head_id, is_empty, tvList
     * and the section visibility. Clearing happens at request time, not reply time, so the old
     * rows disappear even if the call fails.
     */
    private void get() {
        swipeRefreshLayout.setRefreshing(true);
        // Rows are only ever appended in the callback. Without this clear, each reload would stack
        // a new copy of every row under the old ones.
        linearLayoutContainer.removeAllViews();
        linearLayoutContainer_pending.removeAllViews();
        linearLayoutContainer_sent.removeAllViews();
        StringRequest request = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                // The spinner is stopped before parsing so that a malformed reply does not leave
                // it spinning.
                swipeRefreshLayout.setRefreshing(false);
                try {
                    // Only the first element of the reply array is read. Missing keys or a
                    // non-array body throw and end in the catch below.
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String status = jsonObject.getString("status");
                    // Any status other than "success", compared case-insensitively, leaves the
                    // cleared containers empty and the sections as they were.
                    if (status.equalsIgnoreCase("success")) {
                        jsonArrayfamily = jsonObject.getJSONArray("family_list");
                        jsonArraynew = jsonObject.getJSONArray("new_list");
                        jsonArraysent = jsonObject.getJSONArray("sent_list");
                        // Example: a family_list with 3 entries sets the header, sets is_empty to
                        // 0 and appends 3 rows in server order.
                        if(jsonArrayfamily.length()>0) {
                            tvList.setText("Family Members");
                            is_empty=0;
                            for (int i = 0; i < jsonArrayfamily.length(); i++) {
                                JSONObject jsonObject1 = jsonArrayfamily.getJSONObject(i);
                                final String uid = jsonObject1.getString("uid");
                                String uname = jsonObject1.getString("username");
                                final String fname = jsonObject1.getString("first_name");
                                String lname = jsonObject1.getString("last_name");
                                String age = jsonObject1.getString("age");
                                String mobile = jsonObject1.getString("mobile");
                                String email = jsonObject1.getString("email");
                                final String is_hof = jsonObject1.getString("is_hof");
                                String gender = jsonObject1.getString("gender");
                                String photo = jsonObject1.getString("photo");
                                // The row is inflated without a parent and then added to the
                                // container at the end of the iteration, so a row whose fields
                                // fail to parse is never added.
                                LinearLayout linearLayout = (LinearLayout) View.inflate(FamilyMemberListActivity.this, R.layout.layout_family_member_list, null);

                                final ImageView imgUser = linearLayout.findViewById(R.id.imgUser);
                                TextView tvUname = linearLayout.findViewById(R.id.tvUname);
                                TextView tvFName = linearLayout.findViewById(R.id.tvFName);
                                TextView tvLName = linearLayout.findViewById(R.id.tvLName);
                                TextView tvAge = linearLayout.findViewById(R.id.tvAge);
                                TextView tvMobile = linearLayout.findViewById(R.id.tvMobile);
                                TextView tvEmail = linearLayout.findViewById(R.id.tvEmail);
                                TextView tvHOF = linearLayout.findViewById(R.id.tvHOF);
                                final TextView tvDelete = linearLayout.findViewById(R.id.tvDelete);

                                Glide.with(FamilyMemberListActivity.this).load(photo).into(imgUser);

                                if(is_hof.equals("yes"))
                                {
                                    tvHOF.setVisibility(View.VISIBLE);
                                    // Any family row with is_hof "yes" overwrites head_id. The new
                                    // loop's delete requests and the sent loop below can overwrite
                                    // it again.
                                    head_id = uid;
                                }else
                                {
                                    tvHOF.setVisibility(View.INVISIBLE);
                                }
                                // The delete button appears on every family row, the user's own
                                // row included, only when the session user type is "HOF" in any
                                // letter case.
                                if(sessionManager.getUserType().equalsIgnoreCase("HOF"))
                                {
                                    tvDelete.setVisibility(View.VISIBLE);
                                }else
                                {
                                    tvDelete.setVisibility(View.GONE);
                                }

                                tvUname.setText(uname);
                                tvFName.setText(fname);
                                tvLName.setText(lname);
                                // An age of "0" is treated as unknown and hidden, as in the other
                                // two lists.
                                if(age.equals("0"))
                                {
                                    tvAge.setVisibility(View.GONE);
                                }else
                                {
                                    tvAge.setText(age);
                                }
                                tvMobile.setText(mobile);
                                tvEmail.setText(email);

                                tvDelete.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The user type is checked again at click time, so the
                                        // dialog opens only while the session still says HOF.
                                        if(sessionManager.getUserType().equalsIgnoreCase("HOF"))
                                        {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FamilyMemberListActivity.this);
                                            alertDialogBuilder.setTitle("");
                                            alertDialogBuilder.setMessage("Are you sure, you want to remove "+fname +" from family ?");
                                            alertDialogBuilder.setPositiveButton("YES",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface arg0, int which) {
                                                            // The head asks to remove this member: the head's
                                                            // own id is the sender and the row's uid is the
                                                            // target.
                                                            AddDeleteRequest(sessionManager.getId(),uid);
                                                        }
                                                    });
                                            alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                }
                                            });
                                            AlertDialog alertDialog = alertDialogBuilder.create();
                                            alertDialog.show();
                                        }

                                    }
                                });
                                linearLayoutContainer.addView(linearLayout);
                            }
                        }else
                        {
                            // With no family rows, the header is cleared and checkHOF is asked
                            // again about the add option. is_empty returns to 1, which hides
                            // remove-self.
                            tvList.setText("");
                            checkHOF();
                            is_empty=1;
                        }

                        // new_list holds requests addressed to this user. Each row carries a
                        // request_id, and its type decides how the button looks and which answer
                        // is sent.
                        if(jsonArraynew.length()>0) {
                            rvNew.setVisibility(View.VISIBLE);

                            for (int i = 0; i < jsonArraynew.length(); i++) {
                                JSONObject jsonObject2 = jsonArraynew.getJSONObject(i);
                                final String uid = jsonObject2.getString("uid");
                                final String requestId = jsonObject2.getString("request_id");
                                String uname = jsonObject2.getString("username");
                                final String fname = jsonObject2.getString("first_name");
                                String lname = jsonObject2.getString("last_name");
                                String age = jsonObject2.getString("age");
                                String mobile = jsonObject2.getString("mobile");
                                String email = jsonObject2.getString("email");
                                final String is_hof = jsonObject2.getString("is_hof");
                                String gender = jsonObject2.getString("gender");
                                String photo = jsonObject2.getString("photo");
                                // The type is expected to be "add" or "delete". For any other
                                // value the button's look is left unchanged, and a click opens no
                                // dialog.
                                final String type = jsonObject2.getString("type");
                                LinearLayout linearLayout = (LinearLayout) View.inflate(FamilyMemberListActivity.this, R.layout.layout_family_member_list, null);

                                final ImageView imgUser = linearLayout.findViewById(R.id.imgUser);
                                TextView tvUname = linearLayout.findViewById(R.id.tvUname);
                                TextView tvFName = linearLayout.findViewById(R.id.tvFName);
                                TextView tvLName = linearLayout.findViewById(R.id.tvLName);
                                TextView tvAge = linearLayout.findViewById(R.id.tvAge);
                                TextView tvMobile = linearLayout.findViewById(R.id.tvMobile);
                                TextView tvEmail = linearLayout.findViewById(R.id.tvEmail);
                                TextView tvHOF = linearLayout.findViewById(R.id.tvHOF);
                                final TextView tvDelete = linearLayout.findViewById(R.id.tvDelete);

                                Glide.with(FamilyMemberListActivity.this).load(photo).into(imgUser);




                                if(is_hof.equals("yes"))
                                {
                                    tvHOF.setVisibility(View.VISIBLE);
                                    // An add request comes from another family's head; only the
                                    // user's own head sends a delete request.
                                    if(type.equals("delete"))
                                        head_id = uid;
                                }else {
                                    tvHOF.setVisibility(View.INVISIBLE);
                                }


                                // Both types get the label "Accept Request". Only the background
                                // differs, green for add and red for delete.
                                if(type.equals("add"))
                                {
                                    tvDelete.setVisibility(View.VISIBLE);
                                    tvDelete.setBackground(getResources().getDrawable(R.drawable.dw_btn_round_green));
                                    tvDelete.setText("Accept Request");
                                }else if(type.equals("delete"))
                                {
                                    tvDelete.setVisibility(View.VISIBLE);
                                    tvDelete.setBackground(getResources().getDrawable(R.drawable.dw_btn_red));
                                    tvDelete.setText("Accept Request");
                                }


                                tvUname.setText(uname);
                                tvFName.setText(fname);
                                tvLName.setText(lname);
                                if(age.equals("0"))
                                {
                                    tvAge.setVisibility(View.GONE);
                                }else
                                {
                                    tvAge.setText(age);
                                }
                                tvMobile.setText(mobile);
                                tvEmail.setText(email);

                                tvDelete.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Both branches send the same answers. Only the delete
                                        // wording changes: a head is told the requester will be
                                        // removed, and a member is told they will be removed.
                                        if(sessionManager.getUserType().equalsIgnoreCase("HOF")) {
                                            if (type.equals("add")) {
                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FamilyMemberListActivity.this);
                                                alertDialogBuilder.setTitle("");
                                                alertDialogBuilder.setMessage("Are you sure, you want to Accept this request from " + fname + " ?  Once you confirm, "+fname+"  will be your Head of Family. ");
                                                alertDialogBuilder.setPositiveButton("YES",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface arg0, int which) {

                                                                // Accepting an add request answers it with type
                                                                // "add" and response "done". AddRequestResponse
                                                                // shows no snackbar for "add" but still reloads on
                                                                // success.
                                                                AddRequestResponse(requestId,"add","done");
                                                            }
                                                        });
                                                alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                    }
                                                });
                                                AlertDialog alertDialog = alertDialogBuilder.create();
                                                alertDialog.show();
                                            } else if (type.equals("delete")) {
                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FamilyMemberListActivity.this);
                                                alertDialogBuilder.setTitle("");
                                                alertDialogBuilder.setMessage("Are you sure, you want to accept this request from " + fname + " ?  Once you confirmed, " + fname + " will be removed from this family. ");
                                                alertDialogBuilder.setPositiveButton("YES",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface arg0, int which) {
                                                                AddRequestResponse(requestId,"delete","done");
                                                            }
                                                        });
                                                alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                    }
                                                });
                                                AlertDialog alertDialog = alertDialogBuilder.create();
                                                alertDialog.show();
                                            }
                                        }else
                                        {
                                            // Non-head users reach the same two dialogs. The "add"
                                            // dialog text is identical to the head's.
                                            if (type.equals("add")) {
                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FamilyMemberListActivity.this);
                                                alertDialogBuilder.setTitle("");
                                                alertDialogBuilder.setMessage("Are you sure, you want to Accept this request from " + fname + " ?  Once you confirm, "+fname+"  will be your Head of Family. ");
                                                alertDialogBuilder.setPositiveButton("YES",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface arg0, int which) {
                                                                AddRequestResponse(requestId,"add","done");
                                                            }
                                                        });
                                                alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                    }
                                                });
                                                AlertDialog alertDialog = alertDialogBuilder.create();
                                                alertDialog.show();
                                            } else if (type.equals("delete")) {
                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FamilyMemberListActivity.this);
                                                alertDialogBuilder.setTitle("");
                                                alertDialogBuilder.setMessage("Are you sure, you want to accept this request from " + fname + " ?  Once you confirmed, you will be removed. ");
                                                alertDialogBuilder.setPositiveButton("YES",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface arg0, int which) {

                                                                AddRequestResponse(requestId,"delete","done");
                                                            }
                                                        });
                                                alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                    }
                                                });
                                                AlertDialog alertDialog = alertDialogBuilder.create();
                                                alertDialog.show();
                                            }
                                        }
                                    }
                                });
                                linearLayoutContainer_pending.addView(linearLayout);
                            }
                        }else
                        {
                            rvNew.setVisibility(View.GONE);
                        }
                        // sent_list holds requests this user started. A head marked on one of
                        // these rows also overwrites head_id.
                        if(jsonArraysent.length()>0) {
                            rvSent.setVisibility(View.VISIBLE);
                            for (int i = 0; i < jsonArraysent.length(); i++) {
                                JSONObject jsonObject3 = jsonArraysent.getJSONObject(i);
                                final String uid = jsonObject3.getString("uid");
                                final String requestId = jsonObject3.getString("request_id");
                                String uname = jsonObject3.getString("username");
                                String fname = jsonObject3.getString("first_name");
                                String lname = jsonObject3.getString("last_name");
                                String age = jsonObject3.getString("age");
                                String mobile = jsonObject3.getString("mobile");
                                String email = jsonObject3.getString("email");
                                final String is_hof = jsonObject3.getString("is_hof");
                                String gender = jsonObject3.getString("gender");
                                String photo = jsonObject3.getString("photo");
                                LinearLayout linearLayout = (LinearLayout) View.inflate(FamilyMemberListActivity.this, R.layout.layout_family_member_list, null);

                                final ImageView imgUser = linearLayout.findViewById(R.id.imgUser);
                                TextView tvUname = linearLayout.findViewById(R.id.tvUname);
                                TextView tvFName = linearLayout.findViewById(R.id.tvFName);
                                TextView tvLName = linearLayout.findViewById(R.id.tvLName);
                                TextView tvAge = linearLayout.findViewById(R.id.tvAge);
                                TextView tvMobile = linearLayout.findViewById(R.id.tvMobile);
                                TextView tvEmail = linearLayout.findViewById(R.id.tvEmail);
                                TextView tvHOF = linearLayout.findViewById(R.id.tvHOF);
                                final TextView tvDelete = linearLayout.findViewById(R.id.tvDelete);

                                Glide.with(FamilyMemberListActivity.this).load(photo).into(imgUser);

                                if (is_hof.equals("yes")) {
                                    tvHOF.setVisibility(View.VISIBLE);
                                    head_id = uid;
                                } else {
                                    tvHOF.setVisibility(View.INVISIBLE);
                                }

                                // Every sent row gets a visible yellow "Cancel Request" button,
                                // whatever the user type.
                                tvDelete.setVisibility(View.VISIBLE);
                                    tvDelete.setBackground(getResources().getDrawable(R.drawable.button_bg_rounded_corners_yellow_small));
                                    tvDelete.setText("Cancel Request");

                                tvUname.setText(uname);
                                tvFName.setText(fname);
                                tvLName.setText(lname);
                                if(age.equals("0"))
                                {
                                    tvAge.setVisibility(View.GONE);
                                }else
                                {
                                    tvAge.setText(age);
                                }
                                tvMobile.setText(mobile);
                                tvEmail.setText(email);

                                tvDelete.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FamilyMemberListActivity.this);
                                        alertDialogBuilder.setTitle("");
                                        alertDialogBuilder.setMessage("Are you sure, you want to cancel this Request ? ");
                                        alertDialogBuilder.setPositiveButton("YES",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface arg0, int which) {
                                                        // Cancelling sends type "cancel" with response
                                                        // "done" for this row's request_id. On success it
                                                        // shows "Request Cancelled" and reloads.
                                                        AddRequestResponse(requestId,"cancel","done");
                                                    }
                                                });
                                        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                            }
                                        });
                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();

                                    }
                                });
                                linearLayoutContainer_sent.addView(linearLayout);
                            }
                        }else
                        {
                            rvSent.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // A parse error stops row building at that point. Rows already added stay
                    // visible, and later sections keep their previous visibility.
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure stops the spinner, and the containers stay empty because they
                // were cleared before the request.
                swipeRefreshLayout.setRefreshing(false);
                Utils.isConnected(FamilyMemberListActivity.this);
                error.printStackTrace();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The server gets only the session user's id and works out all three lists from
                // it.
                Map<String, String> map = new HashMap<>();

                map.put("user_id", sessionManager.getId());

                return map;

            }
        };
        // This timeout comes from Utils, with Volley's default retry count and backoff multiplier.
        // The same policy is used for all four requests in this activity.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(FamilyMemberListActivity.this).addToRequestQueue(request);

    }
    /**
     * Asks the server whether this user may add members and shows or hides tvAddFamily to match.
     * It runs alongside get() and getMember(), and also from get() when the family list is empty,
     * so it can fire twice in one reload.
     */
    private void checkHOF() {
        StringRequest request = new StringRequest(Request.Method.POST, url_add_option, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String status = jsonObject.getString("status");
                    // Only "yes", in any letter case, shows the button and starts the tutorial.
                    // Any other status, or a parse error caught below, leaves or sets the button
                    // hidden.
                    if (status.equalsIgnoreCase("yes")) {
                        tvAddFamily.setVisibility(View.VISIBLE);
                        // Runs on every "yes" reply, so the tutorial is requested again on each
                        // reload.
                        showTutorSequence(0);
                    } else {
                        tvAddFamily.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // A network error or a parse failure leaves the button's visibility unchanged
                    // from before the call.
                    e.printStackTrace();

                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> map = new HashMap<>();
                map.put("user_id", sessionManager.getId());

                return map;

            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Delegates to onBackPressed, which already opens HomeActivity in a new cleared task and
     * finishes. This method then issues the same start and finish before reporting that navigation
     * was handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();

        Intent intent1 = new Intent(FamilyMemberListActivity.this, HomeActivity.class);
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent1);
        finish();
        return true;
    }
    /**
     * Back always lands on a fresh HomeActivity. NEW_TASK with CLEAR_TASK removes every earlier
     * activity in the task, not just this one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent intent1 = new Intent(FamilyMemberListActivity.this, HomeActivity.class);
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent1);
        finish();
    }

    /**
     * Posts a delete request from requestFrom to requestTo behind a modal progress dialog, then
     * reloads according to the status. There are two callers: remove-self passes (own id,
     * head_id), and a head removing a member passes (own id, member uid).
     */
    private void AddDeleteRequest(final String requestFrom,final String requestTo) {
        // The dialog cannot be cancelled by the user. The only way it closes is one of the two
        // callbacks below dismissing it.
        final ProgressDialog progressDialog = ProgressDialog.show(FamilyMemberListActivity.this, null, "please wait...", false, false);
        StringRequest request = new StringRequest(Request.Method.POST, url_add_request, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                // Dismissed before parsing, so a bad reply still closes the dialog.
                progressDialog.dismiss();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String status = jsonObject.getString("status");

                    // On success every view is refreshed. tvMembers is hidden until getMember's
                    // reply shows the new count, so the old count never stays on screen.
                    if (status.equalsIgnoreCase("success")) {

                        Utils.showSnackBar(FamilyMemberListActivity.this, "Removed successfully.");
                        rvSent.setVisibility(View.GONE);
                        rvNew.setVisibility(View.GONE);
                        get();
                        checkHOF();
                        tvMembers.setVisibility(View.GONE);
                        getMember();
                    }else
                    if (status.equalsIgnoreCase("exists")) {

                        // An existing identical request is reported, and the lists and add option
                        // are refreshed, but not the count.
                        Utils.showSnackBar(FamilyMemberListActivity.this, "Request Already Sent");
                        get();
                        checkHOF();
                    }else
                    if (status.equalsIgnoreCase("empty")) {
                        get();
                        // Statuses "empty" and "no" refresh the lists and the add option silently.
                        checkHOF();
                    }else
                    if (status.equalsIgnoreCase("no")) {
                        get();
                        checkHOF();
                    }else
                    {
                        // Any other status only shows a generic error, and the lists are left
                        // untouched.
                        Utils.showSnackBar(FamilyMemberListActivity.this,"Sorry something went wrong");
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the dialog is closed and a snackbar is shown. No reload
                // happens.
                progressDialog.dismiss();
                Utils.showSnackBar(FamilyMemberListActivity.this, "Sorry, something went wrong");
                error.printStackTrace();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // request_type is always "delete" for this endpoint call.
                Map<String, String> map = new HashMap<>();
                map.put("user_id", requestFrom);
                map.put("request_to", requestTo);
                map.put("request_type", "delete");

                return map;

            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Sends the user's answer to a request: requestId names it, responseType is "add", "delete" or
     * "cancel", and response is sent as request_response. Every caller passes "done". Inside
     * onResponse the name response means the server body, while getParams sees this method's
     * parameter.
     */
    private void AddRequestResponse(final String requestId, final String responseType, final String response) {
        final ProgressDialog progressDialog = ProgressDialog.show(FamilyMemberListActivity.this, null, "please wait...", false, false);
        StringRequest request = new StringRequest(Request.Method.POST, url_add_response, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                // Dismissed first so the modal dialog closes even when parsing throws.
                progressDialog.dismiss();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String status = jsonObject.getString("status");

                    if (status.equalsIgnoreCase("success")) {


                        // Only cancel and delete show a snackbar. An accepted "add" reloads
                        // without any message.
                        if(responseType.equals("cancel"))
                        {
                            Utils.showSnackBar(FamilyMemberListActivity.this, "Request Cancelled");
                        }else if(responseType.equals("delete"))
                        {
                            Utils.showSnackBar(FamilyMemberListActivity.this, "Request Accepted");
                        }

                        // On success the sections are hidden and every load runs again. tvList is
                        // cleared after get() is queued, which is safe because get() sets it again
                        // only in its later reply.
                        rvSent.setVisibility(View.GONE);
                        rvNew.setVisibility(View.GONE);
                        get();
                        getMember();
                        tvList.setText("");
                        checkHOF();
                    }
                    // This check is separate from the success branch, but the two statuses exclude
                    // each other. "empty" reloads the lists and add option without the count, and
                    // "no" changes nothing.
                    if (status.equalsIgnoreCase("empty")) {
                        rvSent.setVisibility(View.GONE);
                        rvNew.setVisibility(View.GONE);
                        get();
                        checkHOF();
                    }else
                    if (status.equalsIgnoreCase("no")) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The failure snackbar text here differs from AddDeleteRequest's. No reload
                // happens, so the rows stay as they were.
                progressDialog.dismiss();
                Utils.showSnackBar(FamilyMemberListActivity.this, "Sorry, something went wrong 123");
                error.printStackTrace();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> map = new HashMap<>();
                map.put("request_id", requestId);
                map.put("request_type", responseType);
                // Every current caller passes "done" here.
                map.put("request_response", response);


                return map;

            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(this).addToRequestQueue(request);
    }
    /**
     * Fetches the family size and writes it to tvMembers. The AsyncTask only enqueues a Volley
     * request and returns; the reply is handled later by Volley's listener, not in the background
     * method.
     */
    private void getMember()
    {
        class MemberCount extends AsyncTask<String, Void, String> {
            /**
             * Returns null right after queueing, so nothing is passed on for a post-execute step.
             */
            protected String doInBackground(String... arg0) {




                StringRequest request = new StringRequest(Request.Method.POST, urlMember, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);

                        try {


                            JSONArray jsonArray = new JSONArray(response);


                            JSONObject jsonObject = jsonArray.getJSONObject(0);


                            String status = jsonObject.getString("status");




                            // A non-success status or a network error leaves tvMembers as it was.
                            // After AddDeleteRequest's success that means it stays hidden.
                            if (status.equalsIgnoreCase("success")) {

                                String total_member = jsonObject.getString("total_member");
                                try{
                                    // A non-numeric total_member throws here. The inner catch then
                                    // leaves tvMembers unchanged.
                                    int mm=Integer.valueOf(total_member);

                                    // The singular is used for any count up to 1: "0" gives "0
                                    // Member", "1" gives "1 Member", and "3" gives "3 Members".
                                    if (mm<=1) {
                                        tvMembers.setVisibility(View.VISIBLE);
                                        tvMembers.setText(total_member+" Member");
                                    } else if (mm>1) {
                                        tvMembers.setVisibility(View.VISIBLE);
                                        tvMembers.setText(total_member+" Members");
                                    }else
                                    {
                                        tvMembers.setVisibility(View.GONE);
                                    }
                                }catch(Exception e)
                                {
                                    e.printStackTrace();
                                }



                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {

                        Map<String,String> param = new HashMap<>();
                        // The count is asked for the session user only, the same id that get()
                        // sends.
                        param.put("user_id", sessionManager.getId());

                        return param;

                    }
                };
                request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                MySingleton.getInstance(FamilyMemberListActivity.this).addToRequestQueue(request);
                return null;
            }
        }


        // A fresh task instance is created on every call, so repeated reloads each queue their own
        // count request.
        new MemberCount().execute();

    }
}
