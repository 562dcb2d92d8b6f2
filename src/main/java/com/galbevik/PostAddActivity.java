/*
 * Lets a signed-in user write a post with a title, a description, at most one picked image, video
 * or audio clip, and an optional pinned place, then sends it to the server. The pickers and the
 * location screen report back through onActivityResult, which uses the request code to store the
 * chosen uri, media type and place in fields and to fill the preview container. The post button
 * first checks the network in the background. Only then does SubmitForm validate and escape the
 * text and send it, either as a Volley form post when no media is chosen or as a multipart upload
 * in SendMessageFile. Both routes read the same shared fields. On a success status each sets
 * result code 2 and closes the screen.
 */
package com.galbevik;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.android.volley.Request;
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

public class PostAddActivity extends AppCompatActivity {

    /**
     * The text-only Volley request and the multipart upload both post to this one address.
     */
    private String urlPostAdd=Utils.URL+"post_add.php";
    private SessionManager sessionManager;
    private EditText etTitle,etDesc;

    private ImageView imgPicture,imgVideo,imgAudio,imgPlay,imgCamera;
    /**
     * SubmitForm fills these from the text fields, trimmed and then Java-escaped. getParams and
     * uploadFile read them later, and uploadFile does so on a background thread.
     */
    private String stitle,sdesc;

    private LinearLayout linearLayoutContainer;
    /**
     * is_media becomes "1" only after an image, audio or video pick returns OK, and media_type is
     * then set to "image", "audio" or "video" at the same time. SubmitForm branches on both, and
     * is_media is also sent as a form value.
     */
    private String is_media="0",media_type;
    /**
     * Content uri of the latest pick. A new pick of any type overwrites it and replaces the
     * preview, so at most one file is attached.
     */
    private Uri uri=null;

    RelativeLayout rLocation;
    ImageView imgLocPin;
    TextView tvLocPin;
    /**
     * is_location turns "1", and the four place strings are filled, only when the location screen
     * returns OK. Until then both request types send the empty strings as they are.
     */
    private String is_location="0";
    private String slatitude="",slongitude="",splaceName="",splaceAddress="";

    /**
     * A single player is shared by every audio preview; it is paused whenever the screen pauses or
     * stops, and released when it is destroyed.
     */
    final MediaPlayer player = new MediaPlayer();
    /** Runs the preview's seek bar updates; each play or pause tap and the screen's end clear them. */
    private final android.os.Handler handlerMedia=new android.os.Handler();

