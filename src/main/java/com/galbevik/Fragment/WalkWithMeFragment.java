/*
 * Builds the tab from two tappable rows and, for Umrah, opens a walk session on the server before
 * leaving the tab. walkStart posts the session's user id and the category "umrah" to
 * walk_start.php behind a blocking dialog. It then hands the returned done_main_id to the activity
 * list screen, which uses it to follow that walk.
 */
package com.galbevik.Fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;
import com.galbevik.R;
import com.galbevik.WalkActivityListActivity;
import com.galbevik.WalkHajjTypeActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tab "Walk with Me": the ways into the guided walk. Hajj opens the Hajj type choice, which starts
 * the walk; Umrah has one type, so its walk starts here and its activity list opens as "Umrah".
 */
public class WalkWithMeFragment extends Fragment {
    RelativeLayout rHajj, rUmrah;
    SessionManager sessionManager;
    String urlWalkStart = Utils.URL + "walk_start.php";

    public WalkWithMeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walk_with_me, container, false);
        rHajj = view.findViewById(R.id.rHajj);
        rUmrah = view.findViewById(R.id.rUmrah);
        // Built from the host activity, which is attached whenever onCreateView runs.
        sessionManager = new SessionManager(getActivity());
        listener();
        return view;
    }

    private void listener() {
        rHajj.setOnClickListener(view -> startActivity(new Intent(getActivity(), WalkHajjTypeActivity.class)));
        rUmrah.setOnClickListener(view -> walkStart());
    }

    private void walkStart() {
        // The dialog is non-cancelable, so a second tap cannot start a second walk while this one
        // is pending.
        ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "processing...", false, false);
        StringRequest request = new StringRequest(Request.Method.POST, urlWalkStart, response -> {
            Log.e("response", response);
            progressDialog.dismiss();
            try {
                // The reply is a JSON array whose first object holds both "status" and
                // "done_main_id".
                JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                // As on the Hajj type screen, any other status leaves the user here.
                if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                    Intent intent = new Intent(getActivity(), WalkActivityListActivity.class);
                    // The list screen receives the walk id as a string extra under "done_main_id"
                    // and its title under "name".
                    intent.putExtra("done_main_id", Utils.utfString(jsonObject.getString("done_main_id")));
                    intent.putExtra("name", "Umrah");
                    startActivity(intent);
                }
            } catch (Exception e) {
                // A reply that does not parse is only logged, so the user stays on the tab with no
                // message.
                e.printStackTrace();
            }
        }, error -> {
            progressDialog.dismiss();
            // Called for its side effect; the result is not used.
            Utils.isConnected(getActivity());
            error.printStackTrace();
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("user_id", sessionManager.getId());
                map.put("cat_code", "umrah");
                return map;
            }
        };
        // One retry; the int 1 widens to a backoff multiplier of 1.0, so the retry gets twice the
        // timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1));
        MySingleton.getInstance(getActivity()).addToRequestQueue(request);
    }
}
