package com.galbevik.Config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a Places nearby search reply: one map per result, with its "place_name", "vicinity" and
 * the "lat" and "lng" of its location.
 */
public class PlaceJsonParser {

    public List<HashMap<String, String>> parse(JSONObject jObject) throws Exception {
        List<HashMap<String, String>> places = new ArrayList<>();
        JSONArray results = jObject.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            HashMap<String, String> place = new HashMap<>();
            place.put("place_name", result.getString("name"));
            place.put("vicinity", result.optString("vicinity"));
            place.put("lat", String.valueOf(location.getDouble("lat")));
            place.put("lng", String.valueOf(location.getDouble("lng")));
            places.add(place);
        }
        return places;
    }
}
