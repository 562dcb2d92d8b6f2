/*
 * Order screen for animal sacrifices, where each card in lContainer is one animal order with a
 * person name, purpose, date and animal. getAnimal loads the animal list from the server and then
 * adds the first card; every card's spinner indexes into that shared animalList. Submitting runs
 * checkForm, which rebuilds jsonArraySac and the alternate-mobile fields, then opens the payment
 * screen for totalAmount. A RESULT_OK from payment carries a transaction id that order() posts
 * with those same fields. This is why they are kept in instance state across recreation.
 */
package com.galbevik;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;
import com.galbevik.Model.Animal;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimalSacActivity extends AppCompatActivity {

    EditText etUserName, etEmail, etMobile, etMobileAlternate;
    LinearLayout lContainer, lContainerMain;

    Button btnAdd, btnSubmit;

    CountryCodePicker countryCodePicker;

    /**
     * Filled once by getAnimal. A spinner position p greater than 0 maps to animalList index p -
     * 1, because position 0 is the placeholder entry.
     */
    List<Animal> animalList = new ArrayList<>();

    /**
     * Set by checkForm from the country picker and the alternate field, then sent by order(). They
     * survive recreation through onSaveInstanceState.
     */
    String mobileAlterFull = "", mobileAlterMobile = "", mobileAlterCode = "";
    TextView tvPriceTotal;
    /**
     * Rebuilt on every checkForm call with one object per card, in card order. order() sends it as
     * sac_array.
     */
    JSONArray jsonArraySac;
    SessionManager sessionManager;

    /**
     * Sum of the Double price tags of all cards, recomputed by calculatePrice. It is passed to the
     * payment screen as a string, e.g. 850.0 becomes "850.0".
     */
    double totalAmount = 0;

    /**
     * The last payment's transaction id, which order() sends and the no-internet dialog's Reload
     * sends again.
     */
    String transId;

    String urlAnimal = Utils.URL + "animal_list.php";
    String urlOrder = Utils.URL + "animal_sac_order.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animal_sac);
        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Animal Sacrifice");

        lContainer = findViewById(R.id.lContainer);
        lContainerMain = findViewById(R.id.lContainerMain);
        btnAdd = findViewById(R.id.btnAdd);
        etUserName = findViewById(R.id.etUserName);
        etMobile = findViewById(R.id.etMobile);
        etEmail = findViewById(R.id.etEmail);
        etMobileAlternate = findViewById(R.id.etMobileAlternate);
        countryCodePicker = findViewById(R.id.countryCodePicker);
        btnSubmit = findViewById(R.id.btnSubmit);
        tvPriceTotal = findViewById(R.id.tvPriceTotal);

        // Lets the picker read the number typed in etMobileAlternate, so isValidFullNumber and
        // getFullNumberWithPlus in checkForm work on it.
        countryCodePicker.registerCarrierNumberEditText(etMobileAlternate);

        sessionManager = new SessionManager(this);

        etUserName.setText(sessionManager.getUserName());
        etEmail.setText(sessionManager.getEmail());
        etMobile.setText(sessionManager.getMobile());

        // Listeners are wired before the request starts. The first card only appears when
        // getAnimal's reply arrives.
        listener();
        getAnimal();
    }

    private void listener() {
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCard();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkForm()) {
                    Intent intent = new Intent(AnimalSacActivity.this, PaymentPageActivity.class);
                    intent.putExtra("details", "Animal sacrifice refuid: " + sessionManager.getId());
                    intent.putExtra("amount", String.valueOf(totalAmount));
                    intent.putExtra("amount_currency", "SAR");
                    intent.putExtra("transaction_code", "animal_sacrifice");

                    // Request code 1 is the only one onActivityResult acts on.
                    startActivityForResult(intent, 1);
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Only a successful payment leads to an order; any other result leaves the form as it
            // was, so it can be submitted again.
            if (resultCode == Activity.RESULT_OK) {
                transId = data.getExtras().getString("trans_id");
                order(transId);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled. Only the home arrow does anything, closing this
        // screen.
        return true;
    }

    private void getAnimal() {

        // The dialog cannot be cancelled by the user; it stays up until the success or the error
        // listener dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Processing...", false, false);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlAnimal, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                progressDialog.dismiss();
                try {
                    // Expected reply: a JSON array whose element 0 holds the status and whose
                    // elements 1 onward are animals.
                    JSONArray jArr = new JSONArray(response);
                    JSONObject mainObject = jArr.getJSONObject(0);
                    String status = mainObject.getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        // A success reply with only the status element adds no animals and no
                        // card.
                        if (jArr.length() > 1) {
                            for (int i = 1; i < jArr.length(); i++) {
                                JSONObject jsonObject = jArr.getJSONObject(i);
                                String aid = Utils.utfString(jsonObject.getString("aid"));
                                String name = Utils.utfString(jsonObject.getString("name"));
                                String image = Utils.utfString(jsonObject.getString("image"));
                                String price = Utils.utfString(jsonObject.getString("price"));

                                Animal animal = new Animal(aid, name, image, price);
                                animalList.add(animal);
                            }
                            // Because this runs after the list is complete, the first card's
                            // spinner offers every loaded animal. Cards added later through btnAdd
                            // reuse the same list.
                            addCard();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(AnimalSacActivity.this, "Sorry, something went wrong");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.isConnected(AnimalSacActivity.this);
                error.printStackTrace();
            }
        });
        // Uses Utils.VOLLEY_RETRY_TIME as the first timeout and Volley's default retry count.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1F));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Each card keeps its state in view tags: etDate's tag holds the yyyy-MM-dd date and etPrice's
     * tag holds the price as a Double, or null. calculatePrice and checkForm read these tags, not
     * the text shown.
     */
    private void addCard() {

        final View viewBinder = View.inflate(this, R.layout.layout_sacrific, null);


        ImageView imgClose = viewBinder.findViewById(R.id.imgClose);
        final Spinner spinnerAnimal = viewBinder.findViewById(R.id.spinnerAnimal);
        final ImageView imgAnimal = viewBinder.findViewById(R.id.imgAnimal);
        final EditText etDate = viewBinder.findViewById(R.id.etDate);
        final EditText etPrice = viewBinder.findViewById(R.id.etPrice);

        etDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts at the current time, so the dialog opens on today.
                final Calendar myCalendar = Calendar.getInstance();
                final DatePickerDialog datePickerDialog = new DatePickerDialog(AnimalSacActivity.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        // Calendar months are zero-based like the picker's monthOfYear, so the
                        // value is set unchanged.
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // Display format for the field
                        String myFormat = "dd/MM/yyyy";
                        // Locale.US keeps the digits in the ASCII form regardless of the device
                        // language.
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                        etDate.setText(sdf.format(myCalendar.getTime()));

                        // Format sent to the server, kept in the tag
                        myFormat = "yyyy-MM-dd";
                        sdf = new SimpleDateFormat(myFormat, Locale.US);
                        etDate.setTag(sdf.format(myCalendar.getTime()));
                    }

                }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setTitle("Select date");
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day ahead of now, which still fits in
                // an int. Today is therefore greyed out and the earliest choice is tomorrow.
                datePickerDialog.getDatePicker().setMinDate(new Date().getTime() + 24 * 60 * 60 * 1000);
                datePickerDialog.show();
            }
        });

        // The placeholder shifts every animal one position down, which is why the lookups below
        // subtract 1.
        List<String> listName = new ArrayList<>();
        listName.add("Select Goat");
        for (int i = 0; i < animalList.size(); i++) {
            listName.add(animalList.get(i).getName());
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, listName);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAnimal.setAdapter(dataAdapter);
        spinnerAnimal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    // The server's price string is parsed here; for example, "350" gives 350.0,
                    // shown as "SAR 350.0".
                    double price = Double.parseDouble(animalList.get(position - 1).getPrice());

                    etPrice.setText("SAR " + price);
                    // The Double is stored as the tag so that calculatePrice can cast it back,
                    // rather than parsing the "SAR" text.
                    etPrice.setTag(price);
                    calculatePrice();

                    // Both caches are skipped, so the image is fetched anew on each selection.
                    Glide.with(AnimalSacActivity.this)
                            .load(animalList.get(position - 1).getImage())
                            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                            .into(imgAnimal);
                } else {
                    etPrice.setText("");
                    // A null tag makes calculatePrice skip this card. checkForm then reads the
                    // price as "null" and rejects it.
                    etPrice.setTag(null);
                    calculatePrice();

                    imgAnimal.setImageDrawable(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing a card takes its price out of the total shown.
                lContainer.removeView(viewBinder);
                calculatePrice();
            }
        });

        // Cards are appended in order. Every child of lContainer is expected to be a card with the
        // views looked up by id in calculatePrice and checkForm.
        lContainer.addView(viewBinder);
    }

    /**
     * The total is rebuilt from scratch each time, so adding, changing or removing a card can't
     * leave it out of step. For example, cards priced 350.0 and 500.0 plus one with no animal give
     * "SAR 850.0".
     */
    private void calculatePrice() {
        totalAmount = 0;

        for (int count = 0; count < lContainer.getChildCount(); count++) {
            View mView = lContainer.getChildAt(count);
            EditText etPrice = mView.findViewById(R.id.etPrice);

            Double price = (Double) etPrice.getTag();
            if (price != null) {
                totalAmount += price;
            }
        }
        tvPriceTotal.setText("SAR " + totalAmount);
    }

    /**
     * Returns true only if the alternate number is valid and every card passes, checked in card
     * order and stopping at the first failure. As side effects it stores the mobile fields and
     * rebuilds jsonArraySac.
     */
    private boolean checkForm() {

        jsonArraySac = new JSONArray();

        mobileAlterFull = countryCodePicker.getFullNumberWithPlus();
        mobileAlterCode = countryCodePicker.getSelectedCountryCode();
        mobileAlterMobile = etMobileAlternate.getText().toString();

        // Refreshes totalAmount just before the payment screen reads it.
        calculatePrice();

        if (mobileAlterMobile.isEmpty()) {
            Utils.showSnackBarInfinite(this, "Please enter alternate mobile number");
            return false;
        }

        if (!countryCodePicker.isValidFullNumber()) {
            Utils.showSnackBarInfinite(this, "Invalid mobile number");
            return false;
        }

        for (int count = 0; count < lContainer.getChildCount(); count++) {
            View mView = lContainer.getChildAt(count);
            TextInputLayout tiName = mView.findViewById(R.id.tiName);
            TextInputLayout tiDate = mView.findViewById(R.id.tiDate);
            TextInputLayout tiPrice = mView.findViewById(R.id.tiPrice);
            EditText etName = mView.findViewById(R.id.etName);
            EditText etDate = mView.findViewById(R.id.etDate);
            EditText etPrice = mView.findViewById(R.id.etPrice);
            RadioGroup rGroupPurpose = mView.findViewById(R.id.rGroupPurpose);
            Spinner spinnerAnimal = mView.findViewById(R.id.spinnerAnimal);

            String name = etName.getText().toString().trim();
            // An untouched date leaves the tag null, and string concatenation turns that into
            // "null", which the date check below catches.
            String date = etDate.getTag() + "";

            String animalId = "";
            String animal = "";

            String purpose = "";
            // With no button checked the id is -1, so purpose stays empty and the purpose check
            // fails.
            switch (rGroupPurpose.getCheckedRadioButtonId()) {
                case R.id.rbDam:
                    purpose = "Dam";
                    break;
                case R.id.rbSacrifice:
                    purpose = "Sacrifice";
                    break;
            }


            // On the placeholder this is "Select Goat", but animalId stays empty, so the animal
            // check below still fails.
            animal = spinnerAnimal.getSelectedItem().toString().trim();
            if (spinnerAnimal.getSelectedItemPosition() > 0) {
                animalId = animalList.get(spinnerAnimal.getSelectedItemPosition() - 1).getAid();
            }
            String price = etPrice.getTag() + "";
            // The card is put into the array before it is validated. A false return can therefore
            // leave partial data behind, which the next call throws away by starting a new array.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", name);
                jsonObject.put("date", date);
                jsonObject.put("animal", animal);
                jsonObject.put("price", price);
                jsonObject.put("animal_id", animalId);
                jsonObject.put("purpose", purpose);
                jsonArraySac.put(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Clears errors left from an earlier submit before this card is checked again.
            tiName.setErrorEnabled(false);
            tiDate.setErrorEnabled(false);
            tiPrice.setErrorEnabled(false);

            if (name.isEmpty()) {
                Utils.showSnackBarInfinite(this, "Please enter person name");
                return false;
            }
            if (purpose.isEmpty()) {
                Utils.showSnackBarInfinite(this, "Please select purpose");
                return false;
            }

            if (date.isEmpty() || date.equalsIgnoreCase("null")) {

                // Only the date problem is shown on its own field; the other problems go to a
                // snackbar.
                tiDate.setError("Please select date");
                return false;
            }


            if (animal.isEmpty() || animalId.isEmpty()) {
                Utils.showSnackBarInfinite(this, "Please select animal");
                return false;
            }

            if (price.isEmpty() || price.equalsIgnoreCase("null")) {
                Utils.showSnackBarInfinite(this, "Price not specified");
                return false;
            }
        }
        // With no cards there is nothing to pay for or order.
        if (lContainer.getChildCount() == 0) {
            Utils.showSnackBarInfinite(this, "Please add an animal");
            return false;
        }
        return true;
    }

    /**
     * Posts the order with the payment transaction id. Only a "success" status shows the
     * confirmation. An empty reply or another status says something went wrong.
     */
    private void order(final String transMainId) {

        // Not cancellable, so the order can't be sent twice while the first request is in flight.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "Processing...", false, false);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlOrder, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                Log.e("response", response);
                try {
                    if (!response.isEmpty()) {
                        // Expected reply: a JSON array whose first element holds status and, on
                        // success, message.
                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() > 0) {
                            JSONObject mainObject = jsonArray.getJSONObject(0);
                            String status = mainObject.getString("status");
                            if (status.equalsIgnoreCase("success")) {
                                String message = mainObject.getString("message");
                                AlertDialog.Builder builder = new AlertDialog.Builder(AnimalSacActivity.this);
                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View view = inflater.inflate(R.layout.layout_dialog_green_done, null);
                                TextView tvTitle = view.findViewById(R.id.tvTitle);
                                TextView tvMessage = view.findViewById(R.id.tvMessage);
                                Button btnDone = view.findViewById(R.id.btnDone);
                                tvTitle.setText("Order Confirmation");
                                tvMessage.setText(message);
                                builder.setView(view);
                                final AlertDialog dialog = builder.create();
                                dialog.show();
                                // With the dialog not cancellable, only Done closes it, and Done
                                // also closes this screen.
                                dialog.setCancelable(false);
                                btnDone.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                                // Returning here skips the failure snackbar below.
                                return;
                            }
                        }
                    }
                    // An empty reply or another status: the order was not placed.
                    Utils.showSnackBar(AnimalSacActivity.this, "Sorry, something went wrong");
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(AnimalSacActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                // A failed request triggers a connectivity check, which can open the dialog
                // offering to resend the order.
                isConnected(AnimalSacActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("user_id", sessionManager.getId());
                params.put("mobile_country_code", mobileAlterCode);
                params.put("mobile_number", mobileAlterMobile);
                params.put("mobile_full_number", mobileAlterFull);
                // The cards travel as one JSON string, e.g.
                // [{"name":"...","date":"yyyy-MM-dd","purpose":"Dam",...}].
                params.put("sac_array", jsonArraySac.toString());
                params.put("transMainId", transMainId);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1F));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The payment screen sits on top of this one, so the activity can be recreated before
        // onActivityResult calls order(). Saving the mobile fields and array keeps that order's
        // parameters intact.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("mobile_country_code", mobileAlterCode);
        savedInstanceState.putString("mobile_number", mobileAlterMobile);
        savedInstanceState.putString("mobile_full_number", mobileAlterFull);
        // The array is null until checkForm first runs, so the key may be missing and restore
        // checks for null.
        if (jsonArraySac != null) {
            savedInstanceState.putString("jsonArraySac", jsonArraySac.toString());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mobileAlterCode = savedInstanceState.getString("mobile_country_code");
        mobileAlterMobile = savedInstanceState.getString("mobile_number");
        mobileAlterFull = savedInstanceState.getString("mobile_full_number");
        String savedSac = savedInstanceState.getString("jsonArraySac");
        if (savedSac != null) {
            try {
                // A saved string that fails to parse leaves jsonArraySac as it was.
                jsonArraySac = new JSONArray(savedSac);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up a host name on a background thread because network calls are not allowed on the
     * main thread. onPostExecute runs back on the main thread, where the dialog may be shown.
     */
    public void isConnected(final Context context) {

        class RetrieveTask extends AsyncTask<String, Void, Boolean> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... params) {

                try {
                    InetAddress address = InetAddress.getByName("google.com");
                    Log.d("netcheck", address.toString());
                    Utils.showSnackBar(context, "Sorry, something went wrong");
                    return !address.equals("");
                } catch (Exception e) {
                    // A failed lookup, such as with no network, reports false.
                    return false;
                }

            }

            @Override
            protected void onPostExecute(Boolean isConnected) {

                if (!isConnected) {
                    // The no-internet dialog appears only when the lookup reported false.
                    ShowNoInternetDialog(context);
                }
            }
        }
        new RetrieveTask().execute();
    }

    /**
     * Shows a dialog with Close, which only dismisses it, and Reload, which sends order() again.
     */
    public void ShowNoInternetDialog(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.layout_no_internet, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();

        TextView tvClose = view.findViewById(R.id.tvClose);
        TextView tvReload = view.findViewById(R.id.tvReload);

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        tvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Reload resends the paid order; a new payment is not started.
                order(transId);
            }
        });
        // Touching outside the dialog does not dismiss it, so the user has to pick Close or
        // Reload.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