    /**
     * Created by SubmitForm before either send path. The Volley callbacks and
     * SendMessageFile.onPostExecute each dismiss it.
     */
    ProgressDialog progressDialog1;
    Button btnPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_add);

        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle=toolbar.findViewById(R.id.tvTitle);tvTitle.setText("Add New Post");

        rLocation=findViewById(R.id.rLocation);
        imgLocPin=findViewById(R.id.imgLocPin);
        tvLocPin=findViewById(R.id.tvLocPin);
        btnPost=findViewById(R.id.btnPost);
        etTitle=findViewById(R.id.etTitle);
        etDesc=findViewById(R.id.etDesc);
        imgPicture=findViewById(R.id.imgPicture);
        imgVideo=findViewById(R.id.imgVideo);
        imgAudio=findViewById(R.id.imgAudio);
        imgCamera=findViewById(R.id.imgCamera);
        linearLayoutContainer=findViewById(R.id.linearLayoutContainer);
        // SessionManager supplies the user_id that both request types send.
        sessionManager=new SessionManager(PostAddActivity.this);
        // Listeners are attached only after every view is looked up, because their handlers use
        // those fields.
        listener();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen without setting a result. The method returns true for
        // every item, so each is marked as handled.
        int menuID=item.getItemId();
      if(menuID == android.R.id.home){
           finish();
      }
        return true;
    }

    /**
     * Each media button first checks the read permission that matches the platform level. When
     * that permission is missing, a tap only requests it, and the user has to tap again after
     * granting it to open the picker.
     */
    private void listener(){

        imgPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String permissionApp;
                // From Tiramisu on, images have their own read-media permission; older levels use
                // the general storage read permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionApp = Manifest.permission.READ_MEDIA_IMAGES;
                } else {
                    permissionApp = Manifest.permission.READ_EXTERNAL_STORAGE;
                }
                if (ContextCompat.checkSelfPermission(PostAddActivity.this, permissionApp) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(PostAddActivity.this, new String[]{permissionApp}, 1);
                } else {
                    Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent2.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    Intent chooserIntent = Intent.createChooser(intent, "SELECT IMAGE");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent2});
                    // The picked image comes back with request code 100 and is handled by the
                    // image branch of onActivityResult.
                    startActivityForResult(intent, 100);
                }
            }
        });

        imgVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String permissionApp;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionApp = Manifest.permission.READ_MEDIA_VIDEO;
                } else {
                    permissionApp = Manifest.permission.READ_EXTERNAL_STORAGE;
                }
                if (ContextCompat.checkSelfPermission(PostAddActivity.this, permissionApp) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(PostAddActivity.this, new String[]{permissionApp}, 1);
                } else {
                    Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("video/*");
                    Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent2.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    Intent chooserIntent = Intent.createChooser(intent, "SELECT IMAGE");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent2});
                    startActivityForResult(intent, 300);
                }
            }
        });


        imgVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String permissionApp;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionApp = Manifest.permission.READ_MEDIA_VIDEO;
                } else {
                    permissionApp = Manifest.permission.READ_EXTERNAL_STORAGE;
                }
                // Same permission rule as the image button, with the video read-media permission
                // on Tiramisu and later.
                if (ContextCompat.checkSelfPermission(PostAddActivity.this, permissionApp) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(PostAddActivity.this, new String[]{permissionApp}, 1);
                }else{
                    Intent intent = new Intent();
                    intent.setType("video/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 300 returns to the video branch, which shows a thumbnail and a
                    // play button.
                    startActivityForResult(Intent.createChooser(intent, "Select Video"), 300);
                }
            }
        });

        imgAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String permissionApp;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionApp = Manifest.permission.READ_MEDIA_AUDIO;
                } else {
                    permissionApp = Manifest.permission.READ_EXTERNAL_STORAGE;
                }
                if (ContextCompat.checkSelfPermission(PostAddActivity.this, permissionApp) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(PostAddActivity.this, new String[]{permissionApp}, 1);
                }else{
                    Intent intent = new Intent();
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 200 returns to the audio branch, which builds the inline player
                    // preview.
                    startActivityForResult(Intent.createChooser(intent, "Select Audio"), 200);
                }
            }
        });

        rLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location screen needs fine location. Once that is granted, LocationActivity
                // opens and reports back with request code 400.
                if (ContextCompat.checkSelfPermission(PostAddActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(PostAddActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 20);
                }else{
                    Intent intent=new Intent(PostAddActivity.this,LocationActivity.class);
                    startActivityForResult(intent,400);
                }

            }
        });

        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap does not post directly. isConnected first resolves a host off the main
                // thread and calls SubmitForm only when that works.
                isConnected(PostAddActivity.this);
            }
        });

    }


    /**
     * Checks in order for an empty title, then an empty description. Each failure shows a snackbar
     * and sends nothing. Only when both are present does it pick the text-only or media path from
     * is_media. Trimming first means a title made only of spaces counts as empty.
     */
    public void SubmitForm(){
        stitle=etTitle.getText().toString().trim();
        sdesc=etDesc.getText().toString().trim();
        if(stitle.isEmpty()){
            Utils.showSnackBar(PostAddActivity.this,"Please Enter Title");
        }
        else if(sdesc.isEmpty()){
            Utils.showSnackBar(PostAddActivity.this,"Please Enter Description");
        }
        else if (is_media.equals("0")) {
            stitle=StringEscapeUtils.escapeJava(stitle);
            sdesc=StringEscapeUtils.escapeJava(sdesc);

             progressDialog1=new ProgressDialog(PostAddActivity.this);
             progressDialog1.setMessage("please wait...");
             progressDialog1.show();
             // SendTextPost then shows its own dialog on top of this one.
             progressDialog1.setCancelable(false);
            SendTextPost();
        } else if (is_media.equals("1")) {
            stitle=StringEscapeUtils.escapeJava(stitle);
            sdesc=StringEscapeUtils.escapeJava(sdesc);

             progressDialog1=new ProgressDialog(PostAddActivity.this);
             progressDialog1.setMessage("Processing...");
             progressDialog1.show();

            // media_type is set together with is_media = "1", so it is never null on this branch.
            if (media_type.equals("image")) {
                // The uri goes through FilePath.getPath, and uploadFile opens the resulting string
                // as a File.
                new SendMessageFile(FilePath.getPath(PostAddActivity.this,uri),"image").execute();
            } else if (media_type.equals("video")) {
                // imgPlay is assigned only in the video branch of onActivityResult, the only place
                // media_type becomes "video", so it is set here. The play button stays hidden
                // during the upload.
                imgPlay.setVisibility(View.GONE);
                new SendMessageFile(imgPlay,FilePath.getPath(PostAddActivity.this,uri),"video").execute();
            } else if (media_type.equals("audio")) {
                new SendMessageFile(FilePath.getPath(PostAddActivity.this,uri),"audio").execute();
            }
        }

    }

    /**
     * Only RESULT_OK results are handled, so a cancelled picker leaves earlier media and location
     * untouched. Any exception in the branches, including one from a missing data intent, is only
     * printed, and the super call still runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        try {
            if (resultCode == RESULT_OK) {
                if(requestCode==100){
                    is_media="1";
                    media_type="image";
                    uri=data.getData();
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout_image = inflater.inflate(R.layout.layout_post_image, null);
                    ImageView imageView=layout_image.findViewById(R.id.imageView);
                    // Glide loads the picked uri into the preview asynchronously.
                    Glide.with(PostAddActivity.this).load(uri).into(imageView);
                    layout_image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent=new Intent(PostAddActivity.this, PhotoViewActivity.class);
                            // The uri travels to PhotoViewActivity as the string extra "img_uri".
                            intent.putExtra("img_uri",String.valueOf(uri));
                            startActivity(intent);
                        }
                    });

                    // Clearing the container before adding keeps it to a single preview, matching
                    // the single uri field.
                    linearLayoutContainer.removeAllViews();
                    linearLayoutContainer.addView(layout_image);

                }else if(requestCode==200){
                    is_media="1";
                    media_type="audio";
                    uri=data.getData();

                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout_audio = inflater.inflate(R.layout.layout_post_audio, null);
                    ImageView imgPlayPause=layout_audio.findViewById(R.id.imgPlayPause);
                    SeekBar seekBarAudio=layout_audio.findViewById(R.id.seekBarAudio);

                    linearLayoutContainer.removeAllViews();
                    linearLayoutContainer.addView(layout_audio);

                    imgPlayPause.setOnClickListener(new View.OnClickListener() {
                        // isPrepared belongs to this listener, and a new listener is made for each
                        // audio pick. So the first tap after a new pick always resets the shared
                        // player and prepares it with the new uri.
                        boolean isPrepared=false;
                        @Override
                        public void onClick(View view) {
                            // The update loop a tap before started ends, so one loop at most runs.
                            handlerMedia.removeCallbacksAndMessages(null);
                            try{
                                if(player.isPlaying()){
                                    player.pause();
                                    imgPlayPause.setImageResource(R.drawable.play);
                                }else{
                                    if(!isPrepared){
                                        // The icon switches before preparation finishes, because
                                        // prepareAsync returns at once and playback only begins in
                                        // onPrepared.
                                        imgPlayPause.setImageResource(R.drawable.pause);
                                        // Back to idle, whatever an earlier clip left it in.
                                        player.reset();
                                        player.setDataSource(PostAddActivity.this,uri);
                                        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                // The seek bar works in whole seconds: a clip of
                                                // 185,400 ms gets a max of 185.
                                                seekBarAudio.setMax(player.getDuration()/1000);
                                                player.start();
                                                // This first pass runs on the UI thread. Each pass
                                                // then reposts itself on handlerMedia every 100 ms,
                                                // so the bar keeps moving until those callbacks are
                                                // removed.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if(player != null){
                                                            // Integer division drops the fraction, so at 42,700
                                                            // ms the bar shows 42.
                                                            int mCurrentPosition=player.getCurrentPosition()/1000;
                                                            seekBarAudio.setProgress(mCurrentPosition);
                                                        }
                                                        handlerMedia.postDelayed(this,100);
                                                    }
                                                });
                                            }
                                        });
                                        player.prepareAsync();
                                        // Later taps for the same pick take the resume branch and
                                        // continue from the paused position instead of preparing
                                        // again.
                                        isPrepared=true;
                                    }else{
                                        // Resume branch: playback starts again and a fresh update
                                        // loop begins, since the earlier loop was cleared at the
                                        // top of onClick.
                                        imgPlayPause.setImageResource(R.drawable.pause);
                                        player.start();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(player != null){
                                                    int mCurrentPosition=player.getCurrentPosition()/1000;
                                                    seekBarAudio.setProgress(mCurrentPosition);
                                                }
                                                handlerMedia.postDelayed(this,100);
                                            }
                                        });
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            layout_audio.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    return false;
                                }
                            });
                        }
                    });

                    seekBarAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            // Only drags by the user seek. The update loop's setProgress calls
                            // arrive with the flag false, so they do not feed back into seekTo. A
                            // drag to 30 seeks to 30,000 ms.
                            if(player != null && b){
                                player.seekTo(i*1000);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    // The player is shared, so each audio pick replaces its completion listener
                    // with one bound to the new seek bar and button. At the end the clip rewinds
                    // to zero and shows the play icon, so the next tap starts again from the
                    // beginning through the resume branch.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            player.pause();
                            seekBarAudio.setProgress(0);
                            player.seekTo(0);
                            imgPlayPause.setImageResource(R.drawable.play);
                        }
                    });

                }else if(requestCode==300){
                    is_media="1";
                    media_type="video";
                    uri=data.getData();

                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout_video = inflater.inflate(R.layout.layout_post_video, null);
                    ImageView imageView=layout_video.findViewById(R.id.imageView);
                    // Kept in the field so SubmitForm can hide the play button while the video
                    // uploads.
                    imgPlay=layout_video.findViewById(R.id.imgPlay);
                    Glide.with(PostAddActivity.this).load(uri).into(imageView);
                    imgPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent=new Intent(PostAddActivity.this, PlayerActivity.class);
                            // Tapping play opens PlayerActivity with the local uri as the
                            // "media_url" extra.
                            intent.putExtra("media_url",String.valueOf(uri));
                            startActivity(intent);
                        }
                    });

                    linearLayoutContainer.removeAllViews();
                    linearLayoutContainer.addView(layout_video);
                    imgPlay.setVisibility(View.VISIBLE);
                }else if(requestCode==400){
                    is_location="1";
                    // LocationActivity's result carries the place as four string extras: latitude,
                    // longitude, place_name and place_address.
                    Bundle bundle=data.getExtras();
                    slatitude=bundle.getString("latitude");
                    slongitude=bundle.getString("longitude");
                    splaceName=bundle.getString("place_name");
                    splaceAddress=bundle.getString("place_address");

                    // The pin turns green with a white marker to show that a place is attached.
                    rLocation.setBackgroundResource(R.drawable.dw_btn_round_green);
                    imgLocPin.setImageResource(R.drawable.img_location_marker_white);
                    tvLocPin.setText(R.string.location_pined);
                    tvLocPin.setTextColor(getResources().getColor(R.color.white));
                }else{
                    // An OK result for any other request code clears the media flag and type, so
                    // the next submit takes the text path. The uri and the preview stay as they
                    // were.
                    is_media="0";
                    media_type="";
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Runs the multipart upload on an AsyncTask background thread and reports back on the main
     * thread. It reads the activity's title, description and location fields at upload time. The
     * three-argument constructor also keeps the video play button.
     */
    private class SendMessageFile extends AsyncTask<Void,Integer,String>{
        private String filePath=null;
        private ImageView imgPlay;
        private String mediaType;
        /**
         * Stays 0 until the entity is built; the progress listener divides by it.
         */
        long totalSize=0;

        SendMessageFile(ImageView imgPlay,String filePath,String mediaType){
            this.imgPlay=imgPlay;
            this.filePath=filePath;
            this.mediaType=mediaType;
        }

        SendMessageFile(String filePath,String mediaType){

            this.filePath=filePath;
            this.mediaType=mediaType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return uploadFile();
        }
        @SuppressWarnings("deprecation")
        private String uploadFile() {
            // Starts as "failed", so every path that does not get a 200 returns the same value
            // that onPostExecute checks for.
            String responseString = "failed";

            HttpClient httpClient=new DefaultHttpClient();
            HttpPost httpPost=new HttpPost(urlPostAdd);

            try{
                AndroidMultiPartEntity entity=new AndroidMultiPartEntity(new AndroidMultiPartEntity.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // Converts bytes sent into a percentage: 512,000 of 2,048,000 bytes gives
                        // 25.
                        publishProgress((int)((num/(float)totalSize) *100));
                    }
                });
                File sourceFile = new File(filePath);

                //Adding file data to httpPostObj and pass it to server
                entity.addPart("user_id", new StringBody(sessionManager.getId()));
                entity.addPart("post_title", new StringBody(stitle));
                entity.addPart("post_desc", new StringBody(sdesc));
                entity.addPart("media_file", new FileBody(sourceFile));
                // On this path post_is_media is always "1", and the file is the only part that is
                // not a string.
                entity.addPart("post_is_media", new StringBody("1"));
                entity.addPart("media_type", new StringBody(mediaType));
                entity.addPart("post_is_location", new StringBody(is_location));
                entity.addPart("post_lat", new StringBody(slatitude));
                entity.addPart("post_lng", new StringBody(slongitude));
                entity.addPart("post_place_name", new StringBody(splaceName));
                entity.addPart("post_place_address", new StringBody(splaceAddress));
                // The length is read before the request executes, so the progress listener divides
                // by the real size while bytes stream out.
                totalSize = entity.getContentLength();
                httpPost.setEntity(entity);
                //Making server call
                HttpResponse response = httpClient.execute(httpPost);
                Log.e("filePath",filePath);
                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                // Only status 200 keeps the body. Other statuses and every exception all become
                // "failed".
                if (statusCode == 200) {
                    //Server Response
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
            // The dialog is dismissed before any parsing, so it closes whether or not the body
            // parses.
            progressDialog1.dismiss();

            try{
                Log.e("response",result);

                if(result.equalsIgnoreCase("failed")){
                    Utils.showSnackBar(PostAddActivity.this,"Post didn't send");
                }else{
                    // The reply is parsed as a JSON array whose first object holds "status". A
                    // body that is not such an array throws and is only printed, and any status
                    // other than success keeps the screen open.
                    JSONArray jsonArray=new JSONArray(result);
                    JSONObject c=jsonArray.getJSONObject(0);
                    String status=c.getString("status");
                    if(status.equalsIgnoreCase("success")){
                        Utils.showSnackBar(PostAddActivity.this,"Post Added");
                        Intent intent=new Intent();
                        // Result code 2 with an empty intent is set before finishing, the same as
                        // on the text path.
                        setResult(2,intent);
                        finish();
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }


            super.onPostExecute(result);
        }
    }


    /**
     * Sends the text-only post as a Volley form POST through the shared request queue. It shows
     * its own non-cancelable dialog in addition to progressDialog1, and both are dismissed in each
     * callback.
     */
    private void SendTextPost(){


        ProgressDialog progressDialog= ProgressDialog.show(PostAddActivity.this,null,"please wait...",false,false);
        StringRequest stringRequest=new StringRequest(Request.Method.POST, urlPostAdd, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response",response);
                progressDialog.dismiss();
                progressDialog1.dismiss();
                try{
                    // Same reply shape as the upload. Here a non-success status or a parse error
                    // shows a generic snackbar.
                    JSONArray jsonArray=new JSONArray(response);
                    JSONObject c=jsonArray.getJSONObject(0);

                    String status=c.getString("status");
                    if(status.equalsIgnoreCase("success")){
                        Utils.showSnackBar(PostAddActivity.this,"Post Added");
                        Intent intent=new Intent();
                        setResult(2,intent);
                        finish();
                    }else{
                        Utils.showSnackBar(PostAddActivity.this,"Sorry, something went wrong");
                    }

                }
                catch (Exception e){
                    e.printStackTrace();
                    Utils.showSnackBar(PostAddActivity.this,"Sorry, something went wrong");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                progressDialog1.dismiss();
                // A failed request shows the offline dialog, or that it went wrong; nothing is resent.
                Utils.isConnected(PostAddActivity.this);
                error.printStackTrace();
            }
        }){
            @Nullable
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Values are read when Volley builds the body, after SubmitForm has escaped the
                // title and description. post_is_media is "0" here because this path runs only
                // then, and the place fields hold empty strings when no place was pinned.
                Map<String,String> param=new HashMap<>();
                param.put("user_id",sessionManager.getId());
                param.put("post_title",stitle);
                param.put("post_desc",sdesc);
                param.put("post_is_location",is_location);
                param.put("post_is_media",is_media);
                param.put("post_lat",slatitude);
                param.put("post_lng",slongitude);
                param.put("post_place_name",splaceName);
                param.put("post_place_address",splaceAddress);
                return param;
            }
        };
        // Allows one retry with a backoff multiplier of 1, which under Volley's default policy
        // doubles the timeout for that retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,1,1));
        MySingleton.getInstance(PostAddActivity.this).addToRequestQueue(stringRequest);
    }


    // Resolves a host in the background; submits the form if it works, otherwise shows the offline dialog.
    public void isConnected(Context context) {
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    // The lookup blocks, which is why it runs in doInBackground. A lookup that
                    // returns yields true, and any exception, such as no network or a failed
                    // resolve, yields false.
                    InetAddress address = InetAddress.getByName("google.com");

                    Log.d("tester", address.toString());

                    return !address.equals("");
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // This runs on the main thread, so it can show the dialog or call SubmitForm,
                // which touches views.
                if (!result) {
                    ShowNoInternetDialog(context);
                } else {
                    SubmitForm();
                }
            }
        }.execute();
    }

    /**
     * Shows the offline dialog with Close and Reload buttons.
     */
    public  void ShowNoInternetDialog(Context context) {

        View lay=LayoutInflater.from(context).inflate(R.layout.layout_no_internet,null,false);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(lay);
        final AlertDialog alertDialog = builder.create();

        TextView tvClose=lay.findViewById(R.id.tvClose);
        TextView tvReload=lay.findViewById(R.id.tvReload);

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        tvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // Reload replays the post button's click, so the connectivity check runs again
                // before anything is sent.
                btnPost.callOnClick();
            }
        });

        // Taps outside the dialog do not close it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback pauses as soon as the screen is no longer visible; play goes on from there.
        if (player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending seek bar updates are removed before release, so no queued pass queries a
        // released player.
        handlerMedia.removeCallbacksAndMessages(null);
        player.release();
    }

    @Override
    protected void onPause() {
        // Pausing here also stops audio when another screen partly covers this one; the position
        // is kept for the next play tap.
        super.onPause();
        if (player.isPlaying()) {
            player.pause();
        }
    }
}
