/*
 * Shows one chat conversation and lets the user send text, a picked image, audio or video file, or
 * a chosen location into it. Startup takes one of two paths based on intent extras: either the
 * conversation id arrives directly, or getMessageID asks the server for it using the sender and
 * recipient fields. Both paths end in getData, which clears the list, renders the history, and
 * then starts a two-second polling loop (startCheckingNewMsg driving CheckNewMessage) that appends
 * whatever the check endpoint returns. Outgoing text and locations go through SendMessageText as
 * Volley form posts, while media go through SendMessageFile as a multipart upload with a progress
 * bar. Every request after startup reads the shared msg_main_id, so history, polling and sending
 * all depend on it being set first.
 */
package com.galbevik;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.galbevik.Config.AndroidMultiPartEntity;
import com.galbevik.Config.FilePath;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Messages are rendered by inflating one layout per message and appending it to
 * linearLayoutContainer inside scrollViewContainer. Messages from the current user use the "self"
 * layouts and everyone else's use the "other" layouts.
 */
public class MessageActivity extends AppCompatActivity {
    /**
     * user_name is shown as the toolbar title; type is read only on the dashboard path, where the
     * value "group" (any case) turns on the member count.
     */
    private String user_name,type;
    private ImageView imgAddMedia, imgSend;
    private LinearLayout lMedia, linearLayoutContainer;
    private ScrollView scrollViewContainer;
    private EditText etMsg;
    private ProgressBar pbLoading;
    /**
     * Stays true until getData has shown the history and started polling. onResume reads it to
     * decide whether to restart polling.
     */
    boolean firstTime = true;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so the
     * polling runnable posted to it runs on the main thread.
     */
    private Handler handler = new Handler();
    private RelativeLayout rPhoto, rAudio, rVideo, rLocation;

    /**
     * These conversation-lookup fields are filled only on the non-dashboard path and are sent
     * as-is by getMessageID to resolve msg_main_id.
     */
    private String user_send_to, vf_sender, vf_send_to, vf_id;
    private String message_type = "";
    /**
     * msg_main_id is null until it is either read from the extras or returned by the lookup.
     * onResume checks it for null before restarting polling, and every later request posts it.
     */
    private String msg_main_id;
    String urlMainId;
    /**
     * Endpoint URLs are built once in onCreate from Utils.URL plus a script name, and the request
     * builders read them later.
     */
    private String urlMember, urlChat, urlCheckNew, urlSendMsg;
    private Bundle extra;
    /**
     * is_from_dashboard is kept as a field so the Reload button in the no-internet dialog can
     * repeat the same startup branch that onCreate chose.
     */
    private String is_from_dashboard;
    /**
     * tvMembers shows the member count as text; tapping it opens the family member list.
     */
    TextView tvMembers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvMembers = findViewById(R.id.tvMembers);
        imgAddMedia = findViewById(R.id.imgAddMedia);
        lMedia = findViewById(R.id.lMedia);
        linearLayoutContainer = findViewById(R.id.linearLayoutContainer);
        pbLoading = findViewById(R.id.pbLoading);
        scrollViewContainer = findViewById(R.id.scrollViewContainer);
        etMsg = findViewById(R.id.etMsg);
        imgSend = findViewById(R.id.imgSend);
        rPhoto = findViewById(R.id.rPhoto);
        rAudio = findViewById(R.id.rAudio);
        rVideo = findViewById(R.id.rVideo);
        rLocation = findViewById(R.id.rLocation);


        // The lookup, member, history, poll and send URLs share one base, so changing Utils.URL
        // moves all five together.
        urlMainId = Utils.URL + "message_main_id_check.php";

        urlMember = Utils.URL + "member_fetch.php";

        urlChat = Utils.URL + "message_data.php";
        urlCheckNew = Utils.URL + "message_checknew.php";
        urlSendMsg = Utils.URL + "message_add.php";

        // sessionManager must exist before any request is queued, because every getParams reads
        // sessionManager.getId() when Volley builds the body.
        sessionManager = new SessionManager(MessageActivity.this);
         // listener() dereferences the view fields, so it has to run after all findViewById
         // assignments above.
         listener();

