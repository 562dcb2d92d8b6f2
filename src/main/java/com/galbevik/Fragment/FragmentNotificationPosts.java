/*
 * Presents the signed-in user's "post" notifications in a RecyclerView wrapped in a
 * SwipeRefreshLayout. onCreateView sets up the views, the adapter over arrayListNoti and the swipe
 * listener. getNotifications is called on every resume and every swipe; it clears the list, shows
 * the spinner and queues a Volley POST to notification_list.php with the user id and category
 * "post". On reply the spinner stops, the JSON array is parsed, each entry of the first element's
 * "data" array becomes a Notification, and the adapter is notified; on error the spinner stops and
 * Utils.isConnected is called.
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

public class FragmentNotificationPosts extends Fragment {


    TextView tvEmpty;
    private RecyclerView rvNotifications;
    /**
     * Belongs to the fragment instance, so it survives re-creation of the view; rows are only
     * added in the response callback.
     */
    private ArrayList<Notification> arrayListNoti = new ArrayList<>();
    private NotificationAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    private SessionManager sessionManager;
    /**
     * The same endpoint is used for all categories; notification_cat selects these rows.
     */
    String url = Utils.URL + "notification_list.php";


    public FragmentNotificationPosts() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notification, container, false);


        tvEmpty = view.findViewById(R.id.tvEmpty);

        rvNotifications = view.findViewById(R.id.rvNotifications);

        // Unlike the sibling tabs, the layout manager is set before the swipe layout is found; the
        // order has no effect on the result.
        rvNotifications.setLayoutManager(new LinearLayoutManager(getActivity()));

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);


        // RecyclerView treats its own size as fixed, so adapter changes do not trigger a full
        // re-layout.
        rvNotifications.setHasFixedSize(true);

        adapter = new NotificationAdapter(getActivity(), arrayListNoti);

        rvNotifications.setAdapter(adapter);

        // Has to exist before the first fetch, because getParams pulls the user id from it.
        sessionManager = new SessionManager(getActivity());

        listener();

        return view;
    }


    /**
     * Each swipe empties the list, redraws it, then starts a fresh request.
     */
    private void listener() {

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                arrayListNoti.clear();
                adapter.notifyDataSetChanged();
                getNotifications();
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so the tab reflects any notifications that arrived in the
        // meantime.
        getNotifications();
    }

    private void getNotifications() {

        // Spinner on and list cleared first, so a failed reply ends with an empty list instead of
        // old rows.
        swipeRefreshLayout.setRefreshing(true);

        arrayListNoti.clear();
        adapter.notifyDataSetChanged();

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Stopped before the reply is logged and parsed, so a parse failure still hides
                // it.
                swipeRefreshLayout.setRefreshing(false);

                Log.e("response", response);

                try {
                    // The reply is expected as a JSON array whose first element holds "status" and
                    // "data". Any other shape throws here; the catch prints it and shows the rows added
                    // before it.
                    JSONArray array = new JSONArray(response);

                    JSONObject object = array.getJSONObject(0);


                    // Any status other than "success" (case ignored) adds no rows and leaves
                    // tvEmpty as it was.
                    if (object.getString("status").equalsIgnoreCase("success")) {

                        JSONArray jsonArray = object.getJSONArray("data");

                        // For instance, "data": [] shows the empty label; two entries hide it and
                        // give two rows in server order.
                        if (jsonArray.length() == 0) {
                            tvEmpty.setVisibility(View.VISIBLE);
                        } else {
                            tvEmpty.setVisibility(View.GONE);

                            // Emptied again, so two reloads in flight do not both append their rows.
                            arrayListNoti.clear();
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


                                // These three fields are converted with Utils.utfString rather
                                // than the byte re-decode above.
                                String media_type = Utils.utfString(childObject.getString("media_type"));


                                String loc_id = Utils.utfString(childObject.getString("location_id"));

                                String is_read = Utils.utfString(childObject.getString("is_read"));



                                Notification notification = new Notification(not_id, user_id, noti_type, noti_title, noti_desc,
                                        open_type, noti_date, media_type, loc_id ,is_read);

                                arrayListNoti.add(notification);

                            }
                            // Notified a single time, after the loop finishes.
                            adapter.notifyDataSetChanged();
                        }

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Shows the partial list; an entry missing "open_type" at index 1 leaves just
                    // the row from index 0.
                    adapter.notifyDataSetChanged();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                swipeRefreshLayout.setRefreshing(false);

                // Called with the host activity after the spinner is stopped on a Volley error.
                Utils.isConnected(getActivity());

                error.printStackTrace();
            }
        }) {

            // Volley calls this as it builds the POST body, reading the user id at send time.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> map = new HashMap<>();
                map.put("user_id", sessionManager.getId());
                // Category value that makes the server return post notifications only.
                map.put("notification_cat", "post");

                return map;
            }
        };

        // Timeout starts at Utils.VOLLEY_RETRY_TIME milliseconds, with Volley's default retry
        // count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queues the request via MySingleton; results arrive through the listeners after this
        // method returns.
        MySingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

}
