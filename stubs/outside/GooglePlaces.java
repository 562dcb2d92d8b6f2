/*
 * Stand-in for Google Places nearby search at maps.googleapis.com (served by Outside over https):
 * /maps/api/place/nearbysearch/json?location=LAT,LNG&radius=METRES&types=TYPE answers the places
 * of places.txt beside this file that have that type and lie within the radius of the point,
 * nearest first, in the service's reply: "results", each with "name", "vicinity", "types" and
 * "geometry"."location" "lat"/"lng", and "status" "OK", or "ZERO_RESULTS" when none is in reach;
 * a missing or bad location or radius gets "INVALID_REQUEST". The key is not checked.
 */
package outside;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import backend.Backend;

class GooglePlaces {

    static void serve(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/maps/api/place/nearbysearch/json")) {
            Outside.reply(exchange, 404, Backend.row("status", "NOT_FOUND"));
            return;
        }
        Map<String, String> query = Outside.query(exchange);
        double lat, lng, radius;
        try {
            String[] location = query.getOrDefault("location", "").split(",");
            lat = Double.parseDouble(location[0]);
            lng = Double.parseDouble(location[1]);
            radius = Double.parseDouble(query.getOrDefault("radius", ""));
        } catch (RuntimeException e) {
            Outside.reply(exchange, 200, Backend.row("results", new ArrayList<>(), "status", "INVALID_REQUEST"));
            return;
        }
        String type = query.getOrDefault("types", "");
        List<String[]> near = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/outside/places.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] field = line.split("\t");
            if (field[0].equals(type) && metres(lat, lng, Double.parseDouble(field[1]), Double.parseDouble(field[2])) <= radius) {
                near.add(field);
            }
        }
        near.sort(Comparator.comparingDouble(field -> metres(lat, lng, Double.parseDouble(field[1]), Double.parseDouble(field[2]))));
        List<Object> results = new ArrayList<>();
        for (String[] field : near) {
            results.add(Backend.row("name", field[3], "vicinity", field[4], "types", List.of(field[0]),
                    "geometry", Backend.row("location", Backend.row("lat", field[1], "lng", field[2]))));
        }
        Outside.reply(exchange, 200, Backend.row("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    /** The great-circle distance between two points, in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
