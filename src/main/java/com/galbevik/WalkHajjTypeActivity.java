/*
 * Lets the user pick a Hajj type, start a walk on the server and then open the activity list of
 * the walk created. Tapping rHajj1 sets the type code and display name fields and highlights the
 * option. Tapping start checks that a type was chosen and calls walkStart(), which posts the
 * session's user id with the type code. On success the returned done_main_id and the chosen name
 * go to WalkActivityListActivity and this screen finishes. A network error runs a connectivity
 * check that can show a dialog whose reload taps start again.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkHajjTypeActivity extends AppCompatActivity {
    RelativeLayout rHajj1;
    TextView tvStart;
    /**
     * Both stay empty until rHajj1 is tapped, and the start handler relies on the empty type to
     * block the request.
     */
    String hajjType = "", hajjName = "";
    SessionManager sessionManager;
    String urlWalkStart = Utils.URL + "walk_start.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_hajj_type);
        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvActionTitle = toolbar.findViewById(R.id.tvTitle);
        tvActionTitle.setText("Select Hajj Type");

        rHajj1 = findViewById(R.id.rHajj1);
        tvStart = findViewById(R.id.tvStart);

        sessionManager = new SessionManager(WalkHajjTypeActivity.this);
        listener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void listener() {
        // This is the only selectable option here, so repeated taps just set the same two values
        // again.
        rHajj1.setOnClickListener(view -> {
            hajjType = "hajj_al_tamattu";
            hajjName = "Hajj al-Tamatt'u";
            rHajj1.setBackgroundResource(R.drawable.dw_btn_color_round);
        });

        tvStart.setOnClickListener(view -> {
            // An empty type shows a toast and sends nothing.
            if (hajjType.isEmpty()) {
                Toast.makeText(WalkHajjTypeActivity.this, "Please select Hajj type", Toast.LENGTH_SHORT).show();
            } else {
                walkStart();
            }

        });
    }

    private void walkStart() {
        // Not cancelable by the user. Both the success and the error callback dismiss it.
        ProgressDialog progressDialog = ProgressDialog.show(WalkHajjTypeActivity.this, null, "processing...", false, false);
        StringRequest request = new StringRequest(Request.Method.POST, urlWalkStart, response -> {
            Log.e("response", response);
            progressDialog.dismiss();
            try {
                JSONArray jsonArray = new JSONArray(response);

                JSONObject jsonObject = jsonArray.getJSONObject(0);
                // Only "success" moves on. Any other status, or a parse failure, leaves the user on
                // this screen with a message.
                if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                    // Unlike the detail screen, the id is read from the same element 0 that
                    // carries the status.
                    String doneMainId = Utils.utfString(jsonObject.getString("done_main_id"));
                    Intent intent = new Intent(WalkHajjTypeActivity.this, WalkActivityListActivity.class);
                    intent.putExtra("done_main_id", doneMainId);
                    intent.putExtra("name", hajjName);
                    startActivity(intent);
                    // Finishing means back from the activity list does not return to type
                    // selection.
                    finish();
                } else {
                    Utils.showSnackBar(WalkHajjTypeActivity.this, "Sorry, something went wrong");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showSnackBar(WalkHajjTypeActivity.this, "Sorry, something went wrong");
            }
        }, error -> {
            progressDialog.dismiss();
            // The request is not resent automatically. Only the connectivity check runs, and its
            // dialog can start it again.
            isConnected(WalkHajjTypeActivity.this);
            error.printStackTrace();
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // The user id comes from SessionManager, and cat_code is the code set by the
                // rHajj1 tap.
                map.put("user_id", sessionManager.getId());
                map.put("cat_code", hajjType);
                return map;
            }
        };

        // Timeout from Utils.VOLLEY_RETRY_TIME, at most one retry, and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                1,
                1));
        MySingleton.getInstance(WalkHajjTypeActivity.this).addToRequestQueue(request);
    }

    /**
     * A host name lookup runs off the main thread. Only a lookup that throws leads to the
     * no-internet dialog, and a successful one shows just the snackbar.
     */
    public void isConnected(Context context) {
        class RetrieveTask extends AsyncTask<String, Void, Boolean> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected Boolean doInBackground(String... strings) {
                boolean exists;
                try {
                    InetAddress ipAddr = InetAddress.getByName("google.com");
                    Log.d("tester", ipAddr.toString());
                    exists = !(ipAddr.equals(""));

                    Utils.showSnackBar(context, "Sorry, something went wrong");
                } catch (Exception e) {
                    exists = false;
                }
                return exists;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (!aBoolean) {
                    ShowNoInternetDialog(context);
                }
            }
        }
        new RetrieveTask().execute();
    }

    /**
     * Unlike the detail screen, close only dismisses the dialog and keeps the user here. Reload
     * taps start again, so walkStart() resends the request with the type already selected.
     */
    public void ShowNoInternetDialog(final Context context) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View alertDialogView = factory.inflate(R.layout.layout_no_internet, null, false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(alertDialogView);

        final AlertDialog alertDialog = builder.create();
        TextView tvClose, tvReload;
        tvClose = alertDialogView.findViewById(R.id.tvClose);
        tvReload = alertDialogView.findViewById(R.id.tvReload);

        tvClose.setOnClickListener(view -> {
            alertDialog.dismiss();
        });
        tvReload.setOnClickListener(view -> {
            alertDialog.dismiss();
            tvStart.callOnClick();
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
