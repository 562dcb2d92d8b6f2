/*
 * Stand-in backend, positions and places: location_update.php, family_member_location_list.php,
 * find_family_range_set.php, place_category.php and place_list.php.
 *
 * Every fix the app posts is kept in user_locations and written to this log. The location list
 * gives the caller the other members of their family (users.head_id, see Family.java) with their
 * last fix, "online" while that is under five minutes old, and the members of the virtual families
 * linked to it that show them (VirtualFamily.java). A head of family's range (metres; 0 or none: no range) is kept
 * in family_ranges; a fix that takes a member beyond it from the head, where the fix before was
 * within it, is reported to the head: written to this log, as Family writes its SMS. The place
 * categories and the backend's own places are data/place_category.tsv and data/places.tsv.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Locations {

    private static final long ONLINE_MILLIS = 5 * 60 * 1000;
    private static final List<Map<String, Object>> CATEGORIES = new ArrayList<>();
    private static final List<Map<String, Object>> PLACES = new ArrayList<>();

    static void register(Map<String, Backend.Endpoint> endpoints) throws Exception {
        Backend.execute("CREATE TABLE IF NOT EXISTS user_locations (fix_id INT AUTO_INCREMENT PRIMARY KEY,"
                + " user_id VARCHAR(20), latitude DOUBLE, longitude DOUBLE, created BIGINT)");
        Backend.execute("CREATE TABLE IF NOT EXISTS family_ranges (user_id VARCHAR(20) PRIMARY KEY, range_m INT)");
        CATEGORIES.clear();
        CATEGORIES.addAll(table("place_category.tsv"));
        PLACES.clear();
        PLACES.addAll(table("places.tsv"));
        endpoints.put("location_update.php", Locations::locationUpdate);
        endpoints.put("family_member_location_list.php", Locations::locationList);
        endpoints.put("find_family_range_set.php", Locations::rangeSet);
        endpoints.put("place_category.php", Locations::placeCategory);
        endpoints.put("place_list.php", Locations::placeList);
    }

    /** A tab-separated data file: one map a row, keyed by the header's names. */
    private static List<Map<String, Object>> table(String name) throws Exception {
        List<String> lines = Files.readAllLines(Backend.data(name), StandardCharsets.UTF_8);
        String[] columns = lines.get(0).split("\t");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (!line.isBlank()) {
                String[] values = line.split("\t", -1);
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], values[i]);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The user with this uid (uid, user_name, photo, head_id), or null. */
    private static Map<String, Object> user(String uid) throws Exception {
        List<Map<String, Object>> rows = uid.matches("\\d{1,9}")
                ? Backend.query("SELECT uid, user_name, photo, head_id FROM users WHERE uid = ?", uid) : List.of();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The uid of the user's family head: the user's own when the user heads it. */
    private static String headOf(Map<String, Object> user) {
        return user.get("head_id").toString().isEmpty() ? user.get("uid").toString() : user.get("head_id").toString();
    }

    /** The user's last fixes, the newest first. */
    private static List<Map<String, Object>> fixes(Object uid, int count) throws Exception {
        return Backend.query("SELECT latitude, longitude, created FROM user_locations WHERE user_id = ?"
                + " ORDER BY fix_id DESC LIMIT ?", uid.toString(), count);
    }

    private static Object locationUpdate(Map<String, String> p) throws Exception {
        Map<String, Object> user = user(Accounts.param(p, "user_id"));
        double latitude, longitude;
        try {
            latitude = Double.parseDouble(Accounts.param(p, "latitude"));
            longitude = Double.parseDouble(Accounts.param(p, "longitude"));
        } catch (NumberFormatException e) {
            return Backend.status("failed");
        }
        if (user == null) {
            return Backend.status("failed");
        }
        Backend.insert("INSERT INTO user_locations (user_id, latitude, longitude, created) VALUES (?,?,?,?)",
                user.get("uid").toString(), latitude, longitude, System.currentTimeMillis());
        System.out.println("Fix of " + user.get("user_name") + ": " + latitude + ", " + longitude);
        reportOutOfRange(user);
        return Backend.status("success");
    }

    /**
     * The user's new fix against the other side of each head-member pair it is part of: a member
     * now beyond the head's range, who was within it at the mover's fix before (or had none), is
     * reported to the head.
     */
    private static void reportOutOfRange(Map<String, Object> mover) throws Exception {
        String head = headOf(mover);
        List<Map<String, Object>> ranges = Backend.query("SELECT range_m FROM family_ranges WHERE user_id = ?", head);
        int range = ranges.isEmpty() ? 0 : Integer.parseInt(ranges.get(0).get("range_m").toString());
        if (range <= 0) {
            return;
        }
        List<Map<String, Object>> others = mover.get("uid").toString().equals(head)
                ? Backend.query("SELECT uid, user_name FROM users WHERE head_id = ?", head)
                : Backend.query("SELECT uid, user_name FROM users WHERE uid = ?", head);
        List<Map<String, Object>> moved = fixes(mover.get("uid"), 2);
        for (Map<String, Object> other : others) {
            List<Map<String, Object>> at = fixes(other.get("uid"), 1);
            if (at.isEmpty()) {
                continue;
            }
            double now = metres(moved.get(0), at.get(0));
            double before = moved.size() > 1 ? metres(moved.get(1), at.get(0)) : 0;
            if (now > range && before <= range) {
                String member = mover.get("uid").toString().equals(head) ? other.get("user_name").toString() : mover.get("user_name").toString();
                System.out.println("Push to user " + head + ": " + member + " goes out of range.");
            }
        }
    }

    /** The great-circle distance between two fixes, in metres. */
    private static double metres(Map<String, Object> a, Map<String, Object> b) {
        double lat1 = Double.parseDouble(a.get("latitude").toString()), lng1 = Double.parseDouble(a.get("longitude").toString());
        double lat2 = Double.parseDouble(b.get("latitude").toString()), lng2 = Double.parseDouble(b.get("longitude").toString());
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /**
     * The other members of the caller's family, the head as "head_of_family", with their last
     * fix ("" while none); virtual_family_id is the family's vf id (its head's uid), and
     * virtual_loc the members of the families linked to it as virtual families that show
     * them (VirtualFamily.java: privilege_track), as rows of their family's vf_id, type "virtual",
     * vf_name, latitude, longitude, photo and online_status.
     */
    private static Object locationList(Map<String, String> p) throws Exception {
        Map<String, Object> caller = user(Accounts.param(p, "user_id"));
        if (caller == null) {
            return Backend.status("failed");
        }
        String head = headOf(caller);
        List<Object> members = new ArrayList<>();
        for (Map<String, Object> member : Backend.query("SELECT uid, user_name, photo FROM users"
                + " WHERE (uid = ? OR head_id = ?) AND uid <> ? ORDER BY uid", head, head, caller.get("uid"))) {
            Map<String, Object> row = Backend.row("uid", member.get("uid"),
                    "type", member.get("uid").toString().equals(head) ? "head_of_family" : "member",
                    "username", member.get("user_name"));
            row.putAll(located(member));
            members.add(row);
        }
        List<Object> virtual = new ArrayList<>();
        for (String vfId : VirtualFamily.linkedAllowing(head, "privilege_track")) {
            Object name = Backend.query("SELECT " + VirtualFamily.VF_NAME + " AS vf_name FROM users WHERE uid = ?", vfId).get(0).get("vf_name");
            for (Map<String, Object> member : Backend.query("SELECT uid, photo FROM users WHERE uid = ? OR head_id = ? ORDER BY uid",
                    vfId, vfId)) {
                Map<String, Object> row = Backend.row("vf_id", vfId, "type", "virtual", "vf_name", name);
                row.putAll(located(member));
                virtual.add(row);
            }
        }
        return Backend.status("success", "virtual_family_id", head, "member_loc", members, "virtual_loc", virtual);
    }

    /** A user's last fix ("" while none), photo and online_status. */
    private static Map<String, Object> located(Map<String, Object> user) throws Exception {
        List<Map<String, Object>> last = fixes(user.get("uid"), 1);
        boolean known = !last.isEmpty();
        boolean online = known && System.currentTimeMillis() - Long.parseLong(last.get(0).get("created").toString()) < ONLINE_MILLIS;
        return Backend.row("latitude", known ? last.get(0).get("latitude") : "",
                "longitude", known ? last.get(0).get("longitude") : "",
                "photo", user.get("photo"),
                "online_status", online ? "online" : "offline");
    }

    /** A head of family's range, in metres. */
    private static Object rangeSet(Map<String, String> p) throws Exception {
        Map<String, Object> caller = user(Accounts.param(p, "user_id"));
        String range = Accounts.param(p, "range");
        if (caller == null || !caller.get("head_id").toString().isEmpty() || !range.matches("\\d{1,7}")) {
            return Backend.status("failed");
        }
        Backend.update("MERGE INTO family_ranges (user_id, range_m) KEY (user_id) VALUES (?, ?)",
                caller.get("uid").toString(), Integer.parseInt(range));
        return Backend.status("success");
    }

    private static Object placeCategory(Map<String, String> p) {
        List<Object> reply = Backend.status("success");
        for (Map<String, Object> category : CATEGORIES) {
            Map<String, Object> row = new LinkedHashMap<>(category);
            row.put("place_icon", Backend.url(category.get("place_icon").toString()));
            reply.add(row);
        }
        return reply;
    }

    /** The backend's own places of a category. */
    private static Object placeList(Map<String, String> p) {
        List<Object> reply = Backend.status("empty");
        for (Map<String, Object> place : PLACES) {
            if (place.get("place_type_id").equals(Accounts.param(p, "place_type_id"))) {
                Map<String, Object> row = new LinkedHashMap<>(place);
                row.remove("place_type_id");
                reply.add(row);
            }
        }
        if (reply.size() > 1) {
            ((Map<String, Object>) reply.get(0)).put("status", "success");
        }
        return reply;
    }
}
