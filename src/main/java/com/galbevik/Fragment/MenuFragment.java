/*
 * Builds the side menu screen: onCreateView binds the header and sixteen menu rows, fills in the
 * user's name and photo from SessionManager, and wires every row through listener(). Each click
 * first highlights its row with chnageBg, then opens a screen, a share sheet, the store listing or
 * an email chooser; rows that require login send logged-out users to LoginActivity instead. The
 * logout row asks for confirmation, then ClearDeviceID posts the user id to the reset endpoint and
 * logs out locally only when the server reports success. A network error runs isConnected, whose
 * no-internet dialog can call ClearDeviceID again, so the request, check and retry can repeat.
 */
package com.galbevik.Fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.galbevik.AboutActivity;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;
import com.galbevik.FAQActivity;
import com.galbevik.FamilyMemberListActivity;
import com.galbevik.FeedbackActivity;
import com.galbevik.GlossaryActivity;
import com.galbevik.HomeFinderActivity;
import com.galbevik.LoginActivity;
import com.galbevik.PaymentHistoryActivity;
import com.galbevik.PostActivity;
import com.galbevik.PrivacyPolicyActivity;
import com.galbevik.R;
import com.galbevik.TermsConditionActivity;
import com.galbevik.TutorialDashboardActivity;
import com.galbevik.VirtualFamilyListActivity;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuFragment extends Fragment {

    /**
     * Host context captured in onAttach and shared by every intent, toast, dialog, Glide load and
     * SessionManager here; it is null until the fragment attaches.
     */
    Context context;

    ImageView imgUser;
    TextView tvUname;

    /**
     * lContainer is the parent whose children chnageBg resets; lMenu1 to lMenu16 are the clickable
     * rows wired in listener().
     */
    LinearLayout lContainer,lMenu1,lMenu2,lMenu3,lMenu4,lMenu5,lMenu6,lMenu7,lMenu8,lMenu9,lMenu10,lMenu11,lMenu12,lMenu13,lMenu14,lMenu15,lMenu16;

    SessionManager sessionManager;

    /**
     * Endpoint that ClearDeviceID posts user_id to, built once from the shared base URL in Utils.
     */
    private String url_reset = Utils.URL + "deviceid_reset.php";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        imgUser = view.findViewById(R.id.imgUser);
        tvUname = view.findViewById(R.id.tvUname);

        lContainer =  view.findViewById(R.id.lContainer);

        lMenu1 =  view.findViewById(R.id.lMenu1);
        lMenu2 =  view.findViewById(R.id.lMenu2);
        lMenu3 =  view.findViewById(R.id.lMenu3);
        lMenu4 =  view.findViewById(R.id.lMenu4);
        lMenu5 =  view.findViewById(R.id.lMenu5);
        lMenu6 =  view.findViewById(R.id.lMenu6);
        lMenu7 =  view.findViewById(R.id.lMenu7);
        lMenu8 =  view.findViewById(R.id.lMenu8);
        lMenu9 =  view.findViewById(R.id.lMenu9);
        lMenu10 =  view.findViewById(R.id.lMenu10);
        lMenu11 =  view.findViewById(R.id.lMenu11);
        lMenu12 =  view.findViewById(R.id.lMenu12);
        lMenu13 =  view.findViewById(R.id.lMenu13);
        lMenu14 =  view.findViewById(R.id.lMenu14);
        lMenu15 =  view.findViewById(R.id.lMenu15);
        lMenu16 =  view.findViewById(R.id.lMenu16);

        // Relies on onAttach having already set context, which the fragment lifecycle does before
        // onCreateView.
        sessionManager = new SessionManager(context);
        tvUname.setText(sessionManager.getUserName());

        // Must follow the findViewById calls above, because listener() calls setOnClickListener on
        // each lMenu field and would fail on an unassigned one.
        listener();

        /*Check whether logged-in or not*/
        if (sessionManager.isLoggedIn()) {

            // Disk and memory caching are both off, so each time the menu is built the photo is
            // loaded again from its source; the default avatar shows until it arrives.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.user_default);
            Glide.with(context).load(sessionManager.getPhoto()).apply(options).into(imgUser);
            Utils.checkHof(context);
            // The comparison ignores case, so "hof" or "Hof" also keep lMenu3, which opens
            // VirtualFamilyListActivity; any other user type has the row removed from the layout.
            if (!sessionManager.getUserType().equalsIgnoreCase("HOF")) {
                lMenu3.setVisibility(View.GONE);
            }
            // The logout row only appears for a logged-in session.
            lMenu12.setVisibility(View.VISIBLE);

        } else {
            // Blanks the name set above, so a logged-out menu shows no user even if the session
            // still holds a name.
            tvUname.setText("");
            lMenu12.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Attaches one click handler per row; rows 1 to 4 and 10 check the session at click time
     * rather than at build time, so a login or logout in between is respected.
     */
    private void listener() {

        lMenu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu1);
                if (sessionManager.isLoggedIn()) {
                    startActivity(new Intent(context, HomeFinderActivity.class));
                } else {
                    startActivity(new Intent(context, LoginActivity.class));
                }

            }
        });

        lMenu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu2);
                if (sessionManager.isLoggedIn()) {
                    startActivity(new Intent(context, FamilyMemberListActivity.class));
                } else {
                    startActivity(new Intent(context, LoginActivity.class));
                }

            }
        });

        lMenu3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu3);
                if (sessionManager.isLoggedIn()) {
                    startActivity(new Intent(context, VirtualFamilyListActivity.class));
                } else {
                    startActivity(new Intent(context, LoginActivity.class));
                }

            }
        });

        lMenu4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu4);
                if (sessionManager.isLoggedIn()) {
                    startActivity(new Intent(context, PostActivity.class));
                } else {
                    startActivity(new Intent(context, LoginActivity.class));
                }

            }
        });

        lMenu5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu5);
                startActivity(new Intent(context, AboutActivity.class));
            }
        });

        lMenu6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu6);
                // Plain-text share with a store link that ends in this app's package name, so the
                // link follows whatever package the build uses.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Download GALBEVIK app https://play.google.com/store/apps/details?id=" + context.getPackageName());
                shareIntent.setType("text/plain");
                context.startActivity(shareIntent);

            }
        });

        lMenu7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu7);
                try {
                    // The market: scheme only resolves when a store app is installed; without one,
                    // startActivity throws ActivityNotFoundException and the catch opens the same
                    // listing as a web page instead.
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store screen out of the back stack, and MULTIPLE_TASK
                    // with NEW_DOCUMENT opens it as its own task rather than on top of this app.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
            }
        });

        lMenu8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu8);
                // ACTION_SENDTO with a bare mailto: URI matches only email apps; the recipient
                // goes in EXTRA_EMAIL and the subject and body start empty.
                final Intent _Intent = new Intent(android.content.Intent.ACTION_SENDTO);
                _Intent.setData(Uri.parse("mailto:"));
                _Intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                _Intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                _Intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
                try {
                    // With no email app, starting the chooser throws ActivityNotFoundException and
                    // the user sees a toast instead of a crash.
                    context.startActivity(Intent.createChooser(_Intent, "Select"));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(context,
                            "There are no email clients installed",
                            Toast.LENGTH_SHORT).show();
                }


            }
        });

        lMenu9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu9);
                startActivity(new Intent(context, TutorialDashboardActivity.class));
            }
        });

        lMenu10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu10);
                if (sessionManager.isLoggedIn()) {
                    startActivity(new Intent(context, PaymentHistoryActivity.class));
                } else {
                    startActivity(new Intent(context, LoginActivity.class));
                }
            }
        });

        lMenu11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu11);
                startActivity(new Intent(context, FeedbackActivity.class));
            }
        });

        lMenu12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu12);
                // Nothing is cleared when the dialog opens; only YES starts ClearDeviceID, and the
                // local logout waits for the server's reply.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                alertDialogBuilder
                        .setTitle("");
                alertDialogBuilder
                        .setMessage("Are you sure, you want to Logout ?");
                alertDialogBuilder.setPositiveButton("YES",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ClearDeviceID();
                            }
                        });
                alertDialogBuilder.setNegativeButton("NO",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing dialog
                                dialog.dismiss();
                            }
                        });
                // Showing Alert Dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
        });

        lMenu13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu13);
                startActivity(new Intent(context, PrivacyPolicyActivity.class));
            }
        });

        lMenu14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu14);
                startActivity(new Intent(context, TermsConditionActivity.class));
            }
        });

        lMenu15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu15);
                startActivity(new Intent(context, FAQActivity.class));
            }
        });

        lMenu16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chnageBg(lMenu16);
                startActivity(new Intent(context, GlossaryActivity.class));
            }
        });

    }

    /**
     * Starts a compose screen in one specific mail app by explicit class name; if that throws, for
     * example because the app is not installed, it falls back to a generic ACTION_SEND with any
     * MIME type. The fallback starts only when some activity resolves it, so with no match nothing
     * happens, and a null subject or text is left out of both intents.
     */
    public static void sentEmail(Context context, String[] email, String subject, String text) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_VIEW);
            emailIntent.setDataAndType(Uri.parse("mailto:"), "plain/text");
            emailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
            if (subject != null)
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (text != null)
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(emailIntent);
        } catch (Exception e) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("*/*");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
            if (subject != null)
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (text != null)
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(emailIntent);
            }
        }
    }

    /**
     * The only place context is set, so every other method depends on this having run first.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Single-selection highlight: every child of lContainer is reset to the normal background,
     * then vv alone gets the selected one, so the previous selection is cleared by the loop.
     */
    private void chnageBg(View vv) {
        for (int i = 0; i < lContainer.getChildCount(); i++) {
            View ll = lContainer.getChildAt(i);
            ll.setBackgroundResource(R.drawable.dw_nav_bg);
        }
        vv.setBackgroundResource(R.drawable.dw_menu_select_bg);
    }

    /**
     * Expects a JSON array whose first object has "status". "success" in any case logs out
     * locally. Any other status, a non-array body or an empty array shows a toast and keeps the
     * session. Network errors go to isConnected while the fragment is still attached.
     */
    private void ClearDeviceID() {

        // The POST body comes from getParams below; Volley delivers the response and error
        // callbacks on the main thread, so toasts and dialogs can be shown from them directly.
        StringRequest request = new StringRequest(Request.Method.POST, url_reset, new Response.Listener<String>() {
            public void onResponse(String response) {
                // response
                try {
                    Log.e("response", response);
                    JSONArray jsonArr = new JSONArray(response);
                    // An empty array makes getJSONObject(0) throw, and a missing "status" key
                    // makes getString throw; both land in the catch and show the toast.
                    JSONObject object = jsonArr.getJSONObject(0);
                    String status = object.getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        // A fresh SessionManager on the same context; the success path is the only
                        // one that ends the local session.
                        SessionManager sessionManager = new SessionManager(context);
                        sessionManager.logout();
                    } else {
                        Toast.makeText(context, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error; a detached fragment has no screen to show it on
                        if (isAdded()) {
                            isConnected(getActivity());
                        }
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("user_id", sessionManager.getId());
                return params;
            }
        };
        // Uses the timeout from Utils.VOLLEY_RETRY_TIME with Volley's default retry count and
        // backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Goes through the shared request queue from MySingleton instead of a queue owned by this
        // fragment.
        MySingleton.getInstance(context).addToRequestQueue(request);

    }

    /**
     * Runs a host lookup on a background thread to decide whether the failure looks like a lost
     * connection; if the lookup throws, the result is false and onPostExecute shows the
     * no-internet dialog, while a resolved lookup shows no dialog.
     */
    public void isConnected(final Context context) {

        class RetrieveTask extends AsyncTask<String, Void, Boolean> {


            @Override
            protected void onPreExecute() {
                super.onPreExecute();


            }


            protected Boolean doInBackground(String... urls) {
                boolean response;
                try {
                    // A name lookup is network I/O, which is why it runs in doInBackground rather
                    // than on the main thread.
                    InetAddress ipAddr = InetAddress.getByName("google.com");
                    Log.d("tester", ipAddr.toString());
                    Utils.showSnackBar(context, "Sorry, something went wrong");
                    response = !ipAddr.equals("");
                } catch (Exception e) {
                    response = false;
                }
                return response;

            }

            @Override
            protected void onPostExecute(final Boolean success) {
                // onPostExecute runs on the main thread, so the dialog is created here and not in
                // doInBackground.
                if (!success) {
                    ShowNoInternetDialog(context);
                }
            }

        }

        RetrieveTask retrieveTask = new RetrieveTask();
        retrieveTask.execute();

    }

    /**
     * Builds a dialog from a custom layout; Close only dismisses it, while Reload dismisses it and
     * sends the logout request again.
     */
    public void ShowNoInternetDialog(Context context) {
        View dailayoutView = LayoutInflater.from(context).inflate(R.layout.layout_no_internet, null, false);
        final androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
        alertBuilder.setView(dailayoutView);
        final androidx.appcompat.app.AlertDialog alertDialog = alertBuilder.create();
        TextView tvClose = dailayoutView.findViewById(R.id.tvClose);
        TextView tvReload = dailayoutView.findViewById(R.id.tvReload);
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        tvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Retrying calls ClearDeviceID from the start, so another failure leads back to
                // isConnected and possibly this dialog.
                ClearDeviceID();
            }
        });

        alertDialog.show();
    }

}
