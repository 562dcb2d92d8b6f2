package com.galbevik.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;
import com.galbevik.FamilyMemberListActivity;
import com.galbevik.HomeActivity;
import com.galbevik.LoginActivity;
import com.galbevik.MainActivity;
import com.galbevik.MessageDashboardActivity;
import com.galbevik.NotificationsActivity;
import com.galbevik.PostActivity;
import com.galbevik.R;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

/**
 * Receives push tokens and data messages, then turns them into notifications according to login
 * state, open_type and the user's per-type notification settings.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {



    @Override
    public void onNewToken(String firebase_token) {
        Log.e("token",firebase_token);
        // commit() writes synchronously, so the token is stored before the upload call below runs.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(
                "firebase_sh", MODE_PRIVATE).edit();
        editor.putString("firebase_token",firebase_token);
        editor.commit();

        // The upload is attempted only when the session has a user id. Any exception is caught, so
        // the stored token is kept even if sending fails.
        try{
            SessionManager sessionManager=new SessionManager(this);
            if(sessionManager.getId()!=null)
                Utils.sendDeviceId(this);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        try {

            Log.e("msg","msg:"+remoteMessage);
            // Only messages with a data payload are handled here; everything else is ignored.
            if(remoteMessage.getData().size()>0) {

                String title = Utils.utfString(remoteMessage.getData().get("title"));
                String msg =Utils.utfString(remoteMessage.getData().get("message"));
                 Intent second_inetnt = null;
                 boolean donotify = false;
                 String group = "other";
                SessionManager sessionManager = new SessionManager(this);
                // When logged out, every message notifies and opens LoginActivity, whatever its
                // open_type.
                if (sessionManager.isLoggedIn()) {


                    String opendata = remoteMessage.getData().get("open_data");
                    if (opendata != null) {
                        String open_type = "";
                        String sub_open_type = "";
                        JSONObject subdata = null;
                        // Malformed open_data, or a missing open_type, throws JSONException. The
                        // outer catch swallows it, so no notification is shown.
                        JSONObject open_data = new JSONObject(opendata);
                        open_type = open_data.getString("open_type");

                        if(open_type.equalsIgnoreCase("family_member")){

                            // The user's family setting gates both the family_member and family
                            // types. When it is off, nothing is posted.
                            donotify = sessionManager.getNotiSetting("unotifamily");
                            if (donotify) {
                                second_inetnt = new Intent(this, FamilyMemberListActivity.class);
                                second_inetnt.putExtra("from", "find_family");
                            }
                        }else if(open_type.equalsIgnoreCase("family")){

                            donotify = sessionManager.getNotiSetting("unotifamily");
                            if (donotify) {
                                second_inetnt = new Intent(this, MainActivity.class);
                                second_inetnt.putExtra("from", "find_family");

                                // getJSONObject throws when sub_data is absent, so a family
                                // message without it shows no notification.
                                subdata = open_data.getJSONObject("sub_data");

                                if (subdata!=null){
                                    sub_open_type = subdata.getString("sub_open_type");
                                    if (sub_open_type.equalsIgnoreCase("outside_range")) {
                                        String uname = subdata.getString("uname");

                                        // Sent before the notification is built, so in-app
                                        // receivers hear about the range exit right away.
                                        // Outside-range notifications are grouped under their own
                                        // key.
                                        Intent intent = new Intent("OutsideRange");
                                        intent.putExtra("uname",uname);
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                        group = sub_open_type;

                                    }
                                }
                            }
                        }else if (open_type.equalsIgnoreCase("post")){
                            donotify = sessionManager.getNotiSetting("unotipost");
                            if (donotify) {
                                second_inetnt = new Intent(this, PostActivity.class);
                                second_inetnt.putExtra("from", "notification");
                            }
                        }else if (open_type.equalsIgnoreCase("msg_open")){
                            donotify = sessionManager.getNotiSetting("unotimessage");
                            if (donotify) {
                                second_inetnt = new Intent(this, MessageDashboardActivity.class);
                                second_inetnt.putExtra("from", "notification");
                            }
                        }else if (open_type.equalsIgnoreCase("walk_with_me")){
                            donotify = sessionManager.getNotiSetting("unotiwalk");
                            if (donotify) {
                                second_inetnt = new Intent(this, MainActivity.class);
                                second_inetnt.putExtra("from", "walk_with_me");
                            }
                        }else if (open_type.equalsIgnoreCase("admin")){
                            // admin, online_recharge and unrecognised types always notify,
                            // regardless of the user's settings.
                            donotify = true;
                            second_inetnt = new Intent(this, NotificationsActivity.class);
                        }else if (open_type.equalsIgnoreCase("online_recharge")){
                            donotify = true;
                            second_inetnt = new Intent(this, NotificationsActivity.class);
                        }else {
                            donotify = true;
                            second_inetnt = new Intent(this, HomeActivity.class);
                        }
                    } else{
                        donotify = true;
                        second_inetnt = new Intent(this, HomeActivity.class);
                    }
                }else {
                    donotify = true;
                    second_inetnt = new Intent(this, LoginActivity.class);
                }

                if (donotify) {

                    // Truncated to the low 32 bits of the clock, so ids can be negative. Two
                    // messages in the same millisecond share an id, and the second replaces the
                    // first.
                    int nid = (int) System.currentTimeMillis();

                    // The notification id is the request code, so notifications opening the same
                    // activity keep their own PendingIntent and extras.
                    PendingIntent pintent = PendingIntent.getActivity(this, nid, second_inetnt, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    NotificationManager nman = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                    // Channels exist only from Android O. Re-creating an existing channel does not
                    // change its importance, and the id must match the one given to the builder
                    // below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel("channel_galbevik", "GALBEVIK", NotificationManager.IMPORTANCE_HIGH);

                        nman.createNotificationChannel(notificationChannel);
                    }

                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    // unescapeJava turns escape sequences in the payload into real characters,
                    // e.g. a literal backslash-n becomes a line break.
                    bigTextStyle.bigText(StringEscapeUtils.unescapeJava(msg));
                    bigTextStyle.setBigContentTitle(StringEscapeUtils.unescapeJava(title));

                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "channel_galbevik");

                    notification.setSmallIcon(R.drawable.ic_notification);
                    notification.setContentTitle(StringEscapeUtils.unescapeJava(title));
                    notification.setContentText(StringEscapeUtils.unescapeJava(msg));
                    notification.setContentIntent(pintent);
                    notification.setTicker(StringEscapeUtils.unescapeJava(title));
                    // The notification is dismissed when tapped.
                    notification.setAutoCancel(true);
                    notification.setSound(soundUri);
                    notification.setStyle(bigTextStyle);
                    notification.setGroup(group);
                    notification.setPriority(NotificationCompat.PRIORITY_HIGH);

                    nman.notify(nid, notification.build());
                }
            }

        }catch (Exception e){
            e.printStackTrace();

        }
    }
}
