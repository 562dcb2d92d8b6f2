/*
 * Shows notifications in a RecyclerView, one card per Notification, with unread cards tinted and
 * an icon chosen from the notification type, media type and location id. Tapping a card sends its
 * id to the server to mark it read, repaints the card as read at once, and opens the screen for
 * that type. Marking read does not wait for the server: the reply is parsed, but nothing in the
 * view depends on it.
 */
package com.galbevik.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.Utils;
import com.galbevik.FamilyMemberListActivity;
import com.galbevik.MainActivity;
import com.galbevik.Model.Notification;
import com.galbevik.PostActivity;
import com.galbevik.R;
import com.galbevik.VirtualFamilyListActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.MyViewHolder>{
    private Context context;
    private List<Notification> notificationList;
    /**
     * Endpoint that marks one notification read, built once per adapter from Utils.URL.
     */
    String url_noti_update= Utils.URL+"notification_update_status.php";

    public NotificationAdapter(Context context, List<Notification> notificationsList) {
        this.context = context;
        this.notificationList = notificationsList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_notification,null);

        return new MyViewHolder(view);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder{
        TextView textTitle,textDesc,textTime;
        CardView cardNotification;
        ImageView imgIcon;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            textTitle=itemView.findViewById(R.id.tvTitle);
            textDesc=itemView.findViewById(R.id.tvDesc);
            textTime=itemView.findViewById(R.id.tvTime);
            imgIcon=itemView.findViewById(R.id.imgIcon);
            cardNotification=itemView.findViewById(R.id.cardNotification);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder myViewHolder, int i) {
        // The strings read below are compared with equals or isEmpty on their own values, so each
        // must be non-null.
        final Notification notification=notificationList.get(i);

        myViewHolder.textTitle.setText(notification.getTitle());
        myViewHolder.textDesc.setText(notification.getDesc());
        myViewHolder.textTime.setText(Utils.getTimeZoneTime(notification.getCreated()));
        final String noti_type=notification.getNoti_type();
        final String media_type=notification.getMedia_type();
        final String location_id=notification.getLocation_id();
        final String noti_id=notification.getId();
        final String open_type=notification.getOpen_type();

        // Only the exact string "1" counts as read and gets a white card; any other value, such as
        // "0" or "", gets the tinted unread colour.
        if (notification.getIs_read().equals("1")){
            myViewHolder.cardNotification.setCardBackgroundColor(Color.parseColor("#ffffffff"));

        }else{
            myViewHolder.cardNotification.setCardBackgroundColor(Color.parseColor("#e8ffcb"));
        }
        // Icons are chosen in order: type first, then media type for posts, and for all other
        // types a non-zero location id wins over the type. Example: a "walk_with_me" notification
        // with location_id "12" and an "admin" one with location_id "5" both get img_icon_go. When
        // no branch matches, such as a post with media type "document", setImageResource is not
        // called in this bind.
        if (noti_type.equals("family")){
            myViewHolder.imgIcon.setImageResource(R.drawable.img_group);
        }else if (noti_type.equals("virtual_family")){
            myViewHolder.imgIcon.setImageResource(R.drawable.img_head);
        }else if (noti_type.equals("post")){
            // An empty media type means a text-only post, which gets the read icon.
            if (!media_type.isEmpty()){
                if (media_type.equals("image")){
                    myViewHolder.imgIcon.setImageResource(R.drawable.img_icon_picture_b);
                }else if (media_type.equals("audio")){
                    myViewHolder.imgIcon.setImageResource(R.drawable.img_icon_audio_b);
                }else  if (media_type.equals("video")){
                    myViewHolder.imgIcon.setImageResource(R.drawable.img_icon_video_b);
                }
            }else{
                myViewHolder.imgIcon.setImageResource(R.drawable.img_icon_read);

            }
        }else{
                if (!location_id.equals("0")){
                    myViewHolder.imgIcon.setImageResource(R.drawable.img_icon_go);
                }else{
                    if (noti_type.equals("walk_with_me")){
                        myViewHolder.imgIcon.setImageResource(R.drawable.img_icon_go);

                    }else if (noti_type.equals("admin")){
                        myViewHolder.imgIcon.setImageResource(R.drawable.user_default);
                    }else if (noti_type.equals("online_recharge")){
                        myViewHolder.imgIcon.setImageResource(R.drawable.img_h_recharge);

                    }
                }
        }
        // The listener is set on every bind and replaces the one left from the row's previous
        // item.
        myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The server call and the repaint both run before navigation; the repaint changes
                // only the card, not the Notification object's read flag.
                NotificationRead(noti_id);
                myViewHolder.cardNotification.setCardBackgroundColor(Color.parseColor("#ffffffff"));

                // Types with no case here, such as "admin", and "online_recharge" only mark the
                // notification read and open nothing. A "family" notification whose open_type is
                // neither "family" nor "family_member" also opens nothing.
                switch (noti_type){
                    case "family":
                        if (open_type.equals("family")){
                            // Both family targets get the same "from" extra, "find_family"; only
                            // the activity class differs.
                            Intent intent=new Intent(context,MainActivity.class);
                            intent.putExtra("from","find_family");
                            context.startActivity(intent);
                        }else if (open_type.equals("family_member")){
                            Intent intent=new Intent(context, FamilyMemberListActivity.class);
                            intent.putExtra("from","find_family");
                            context.startActivity(intent);

                        }
                        break;
                    case "post":
                        Intent intent = new Intent(context, PostActivity.class);
                        context.startActivity(intent);
                        break;
                    case "virtual_family":
                        Intent intent1=new Intent(context, VirtualFamilyListActivity.class);
                        context.startActivity(intent1);
                        break;
                    case "walk_with_me":
                        Intent intent2 = new Intent(context, MainActivity.class);
                        intent2.putExtra("from","walk_with_me");
                        context.startActivity(intent2);
                        break;
                    case "online_recharge":
                        break;
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return notificationList.size();
    }

    /**
     * Posts notification_id as a form field to url_noti_update through the shared Volley queue
     * from MySingleton. The reply must be a JSON array whose first element has a "status" field. A
     * malformed reply or a missing field throws inside the try and is only printed, and network
     * errors are only printed too, so the user sees nothing in either case.
     */
    private void NotificationRead(final String notification_id) {

        StringRequest stringRequest=new StringRequest(Request.Method.POST, url_noti_update, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response",response);
                try {

                    JSONArray jsonArray=new JSONArray(response);
                    JSONObject jsonObject=jsonArray.getJSONObject(0);
                    jsonObject.getString("status");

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
                Map<String,String> params=new HashMap<String, String>();
                params.put("notification_id",notification_id);
                return params;
            }
        };

        // Each attempt times out after Utils.VOLLEY_RETRY_TIME, with Volley's default retry count
        // and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // Queuing starts the request asynchronously; Volley calls the listeners later on the main
        // thread.
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }
}
