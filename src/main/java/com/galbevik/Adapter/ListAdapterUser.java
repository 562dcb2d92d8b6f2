/*
 * Turns each User in the list into a freshly inflated Find Family row. What the row holds depends
 * on its position and on the user's type. Row 0 is a stub, and the other rows load the photo with
 * Glide and show the distance. Members and virtual members also get a chat button that starts
 * MessageActivity with sender and receiver extras. The static distance() is also called by
 * ListAdapterHome, so both lists format distances the same way.
 */
package com.galbevik.Adapter;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galbevik.Config.SessionManager;
import com.galbevik.MessageActivity;
import com.galbevik.Model.User;
import com.galbevik.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Locale;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The Find Family map's person list. Row 0 is the "add new member" entry and shows its name only;
 * the other rows show the person's photo, name, online status, distance from the user when the
 * position is known, and for members and virtual family members a chat button opening the same
 * chat as the map's info window.
 */
public class ListAdapterUser extends BaseAdapter {
    private Context context;
    private ArrayList<User> arrayListUser;
    /**
     * The user's own position, used as the origin of every row's distance; distance() reads its
     * fields, so it must be non-null whenever a row past 0 has coordinates.
     */
    private LatLng latLngCurrent;
    /**
     * Used as the sender in vf_to_vf chats started from a virtual member's row.
     */
    private String virtualFamilyId;
    /**
     * Supplies the signed-in user's id as the sender of personal chats.
     */
    private SessionManager sessionManager;

    public ListAdapterUser(Context context, ArrayList<User> arrayListUser, LatLng latLngCurrent, String virtualFamilyId) {
        this.context = context;
        this.arrayListUser = arrayListUser;
        this.latLngCurrent = latLngCurrent;
        this.virtualFamilyId = virtualFamilyId;
        sessionManager = new SessionManager(context);
    }

    @Override
    public int getCount() {
        return arrayListUser.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayListUser.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row instead of reusing convertView, so no listener or hidden
        // view from an earlier row carries over.
        View row = LayoutInflater.from(context).inflate(R.layout.layout_find_family_user, parent, false);
        CircleImageView imgUser = row.findViewById(R.id.imgUser);
        TextView tvName = row.findViewById(R.id.tvName);
        TextView tvStatus = row.findViewById(R.id.tvStatus);
        TextView tvDistance = row.findViewById(R.id.tvDistance);
        ImageView imgChat = row.findViewById(R.id.imgChat);

        final User user = arrayListUser.get(position);
        tvName.setText(user.getUserName());

        // add new member
        if (position == 0) {
            // Row 0 returns before Glide and the chat wiring, so its User needs only a name, and
            // imgUser stays as inflated.
            tvStatus.setVisibility(View.GONE);
            tvDistance.setVisibility(View.GONE);
            imgChat.setVisibility(View.GONE);
            return row;
        }

        Glide.with(context).load(user.getPhoto()).into(imgUser);
        tvStatus.setText(user.getOnlineStatus());

        // distance from the user
        if (user.getLat() != null && user.getLng() != null) {
            // Reached only when both coordinates are present, so the values can be unboxed safely.
            tvDistance.setText(distance(context, latLngCurrent, user.getLat(), user.getLng()));
        } else {
            tvDistance.setVisibility(View.GONE);
        }

        // getType() must be non-null for rows past 0; the match ignores case, so "Member" also
        // gets a personal chat.
        if (user.getType().equalsIgnoreCase("member")) {
            imgChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MessageActivity.class);
                    // A personal chat fills only the user_sender/user_send_to pair and leaves the
                    // vf_ extras empty; the virtual branch fills the other pair, and message_type
                    // says which pair is set.
                    intent.putExtra("is_from_dashboard", "No");
                    intent.putExtra("user_sender", sessionManager.getId());
                    intent.putExtra("user_send_to", user.getUid());
                    intent.putExtra("vf_sender", "");
                    intent.putExtra("vf_send_to", "");
                    intent.putExtra("vf_id", "");
                    intent.putExtra("message_type", "personal");
                    intent.putExtra("user_name", user.getUserName());
                    context.startActivity(intent);
                }
            });
        } else if (user.getType().equalsIgnoreCase("virtual")) {
            // chat with a virtual family member
            imgChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MessageActivity.class);
                    intent.putExtra("is_from_dashboard", "No");
                    intent.putExtra("user_sender", "");
                    intent.putExtra("user_send_to", "");
                    // Here the sender is this list's virtual family id, not the signed-in user.
                    intent.putExtra("vf_sender", virtualFamilyId);
                    intent.putExtra("vf_send_to", user.getUid());
                    intent.putExtra("vf_id", "");
                    intent.putExtra("message_type", "vf_to_vf");
                    intent.putExtra("user_name", user.getUserName());
                    context.startActivity(intent);
                }
            });
        } else {
            // Any other type has no chat, so the button is hidden.
            imgChat.setVisibility(View.GONE);
        }
        return row;
    }

    /** The distance from the user to the position, as the lists show it: "277 m", "1.5 km". */
    static String distance(Context context, LatLng latLngCurrent, double lat, double lng) {
        // With a one-slot array, distanceBetween writes only the distance in metres into
        // results[0].
        float[] results = new float[1];
        Location.distanceBetween(latLngCurrent.latitude, latLngCurrent.longitude, lat, lng, results);
        int metres = Math.round(results[0]);
        // A distance of 277.4 m rounds to 277 and shows as "277" followed by the meter string; 500
        // m is still shown in metres.
        if (metres <= 500) {
            return metres + context.getString(R.string.meter);
        }
        // Locale.ENGLISH keeps a dot as the decimal separator on every device; 1530 m shows as
        // "1.5" and 501 m as "0.5", followed by the kilometer string.
        return String.format(Locale.ENGLISH, "%.1f", metres / 1000.0) + context.getString(R.string.kilometer);
    }
}
