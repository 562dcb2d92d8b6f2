/*
 * Stand-in backend, the Home Finder's homes: home_list.php, home_add.php, home_delete.php and
 * home_range_set.php.
 *
 * Each user keeps their own homes (a title, an address and a position) in homes; a user sees and
 * deletes only their own. A head of family's home range (metres; 0: no range) is kept in
 * home_ranges, apart from the family range (Locations.java).
 */
package backend;

import java.util.List;
import java.util.Map;

class Homes {

    static void register(Map<String, Backend.Endpoint> endpoints) throws Exception {
        Backend.execute("CREATE TABLE IF NOT EXISTS homes (hid INT AUTO_INCREMENT PRIMARY KEY, user_id VARCHAR(20),"
                + " home_title VARCHAR(255), home_address VARCHAR(1000), home_lat DOUBLE, home_lng DOUBLE)");
        Backend.execute("CREATE TABLE IF NOT EXISTS home_ranges (user_id VARCHAR(20) PRIMARY KEY, range_m INT)");
        endpoints.put("home_list.php", Homes::list);
        endpoints.put("home_add.php", Homes::add);
        endpoints.put("home_delete.php", Homes::delete);
        endpoints.put("home_range_set.php", Homes::rangeSet);
    }

    /** The user with this uid (uid, head_id), or null. */
    private static Map<String, Object> user(String uid) throws Exception {
        List<Map<String, Object>> rows = uid.matches("\\d{1,9}")
                ? Backend.query("SELECT uid, head_id FROM users WHERE uid = ?", uid) : List.of();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The user's homes, the oldest first; with none, "success" alone. */
    private static Object list(Map<String, String> p) throws Exception {
        Map<String, Object> user = user(Accounts.param(p, "user_id"));
        if (user == null) {
            return Backend.status("failed");
        }
        List<Object> reply = Backend.status("success");
        reply.addAll(Backend.query("SELECT hid, home_title, home_address, home_lat, home_lng FROM homes"
                + " WHERE user_id = ? ORDER BY hid", user.get("uid").toString()));
        return reply;
    }

    /** A home with a title, an address and a position; its hid. */
    private static Object add(Map<String, String> p) throws Exception {
        Map<String, Object> user = user(Accounts.param(p, "user_id"));
        String title = Accounts.param(p, "home_title"), address = Accounts.param(p, "home_address");
        double lat, lng;
        try {
            lat = Double.parseDouble(Accounts.param(p, "home_lat"));
            lng = Double.parseDouble(Accounts.param(p, "home_lng"));
        } catch (NumberFormatException e) {
            return Backend.status("failed");
        }
        if (user == null || title.isEmpty() || address.isEmpty()) {
            return Backend.status("failed");
        }
        String hid = Backend.insert("INSERT INTO homes (user_id, home_title, home_address, home_lat, home_lng) VALUES (?,?,?,?,?)",
                user.get("uid").toString(), title, address, lat, lng);
        return Backend.status("success", "hid", hid);
    }

    /** One of the user's own homes. */
    private static Object delete(Map<String, String> p) throws Exception {
        String hid = Accounts.param(p, "hid");
        boolean deleted = hid.matches("\\d{1,9}") && Backend.update("DELETE FROM homes WHERE hid = ? AND user_id = ?",
                hid, Accounts.param(p, "user_id")) > 0;
        return Backend.status(deleted ? "success" : "failed");
    }

    /** A head of family's home range, in metres. */
    private static Object rangeSet(Map<String, String> p) throws Exception {
        Map<String, Object> user = user(Accounts.param(p, "user_id"));
        String range = Accounts.param(p, "range");
        if (user == null || !user.get("head_id").toString().isEmpty() || !range.matches("\\d{1,7}")) {
            return Backend.status("failed");
        }
        Backend.update("MERGE INTO home_ranges (user_id, range_m) KEY (user_id) VALUES (?, ?)",
                user.get("uid").toString(), Integer.parseInt(range));
        return Backend.status("success");
    }
}
