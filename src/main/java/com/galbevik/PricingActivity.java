/*
 * Lets the user pick membership feature plans and a month length, prices them, optionally applies
 * a coupon, and places the order. get posts to the price endpoint and inflates one row per
 * returned plan into lContainer, and setPriceTotal rebuilds priceTotal and jsonArrayPlan from
 * those rows each time a row, the select-all button or a month chip changes. The coupon request
 * reads those two fields and may lower priceTotal. The order request later sends them with
 * coupon_id. Every selection or month change calls resetCoupon before recomputing, so a discount
 * has to be requested again against the new total. A positive total passes a connectivity check
 * and opens a payment screen, whose successful result carries a transaction id into order; a zero
 * total with an applied coupon orders straight away with "0".
 */
package com.galbevik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import com.galbevik.Model.Price;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the pricing state in fields shared by the click handlers and the three Volley responses,
 * all of which run on the main thread.
 */
public class PricingActivity extends AppCompatActivity {

    LinearLayout lContainer;
    RadioButton rbSelectAll;
    Button btnSubmit, btnCouponApply;
    TextView tvPriceTotal, tv1Month, tv2Month, tv3Month, tv6Month, tv12Month;
    TextView tvErrorMsg;

    SessionManager sessionManager;

    /**
     * Selected plans as objects with p_id, p_name and p_price. It is null until setPriceTotal
     * first runs, and is replaced on every run.
     */
    JSONArray jsonArrayPlan;
    /**
     * Sum of the selected row prices for the chosen months, less any coupon discount after a
     * successful check; 0 when no row is selected.
     */
    double priceTotal = 0.0;
    /**
     * Month multiplier applied to each per-month price; the chips set it to 1, 2, 3, 6 or 12.
     */
    int month = 1;
    /**
     * Discount amount as text from the coupon reply; each apply tap sets it back to "0" before
     * asking again.
     */
    private String total_discount="0";


    ScrollView scrollViewMain;

    /**
     * Inflated plan rows in display order; each row's tag holds its Price, and setPriceTotal reads
     * the row's radio button and tag.
     */
    ArrayList<View> arrayListView = new ArrayList<>();

    EditText etCouponCode;
    RelativeLayout rCouponEnter;

    String urlPrice = Utils.URL + "feature_pricing.php";
    String urlOrder = Utils.URL + "membership_order.php";
    String urlCoupon = Utils.URL + "coupon_check.php";
    /**
     * "2" when select-all is checked and "1" otherwise; sent with the coupon request together with
     * user_feature_code.
     */
    String user_feature_type = "";
    String user_feature_code = "";


    /**
     * 1 only after a success reply to the coupon check; lets submit place an order even when the
     * discount has brought the total to zero.
     */
    private int is_coupon_applied = 0;
    String coupon_id = "";

    /**
     * Binds the views, then registers the handlers before get starts the asynchronous price load
     * that fills the rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pricing);

        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The action bar is the toolbar set just above, so it exists here and its Up arrow reaches
        // onOptionsItemSelected.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Pricing Plan");

        sessionManager = new SessionManager(this);

        scrollViewMain = findViewById(R.id.scrollViewMain);
        tv1Month = findViewById(R.id.tv1Month);
        tv2Month = findViewById(R.id.tv2Month);
        tv3Month = findViewById(R.id.tv3Month);
        tv6Month = findViewById(R.id.tv6Month);
        tv12Month = findViewById(R.id.tv12Month);
        lContainer = findViewById(R.id.lContainer);
        tvPriceTotal = findViewById(R.id.tvPriceTotal);
        rbSelectAll = findViewById(R.id.rbSelectAll);
        btnSubmit = findViewById(R.id.btnSubmit);
        etCouponCode = findViewById(R.id.etCouponCode);
        btnCouponApply = findViewById(R.id.btnCouponApply);
        rCouponEnter = findViewById(R.id.rCouponEnter);
        tvErrorMsg = findViewById(R.id.tvErrorMsg);

        listener();
        get();

    }

    /**
     * Clears the applied coupon and shows the entry row again, turning the message colour back to
     * red so later error text is red. It leaves priceTotal alone; each caller follows with
     * setPriceTotal, which rebuilds the total without the discount.
     */
    public void resetCoupon() {
        //to handle coupon data
        is_coupon_applied = 0;
        coupon_id = "";

        //to handle coupon view
        rCouponEnter.setVisibility(View.VISIBLE);
        tvErrorMsg.setVisibility(View.GONE);
        tvErrorMsg.setTextColor(getResources().getColor(R.color.red));

    }

