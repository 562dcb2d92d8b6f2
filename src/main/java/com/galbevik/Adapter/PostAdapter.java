/*
 * Renders a feed of posts, one card each with the author's photo, title, text and time, plus
 * optional media and an optional location. Each bind first hides every optional section, then
 * shows only those that the post's flags and media type call for. It also wires taps: the media
 * opens a photo viewer or player, the row opens a full post screen, the location opens a map app
 * through a geo URI, and the audio strip opens a playback dialog. The overflow menu lets the
 * post's author delete it. A successful delete removes the row and, when the list becomes empty,
 * broadcasts "post-message".
 */
package com.galbevik.Adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.galbevik.Model.Post;
import com.galbevik.PhotoViewActivity;
import com.galbevik.PlayerActivity;
import com.galbevik.PostViewActivity;
import com.galbevik.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.MyViewHolder>{
    private Context context;
    private List<Post> postList;
    /**
     * Holds the MediaPlayer last returned by Utils.dialogAudio; it starts as a fresh instance and
     * is replaced on each audio tap.
     */
    MediaPlayer player = new MediaPlayer();
    /**
     * Delete endpoint, built from Utils.URL.
     */
    String url_post_delete= Utils.URL+"post_delete.php";

    /**
     * Assigned in onCreateViewHolder, so it is set before any bind or menu tap reads the current
     * user id from it.
     */
    private SessionManager sessionManager;

    public PostAdapter(Context context, List<Post> postsList) {
        this.context = context;
        this.postList = postsList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_post,null);
        // Each created view replaces the shared SessionManager with a new one; binds only read the
        // user id through it.
        sessionManager=new SessionManager(context);

        return new MyViewHolder(view);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder{
        TextView textTitle,textDesc,textTime,textLocation,textUser;
        ImageView imgMedia,imgLoc,imgUser,imgPlayPause,imgMediaThumb,imgMore;
        RelativeLayout rlLocation,rImagePost,rAudio;
        SeekBar seekBarAudio;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            textTitle=itemView.findViewById(R.id.tvTitle);
            textDesc=itemView.findViewById(R.id.tvDesc);
            textTime=itemView.findViewById(R.id.tvTime);
            textLocation=itemView.findViewById(R.id.tvLocation);
            textUser=itemView.findViewById(R.id.tvUName);
            imgMedia=itemView.findViewById(R.id.imageMedia);
            imgMediaThumb=itemView.findViewById(R.id.imageMediaThumb);
            imgLoc =itemView.findViewById(R.id.imgLoc);
            imgUser =itemView.findViewById(R.id.imgUser);
            rlLocation=itemView.findViewById(R.id.rlLocation);
            rImagePost=itemView.findViewById(R.id.rImagePost);
            rAudio=itemView.findViewById(R.id.rAudio);
            imgPlayPause=itemView.findViewById(R.id.imgPlayPause);
            seekBarAudio=itemView.findViewById(R.id.seekBarAudio);
            imgMore=itemView.findViewById(R.id.imgMore);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder myViewHolder, final int position) {
        // The post's flags, media type, id and user id are compared with equals or isEmpty, so
        // each must be non-null.
        final Post post=postList.get(position);

        myViewHolder.textTitle.setText(post.getPost_title());
        myViewHolder.textDesc.setText(post.getPost_desc());
        myViewHolder.textTime.setText(Utils.getTimeZoneTime(post.getCreated()));
        myViewHolder.textUser.setText(post.getUser_name());

        final String post_id=post.getId();
        final String post_user=post.getUser_id();
        final String is_media=post.getIs_media();
        final String is_location=post.getIs_location();
        final String media_type=post.getPost_media_type();
        final String media_url=post.getPost_media_url();
        String user_photo=post.getUser_photo();

        // Both Glide caches are skipped for the avatar, so each bind fetches the photo again, with
        // user_default shown while it loads.
        Glide.with(context).load(user_photo).placeholder(R.drawable.user_default).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(myViewHolder.imgUser);

        // Rows are recycled, so every optional section is hidden first. Without this, a text-only
        // post bound to a view that last showed a video would still show the old media and play
        // icon.
        myViewHolder.rAudio.setVisibility(View.GONE);
        myViewHolder.rImagePost.setVisibility(View.GONE);
        myViewHolder.imgMediaThumb.setVisibility(View.GONE);
        myViewHolder.rlLocation.setVisibility(View.GONE);
        // Media shows only when is_media is "1", and only for video, image or audio. Video and
        // image share rImagePost and the same Glide load, and video adds the play overlay on top.
        if (is_media.equals("1")){
            if (media_type.equals("video")) {
                Glide.with(context).load(media_url).into(myViewHolder.imgMedia);

                myViewHolder.rImagePost.setVisibility(View.VISIBLE);
                myViewHolder.imgMediaThumb.setVisibility(View.VISIBLE);
                myViewHolder.imgMediaThumb.setImageResource(R.drawable.play_white);
            }else if (media_type.equals("image")){
                Glide.with(context).load(media_url).into(myViewHolder.imgMedia);

                myViewHolder.rImagePost.setVisibility(View.VISIBLE);
            }else if (media_type.equals("audio")){
                myViewHolder.rAudio.setVisibility(View.VISIBLE);
                // The inline seek bar only displays; playback runs in the dialog that opens when
                // the strip is tapped.
                myViewHolder.seekBarAudio.setEnabled(false);


                myViewHolder.rAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        player = Utils.dialogAudio(context, media_url);


                    }
                });

            }
        }
        // The location strip shows the stored address text; the coordinates are used only when the
        // strip is tapped.
        if (is_location.equals("1")){
            myViewHolder.rlLocation.setVisibility(View.VISIBLE);
            myViewHolder.textLocation.setText(post.getPost_location_address());

        }

        myViewHolder.imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(context, myViewHolder.imgMore);
                popupMenu.inflate(R.menu.menu_post);
                Menu menu = popupMenu.getMenu();

                // For another user's post the remove item stays in the menu but is disabled; for
                // the author it is made visible, so this check decides whether a delete can start.
                if (!post_user.equals(sessionManager.getId())) {
                    menu.findItem(R.id.item_remove).setEnabled(false);
                }else {
                    menu.findItem(R.id.item_remove).setVisible(true);

                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Remove asks for confirmation first. Only YES with a non-empty post id
                        // sends the delete, passing the position this row had when it was bound.
                        if (menuItem.getItemId() == R.id.item_remove) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("");
                            builder.setMessage("Are you sure, you want to remove this Post ? ");
                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (!post_id.isEmpty()) {
                                        AddDeletePost(post_id, position);
                                    }
                                }
                            });
                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                        return false;
                    }
                });
                popupMenu.show();


            }
        });

        myViewHolder.imgMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty media type does nothing. "image" opens the photo viewer with the URL as
                // img_uri, and any other non-empty type, such as "video", opens PlayerActivity
                // with the URL as media_url.
                if (!media_type.equals("")){
                    if (media_type.equals("image")) {

                        Intent intent=new Intent(context, PhotoViewActivity.class);
                        intent.putExtra("img_uri",String.valueOf(media_url));
                        context.startActivity(intent);

                    }else{

                        Intent intent=new Intent(context, PlayerActivity.class);
                        intent.putExtra("media_url",String.valueOf(media_url));
                        context.startActivity(intent);
                    }
                }

            }
        });

        // A tap on the row opens the post on its own screen, with the extras that screen reads.
        myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The time extra has already been converted by Utils.getTimeZoneTime, so the next
                // screen gets display text rather than the raw created value.
                context.startActivity(new Intent(context, PostViewActivity.class).putExtra("post_id", post_id)
                        .putExtra("post_user", post_user).putExtra("title", post.getPost_title()).putExtra("desc", post.getPost_desc())
                        .putExtra("time", Utils.getTimeZoneTime(post.getCreated())).putExtra("user", post.getUser_name())
                        .putExtra("photo", user_photo).putExtra("gender", post.getUser_gender()).putExtra("is_media", is_media)
                        .putExtra("is_location", is_location).putExtra("media_type", media_type).putExtra("media_url", media_url)
                        .putExtra("address", post.getPost_location_address()).putExtra("address_lat", post.getPost_location_lat())
                        .putExtra("address_lng", post.getPost_location_lng()));
            }
        });

        myViewHolder.rlLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a geo URI from the stored coordinates, e.g. lat "59.91" and lng "10.75"
                // give geo:59.91,10.75; the fixed English locale keeps the format independent of
                // device settings.
                String geoUri = String.format(Locale.ENGLISH,"geo:%s,%s", post.getPost_location_lat(), post.getPost_location_lng());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                context.startActivity(intent);

            }
        });

    }
    @Override
    public int getItemCount() {
        return postList.size();
    }

    /**
     * Sends post_id as a form field to the delete endpoint while a modal progress dialog covers
     * the screen. The dialog is created as not cancelable, so it stays until the response or error
     * listener dismisses it.
     */
    private void AddDeletePost(final String post_id, final int position) {
        final ProgressDialog pDialog=  ProgressDialog.show(context, null, "please wait...", false, false);

        StringRequest stringRequest=new StringRequest(Request.Method.POST, url_post_delete, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response",response);
                pDialog.dismiss();
                try {

                    JSONArray jsonArray=new JSONArray(response);
                    JSONObject jsonObject=jsonArray.getJSONObject(0);
                    String status=jsonObject.getString("status");
                    // Status is compared ignoring case, so "Success" also counts. On success the
                    // row at the bound position is removed and the whole list is redrawn. Example:
                    // deleting position 1 of three posts leaves two and sends no broadcast;
                    // deleting the only post leaves zero and first broadcasts post_deleted=yes.
                    if (status.equalsIgnoreCase("success")){
                        postList.remove(position);
                        if (postList.size() == 0){
                            Intent intent = new Intent("post-message");
                            intent.putExtra("post_deleted", "yes");
                            LocalBroadcastManager.getInstance(context)
                                    .sendBroadcast(intent);
                        }

                        notifyDataSetChanged();

                    }else{
                        // Any other status, or an unparsable reply caught below, shows the same
                        // generic snackbar and leaves the list unchanged.
                        Utils.showSnackBar(context,"Sorry something went wrong");

                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    Utils.showSnackBar(context,"Sorry something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures dismiss the dialog, call Utils.isConnected with the context,
                // and leave the list unchanged.
                pDialog.dismiss();

                Utils.isConnected(context);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params=new HashMap<String, String>();
                params.put("post_id",post_id);
                return params;
            }
        };

        // Uses the same retry settings as the notification read request.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


         MySingleton.getInstance(context).addToRequestQueue(stringRequest);

    }
}