         // getString with a default of "" turns a missing key into an empty string instead of
         // null, so the equals and equalsIgnoreCase calls below do not see null for absent keys.
         extra=getIntent().getExtras();
         is_from_dashboard=extra.getString("is_from_dashboard","");
        // The comparison is exact and case-sensitive: only "Yes" takes the dashboard path, and any
        // other value, including "" for a missing key, falls through to the lookup path.
        if(is_from_dashboard.equals("Yes")){
            msg_main_id=extra.getString("msg_main_id","");
            user_name=extra.getString("user_name","");
            type=extra.getString("type","");
            // On the dashboard path the member count is fetched separately and only for groups. On
            // the lookup path the count comes back in the lookup response instead.
            if (type.equalsIgnoreCase("group")) {
                tvMembers.setVisibility(View.VISIBLE);
                getMember(msg_main_id);
            }
            // The id is already known here, so history loads straight away without the lookup
            // round trip.
            getData();
        }else {
            user_send_to=extra.getString("user_send_to","");
            vf_sender=extra.getString("vf_sender","");
            vf_send_to=extra.getString("vf_send_to","");
            vf_id=extra.getString("vf_id","");
            message_type=extra.getString("message_type","");
            user_name=extra.getString("user_name","");
            // getData is called from the lookup's success handler, so on this path history waits
            // for msg_main_id to arrive.
            getMessageID();
        }
        // The title is set after the requests are queued; their responses arrive later on the main
        // thread, so this ordering does not race with them.
        tvTitle.setText(user_name);
    }

    /**
     * Wires the click handlers for the members label, the media panel toggle, send, and the four
     * attachment buttons. Each attachment button either asks for a permission or opens a picker
     * whose result comes back to onActivityResult under its own request code.
     */
    private void listener() {
        tvMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MessageActivity.this, FamilyMemberListActivity.class));
            }
        });


        imgAddMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The attachment panel toggles between VISIBLE and GONE. onActivityResult also
                // hides it after any attachment is chosen.
                if (lMedia.getVisibility() == View.VISIBLE)
                    lMedia.setVisibility(View.GONE);
                else
                    lMedia.setVisibility(View.VISIBLE);
            }
        });

        imgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Because of trim, input made only of spaces or newlines counts as empty and shows
                // the prompt instead of sending.
                String message = etMsg.getText().toString().trim();
                if (message.isEmpty()) {
                    Utils.showSnackBar(MessageActivity.this, "Please write something");
                } else {
                    // escapeJava turns control characters and quotes into backslash sequences; for
                    // example a typed line break becomes a backslash followed by n. The server
                    // stores this escaped form, and getData and CheckNewMessage reverse it with
                    // unescapeJava.
                    message = StringEscapeUtils.escapeJava(message);

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    @SuppressLint("InflateParams") View view2 = inflater.inflate(R.layout.layout_msg_self, null);
                    TextView tvMsg = view2.findViewById(R.id.tvMsg);
                    TextView tvTime = view2.findViewById(R.id.tvTime);
                    // Unescaping the just-escaped text gives back what the user typed, so the
                    // local bubble shows the original characters.
                    tvMsg.setText(StringEscapeUtils.unescapeJava(message));
                    // There is no server timestamp yet, so the local bubble shows "Now". The
                    // polled copy of the message, if the server returns it, carries the real time.
                    tvTime.setText("Now");

                    // The bubble is added before the request is queued and is not removed if the
                    // send fails; SendMessageText then tells the user it didn't send.
                    linearLayoutContainer.addView(view2);
                    Utils.scroll(scrollViewContainer);
                    // The escaped message is captured in the task before the field is cleared, so
                    // clearing the input right after does not affect what is sent.
                    new SendMessageText("text", message).execute();
                    etMsg.setText("");
                }
            }
        });

        rPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 33 (TIRAMISU) reading images needs the media-specific permission; older
                // versions use the broad storage permission.
                String permission = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permission = android.Manifest.permission.READ_MEDIA_IMAGES;
                } else {
                    permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
                }
                // When the permission is missing, this tap only requests it; the picker opens on a
                // later tap once the permission is granted.
                if (ContextCompat.checkSelfPermission(MessageActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                    // Requesting the permission
                    ActivityCompat.requestPermissions(MessageActivity.this,
                            new String[]{permission},
                            1);
                } else {
                    Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    getIntent.setType("image/*");
                    Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

                    Intent chooserIntent = Intent.createChooser(getIntent, "SELECT IMAGE");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
                    // Request code 100 routes the picked image to the image branch of
                    // onActivityResult.
                    startActivityForResult(getIntent, 100);
                }
            }
        });


        rAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Audio uses the same version split as photos, with the audio-specific media
                // permission on API 33 and above.
                String permission = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permission = android.Manifest.permission.READ_MEDIA_AUDIO;
                } else {
                    permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
                }
                if (ContextCompat.checkSelfPermission(MessageActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                    // Requesting the permission
                    ActivityCompat.requestPermissions(MessageActivity.this,
                            new String[]{permission},
                            1);
                } else {
                    Intent intent = new Intent();
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 200 routes the picked audio file to the audio branch of
                    // onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, "Select Video"), 200);
                }
            }
        });

        rVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Video uses the same version split, with the video-specific media permission on
                // API 33 and above.
                String permission = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permission = android.Manifest.permission.READ_MEDIA_VIDEO;
                } else {
                    permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
                }
                if (ContextCompat.checkSelfPermission(MessageActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                    // Requesting the permission
                    ActivityCompat.requestPermissions(MessageActivity.this,
                            new String[]{permission},
                            1);
                } else {
                    Intent intent = new Intent();
                    intent.setType("video/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 300 routes the picked video to the video branch of
                    // onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, "Select Video"), 300);
                }
            }
        });

        rLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fine location is checked under its own request code 20. Once granted, a tap
                // opens LocationActivity, whose result returns under code 400.
                if (ContextCompat.checkSelfPermission(MessageActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Requesting the permission
                    ActivityCompat.requestPermissions(MessageActivity.this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            20);
                } else {
                    // LocationActivity is expected to return latitude, longitude, place_name and
                    // place_address as string extras; the location branch below reads exactly
                    // these keys.
                    startActivityForResult(new Intent(MessageActivity.this, LocationActivity.class), 400);
                }
            }
        });
    }


    /**
     * Only RESULT_OK results are handled. Each branch adds a local "self" bubble first and then
     * starts the send. Any exception, such as null data or a failed path lookup, is printed and
     * swallowed; if it happens after addView, the bubble stays but nothing is sent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    try {
                        // The returned content Uri drives both the local preview and, through
                        // FilePath.getPath, the file path that SendMessageFile uploads.
                        Uri img_uri = data.getData();
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.layout_msg_image_self, null);
                        ImageView imageView = view.findViewById(R.id.imageView);
                        ProgressBar progressBar = view.findViewById(R.id.progressBar);
                        Glide.with(this).load(img_uri).into(imageView);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MessageActivity.this, PhotoViewActivity.class);
                                // PhotoViewActivity receives the local Uri string under "img_uri",
                                // the same key that history rows use for server media URLs.
                                intent.putExtra("img_uri", String.valueOf(img_uri));
                                startActivity(intent);
                            }
                        });
                        linearLayoutContainer.addView(view);
                        Utils.scroll(scrollViewContainer);
                        // The attachment panel is hidden after a pick so the conversation is back
                        // in view.
                        lMedia.setVisibility(View.GONE);
                        // The progress bar of this bubble is handed to the upload task, which
                        // fills it during the upload and hides it when the server reports success.
                        new SendMessageFile(progressBar, FilePath.getPath(this, img_uri), "image").execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 200:
                    try {

                        Uri audio_uri = data.getData();
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.layout_msg_audio_self, null);
                        ProgressBar progressBar = view.findViewById(R.id.progressBar);
                        ImageView imgPlayPause = view.findViewById(R.id.imgPlayPause);
                        SeekBar seekBarAudio = view.findViewById(R.id.seekBarAudio);
                        linearLayoutContainer.addView(view);
                        Utils.scroll(scrollViewContainer);
                        lMedia.setVisibility(View.GONE);
                        imgPlayPause.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Playback of a just-sent audio bubble uses the local Uri, not a
                                // server URL, since the upload may still be running.
                                Utils.dialogAudio(MessageActivity.this, audio_uri.toString());
                            }
                        });
                        new SendMessageFile(progressBar, FilePath.getPath(this, audio_uri), "audio").execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 300:
                    try {
                        Uri vid_uri = data.getData();
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.layout_msg_video_self, null);
                        ProgressBar progressBar = view.findViewById(R.id.progressBar);
                        ImageView imageView = view.findViewById(R.id.imageView);
                        ImageView imgPlay = view.findViewById(R.id.imgPlay);
                        Glide.with(this).load(vid_uri).into(imageView);
                        imgPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MessageActivity.this, PlayerActivity.class);
                                intent.putExtra("media_url", String.valueOf(vid_uri));
                                startActivity(intent);
                            }
                        });
                        linearLayoutContainer.addView(view);
                        Utils.scroll(scrollViewContainer);
                        lMedia.setVisibility(View.GONE);
                        // The play button starts hidden. The four-argument SendMessageFile
                        // constructor receives it so that onPostExecute can show it again once the
                        // server reports success.
                        imgPlay.setVisibility(View.GONE);
                        new SendMessageFile(imgPlay, progressBar, FilePath.getPath(this, vid_uri), "video").execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 400:
                    try {
                        // Each location field is read from the returned extras; a missing bundle
                        // throws here and the catch below skips the whole send.
                        Bundle bundle = data.getExtras();
                        String latitude = bundle.getString("latitude");
                        String longitude = bundle.getString("longitude");
                        String place_name = bundle.getString("place_name");
                        String place_address = bundle.getString("place_address");
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.layout_msg_location_self, null);
                        TextView tvPlaceName = view.findViewById(R.id.tvPlaceName);
                        TextView tvPlaceAddress = view.findViewById(R.id.tvPlaceAddress);
                        tvPlaceName.setText(place_address);
                        tvPlaceAddress.setText(place_address);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view2) {
                                try {
                                    // The tap opens a geo URI built from the raw strings, for
                                    // example latitude "59.91" and longitude "10.75" give
                                    // "geo:59.91,10.75", and any installed map app can handle it.
                                    String geoUri = String.format(Locale.ENGLISH, "geo:%s,%s",latitude,longitude);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                                    startActivity(intent);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        linearLayoutContainer.addView(view);
                        Utils.scroll(scrollViewContainer);
                        lMedia.setVisibility(View.GONE);
                        // The location constructor leaves message as "", and getParams only adds
                        // the four location fields for this type.
                        new SendMessageText("location",latitude,longitude,place_name,place_address).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        // super.onActivityResult runs for every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves the conversation id from the sender and recipient fields. A non-cancelable progress
     * dialog blocks the screen until the response or error arrives. The response must be a JSON
     * array whose first object carries status; on "success" it stores message_main_id and the
     * member count and then loads history.
     */
    private void getMessageID() {
        @SuppressLint("SetTextI18n") final ProgressDialog progressDialog = ProgressDialog.show(this, null, "Loading...", false, false);
        StringRequest stringRequest
                = new StringRequest(Method.POST, urlMainId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                progressDialog.dismiss();
                try {
                    // A body that is not a JSON array, an empty array, or a missing key throws
                    // here and ends in the same "something went wrong" snackbar as a non-success
                    // status.
                    JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                    if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                        msg_main_id = jsonObject.getString("message_main_id");

                        String total_member = jsonObject.getString("total_member");
                        // This path always uses the plural label; getMember is where one or fewer
                        // members gets the singular form.
                        tvMembers.setText(total_member + " Members");

                        getData();
                    } else {
                        Utils.showSnackBar(MessageActivity.this, "Sorry, something went wrong");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(MessageActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the dialog is dismissed and isConnected decides whether to
                // offer the no-internet dialog with Reload.
                progressDialog.dismiss();
                isConnected(MessageActivity.this);
                error.printStackTrace();
            }
        }) {
            // Volley calls getParams when it builds the body, so the field values are read at send
            // time, not when the request object is created.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("user_sender", sessionManager.getId());
                map.put("user_send_to", user_send_to);
                map.put("vf_sender", vf_sender);
                map.put("vf_send_to", vf_send_to);
                map.put("vf_id", vf_id);
                map.put("message_type", message_type);
                return map;
            }
        };
        // The timeout comes from Utils.VOLLEY_RETRY_TIME, and the retry count and backoff use
        // Volley's defaults. getData and getMember use the same policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes onto the app-wide queue held by MySingleton.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * runnable holds the current polling tick. It stays null until the first startCheckingNewMsg,
     * and onPause and onDestroy pass it to removeCallbacks to stop the loop.
     */
    Runnable runnable = null;

    /**
     * Runs one poll at once and then re-posts itself every 2000 ms. The finally block schedules
     * the next tick even if starting the task throws. A tick does not wait for the previous
     * response, so a slow server can have several poll requests in flight at once.
     */
    private void startCheckingNewMsg() {
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    new CheckNewMessage().execute();
                } catch (Exception e) {
                } finally {
                    handler.postDelayed(runnable, 2000);
                }
            }
        };
        runnable.run();
    }

    /**
     * firstTime is false only after getData has started polling once. onPause has stopped that
     * loop, so returning to the screen restarts it. On the first resume after onCreate, firstTime
     * is still true and getData starts polling instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (msg_main_id != null && firstTime == false) {
            startCheckingNewMsg();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending tick stops future polls; a poll request already queued still
        // delivers its response.
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
    }


    /**
     * sessionManager supplies the current user's id, which is used both in request bodies and to
     * decide whether a message is drawn as self or other.
     */
    SessionManager sessionManager;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen.
            case android.R.id.home:
                MessageActivity.this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One poll: doInBackground only builds the request and queues it on Volley, and the listener
     * runs on the main thread. The server decides which rows count as new from message_main_id and
     * user_id; the client appends every row it receives.
     */
    class CheckNewMessage extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            StringRequest stringRequest =
                    new StringRequest(Method.POST, urlCheckNew, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("response", response);
                            try {
                                // An empty body means nothing new and is skipped without parsing.
                                if (!response.isEmpty()) {
                                    JSONArray jsonArray = new JSONArray(response);
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                                        JSONArray jsonArray1 = jsonObject.getJSONArray("data");
                                        if (jsonArray1 != null && jsonArray1.length() > 0) {
                                            for (int i = 0; i < jsonArray1.length(); i++) {
                                                JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
                                                String mid = Utils.utfString(jsonObject1.getString("mid"));
                                                String senderId = Utils.utfString(jsonObject1.getString("sender_id"));
                                                String user_name = Utils.utfString(jsonObject1.getString("user_name"));
                                                String created = Utils.utfString(jsonObject1.getString("created"));
                                                String msgType = Utils.utfString(jsonObject1.getString("msg_type"));
                                                // Like every field, msg passes through
                                                // Utils.utfString; it is then unescaped to reverse
                                                // the escapeJava applied when text was sent.
                                                String message = StringEscapeUtils.unescapeJava(Utils.utfString(jsonObject1.getString("msg")));
                                                String mediaType = Utils.utfString(jsonObject1.getString("media_type"));
                                                String mediaUrl = Utils.utfString(jsonObject1.getString("media_url"));
                                                String locationAddress = Utils.utfString(jsonObject1.getString("location_address"));
                                                String locationLat = Utils.utfString(jsonObject1.getString("location_lat"));
                                                String locationLng = Utils.utfString(jsonObject1.getString("location_lng"));


                                                // A msg_type outside these five leaves view null.
                                                // The getParent call below then throws, the catch
                                                // ends the loop, and the remaining rows of that
                                                // response are not shown.
                                                View view = null;
                                                if (msgType.equalsIgnoreCase("text")) {
                                                    // A row is drawn as self when its sender_id matches
                                                    // the session user id, compared ignoring case;
                                                    // otherwise it uses the "other" layout.
                                                    if (senderId.equalsIgnoreCase(sessionManager.getId())) {
                                                        view = View.inflate(MessageActivity.this, R.layout.layout_msg_self, null);
                                                    } else {
                                                        view = View.inflate(MessageActivity.this, R.layout.layout_msg_other, null);
                                                    }
                                                    TextView tvMsg = view.findViewById(R.id.tvMsg);
                                                    TextView tvTime = view.findViewById(R.id.tvTime);
                                                    tvMsg.setText((message));
                                                    tvTime.setText(Utils.getTimeZoneTime(created));
                                                } else if (msgType.equalsIgnoreCase("image")) {
                                                    if (senderId.equalsIgnoreCase(sessionManager.getId())) {
                                                        view = View.inflate(MessageActivity.this, R.layout.layout_msg_image_self, null);
                                                    } else {
                                                        view = View.inflate(MessageActivity.this, R.layout.layout_msg_other_image, null);
                                                    }
                                                    ImageView imageView = view.findViewById(R.id.imageView);
                                                    Glide.with(MessageActivity.this).load(mediaUrl).into(imageView);
                                                    view.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            Intent intent = new Intent(MessageActivity.this, PhotoViewActivity.class);
                                                            intent.putExtra("img_uri", String.valueOf(mediaUrl));
                                                            startActivity(intent);
                                                        }
                                                    });
                                                    TextView tvTime = view.findViewById(R.id.tvTime);
                                                    tvTime.setText(Utils.getTimeZoneTime(created));
                                                } else if (msgType.equalsIgnoreCase("audio")) {
                                                    if (senderId.equalsIgnoreCase(sessionManager.getId())) {
                                                        view = View.inflate(MessageActivity.this, R.layout.layout_msg_audio_self, null);
                                                    } else {
                                                        view = View.inflate(MessageActivity.this, R.layout.layout_msg_other_audio, null);
                                                    }
                                                    ImageView imgPlayPause = view.findViewById(R.id.imgPlayPause);
                                                    SeekBar seekBarAudio = view.findViewById(R.id.seekBarAudio);
                                                    TextView tvTime = view.findViewById(R.id.tvTime);
                                                    tvTime.setText(Utils.getTimeZoneTime(created));
                                                    // An audio row also scrolls and hides the attachment
                                                    // panel as it is built, so a batch containing audio
                                                    // closes the panel.
                                                    Utils.scroll(scrollViewContainer);
                                                    lMedia.setVisibility(View.GONE);
                                                    imgPlayPause.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            Utils.dialogAudio(MessageActivity.this, mediaUrl);
                                                        }
                                                    });
                                                } else if (msgType.equalsIgnoreCase("video")) {
                                                    if (senderId.equalsIgnoreCase(sessionManager.getId())) {
                                                        view = View.inflate(MessageActivity.this, R.layout.layout_msg_video_self, null);
                                                    } else {
                                                        view = View.inflate(MessageActivity.this, R.layout.layout_msg_other_video, null);
                                                    }
                                                    ImageView imageView = view.findViewById(R.id.imageView);
                                                    ImageView imgPlay = view.findViewById(R.id.imgPlay);
                                                    TextView tvTime = view.findViewById(R.id.tvTime);
                                                    tvTime.setText(Utils.getTimeZoneTime(created));
                                                    Glide.with(MessageActivity.this).load(mediaUrl).into(imageView);
                                                    imgPlay.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            Intent intent = new Intent(MessageActivity.this, PlayerActivity.class);
                                                            intent.putExtra("media_url", String.valueOf(mediaUrl));
                                                            startActivity(intent);
                                                        }
                                                    });
                                                } else if (msgType.equalsIgnoreCase("location")) {
                                                    if (senderId.equalsIgnoreCase(sessionManager.getId())) {
                                                        view = View.inflate(MessageActivity.this, R.layout.layout_msg_location_self, null);
                                                    } else {
                                                        view = View.inflate(MessageActivity.this, R.layout.layout_msg_other_location, null);
                                                    }
                                                    TextView tvPlaceName = view.findViewById(R.id.tvPlaceName);
                                                    TextView tvPlaceAddress = view.findViewById(R.id.tvPlaceAddress);
                                                    TextView tvTime = view.findViewById(R.id.tvTime);
                                                    tvTime.setText(Utils.getTimeZoneTime(created));
                                                    tvPlaceName.setText(locationAddress);
                                                    tvPlaceAddress.setText(locationAddress);
                                                    view.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view2) {
                                                            try {
                                                                String geoUri = String.format(Locale.ENGLISH,"geo:%s,%s", locationLat, locationLng);
                                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                                                                startActivity(intent);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                }


                                                // No branch in this task attaches the view before
                                                // this point, so this only guards the addView below,
                                                // which would throw for a child that already has a
                                                // parent.
                                                if (view.getParent() != null)
                                                    ((ViewGroup) view.getParent()).removeView(view);

                                                // Only the "other" layouts get the sender's name set
                                                // in tvName; self bubbles are left without a name.
                                                if (!senderId.equalsIgnoreCase(sessionManager.getId())) {
                                                    TextView tvName = view.findViewById(R.id.tvName);
                                                    tvName.setText(user_name);
                                                }

                                                linearLayoutContainer.addView(view);
                                            }
                                            // Scrolling happens once per batch, after all of its
                                            // rows are appended.
                                            Utils.scroll(scrollViewContainer);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> map = new HashMap<>();
                            // The poll posts the key "message_main_id", whereas the send and
                            // member requests post "msg_main_id"; each name has to match what its
                            // endpoint reads.
                            map.put("message_main_id", msg_main_id);
                            map.put("user_id", sessionManager.getId());
                            return map;
                        }
                    };
            MySingleton.getInstance(MessageActivity.this).addToRequestQueue(stringRequest);
            return null;
        }
    }

    /**
     * Loads the full history. It clears the container first, so a Reload from the no-internet
     * dialog redraws the list rather than adding a second copy. It then renders every row with the
     * same layout choice as CheckNewMessage and starts polling.
     */
    private void getData() {
        linearLayoutContainer.removeAllViews();
        pbLoading.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Method.POST, urlChat, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pbLoading.setVisibility(View.GONE);
                Log.e("response", response);
                try {
                    // An empty body or a non-success status only hides the spinner, and polling is
                    // not started in that case.
                    if (!response.isEmpty()) {
                        JSONArray jsonArray = new JSONArray(response);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                            JSONArray jsonArray1 = jsonObject.getJSONArray("data");
                            if (jsonArray1 != null && jsonArray1.length() > 0) {
                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                for (int i = 0; i < jsonArray1.length(); i++) {
                                    JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
                                    String mid = Utils.utfString(jsonObject1.getString("mid"));
                                    String senderId = Utils.utfString(jsonObject1.getString("sender_id"));
                                    String user_name = Utils.utfString(jsonObject1.getString("user_name"));
                                    String created = Utils.utfString(jsonObject1.getString("created"));
                                    String msgType = Utils.utfString(jsonObject1.getString("msg_type"));
                                    String message = StringEscapeUtils.unescapeJava(Utils.utfString(jsonObject1.getString("msg")));
                                    String mediaType = Utils.utfString(jsonObject1.getString("media_type"));
                                    String mediaUrl = Utils.utfString(jsonObject1.getString("media_url"));
                                    String locationAddress = Utils.utfString(jsonObject1.getString("location_address"));
                                    String locationLat = Utils.utfString(jsonObject1.getString("location_lat"));
                                    String locationLng = Utils.utfString(jsonObject1.getString("location_lng"));

                                    View view = null;
                                    if (msgType.equalsIgnoreCase("text")) {
                                        if (senderId.equalsIgnoreCase(sessionManager.getId())) {
                                            view = View.inflate(MessageActivity.this, R.layout.layout_msg_self, null);
                                        } else {
                                            view = View.inflate(MessageActivity.this, R.layout.layout_msg_other, null);
                                        }
                                        TextView tvMsg = view.findViewById(R.id.tvMsg);
                                        TextView tvTime = view.findViewById(R.id.tvTime);
                                        // The time label is converted by Utils.getTimeZoneTime
                                        // from the server's created value, the same conversion
                                        // CheckNewMessage uses.
                                        tvTime.setText(Utils.getTimeZoneTime(created));
                                        tvMsg.setText(message);
                                    } else if (msgType.equalsIgnoreCase("image")) {
                                        if (senderId.equalsIgnoreCase(sessionManager.getId())) {
                                            view = View.inflate(MessageActivity.this, R.layout.layout_msg_image_self, null);
                                        } else {
                                            view = View.inflate(MessageActivity.this, R.layout.layout_msg_other_image, null);
                                        }
                                        ImageView imageView = view.findViewById(R.id.imageView);
                                        TextView tvTime = view.findViewById(R.id.tvTime);
                                        tvTime.setText(Utils.getTimeZoneTime(created));
                                        Glide.with(MessageActivity.this).load(mediaUrl).into(imageView);
                                        view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(MessageActivity.this, PhotoViewActivity.class);
                                                intent.putExtra("img_uri", String.valueOf(mediaUrl));
                                                startActivity(intent);
                                            }
                                        });
                                    } else if (msgType.equalsIgnoreCase("audio")) {
                                        if (senderId.equalsIgnoreCase(sessionManager.getId())) {
                                            view = View.inflate(MessageActivity.this, R.layout.layout_msg_audio_self, null);
                                        } else {
                                            view = View.inflate(MessageActivity.this, R.layout.layout_msg_other_audio, null);
                                        }
                                        ImageView imgPlayPause = view.findViewById(R.id.imgPlayPause);
                                        SeekBar seekBarAudio = view.findViewById(R.id.seekBarAudio);
                                        TextView tvTime = view.findViewById(R.id.tvTime);
                                        ProgressBar progressBarLoading = view.findViewById(R.id.progressBarLoading);
                                        tvTime.setText(Utils.getTimeZoneTime(created));

                                         // Audio rows are attached here, inside their branch,
                                         // which is why the shared parent check below matters for
                                         // them.
                                         linearLayoutContainer.addView(view);

                                        Utils.scroll(scrollViewContainer);
                                        lMedia.setVisibility(View.GONE);
                                        imgPlayPause.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Utils.dialogAudio(MessageActivity.this, mediaUrl);
                                            }
                                        });

                                     } else if (msgType.equalsIgnoreCase("video")) {
                                        if (senderId.equalsIgnoreCase(sessionManager.getId())) {
                                            view = View.inflate(MessageActivity.this, R.layout.layout_msg_video_self, null);
                                        } else {
                                            view = View.inflate(MessageActivity.this, R.layout.layout_msg_other_video, null);
                                        }
                                        ImageView imageView = view.findViewById(R.id.imageView);
                                        ImageView imgPlay = view.findViewById(R.id.imgPlay);
                                        TextView tvTime = view.findViewById(R.id.tvTime);
                                        tvTime.setText(Utils.getTimeZoneTime(created));
                                        Glide.with(MessageActivity.this).load(mediaUrl).into(imageView);
                                        imgPlay.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(MessageActivity.this, PlayerActivity.class);
                                                intent.putExtra("media_url", String.valueOf(mediaUrl));
                                                startActivity(intent);
                                            }
                                        });
                                    } else if (msgType.equalsIgnoreCase("location")) {
                                        if (senderId.equalsIgnoreCase(sessionManager.getId())) {
                                            view = View.inflate(MessageActivity.this, R.layout.layout_msg_location_self, null);
                                        } else {
                                            view = View.inflate(MessageActivity.this, R.layout.layout_msg_other_location, null);
                                        }
                                        TextView tvPlaceName = view.findViewById(R.id.tvPlaceName);
                                        TextView tvPlaceAddress = view.findViewById(R.id.tvPlaceAddress);
                                        TextView tvTime = view.findViewById(R.id.tvTime);
                                        tvTime.setText(Utils.getTimeZoneTime(created));
                                        tvPlaceName.setText(locationAddress);
                                        tvPlaceAddress.setText(locationAddress);
                                        view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view2) {
                                                try {
                                                    String geoUri = String.format(Locale.ENGLISH, "geo:%s,%s", locationLat, locationLng);
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                                                    startActivity(intent);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }

                                    // For audio rows this removes the view attached earlier, so
                                    // the common addView below adds it again and each row appears
                                    // only once. Other types arrive here with no parent.
                                    if (view.getParent() != null)
                                        ((ViewGroup) view.getParent()).removeView(view);

                                    if (!senderId.equalsIgnoreCase(sessionManager.getId())) {
                                        TextView tvName = view.findViewById(R.id.tvName);
                                        tvName.setText(user_name);
                                    }

                                     linearLayoutContainer.addView(view);
                                }
                                Utils.scroll(scrollViewContainer);
                            } else {
                                // An empty history still counts as success, so polling starts
                                // below and new messages can appear.
                                Utils.showSnackBar(MessageActivity.this, "No history found");
                            }
                            // Polling starts only after a success status, including an empty
                            // history. If parsing throws first, firstTime stays true and onResume
                            // will not start polling either.
                            startCheckingNewMsg();
                            firstTime = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the spinner is hidden and the connectivity check may offer a reload.
                pbLoading.setVisibility(View.GONE);
                isConnected(MessageActivity.this);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("user_id", sessionManager.getId());
                map.put("message_main_id", msg_main_id);
                return map;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }


    /**
     * Fetches the member count for a group. The parameter shadows the field of the same name, and
     * the value is posted under "msg_main_id".
     */
    private void getMember(final String msg_main_id) {
        // The local AsyncTask only queues a Volley request from its background thread; the
        // response handler then runs on the main thread.
        class MemberCount extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... strings) {
                StringRequest stringRequest
                        = new StringRequest(Method.POST, urlMember, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);
                        try {
                            JSONObject jsonObject = new JSONArray(response).getJSONObject(0);

                            if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                                String total_member = jsonObject.getString("total_member");

                                try {
                                    // A count of "1" gives "1 Member" and "3" gives "3 Members". A
                                    // non-numeric value throws NumberFormatException, which is
                                    // caught, and the label keeps its previous text.
                                    if (Integer.valueOf(total_member) <= 1) {
                                        tvMembers.setText(total_member + " Member");
                                    } else {
                                        tvMembers.setText(total_member + " Members");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> map = new HashMap<>();
                        map.put("msg_main_id", msg_main_id);
                        return map;
                    }
                };
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                MySingleton.getInstance(MessageActivity.this).addToRequestQueue(stringRequest);
                return null;
            }
        }
        new MemberCount().execute();
    }

    /**
     * Called after a request error. The background task tries to resolve a public host name: if
     * resolution succeeds the result is true, and if it throws, as it does with no network, the
     * result is false and the no-internet dialog opens.
     */
    public void isConnected(Context context) {
        class RetrieveTask extends AsyncTask<String, Void, Boolean> {

            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected Boolean doInBackground(String... urls) {
                try {
                    InetAddress ipAddr = InetAddress.getByName("google.com");

                    Log.d("alex", ipAddr.toString());
                    Utils.showSnackBar(context, "Sorry, something went wrong");

                    // An InetAddress never equals a String, so this expression is true whenever
                    // resolution succeeded.
                    return !ipAddr.equals("");

                } catch (Exception e) {
                    return false;
                }

            }

            /**
             * onPostExecute runs on the main thread, which is where the dialog has to be created.
             */
            protected void onPostExecute(Boolean result) {
                if (result != true) ShowNoInternetDialog(context);
            }
        }
        new RetrieveTask().execute();
    }


    /**
     * Builds the no-internet dialog from a custom layout. Close finishes the activity, and Reload
     * repeats onCreate's startup branch using the saved fields. Touching outside does not dismiss
     * the dialog; the back key is not blocked here.
     */
    public void ShowNoInternetDialog(Context context) {

        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.layout_no_internet, null, false);

        AlertDialog.Builder alertD = new AlertDialog.Builder(context);
        alertD.setView(view);

        final AlertDialog alertDialog = alertD.create();

        TextView tvClose = view.findViewById(R.id.tvClose);

        TextView tvReload = view.findViewById(R.id.tvReload);

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                MessageActivity.this.finish();
            }
        });

        tvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Reload takes the same branch as onCreate: on the dashboard path it refetches
                // members for groups and reloads history; otherwise it repeats the id lookup,
                // which then loads history.
                if(is_from_dashboard.equals("Yes")){
                    if (type.equalsIgnoreCase("group")) {
                        tvMembers.setVisibility(View.VISIBLE);
                        getMember(msg_main_id);
                    }
                    getData();
                }else {
                    getMessageID();
                }
            }
        });


        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Sends a text or a location message as a Volley form post. The two constructors fill either
     * the message or the four location fields, and the others stay "". doInBackground only queues
     * the request, so the network work happens on Volley's threads, not on the AsyncTask.
     */
    class SendMessageText extends AsyncTask<String, Void, String> {
        private String msgType = "";
        private String message = "";
        private String lat = "";
        private String lng = "";
        private String placeName = "";
        private String placeAddress = "";

        /**
         * Used for text: message is already escaped with escapeJava by the caller.
         */
        private SendMessageText(String msgType, String message) {
            this.msgType = msgType;
            this.message = message;
        }


        /**
         * Used for locations: the strings are passed through exactly as LocationActivity returned
         * them.
         */
        private SendMessageText(String msgType, String lat, String lng, String placeName, String placeAddress) {
            this.msgType = msgType;
            this.lat = lat;
            this.lng = lng;
            this.placeName = placeName;
            this.placeAddress = placeAddress;
        }

        @Override
        protected String doInBackground(String... strings) {
            StringRequest stringRequest
                    = new StringRequest(Method.POST, urlSendMsg, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e("response", response);
                    try {
                        // A success status produces no feedback; a non-success status, an
                        // unparsable body or a network error all show "Message didn't send". The
                        // local bubble stays in every case.
                        if (!new JSONArray(response).getJSONObject(0).getString("status").equalsIgnoreCase("success")) {
                            Utils.showSnackBar(MessageActivity.this, "Message didn't send");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.showSnackBar(MessageActivity.this, "Message didn't send");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    Utils.showSnackBar(MessageActivity.this, "Message didn't send");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    map.put("msg_main_id", msg_main_id);
                    map.put("sender_id", sessionManager.getId());
                    map.put("msg_type", msgType);
                    // Only the fields for the chosen type are added to the body, so text posts
                    // carry no lat or lng, and location posts carry no message.
                    if (msgType.equalsIgnoreCase("text")) {
                        map.put("message", message);
                    } else if (msgType.equalsIgnoreCase("location")) {
                        map.put("lat", lat);
                        map.put("lng", lng);
                        map.put("place_name", placeName);
                        map.put("place_address", placeAddress);
                    }
                    return map;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(MessageActivity.this).addToRequestQueue(stringRequest);
            return null;
        }
    }


    /**
     * Uploads one media file as a multipart POST to the send endpoint, using Apache HttpClient
     * synchronously on the AsyncTask's background thread. Byte counts from the entity's listener
     * become publishProgress percentages, which onProgressUpdate applies on the main thread. The
     * result string is either the response body or the sentinel "failed".
     */
    private class SendMessageFile extends AsyncTask<Void, Integer, String> {

        /**
         * progressBar belongs to the bubble this upload came from, so progress and completion show
         * on that message only.
         */
        private ProgressBar progressBar;
        private String filePath = null;
        private String msgType;
        /**
         * totalSize is the full multipart length. It is set before the request runs so that
         * progress callbacks have a denominator.
         */
        long totalSize = 0;
        /**
         * imgPlay is set only by the four-argument constructor used for video; for image and audio
         * it stays null and onPostExecute does not touch it.
         */
        private ImageView imgPlay;

        SendMessageFile(ImageView imgPlay, ProgressBar progressBar, String filePath, String msgType) {
            this.imgPlay = imgPlay;
            this.progressBar = progressBar;
            this.filePath = filePath;
            this.msgType = msgType;
        }

        SendMessageFile(ProgressBar progressBar, String filePath, String msgType) {
            this.progressBar = progressBar;
            this.filePath = filePath;
            this.msgType = msgType;
        }

        @Override
        protected void onPreExecute() {
            // setting progress bar to zero
            progressBar.setProgress(0);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Making progress bar visible
            progressBar.setVisibility(View.VISIBLE);

            // updating progress bar value
            progressBar.setProgress(progress[0]);
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadFile();
        }

        private String uploadFile() {
            String responseString = "failed";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urlSendMsg);
            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {
                                // The float division keeps the fraction before scaling; for
                                // example 512000 of 2048000 bytes gives 0.25 times 100, which is
                                // 25. Integer division would give 0 until the last byte.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });
                // A null path from FilePath.getPath makes this File constructor throw
                // NullPointerException, which the generic catch turns into "failed".
                File sourceFile = new File(filePath);
                entity.addPart("msg_main_id", new StringBody(msg_main_id));
                entity.addPart("sender_id", new StringBody(sessionManager.getId()));
                entity.addPart("media_file", new FileBody(sourceFile));
                entity.addPart("msg_type", new StringBody(msgType));
                // The content length is taken after every part is added, so it covers the text
                // fields as well as the file.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);
                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                Log.e("filePath", filePath);

                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                Log.e("statusCode", statusCode + "");
                // Only HTTP 200 reads the body; any other status, and every exception below,
                // returns "failed".
                if (statusCode == 200) {
                    // Server response
                    responseString = EntityUtils.toString(r_entity);
                } else {
                    responseString = "failed";

                }

            } catch (ClientProtocolException e) {
                responseString = "failed";
            } catch (IOException e) {
                responseString = "failed";
            } catch (Exception e) {
                e.printStackTrace();
                responseString = "failed";
            }

            return responseString;

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Log.e("response", result);
                // The sentinel is compared ignoring case. Anything else is parsed as a JSON array
                // whose first object carries status.
                if (result.equalsIgnoreCase("failed")) {
                    Utils.showSnackBar(MessageActivity.this, "Message didn't send");
                } else {
                    JSONObject jsonObject = new JSONArray(result).getJSONObject(0);
                    // Only a success status shows "Message sent", hides the bar and restores the
                    // video play button. Any other status leaves the bubble unchanged and shows
                    // nothing.
                    if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                        Utils.showSnackBar(MessageActivity.this, "Message sent");
                        progressBar.setVisibility(View.GONE);
                        if (msgType.equalsIgnoreCase("video")) {
                            imgPlay.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }

    }
}
