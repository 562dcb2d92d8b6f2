/*
 * Lists the signed-in user's "family" notifications in a RecyclerView inside a SwipeRefreshLayout.
 * onCreateView binds the views, creates AllNotifications with its adapter and hooks up the swipe
 * listener. getNotifications runs from onResume and from each swipe: it clears the list, shows the
 * spinner and posts the user id with category "family" to notification_list.php through Volley.
 * The reply is parsed as a JSON array whose first element holds a status and a "data" array, and
 * each entry of "data" becomes a Notification row before the adapter is told to redraw.
 */
package com.galbevik.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galbevik.Adapter.NotificationAdapter;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;
import com.galbevik.Model.Notification;
import com.galbevik.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentNotificationFamily extends Fragment {


    TextView tvEmpty;

    private NotificationAdapter adapter;
    private SessionManager sessionManager;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Allocated in onCreateView, so each new view starts with a fresh list; the response callback
     * is the only place rows are added.
     */
    private ArrayList<Notification> AllNotifications;
    private RecyclerView rvNotifications;
    /**
     * Same endpoint for every category; only the notification_cat parameter differs.
     */
    String url = Utils.URL + "notification_list.php";

    public FragmentNotificationFamily() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notification, container, false);


        tvEmpty = view.findViewById(R.id.tvEmpty);

        rvNotifications = view.findViewById(R.id.rvNotifications);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Tells RecyclerView that changes to the item set do not change its own size, so it need
        // not re-lay itself out.
        rvNotifications.setHasFixedSize(true);

        rvNotifications.setLayoutManager(new LinearLayoutManager(getActivity()));

        AllNotifications = new ArrayList<Notification>();

        adapter = new NotificationAdapter(getActivity(), AllNotifications);
        rvNotifications.setAdapter(adapter);

        // Needed before any request is sent, because getParams takes the user id from it.
        sessionManager = new SessionManager(getActivity());

        listener();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches again on every resume, so the list is refreshed whenever the user returns to
        // this tab.
        getNotifications();

    }

    private void listener() {

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Old rows disappear as soon as the swipe starts; getNotifications repeats the
                // clear.
                AllNotifications.clear();
                adapter.notifyDataSetChanged();
                getNotifications();
            }
        });
    }

    private void getNotifications() {

        // Emptying first means an error reply or a non-success status ends with no rows instead of
        // outdated ones.
        AllNotifications.clear();
        adapter.notifyDataSetChanged();

        swipeRefreshLayout.setRefreshing(true);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e("response", response);

                // Ended before parsing so that a malformed reply cannot leave the spinner running.
                swipeRefreshLayout.setRefreshing(false);

                try {
                    // A reply that is not a JSON array with a first element holding "status" and
                    // "data" throws here. The catch below prints it and shows the rows added before it.
                    JSONArray arrayJson = new JSONArray(response);
                    JSONObject object = arrayJson.getJSONObject(0);
                    // If the status is anything but "success" (compared ignoring case), nothing is
                    // added and tvEmpty keeps its previous visibility.
                    if (object.getString("status").equalsIgnoreCase("success")) {

                        JSONArray jsonArray = object.getJSONArray("data");

                        // An empty "data" array shows the empty label; with, say, five entries the
                        // label is hidden and five rows follow in server order.
                        if (jsonArray.length() == 0) {
                            tvEmpty.setVisibility(View.VISIBLE);
                        } else {
                            tvEmpty.setVisibility(View.GONE);

                            // Emptied again, so two reloads in flight do not both append their rows.
                            AllNotifications.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject childObject = jsonArray.getJSONObject(i);


                                // Server text is re-decoded from ISO-8859-1 bytes as UTF-8
                                String not_id = new String(childObject.getString("id").getBytes("ISO-8859-1"), "utf-8");
                                String user_id = new String(childObject.getString("user_id").getBytes("ISO-8859-1"), "utf-8");
                                String noti_type = new String(childObject.getString("noti_type").getBytes("ISO-8859-1"), "utf-8");
                                String noti_title = new String(childObject.getString("title").getBytes("ISO-8859-1"), "utf-8");
                                String noti_desc = new String(childObject.getString("desc").getBytes("ISO-8859-1"), "utf-8");
                                String open_type = new String(childObject.getString("open_type").getBytes("ISO-8859-1"), "utf-8");
                                String noti_date = new String(childObject.getString("created").getBytes("ISO-8859-1"), "utf-8");


                                // These three fields use Utils.utfString rather than the inline
                                // byte re-decode above.
                                String media_type = Utils.utfString(childObject.getString("media_type"));


                                String loc_id = Utils.utfString(childObject.getString("location_id"));

                                String is_read = Utils.utfString(childObject.getString("is_read"));


                                Notification notification = new Notification(not_id, user_id, noti_type, noti_title, noti_desc,
                                        open_type, noti_date, media_type, loc_id , is_read);


                                AllNotifications.add(notification);

                            }

                            // Notified once, after every row is in the list.
                            adapter.notifyDataSetChanged();
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Redraws with the rows added before the exception, so a bad third entry still
                    // leaves the first two visible.
                    adapter.notifyDataSetChanged();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();

                // Invoked with the host activity on any Volley error before the spinner is
                // stopped.
                Utils.isConnected(getActivity());

                swipeRefreshLayout.setRefreshing(false);


            }
        }) {

            // Volley reads these form fields when it writes the POST body, so the session id is
            // fetched at send time.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> map = new HashMap<>();
                map.put("user_id", sessionManager.getId());
                map.put("notification_cat", "family");


                return map;
            }
        };

        // Initial timeout from Utils.VOLLEY_RETRY_TIME in milliseconds, with Volley's default
        // number of retries and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Hands the request to the queue held by MySingleton; the callbacks fire after this method
        // returns.
        MySingleton.getInstance(getActivity()).addToRequestQueue(request);

    }
}
