/*
 * Lists videos by day name, each row with a play control. Tapping play sends a local broadcast
 * with action "player-message" that carries the item's video URL under the key "video_id".
 * Playback is left to whichever receiver in the app is registered for that action.
 */
package com.galbevik.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galbevik.Config.SessionManager;
import com.galbevik.Model.Player;
import com.galbevik.R;

import java.util.List;

public class PlayerAdapter extends RecyclerView.Adapter<PlayerAdapter.MyViewHolder>{
    private Context context;
    private List<Player> itemList;
    private SessionManager sessionManager;

    public PlayerAdapter(Context context, List<Player> itemsList) {
        this.context = context;
        this.itemList = itemsList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_player_item,null);
        // A new SessionManager is created for each row view and stored in one shared field, so the
        // field holds the last one made.
        sessionManager=new SessionManager(context);


        return new MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        final Player player=itemList.get(position);
        holder.tvDay.setText(player.getDay_name());

        // The broadcast goes through LocalBroadcastManager, so it stays inside this app's process;
        // if no receiver is registered, the tap has no effect.
        holder.tvPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("player-message");
                intent.putExtra("video_id", player.getVideo_url());
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder{
        TextView tvPlay,tvDay;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPlay = itemView.findViewById(R.id.tvPlay);
            tvDay = itemView.findViewById(R.id.tvDay);
        }
    }

}
