/*
 * Collects and checks a mobile number and passes it on to the plan screen. The country picker is
 * bound to the number field so it can judge the full number. The submit handler checks the number,
 * forwards three forms of it as extras, then closes this screen.
 */
package com.galbevik;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.hbb20.CountryCodePicker;
import com.galbevik.Config.Utils;

/**
 * Opened by OnlineDoctorDownloadActivity when the user has no online doctor plan: takes the mobile
 * number the plan is for and hands it on to OnlineDoctorPlanActivity.
 */
public class OnlineDoctorActivity extends AppCompatActivity {

    EditText etMobile;
    Button btnSubmit;
    CountryCodePicker countryCodePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_doctor);

        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Online Doctor");

        etMobile = findViewById(R.id.etMobile);
        btnSubmit = findViewById(R.id.btnSubmit);
        countryCodePicker = findViewById(R.id.countryCodePicker);

        // This binding has to be in place before the click handler uses isValidFullNumber and
        // getFullNumberWithPlus.
        countryCodePicker.registerCarrierNumberEditText(etMobile);//for mobile number validation

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes spaces anywhere in the number, not just at the ends; for example, " 50
                // 123 4567 " becomes "501234567".
                String mobileNumber = etMobile.getText().toString().trim().replace(" ", "");
                // An empty field is checked first, so it gets its own message rather than "Invalid
                // mobile number".
                if (mobileNumber.isEmpty()) {
                    Utils.showSnackBar(OnlineDoctorActivity.this, "Please enter mobile number");
                } else if (!countryCodePicker.isValidFullNumber()) {
                    Utils.showSnackBar(OnlineDoctorActivity.this, "Invalid mobile number");
                } else {
                    Intent intent = new Intent(OnlineDoctorActivity.this, OnlineDoctorPlanActivity.class);
                    // Three extras are sent: the country code alone, the local number without
                    // spaces, and the full number with a leading plus as the picker builds it.
                    intent.putExtra("mobile_country_code", countryCodePicker.getSelectedCountryCode());
                    intent.putExtra("mobile_number", mobileNumber);
                    intent.putExtra("mobile_full_number", countryCodePicker.getFullNumberWithPlus());
                    startActivity(intent);
                    // Finishing here removes this screen from the back stack, so going back from
                    // the plan screen skips it.
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu selection goes on to other handlers.
        return true;
    }
}
