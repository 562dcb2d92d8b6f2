/*
 * Fetches places of one type within 5000 metres of a position from the Google Places Nearby Search
 * service and draws each one as a custom map marker. getNearPlaces takes the old markers off the
 * map, builds the request URL and queues a Volley request from a background task. The success
 * listener hands the raw JSON to ParserTask, which parses it off the main thread. Its
 * onPostExecute then inflates a marker layout per place, renders it to a bitmap with
 * getBitmapFromView and adds it to the map. The caller's marker list is shared: markers are
 * appended here and taken off the map by the next search.
 */
package com.galbevik.Config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galbevik.Model.MyPlace;
import com.galbevik.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PlacesNear
{
    Context context;
    GoogleMap map;
    /**
     * Owned by the caller; each marker added to the map is appended here so a later search can
     * remove it from the map.
     */
    ArrayList<Marker> arrayListMarker;
    /**
     * Set by getNearPlaces and read only when results arrive in ParserTask.onPostExecute, so it
     * holds the type of the most recent call.
     */
    String placeType;


    public PlacesNear(GoogleMap map, Context context, ArrayList<Marker> arrayListMarker)
    {
        this.map = map;
        this.context = context;
        this.arrayListMarker = arrayListMarker;
    }

    public void getNearPlaces(LatLng currentLatLng, String placeType)
    {

        this.placeType = placeType;


        // Takes each marker from earlier searches off the map before the new results are drawn.
        for (int i = 0; i < arrayListMarker.size(); i++)
        {
            arrayListMarker.get(i).remove();
        }

        // Query holds the location as "lat,lng", a fixed radius of 5000 metres, the place type,
        // the sensor flag and the key from Utils. For example, position 12.5, 77.6 with type
        // restaurant gives location=12.5,77.6&radius=5000&types=restaurant.
        StringBuilder googlePlacesUrl = new StringBuilder("https://maps.googleapis.com/maps/api/place/nearbysearch/json?");
        googlePlacesUrl.append("location=" + currentLatLng.latitude + "," + currentLatLng.longitude);
        googlePlacesUrl.append("&radius=" + 5000);
        googlePlacesUrl.append("&types=" + placeType);
        googlePlacesUrl.append("&sensor=true");
        googlePlacesUrl.append("&key="+Utils.GOOGLE_MAP_KEY);

        class FindNearPlaces extends AsyncTask<String, Void, String>
        {

            @Override
            protected String doInBackground(String... params)
            {
                // doInBackground only enqueues the request. Volley does the network work on its
                // own threads and delivers onResponse on the main thread, so this method returns
                // null at once and the data arrives through the listener.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, googlePlacesUrl.toString(),
                        new com.android.volley.Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response)
                            {

                                Log.e("response",response);
                                // Parsing is handed to another background task so a large JSON
                                // body does not block the main thread.
                                new ParserTask().execute(response);

                            }
                        }, new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        error.printStackTrace();
                    }
                });

                // Allows a 30000 ms timeout per attempt, with Volley's default retry count and
                // backoff multiplier.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                MySingleton.getInstance(context).addToRequestQueue(stringRequest);

                return null;
            }
        }

        FindNearPlaces fnp = new FindNearPlaces();
        fnp.execute();
    }

    /**
     * Renders a view that is not attached to any window into a bitmap. Measuring with UNSPECIFIED
     * lets the view take its natural size, layout places it at that size, and draw paints it onto
     * a canvas backed by the new ARGB_8888 bitmap. Without the measure step the measured size
     * would be 0, and Bitmap.createBitmap throws for a zero width or height.
     */
    public Bitmap getBitmapFromView(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);

        return returnedBitmap;
    }

    /**
     * Turns the raw Nearby Search JSON into a list of maps, one per place, using PlaceJsonParser
     * on a background thread. Any exception while parsing is logged and leaves the result null.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>>
    {

        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData)
        {
            List<HashMap<String, String>> places = null;
            PlaceJsonParser placeJsonParser = new PlaceJsonParser();
            try
            {
                jObject = new JSONObject(jsonData[0]);
                places = placeJsonParser.parse(jObject);
            } catch (Exception e)
            {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> list)
        {
            // parsing failed
            if (list == null)
            {
                return;
            }

            // Each map is read for place_name, vicinity, lat and lng; lat and lng are parsed to
            // doubles for the marker position.
            for (int i = 0; i < list.size(); i++)
            {
                HashMap<String, String> hmPlaces = list.get(i);
                MyPlace myPlace = new MyPlace();

                myPlace.setPlaceName(hmPlaces.get("place_name"));
                myPlace.setPlaceDescription(hmPlaces.get("vicinity"));
                myPlace.setPlaceLat(Double.parseDouble(hmPlaces.get("lat")));
                myPlace.setPlaceLng(Double.parseDouble(hmPlaces.get("lng")));

                // A failure while building one marker is printed, and the loop goes on with the
                // next place.
                try
                {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with no parent, so getBitmapFromView has to measure and lay it out
                    // itself.
                    View layoutView = vi.inflate(R.layout.layout_marker_place, null);

                    TextView tvName = layoutView.findViewById(R.id.tvName);
                    ImageView imgMarker = layoutView.findViewById(R.id.imgMarker);


                    tvName.setText(myPlace.getPlaceName());
                    tvName.setTextColor( context.getResources().getColor(R.color.placeTextColor));

                    LatLng latLng = new LatLng(myPlace.getPlaceLat(), myPlace.getPlaceLng());
                    // Picks the icon from placeType, ignoring case; any other type keeps the image
                    // that layout_marker_place sets.
                    if (map != null)
                    {
                        if (placeType.equalsIgnoreCase("restaurant")){
                            imgMarker.setImageResource(R.drawable.img_marker_rest);
                        }else if(placeType.equalsIgnoreCase("lodging")){
                            imgMarker.setImageResource(R.drawable.img_marker_hotel);

                        }else if(placeType.equalsIgnoreCase("hospital")){
                            imgMarker.setImageResource(R.drawable.img_marker_hospital);

                        }else if (placeType.equalsIgnoreCase("beauty_salon")){
                            imgMarker.setImageResource(R.drawable.img_marker_barber);

                        }

                        Marker marker = map.addMarker(new MarkerOptions().position(latLng)
                                .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromView(layoutView))));

                        // The MyPlace tag lets code holding the marker read the place name,
                        // description and position back from it.
                        marker.setTag(myPlace);
                        arrayListMarker.add(marker);


                    }

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }


}