    /**
     * Wires the coupon, submit, select-all and month controls; each one funnels into setPriceTotal
     * so total and plan list stay in step with the rows.
     */
    private void listener() {

        btnCouponApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Recomputes the undiscounted total first so a second tap cannot subtract twice.
                // For example, rows of 100 and 50 at one month give 150; a 20 discount makes it
                // 130, and tapping apply again returns it to 150 before the new request.
                setPriceTotal();

                //to handle coupon data
                is_coupon_applied = 0;
                coupon_id = "";

                final String couponCode = etCouponCode.getText().toString().trim();

                //to handle coupon view
                rCouponEnter.setVisibility(View.VISIBLE);
                tvErrorMsg.setVisibility(View.GONE);
                tvErrorMsg.setTextColor(getResources().getColor(R.color.red));

                // The discount is cleared here, before the empty-code check, so an empty code also
                // leaves the total undiscounted.
                total_discount = "0";

                if (couponCode.isEmpty()) {
                    Toast.makeText(PricingActivity.this, "Please enter coupon code", Toast.LENGTH_SHORT).show();
                } else {
                    Utils.hideKeyboard(PricingActivity.this);
                    // Both branches send the same plan list; only the type value differs,
                    // depending on whether select-all is on.
                    if (rbSelectAll.isChecked()) {
                        user_feature_type = "2";
                        user_feature_code = jsonArrayPlan.toString();
                    } else {
                        user_feature_type = "1";
                        user_feature_code = jsonArrayPlan.toString();
                    }

                    // Modal and not cancelable; both the response and error listeners dismiss it.
                    final ProgressDialog progressDialog = ProgressDialog.show(PricingActivity.this, null, "Processing...", false, false);
                    StringRequest request = new StringRequest(Request.Method.POST, urlCoupon, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            Log.e("response", response);
                            progressDialog.dismiss();
                            try {

                                // The reply is an array whose first object holds status and, on
                                // success, whose second object holds total_discount and coupon_id.
                                JSONArray jsonArray = new JSONArray(response);
                                JSONObject jsonObjectStatus = jsonArray.getJSONObject(0);
                                String status = jsonObjectStatus.getString("status");
                                if (status.equalsIgnoreCase("success")) {
                                    JSONObject jsonObjectData = jsonArray.getJSONObject(1);
                                    total_discount = jsonObjectData.getString("total_discount");
                                    tvErrorMsg.setVisibility(View.VISIBLE);
                                    tvErrorMsg.setTextColor(getResources().getColor(R.color.colorGreen));

                                    // The discount is capped at the total. With a total of 30 and
                                    // a discount of "50" the message shows 30 and the total
                                    // becomes 0; with 150 and "20" the total becomes 130.
                                    // Non-numeric text throws and ends in the catch below, with
                                    // the message already made visible.
                                    if(priceTotal <= Double.valueOf(total_discount)) {
                                        tvErrorMsg.setText("Congratulations, you will get " + priceTotal + " SAR Discount.");
                                        priceTotal=0;
                                    } else {
                                        priceTotal = priceTotal - Double.valueOf(total_discount);
                                        tvErrorMsg.setText("Congratulations, you will get " + total_discount + " SAR Discount.");
                                    }

                                    tvPriceTotal.setText("SAR "+String.valueOf(priceTotal));

                                    //to handle coupon data
                                    is_coupon_applied = 1;
                                    // The flag and id are set only after every earlier step of the
                                    // success branch has passed; order sends coupon_id with the
                                    // total.
                                    coupon_id = jsonObjectData.getString("coupon_id");

                                } else if (status.equalsIgnoreCase("coupon_invalid")) {
                                    tvErrorMsg.setVisibility(View.VISIBLE);
                                    tvErrorMsg.setText("Invalid coupon code");
                                } else if (status.equalsIgnoreCase("coupon_expired")) {
                                    tvErrorMsg.setVisibility(View.VISIBLE);
                                    tvErrorMsg.setText("Coupon Expired");
                                } else if (status.equalsIgnoreCase("coupon_quanity")) {
                                    tvErrorMsg.setVisibility(View.VISIBLE);
                                    tvErrorMsg.setText("Coupon out of stock.");
                                } else if (status.equalsIgnoreCase("coupon_limited_user")) {
                                    tvErrorMsg.setVisibility(View.VISIBLE);
                                    tvErrorMsg.setText("Coupon is for limited users.");
                                } else if (status.equalsIgnoreCase("coupon_user_privillege")) {
                                    tvErrorMsg.setVisibility(View.VISIBLE);
                                    tvErrorMsg.setText("Coupon id for privileged user only.");
                                } else if (status.equalsIgnoreCase("coupon_user_age")) {
                                    tvErrorMsg.setVisibility(View.VISIBLE);
                                    tvErrorMsg.setText("Coupon is valid for particular age.");
                                } else if (status.equalsIgnoreCase("coupon_user_gender")) {
                                    tvErrorMsg.setVisibility(View.VISIBLE);
                                    tvErrorMsg.setText("Coupon is not valid for your gender.");
                                } else if (status.equalsIgnoreCase("coupon_user_country")) {
                                    tvErrorMsg.setVisibility(View.VISIBLE);
                                    tvErrorMsg.setText("Coupon is not valid for your country.");
                                } else if (status.equalsIgnoreCase("coupon_expired")) {
                                    tvErrorMsg.setVisibility(View.VISIBLE);
                                    tvErrorMsg.setText("Coupon Expired");
                                } else if (status.equalsIgnoreCase("coupon_feature")) {
                                    tvErrorMsg.setVisibility(View.VISIBLE);
                                    tvErrorMsg.setText("Coupon is not valid for this feature.");
                                } else if (status.equalsIgnoreCase("coupon_applicable_feature")) {
                                    tvErrorMsg.setVisibility(View.VISIBLE);
                                    tvErrorMsg.setText("Coupon is not applicable with this selection.");
                                } else if (status.equalsIgnoreCase("coupon_user_error")) {
                                    tvErrorMsg.setVisibility(View.VISIBLE);
                                    tvErrorMsg.setText("Please update your Age and Gender in profile.");
                                } else {
                                    // Any status not matched above gets a generic message.
                                    tvErrorMsg.setVisibility(View.VISIBLE);
                                    tvErrorMsg.setText("Invalid Coupon.");
                                }


                            } catch (Exception e) {
                                // A parse failure is only printed. The dialog is already closed,
                                // and any coupon fields set before the failure stay as they are.
                                e.printStackTrace();

                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network failure only closes the dialog; no message is shown and
                            // the total stays undiscounted.
                            progressDialog.dismiss();

                            error.printStackTrace();
                        }
                    }) {
                        // Volley calls this when it builds the body, so the fields are read at
                        // send time rather than when the button was tapped.
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> jsonParams = new HashMap<>();
                            jsonParams.put("user_id", sessionManager.getId());
                            jsonParams.put("coupon_code", couponCode);

                            jsonParams.put("user_feature_type", user_feature_type);
                            jsonParams.put("user_feature_code", user_feature_code);
                            jsonParams.put("user_months", String.valueOf(month));
                            return jsonParams;
                        }
                    };
                    // 100000 ms timeout, one retry and a backoff multiplier of 1.
                    request.setRetryPolicy(new DefaultRetryPolicy(100000, 1, 1));
                    MySingleton.getInstance(PricingActivity.this).addToRequestQueue(request);

                }
            }
        });


        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A total of zero or less is accepted only when a coupon has been applied, meaning
                // the discount covered everything; with no coupon it means no plan is selected.
                if (priceTotal <= 0) {

                    if (is_coupon_applied == 1) {
                        order("0");
                    } else {
                        Utils.showSnackBarInfinite(PricingActivity.this, "Please select any plan");
                    }

                } else if (month <= 0) {
                    Utils.showSnackBarInfinite(PricingActivity.this, "Please select month");
                } else {
                    // A positive total goes through the connectivity check, which opens the
                    // payment screen.
                    isConnected(PricingActivity.this);
                }
            }
        });

        // A RadioButton cannot be unchecked by tapping, so this turns off only from code, such as
        // the row handlers. Calls to setChecked from code also reach this listener when the state
        // changes, so setPriceTotal can re-enter itself through here.
        rbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                resetCoupon();
                setPriceTotal();
            }
        });

        // Each month chip highlights itself in green, greys the other four, stores its month, and
        // then resets the coupon and reprices.
        tv1Month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv1Month.setTextColor(getResources().getColor(R.color.white));
                tv2Month.setTextColor(getResources().getColor(R.color.black));
                tv3Month.setTextColor(getResources().getColor(R.color.black));
                tv6Month.setTextColor(getResources().getColor(R.color.black));
                tv12Month.setTextColor(getResources().getColor(R.color.black));
                tv1Month.setBackgroundResource(R.drawable.dw_round_green);
                tv2Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv3Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv6Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv12Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                // Multiplies every per-month price in setPriceTotal: a plan at 40 becomes 40 here
                // and 480 with the twelve-month chip.
                month = 1;

                resetCoupon();
                setPriceTotal();
            }
        });

        tv2Month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv1Month.setTextColor(getResources().getColor(R.color.black));
                tv2Month.setTextColor(getResources().getColor(R.color.white));
                tv3Month.setTextColor(getResources().getColor(R.color.black));
                tv6Month.setTextColor(getResources().getColor(R.color.black));
                tv12Month.setTextColor(getResources().getColor(R.color.black));
                tv1Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv2Month.setBackgroundResource(R.drawable.dw_round_green);
                tv3Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv6Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv12Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                month = 2;

                resetCoupon();
                setPriceTotal();
            }
        });

        tv3Month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv1Month.setTextColor(getResources().getColor(R.color.black));
                tv2Month.setTextColor(getResources().getColor(R.color.black));
                tv3Month.setTextColor(getResources().getColor(R.color.white));
                tv6Month.setTextColor(getResources().getColor(R.color.black));
                tv12Month.setTextColor(getResources().getColor(R.color.black));
                tv1Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv2Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv3Month.setBackgroundResource(R.drawable.dw_round_green);
                tv6Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv12Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                month = 3;

                resetCoupon();
                setPriceTotal();
            }
        });

        tv6Month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv1Month.setTextColor(getResources().getColor(R.color.black));
                tv2Month.setTextColor(getResources().getColor(R.color.black));
                tv3Month.setTextColor(getResources().getColor(R.color.black));
                tv6Month.setTextColor(getResources().getColor(R.color.white));
                tv12Month.setTextColor(getResources().getColor(R.color.black));
                tv1Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv2Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv3Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv6Month.setBackgroundResource(R.drawable.dw_round_green);
                tv12Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                month = 6;

                resetCoupon();
                setPriceTotal();
            }
        });

        tv12Month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv1Month.setTextColor(getResources().getColor(R.color.black));
                tv2Month.setTextColor(getResources().getColor(R.color.black));
                tv3Month.setTextColor(getResources().getColor(R.color.black));
                tv6Month.setTextColor(getResources().getColor(R.color.black));
                tv12Month.setTextColor(getResources().getColor(R.color.white));
                tv1Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv2Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv3Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv6Month.setBackgroundResource(R.drawable.dw_round_gray_sec);
                tv12Month.setBackgroundResource(R.drawable.dw_round_green);
                month = 12;

                resetCoupon();
                setPriceTotal();
            }
        });


    }


    /**
     * Clears the old rows first, so a repeated load does not duplicate them in the list or in the
     * container.
     */
    private void get() {
        arrayListView.clear();
        lContainer.removeAllViews();

        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "processing...", false, false);

        StringRequest request = new StringRequest(Request.Method.POST, urlPrice, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();
                // The scroll view is shown for any reply, even one whose status is not success.
                scrollViewMain.setVisibility(View.VISIBLE);
                Log.e("response", response);


                try {
                    final JSONArray jsonArray = new JSONArray(response);

                    JSONObject jsonObjectStatus = jsonArray.getJSONObject(0);
                    String status = jsonObjectStatus.getString("status");
                    // Any other status leaves the list empty and shows no message.
                    if (status.equalsIgnoreCase("success")) {

                        // Two elements mean the status plus exactly one plan. Select-all is
                        // unchecked and hidden, so that plan is charged at its regular price and
                        // toggled on its own.
                        if (jsonArray.length() == 2) {
                            rbSelectAll.setChecked(false);
                            rbSelectAll.setVisibility(View.GONE);

                            JSONObject jsonObjectData = jsonArray.getJSONObject(1);

                            final String pid = Utils.utfString(jsonObjectData.getString("pid"));
                            String icon = Utils.utfString(jsonObjectData.getString("icon"));
                            String code = Utils.utfString(jsonObjectData.getString("code"));
                            String name = Utils.utfString(jsonObjectData.getString("name"));
                            String details = Utils.utfString(jsonObjectData.getString("details"));
                            String price = Utils.utfString(jsonObjectData.getString("price"));
                            String bulk_price = Utils.utfString(jsonObjectData.getString("bulk_price"));


                            View view = View.inflate(PricingActivity.this, R.layout.layout_pricing, null);
                            final RadioButton rbSelect = view.findViewById(R.id.rbSelect);
                            ImageView imgIcon = view.findViewById(R.id.imgIcon);
                            TextView tvName = view.findViewById(R.id.tvName);
                            TextView tvDetails = view.findViewById(R.id.tvDetails);
                            TextView tvPrice = view.findViewById(R.id.tvPrice);
                            TextView tvCutPrice = view.findViewById(R.id.tvCutPrice);

                            Glide.with(PricingActivity.this).load(icon).into(imgIcon);
                            tvName.setText(name);
                            tvDetails.setText(details);
                            tvPrice.setText("SAR " + price);
                            tvCutPrice.setText("SAR " + bulk_price);
                            // ORs in the strike-through flag so the text's other paint flags are
                            // kept.
                            tvCutPrice.setPaintFlags(tvCutPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            // setPriceTotal reads this Price, multiplies its prices by month and
                            // overwrites the per-month texts set just above.
                            view.setTag(new Price(pid, icon, code, name, details, price, bulk_price));
                            arrayListView.add(view);

                            lContainer.addView(view);

                            // Tapping the row flips its radio button. Select-all is switched off,
                            // and setPriceTotal then checks whether every row is still selected.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (rbSelect.isChecked()) {
                                        rbSelect.setChecked(false);
                                    } else {
                                        rbSelect.setChecked(true);
                                    }


                                    rbSelectAll.setChecked(false);
                                    resetCoupon();
                                    setPriceTotal();
                                }
                            });
                            // Prices the single row right away, so the total shows the current
                            // state of its button.
                            setPriceTotal();
                        } else {

                            // Starts at 1 because the first element is the status object.
                            for (int i = 1; i < jsonArray.length(); i++) {

                                JSONObject jsonObjectData = jsonArray.getJSONObject(i);

                                final String pid = Utils.utfString(jsonObjectData.getString("pid"));
                                String icon = Utils.utfString(jsonObjectData.getString("icon"));
                                String code = Utils.utfString(jsonObjectData.getString("code"));
                                String name = Utils.utfString(jsonObjectData.getString("name"));
                                String details = Utils.utfString(jsonObjectData.getString("details"));
                                String price = Utils.utfString(jsonObjectData.getString("price"));
                                String bulk_price = Utils.utfString(jsonObjectData.getString("bulk_price"));

                                View view = View.inflate(PricingActivity.this, R.layout.layout_pricing, null);
                                final RadioButton rbSelect = view.findViewById(R.id.rbSelect);
                                ImageView imgIcon = view.findViewById(R.id.imgIcon);
                                TextView tvName = view.findViewById(R.id.tvName);
                                TextView tvDetails = view.findViewById(R.id.tvDetails);
                                TextView tvPrice = view.findViewById(R.id.tvPrice);
                                TextView tvCutPrice = view.findViewById(R.id.tvCutPrice);

                                Glide.with(PricingActivity.this).load(icon).into(imgIcon);
                                tvName.setText(name);
                                tvDetails.setText(details);
                                tvPrice.setText("SAR " + price);
                                tvCutPrice.setText("SAR " + bulk_price);
                                tvCutPrice.setPaintFlags(tvCutPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                view.setTag(new Price(pid, icon, code, name, details, price, bulk_price));
                                arrayListView.add(view);

                                lContainer.addView(view);

                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (rbSelect.isChecked()) {
                                            rbSelect.setChecked(false);
                                        } else {
                                            rbSelect.setChecked(true);
                                        }


                                        // For three rows all selected under select-all, tapping
                                        // the first unchecks it and select-all. setPriceTotal
                                        // finds that row off, leaves select-all off, and totals
                                        // the other two at regular price.
                                        rbSelectAll.setChecked(false);
                                        resetCoupon();
                                        setPriceTotal();
                                    }
                                });
                            }

                            // When this changes the state, the select-all listener reprices. The
                            // next line reprices again in any case, which covers the list being
                            // already checked, since the listener does not fire then.
                            rbSelectAll.setChecked(true);// by default select all plan
                            setPriceTotal();

                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // A malformed reply or a missing field ends here after the dialog has been
                    // closed.
                    Utils.showSnackBar(PricingActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.isConnected(PricingActivity.this);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> jsonParams = new HashMap<>();
                // The only parameter sent is the plan type.
                jsonParams.put("type", "BASIC");
                return jsonParams;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1));
        MySingleton.getInstance(this).addToRequestQueue(request);
    }


    /**
     * First re-derives the select-all state from the rows, then walks every row to set its price
     * text, add to priceTotal and collect jsonArrayPlan.
     */
    private void setPriceTotal() {

        try {


            // When select-all is off, it is turned back on only if there is more than one row and
            // every row is checked.
            if (!rbSelectAll.isChecked()) {

                boolean isSelected;
                // With a single row select-all stays off, matching the hidden button.
                if (arrayListView.size() == 1) {
                    isSelected = false;
                } else {
                    isSelected = true;

                    for (int i = 0; i < arrayListView.size(); i++) {
                        View view = arrayListView.get(i);
                        RadioButton rbSelect = view.findViewById(R.id.rbSelect);

                        if (!rbSelect.isChecked()) {
                            isSelected = false;
                            break;
                        }
                    }
                }


                // Changing the state here fires the select-all listener, which resets the coupon
                // and runs this method again before the loop below.
                rbSelectAll.setChecked(isSelected);
            }


            // A fresh array and a zero sum on each call keep the plan list matched to the current
            // selection and drop any coupon discount.
            jsonArrayPlan = new JSONArray();
            priceTotal = 0;

            for (int i = 0; i < arrayListView.size(); i++) {
                View view = arrayListView.get(i);
                RadioButton rbSelect = view.findViewById(R.id.rbSelect);
                TextView tvPrice = view.findViewById(R.id.tvPrice);
                TextView tvCutPrice = view.findViewById(R.id.tvCutPrice);
                Price price = (Price) view.getTag();

                // Under select-all every row is charged its bulk price times month, with the
                // regular amount struck through. A row priced "40" with bulk "30" at three months
                // shows 90, has 120 struck and adds 90.
                if (rbSelectAll.isChecked()) {
                    double bulk_price = Double.valueOf(price.getBulkPrice()) * Double.valueOf(month);
                    double _price = Double.valueOf(price.getPrice()) * Double.valueOf(month);
                    tvPrice.setText("SAR " + bulk_price);
                    tvCutPrice.setText("SAR " + _price);
                    tvCutPrice.setVisibility(View.VISIBLE);


                    // Forcing each row on means that leaving select-all by tapping one row keeps
                    // the other rows selected.
                    rbSelect.setChecked(true);

                    priceTotal += bulk_price;


                    JSONObject jsonObjectPlan = new JSONObject();
                    jsonObjectPlan.put("p_id", price.getId());
                    jsonObjectPlan.put("p_name", price.getName());
                    jsonObjectPlan.put("p_price", bulk_price);
                    jsonArrayPlan.put(jsonObjectPlan);

                } else {
                    // Without select-all, every row shows its regular price times month, but only
                    // checked rows are added. At 40 for six months a checked row adds 240.
                    double _price = Double.valueOf(price.getPrice()) * Double.valueOf(month);
                    tvCutPrice.setVisibility(View.GONE);
                    tvPrice.setText("SAR " + _price);
                    tvCutPrice.setText("");

                    if (rbSelect.isChecked()) {
                        priceTotal += _price;


                        JSONObject jsonObjectPlan = new JSONObject();
                        jsonObjectPlan.put("p_id", price.getId());
                        jsonObjectPlan.put("p_name", price.getName());
                        jsonObjectPlan.put("p_price", _price);
                        jsonArrayPlan.put(jsonObjectPlan);// only insert if select
                    }
                }

                Log.e("priceTotal", i + ", " + priceTotal);
            }

            tvPriceTotal.setText("SAR " + priceTotal);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Up finishes the screen; every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Request code 1 matches the payment screen opened in isConnected. Only RESULT_OK places the
     * order, with the trans_id extra; any other result does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                order(bundle.getString("trans_id"));
            }
        }
    }


    /**
     * Posts the total, the months, the plan list, the coupon id and the payment transaction id;
     * "0" is passed when no payment was taken.
     */
    private void order(final String transMainId) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "Processing...", false, false);

        StringRequest request = new StringRequest(Request.Method.POST, urlOrder, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.e("response", response);
                try {
                    // Only a non-empty array whose first status is success reaches the
                    // confirmation dialog; everything else falls through to the error snackbar.
                    if (!response.isEmpty()) {

                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() > 0) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                            String status = jsonObject1.getString("status");
                            if (status.equalsIgnoreCase("success")) {
                                final String message = jsonObject1.getString("message");
                                AlertDialog.Builder builder = new AlertDialog.Builder(PricingActivity.this);
                                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                View viewDialog = inflater.inflate(R.layout.layout_dialog_green_done, null);
                                TextView tvTitle = viewDialog.findViewById(R.id.tvTitle);
                                final TextView tvMessage = viewDialog.findViewById(R.id.tvMessage);
                                Button btnDone = viewDialog.findViewById(R.id.btnDone);
                                tvTitle.setText("Order Confirmation");
                                tvMessage.setText(message);
                                builder.setView(viewDialog);
                                final AlertDialog dialog = builder.create();
                                dialog.show();
                                // Not cancelable, so the Done button is the only way out of the
                                // confirmation.
                                dialog.setCancelable(false);
                                btnDone.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();

                                        Intent i = new Intent(PricingActivity.this, HomeActivity.class);
                                        // Starts home in a cleared task, so Back cannot return to
                                        // this screen after the order.
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                        finish();
                                    }
                                });
                                // Returning here skips the failure snackbar below.
                                return;
                            }
                        }
                    }
                    // An empty reply or another status: the order was not placed.
                    Utils.showSnackBar(PricingActivity.this, "Sorry, something went wrong");

                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(PricingActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                // Network errors close the dialog and pass to Utils.isConnected; no order state is
                // changed.
                Utils.isConnected(PricingActivity.this);


            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> jsonParams = new HashMap<>();
                jsonParams.put("user_id", sessionManager.getId());
                // Read when the request is built, so the amount and plan list are those in the
                // fields at that moment.
                jsonParams.put("priceTotal", String.valueOf(priceTotal));
                jsonParams.put("month", String.valueOf(month));
                jsonParams.put("mem_plan_array", jsonArrayPlan.toString());
                jsonParams.put("transMainId", transMainId);
                jsonParams.put("coupon_id", coupon_id);

                return jsonParams;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1));
        MySingleton.getInstance(this).addToRequestQueue(request);
    }


    /**
     * Saves only the total, the month and the plan list; the rows, the coupon state and the
     * select-all state are not kept.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putDouble("priceTotal", priceTotal);
        outState.putInt("month", month);
        // the plan list only exists once the prices have been loaded
        if (jsonArrayPlan != null) {
            outState.putString("jsonArrayPlan", jsonArrayPlan.toString());
        }
    }

    /**
     * Runs after onCreate, which has already started a new load; when that reply arrives,
     * setPriceTotal rebuilds priceTotal and jsonArrayPlan from the new rows using the restored
     * month.
     */
    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // getDouble and getInt return 0 for a missing key.
        priceTotal = savedInstanceState.getDouble("priceTotal");
        month = savedInstanceState.getInt("month");
        try {
            String plan = savedInstanceState.getString("jsonArrayPlan");
            if (plan != null) {
                jsonArrayPlan = new JSONArray(plan);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a host name on a background thread; onPostExecute then runs on the main thread and
     * either shows the offline dialog or continues the checkout.
     */
    public void isConnected(final Context context) {
        class RetrieveTask extends AsyncTask<String, Void, Boolean> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    InetAddress ipAddr = InetAddress.getByName("google.com");
                    Log.d("netcheck", ipAddr.toString());
                    return !ipAddr.equals("");

                } catch (Exception e) {
                    // Any lookup failure, such as having no network, counts as offline.
                    return false;
                }

            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (!aBoolean) {

                    ShowNoInternetDialog(context);

                } else {

                    // A zero total orders at once with "0"; any other total opens payment with the
                    // amount in SAR and waits for request code 1.
                    if (priceTotal == 0) {
                        order("0");
                    } else {

                        Intent i = new Intent(PricingActivity.this, PaymentPageActivity.class);
                        i.putExtra("details", "Membership plan refuid: " + sessionManager.getId());
                        i.putExtra("amount", String.valueOf(priceTotal));
                        i.putExtra("amount_currency", "SAR");
                        i.putExtra("transaction_code", "app_feature");
                        // The result returns to onActivityResult, which orders only on RESULT_OK.
                        startActivityForResult(i, 1);
                    }

                }
            }
        }
        new RetrieveTask().execute();
    }


    /**
     * Offline dialog; Reload closes it and runs the submit handler again, so every submit check is
     * repeated.
     */
    public void ShowNoInternetDialog(Context context) {

        final AlertDialog alertDialog;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_no_internet, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        alertDialog = builder.create();

        TextView close = view.findViewById(R.id.tvClose);
        TextView reload = view.findViewById(R.id.tvReload);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
            }
        });

        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                btnSubmit.callOnClick();
            }
        });

        // Only the two buttons close the dialog; touches outside it are ignored.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

}
