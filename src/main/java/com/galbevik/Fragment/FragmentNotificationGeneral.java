/*
 * Displays the signed-in user's notifications of category "admin" in a swipe-to-refresh
 * RecyclerView. onCreateView finds the views, creates AllNotifications and its adapter, and
 * registers the refresh listener. Both onResume and the swipe call getNotifications, which clears
 * the list, starts the spinner and sends a Volley POST to notification_list.php with the user id
 * and "admin". The success callback parses a JSON array, converts each item of the first element's
 * "data" array into a Notification and refreshes the adapter, while the error callback only stops
 * the spinner and calls Utils.isConnected.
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

public class FragmentNotificationGeneral extends Fragment {


    TextView tvEmpty;

    private NotificationAdapter adapter;
    private SessionManager sessionManager;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Built anew in each onCreateView and filled solely by the response callback; the adapter is
     * created over this list.
     */
    private ArrayList<Notification> AllNotifications;
    private RecyclerView rvNotifications;

    /**
     * Shared endpoint; the category value in getParams decides which notifications the server
     * returns.
     */
    String url = Utils.URL + "notification_list.php";

    public FragmentNotificationGeneral() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notification, container, false);


        tvEmpty = view.findViewById(R.id.tvEmpty);

        rvNotifications = view.findViewById(R.id.rvNotifications);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        // Declares the RecyclerView's size independent of its contents, avoiding a re-layout on
        // each data change.
        rvNotifications.setHasFixedSize(true);

        rvNotifications.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Must be set before the adapter below is created over it.
        AllNotifications = new ArrayList<>();


        adapter = new NotificationAdapter(getActivity(), AllNotifications);

        rvNotifications.setAdapter(adapter);

        // Required before the first request, since getParams reads the user id from it.
        sessionManager = new SessionManager(getActivity());

        listener();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each return to the foreground triggers a new fetch, keeping the tab current.
        getNotifications();

    }

    private void listener() {

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears visibly at swipe time; getNotifications performs the same clear again
                // before sending.
                AllNotifications.clear();
                adapter.notifyDataSetChanged();

                getNotifications();
            }
        });

    }

    private void getNotifications() {

        // An empty start means a failing or non-success reply shows no rows rather than those from
        // the last load.
        AllNotifications.clear();
        adapter.notifyDataSetChanged();

        swipeRefreshLayout.setRefreshing(true);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e("response", response);

                // Turned off before any parsing, so an exception below cannot leave it spinning.
                swipeRefreshLayout.setRefreshing(false);

                try {
                    // The reply must be a JSON array whose first element has "status" and "data".
                    // Anything else throws here; the catch prints it and shows the rows added before.
                    JSONArray arrayJson = new JSONArray(response);
                    JSONObject object = arrayJson.getJSONObject(0);
                    // A status other than "success" (any case) adds nothing and leaves tvEmpty
                    // unchanged.
                    if (object.getString("status").equalsIgnoreCase("success")) {

                        JSONArray jsonArray = object.getJSONArray("data");

                        // E.g. "data": [] reveals the empty label; four entries hide it and
                        // produce four rows in the order received.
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


                                // Unlike the fields above, these three are passed through
                                // Utils.utfString.
                                String media_type = Utils.utfString(childObject.getString("media_type"));

                                String loc_id = Utils.utfString(childObject.getString("location_id"));

                                String is_read = Utils.utfString(childObject.getString("is_read"));


                                Notification notification = new Notification(not_id, user_id, noti_type, noti_title, noti_desc,
                                        open_type, noti_date, media_type, loc_id ,is_read);


                                AllNotifications.add(notification);

                            }
                            // One notify once the loop has added every row.
                            adapter.notifyDataSetChanged();
                        }

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Displays the rows built before the error; if the fourth item lacks "title",
                    // three rows remain.
                    adapter.notifyDataSetChanged();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                // Runs with the host activity after any network or server failure.
                Utils.isConnected(getActivity());

                swipeRefreshLayout.setRefreshing(false);


            }
        }) {
            // Volley calls this while encoding the POST body, so the user id is looked up at send
            // time.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> map = new HashMap<>();
                map.put("user_id", sessionManager.getId());
                // This category string is the only request difference between the notification
                // tabs.
                map.put("notification_cat", "admin");


                return map;
            }
        };

        // Initial timeout is Utils.VOLLEY_RETRY_TIME milliseconds; retry count and backoff use
        // Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Enqueued through MySingleton; the listeners run later, after this method returns.
        MySingleton.getInstance(getActivity()).addToRequestQueue(request);

    }
}
