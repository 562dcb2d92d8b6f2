package com.galbevik.Config;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galbevik.R;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helpers every screen shares: the backend's address, messages, the connectivity probe and the
 * small backend calls that are not tied to one screen.
 */
public class Utils {

    /**
     * The backend's base address, always ending with "/". A setting: the system property
     * "galbevik.url" points it at the backend on this machine.
     */
    public static final String URL = System.getProperty("galbevik.url", "http://localhost:8085/");
    public static final int VOLLEY_RETRY_TIME = 20000;
    /**
     * Key for the Google Places calls; a setting like URL.
     */
    public static final String GOOGLE_MAP_KEY = System.getProperty("galbevik.map_key", "");

    /**
     * The server sends UTF-8 bytes with no charset, so Volley reads them as ISO-8859-1; this
     * turns such a string back into the text the server meant. null stays null.
     */
    public static String utfString(String value) {
        if (value == null) {
            return null;
        }
        return new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    //################ SNACKBARS: SAFE FROM ANY THREAD ####################
    /**
     * The newest snackbar: one that waits for another to leave is held only weakly by Material's
     * queue, and would be lost if nothing else held it.
     */
    private static Snackbar newest;

    public static void showSnackBar(final Context context, final String message) {
        showSnackBar(context, message, Snackbar.LENGTH_LONG);
    }

    public static void showSnackBarInfinite(final Context context, final String message) {
        showSnackBar(context, message, Snackbar.LENGTH_INDEFINITE);
    }

    private static void showSnackBar(final Context context, final String message, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A screen shows it at its bottom; a service or finished screen gets a toast.
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    final Snackbar snackbar = Snackbar.make(((Activity) context).findViewById(android.R.id.content), message, duration);
                    if (duration == Snackbar.LENGTH_INDEFINITE) {
                        snackbar.setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();
                            }
                        });
                    }
                    newest = snackbar;
                    snackbar.show();
                } else {
                    Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    //###################### CHECK INTERNET CONNECTION #######################
    /**
     * Run after a failed request: when the probe finds the network, the server was at fault and a
     * snackbar says so; otherwise the no-internet dialog shows, and its Reload restarts the screen.
     */
    public static void isConnected(final Context context) {

        class RetrieveTask extends AsyncTask<String, Void, Boolean> {

            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    InetAddress inetAddress = InetAddress.getByName("google.com");
                    Log.d("devlog", inetAddress.toString());
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean) {
                    showSnackBar(context, "Sorry, something went wrong");
                } else {
                    showNoInternetDialog(context);
                }
            }
        }
        new RetrieveTask().execute();
    }

    private static void showNoInternetDialog(final Context context) {
        View vDialog = LayoutInflater.from(context).inflate(R.layout.layout_no_internet, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(vDialog);
        final AlertDialog alertDialog = builder.create();
        TextView tvClose = (TextView) vDialog.findViewById(R.id.tvClose);
        TextView tvReload = (TextView) vDialog.findViewById(R.id.tvReload);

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
                if (context instanceof Activity) {
                    ((Activity) context).recreate();
                }
            }
        });

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    //###################### AUDIO PLAYER DIALOG #######################
    /**
     * Plays a server URL or a local content Uri in a dialog with Play/Pause and Close. The dialog
     * owns the player: closing it stops and releases it.
     */
    public static MediaPlayer dialogAudio(Context context, String url) {
        final MediaPlayer player = new MediaPlayer();
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Audio")
                .setMessage("Loading...")
                .setNeutralButton("Play/Pause", null)
                .setNegativeButton("Close", null)
                .create();
        try {
            player.setDataSource(context, Uri.parse(url));
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    dialog.setMessage("Playing");
                    mp.start();
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            dialog.setMessage("Sorry, this audio can't be played");
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                player.release();
            }
        });
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (player.isPlaying()) {
                        player.pause();
                        dialog.setMessage("Paused");
                    } else {
                        player.start();
                        dialog.setMessage("Playing");
                    }
                } catch (IllegalStateException e) {
                    // not prepared yet: the tap is ignored
                }
            }
        });
        return player;
    }

    /**
     * The server's "created" is "yyyy-MM-dd HH:mm:ss" in UTC; shown in the device's time zone.
     * Anything else is shown as it came.
     */
    public static String getTimeZoneTime(String created) {
        try {
            SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            server.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = server.parse(created);
            SimpleDateFormat local = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
            local.setTimeZone(TimeZone.getDefault());
            return local.format(date);
        } catch (Exception e) {
            return created;
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void scroll(final ScrollView scrollView) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    //################ SMALL BACKEND CALLS ###################
    /**
     * Asks check_add_member_option.php whether this user may add members, that is heads a family,
     * and stores the answer as the session's user type.
     */
    public static void checkHof(Context context) {
        final SessionManager sessionManager = new SessionManager(context);
        Map<String, String> params = new HashMap<>();
        params.put("user_id", sessionManager.getId());
        post(context, "check_add_member_option.php", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    String status = new JSONArray(response).getJSONObject(0).getString("status");
                    sessionManager.setUserType(status.equalsIgnoreCase("yes") ? SessionManager.HOF : SessionManager.NOTHOF);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills the unread counters: messages as the sum of total_unread over message_dashboard.php's
     * family, virtual and group rows, notifications as notification_list.php's rows whose is_read
     * isn't "1". A count of 0 hides its view.
     */
    public static void getHomeData(Context context, final TextView tvMsgCount, final TextView tvNotiCount) {
        SessionManager sessionManager = new SessionManager(context);
        final Map<String, String> params = new HashMap<>();
        params.put("user_id", sessionManager.getId());
        post(context, "message_dashboard.php", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                    int unread = 0;
                    if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                        for (String kind : new String[]{"family", "virtual", "group"}) {
                            JSONArray rows = jsonObject.getJSONArray(kind);
                            for (int i = 0; i < rows.length(); i++) {
                                unread += Integer.parseInt(rows.getJSONObject(i).getString("total_unread"));
                            }
                        }
                    }
                    showCount(tvMsgCount, unread);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Map<String, String> notiParams = new HashMap<>(params);
        notiParams.put("notification_cat", "all");
        post(context, "notification_list.php", notiParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                    int unread = 0;
                    if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                        JSONArray rows = jsonObject.getJSONArray("data");
                        for (int i = 0; i < rows.length(); i++) {
                            if (!rows.getJSONObject(i).getString("is_read").equals("1")) {
                                unread++;
                            }
                        }
                    }
                    showCount(tvNotiCount, unread);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void showCount(TextView textView, int count) {
        textView.setText(String.valueOf(count));
        textView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Compares app_version.php's version_code with this build's and offers the store page when the
     * server has a newer one.
     */
    public static void checkAppUpdate(final Activity activity) {
        post(activity, "app_version.php", new HashMap<String, String>(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                    int latest = Integer.parseInt(jsonObject.getString("version_code"));
                    int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    if (latest > installed && !activity.isFinishing()) {
                        new AlertDialog.Builder(activity)
                                .setMessage("A new version of the app is available.")
                                .setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + activity.getPackageName())));
                                    }
                                })
                                .setNegativeButton("LATER", null)
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the push token that MyFirebaseMessagingService.onNewToken stored to
     * deviceid_update.php for the signed-in user; nothing is sent before a token exists.
     */
    public static void sendDeviceId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("firebase_sh", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString("firebase_token", "");
        SessionManager sessionManager = new SessionManager(context);
        if (token.isEmpty() || sessionManager.getId() == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("user_id", sessionManager.getId());
        params.put("device_id", token);
        post(context, "deviceid_update.php", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
            }
        });
    }

    private static void post(Context context, String endpoint, final Map<String, String> params, Response.Listener<String> listener) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL + endpoint, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(VOLLEY_RETRY_TIME, 1, 1.0f));
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }
}
