/*
 * Shows one post passed in through intent extras. The is_media, media_type and is_location flags
 * decide which of four sections appear: an image, a video thumbnail, an inline audio player or a
 * location row. Audio plays in a MediaPlayer that is prepared on the first tap. A runnable reposts
 * itself on handlerMedia every 100 ms to keep the seek bar in whole seconds. The overflow menu
 * lets the post's author delete it: after confirmation a POST goes to the delete endpoint, and on
 * success a "post-message" broadcast with post_deleted set to "yes" tells the post list to reload
 * before this screen closes.
 */
package com.galbevik;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class PostViewActivity extends AppCompatActivity {
    TextView textTitle, textDesc, textTime, textLocation, textUser;
    ImageView imgMedia, imgMediaThumb, imgLoc, imgUser, imgPlayPause;
    private ImageView imgMore;
    /**
     * Endpoint that AddDeletePost POSTs the post id to.
     */
    String url_post_delete = Utils.URL + "post_delete.php";
    /**
     * Each is set once in onCreate from the intent extras and read afterwards by the click
     * listeners.
     */
    private String post_id,post_user, title1, desc, time, media_type,media_url,user,photo,gender;
    private String address, address_lat, address_lng;
    RelativeLayout rlLocation,rImagePost,rAudio;
    private SessionManager sessionManager;
    private String is_media,is_location;
    SeekBar seekBarAudio;
    /** An audio post's player, released with the screen. */
    MediaPlayer player;
    /** Runs the seek bar updates; each play or pause tap and the screen's end clear them. */
    private Handler handlerMedia = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_view);
        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        imgMore= toolbar.findViewById(R.id.imgMore);
        imgMore.setVisibility(View.VISIBLE);
        tvTitle.setText("Post");
        textTitle = findViewById(R.id.tvTitle1);
        textDesc = findViewById(R.id.tvDesc);
        textTime = findViewById(R.id.tvTime);
        textLocation = findViewById(R.id.tvLocation);
        textUser = findViewById(R.id.tvUName);
        imgMedia = findViewById(R.id.imageMedia);
        imgMediaThumb= findViewById(R.id.imageMediaThumb);
        imgLoc = findViewById(R.id.imgLoc);
        imgUser = findViewById(R.id.imgUser);
        rlLocation = findViewById(R.id.rlLocation);
        rImagePost= findViewById(R.id.rImagePost);
        rAudio= findViewById(R.id.rAudio);
        imgPlayPause= findViewById(R.id.imgPlayPause);
        seekBarAudio= findViewById(R.id.seekBarAudio);
        sessionManager = new SessionManager(PostViewActivity.this);
        Bundle bundle = getIntent().getExtras();
        // Every extra is read without a default, and the code below calls equals on is_media,
        // is_location, media_type and post_user, so those extras must be present.
        post_id = bundle.getString("post_id");
        post_user = bundle.getString("post_user");
        title1 = bundle.getString("title");
        desc = bundle.getString("desc");
        time = bundle.getString("time");
        user= bundle.getString("user");
        photo = bundle.getString("photo");
        gender = bundle.getString("gender");
        is_media = bundle.getString("is_media");
        is_location = bundle.getString("is_location");
        media_type = bundle.getString("media_type");
        media_url= bundle.getString("media_url");
        address = bundle.getString("address");
        address_lat = bundle.getString("address_lat");
        address_lng = bundle.getString("address_lng");
        textTitle.setText(title1);
        textDesc.setText(desc);
        textTime.setText(time);
        textUser.setText(user);

        // Both Glide caches are bypassed, so the avatar is fetched from photo on every open, and
        // the placeholder shows until it arrives.
        Glide.with(this)
                .load(photo)
                .placeholder(R.drawable.user_default)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imgUser);

        // Every optional section starts hidden, and only the branches below reveal the ones the
        // flags call for; a media type other than video, image or audio shows no media at all.
        rAudio.setVisibility(View.GONE);
        rImagePost.setVisibility(View.GONE);
        imgMediaThumb.setVisibility(View.GONE);
        rlLocation.setVisibility(View.GONE);
        if(is_media.equals("1")){
            // A video shows the image loaded from media_url with a play icon on top; tapping the
            // image opens PlayerActivity through the listener further down.
            if(media_type.equals("video")){
                Glide.with(this).load(media_url).into(imgMedia);
                rImagePost.setVisibility(View.VISIBLE);
                imgMediaThumb.setVisibility(View.VISIBLE);
                imgMediaThumb.setImageResource(R.drawable.play_white);
            }else  if(media_type.equals("image")){
                Glide.with(this).load(media_url).into(imgMedia);
                rImagePost.setVisibility(View.VISIBLE);
            }else  if(media_type.equals("audio")){
            rAudio.setVisibility(View.VISIBLE);
                // Created only for audio posts, so player stays null otherwise; the seek listener
                // and onDestroy check for that.
                player = new MediaPlayer();
                imgPlayPause.setOnClickListener(new View.OnClickListener() {
                    // Kept per listener so setDataSource runs once: a MediaPlayer accepts a data
                    // source only in its idle state, so later taps resume with start instead.
                    boolean isPrepared = false;
                    @Override
                    public void onClick(View view) {
                        // The update loop a tap before started ends, so one loop at most runs.
                        handlerMedia.removeCallbacksAndMessages(null);
                        try {
                            if (player.isPlaying()) {
                                player.pause();
                                imgPlayPause.setImageResource(R.drawable.play);
                            } else {
                                if (!isPrepared) {
                                    // First play: load the source and start once prepared
                                    imgPlayPause.setImageResource(R.drawable.pause);
                                    player.setDataSource(PostViewActivity.this, Uri.parse(media_url));
                                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mediaPlayer) {
                                            // The bar counts whole seconds: a 95,500 ms clip gives
                                            // a max of 95, and a position of 42,300 ms later shows
                                            // as 42.
                                            seekBarAudio.setMax(player.getDuration() / 1000);
                                            player.start();
                                            // The runnable updates the bar and then reposts itself
                                            // with a 100 ms delay, so the bar is refreshed ten
                                            // times a second but visibly moves about once per
                                            // second.
                                            PostViewActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (player != null) {
                                                        int mCurrentPosition = player.getCurrentPosition() / 1000;
                                                        seekBarAudio.setProgress(mCurrentPosition);
                                                    }
                                                    handlerMedia.postDelayed(this, 100);
                                                }
                                            });
                                        }
                                    });
                                    player.prepareAsync();
                                    isPrepared = true;
                                }else{
                                    // Resuming after a pause or after completion: start continues
                                    // from the current position, which the completion listener
                                    // resets to 0.
                                    imgPlayPause.setImageResource(R.drawable.pause);
                                    player.start();
                                    // The same self-reposting loop as in onPrepared, started anew
                                    // for the resumed playback.
                                    PostViewActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (player != null) {
                                                int mCurrentPosition = player.getCurrentPosition() / 1000;
                                                seekBarAudio.setProgress(mCurrentPosition);
                                            }
                                            handlerMedia.postDelayed(this, 100);
                                        }
                                    });
                                }
                            }
                        }catch (Exception e) {
                            // An exception from setDataSource or the player calls lands here; the
                            // icon goes back to play and a snackbar reports the failure.
                            e.printStackTrace();
                            imgPlayPause.setImageResource(R.drawable.play);
                            Utils.showSnackBar(PostViewActivity.this, "Sorry, this audio can't be played");
                        }
                        // Set again on every tap; returning false marks the long press as not
                        // consumed.
                        rAudio.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                return false;
                            }
                        });
                    }
                });
                seekBarAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // The fromUser check keeps the update loop's own setProgress calls from
                        // causing seeks; a drag to 30 seeks to 30,000 ms.
                        if (player != null && fromUser) {
                            player.seekTo(position * 1000);
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Pausing, zeroing the bar and seeking to 0 leave the player ready, so the
                        // next tap, with isPrepared already true, plays from the start.
                        player.pause();
                        seekBarAudio.setProgress(0);
                        player.seekTo(0);
                        imgPlayPause.setImageResource(R.drawable.play);
                    }
                });

            }
        }
        // Only the address text is shown; the coordinates are used just by the row's click
        // listener.
        if(is_location.equals("1")){
            rlLocation.setVisibility(View.VISIBLE);
            textLocation.setText(address);
        }


        imgMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty media type does nothing; "image" opens PhotoViewActivity with the URL,
                // and every other non-empty type goes to PlayerActivity.
                if (!media_type.equals("")) {
                    if (media_type.equals("image")) {
                        Intent intent = new Intent(PostViewActivity.this, PhotoViewActivity.class);
                        intent.putExtra("img_uri", String.valueOf(media_url));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(PostViewActivity.this, PlayerActivity.class);
                        intent.putExtra("media_url", String.valueOf(media_url));
                        startActivity(intent);
                    }

                }
            }
        });


        rlLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The coordinate strings go in unchanged, so "59.91" and "10.75" give
                // geo:59.91,10.75, which ACTION_VIEW hands to any app that handles geo URIs.
                String uri = String.format(Locale.ENGLISH, "geo:%s,%s", address_lat, address_lng);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }
        });

      imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(PostViewActivity.this, imgMore);
                popupMenu.inflate(R.menu.menu_post);

                // Only the author of the post may remove it
                Menu menu = popupMenu.getMenu();
                // The post's user id is compared as a string with the session id; non-authors
                // still see the item, but disabled, so it cannot be clicked.
                if (!post_user.equals(sessionManager.getId())){
                    menu.findItem(R.id.item_remove).setEnabled(false);
                } else {
                    menu.findItem(R.id.item_remove).setVisible(true);
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.item_remove) {

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PostViewActivity.this);
                            alertDialog.setTitle("");
                            alertDialog.setMessage("Are you sure, you want to remove this Post ? ");
                            alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                // An empty post id sends no request, and the dialog simply closes.
                                if(!post_id.isEmpty()){
                                    AddDeletePost(post_id);
                                }
                                }
                            });
                            alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            AlertDialog alertDialog1 = alertDialog.create();
                            alertDialog1.show();

                        }
                        // Returning false for every item reports the click as not consumed.
                        return false;
                    }
                });
                popupMenu.show();

            }
        });
    }

    private void AddDeletePost(final String post_id) {
        // With cancelable false the user cannot dismiss the dialog; both the success and the error
        // listener dismiss it once the request ends.
        final ProgressDialog progressDialog = ProgressDialog.show(PostViewActivity.this, null, "please wait...", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url_post_delete, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                progressDialog.dismiss();
                try {
                    JSONArray ja = new JSONArray(response);
                    // The status is read from the first array element, the same layout the post
                    // list reply uses.
                    String status = ja.getJSONObject(0).getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        Utils.showSnackBar(PostViewActivity.this, "Post Deleted");
                        // Tell the post list to reload
                        Intent intent = new Intent("post-message");
                        intent.putExtra("post_deleted", "yes");
                        // PostActivity listens on this action and reloads when post_deleted is
                        // "yes"; the broadcast goes out before finish, so the list starts
                        // reloading before it shows again.
                        LocalBroadcastManager.getInstance(PostViewActivity.this).sendBroadcast(intent);
                        PostViewActivity.this.finish();

                    } else {
                        // Any other status keeps the screen open, so the delete can be tried
                        // again.
                        Utils.showSnackBar(PostViewActivity.this, "Sorry something went wrong");
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(PostViewActivity.this, "Sorry something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.isConnected(PostViewActivity.this);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Only the post id is sent, not the session user id.
                params.put("post_id", post_id);
                return params;
            }
        };
        // The timeout is Utils.VOLLEY_RETRY_TIME, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(PostViewActivity.this).addToRequestQueue(stringRequest);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only closes this screen; unlike the post list, there is no separate route for
        // notification launches here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // player is never set back to null, so clearing the callbacks before release keeps the
        // update loop from reading the position of a released player.
        handlerMedia.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
        }
    }
}
