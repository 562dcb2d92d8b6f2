/*
 * Stand-in backend, animal sacrifice orders: animal_list.php (the animals in
 * data/animal_list.tsv), animal_sac_order.php, animal_sac_order_list.php, animal_task_done.php
 * and animal_sacrifice_image.php (the "how it works" image that data/animal_sacrifice_image.tsv
 * names). The images are files in data/media.
 *
 * An order is recorded only from a transMainId that is an "animal_sacrifice" payment of the same
 * user that no other order used, covering its animals' prices (Membership.paid). Each animal of
 * an order keeps its steps as they happen: done_payment when the order is recorded, done_sms when
 * the SMS to the order's mobile number is sent (written to this server's log, which stands in for
 * the SMS service), done_task when the user notifies the slaughterhouse, done_sacrifice when the
 * slaughterhouse reports it done (sacrificeDone: no screen of the app sends that report).
 * Times are UTC "yyyy-MM-dd HH:mm:ss".
 */
package backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnimalSacrifice {

    private static final List<Map<String, String>> ANIMALS = new ArrayList<>();
    private static final List<Map<String, String>> IMAGES = new ArrayList<>();

    static void register(Map<String, Backend.Endpoint> endpoints) throws Exception {
        Backend.execute("CREATE TABLE IF NOT EXISTS sac_orders (sac_main_id INT AUTO_INCREMENT PRIMARY KEY, user_id VARCHAR(20),"
                + " order_id VARCHAR(20) DEFAULT '', trans_id VARCHAR(20) UNIQUE, mobile_country_code VARCHAR(10),"
                + " mobile_number VARCHAR(30), mobile_full_number VARCHAR(30), message VARCHAR(500) DEFAULT '', created VARCHAR(20))");
        Backend.execute("CREATE TABLE IF NOT EXISTS sacrifices (sac_id INT AUTO_INCREMENT PRIMARY KEY, sac_main_id INT,"
                + " sac_name VARCHAR(200), sac_purpose VARCHAR(50), sac_date VARCHAR(10), sac_animal VARCHAR(100), animal_id VARCHAR(10),"
                + " price DECIMAL(12,2), done_payment VARCHAR(1) DEFAULT '0', done_sms VARCHAR(1) DEFAULT '0',"
                + " done_task VARCHAR(1) DEFAULT '0', done_sacrifice VARCHAR(1) DEFAULT '0')");
        ANIMALS.clear();
        ANIMALS.addAll(Backend.table("animal_list.tsv"));
        IMAGES.clear();
        IMAGES.addAll(Backend.table("animal_sacrifice_image.tsv"));
        endpoints.put("animal_list.php", AnimalSacrifice::animals);
        endpoints.put("animal_sac_order.php", AnimalSacrifice::order);
        endpoints.put("animal_sac_order_list.php", AnimalSacrifice::orderList);
        endpoints.put("animal_task_done.php", AnimalSacrifice::taskDone);
        endpoints.put("animal_sacrifice_image.php", AnimalSacrifice::image);
    }

    /** The slaughterhouse's report that a notified sacrifice is done; false when it isn't notified. */
    public static boolean sacrificeDone(String sacId) throws Exception {
        synchronized (Backend.class) {
            return Backend.update("UPDATE sacrifices SET done_sacrifice = '1' WHERE sac_id = ? AND done_task = '1'", sacId) > 0;
        }
    }

    private static Object animals(Map<String, String> p) {
        return withImageUrls(ANIMALS);
    }

    private static Object image(Map<String, String> p) {
        return withImageUrls(IMAGES);
    }

    /** The rows after a "success" head, their image paths (media/NAME) as URLs. */
    private static List<Object> withImageUrls(List<Map<String, String>> rows) {
        List<Object> reply = Backend.status("success");
        for (Map<String, String> row : rows) {
            Map<String, String> copy = new LinkedHashMap<>(row);
            copy.put("image", Backend.url(row.get("image")));
            reply.add(copy);
        }
        return reply;
    }

    /**
     * The sacrifices in a JSON array of {"name","date","animal_id","purpose"}, each with its
     * animal's name and price from the list; null when it isn't one, or names an unknown animal or
     * a date that isn't yyyy-MM-dd.
     */
    private static List<Map<String, String>> sacrifices(String json) {
        try {
            JSONArray array = new JSONArray(json);
            List<Map<String, String>> rows = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Map<String, String> animal = null;
                for (Map<String, String> row : ANIMALS) {
                    if (row.get("aid").equals(item.getString("animal_id"))) {
                        animal = row;
                    }
                }
                if (animal == null) {
                    return null;
                }
                rows.add(Map.of("name", item.getString("name"), "date", LocalDate.parse(item.getString("date")).toString(),
                        "purpose", item.getString("purpose"), "animal_id", animal.get("aid"), "animal", animal.get("name"),
                        "price", animal.get("price")));
            }
            return rows;
        } catch (Exception e) {
            return null;
        }
    }

    private static Object order(Map<String, String> p) throws Exception {
        String userId = Accounts.param(p, "user_id"), transId = Accounts.param(p, "transMainId");
        Object placed = Membership.placedBefore("sac_orders", transId, userId);
        if (placed != null) {
            return placed;
        }
        List<Map<String, String>> sacrifices = sacrifices(p.getOrDefault("sac_array", ""));
        if (sacrifices == null || sacrifices.isEmpty()) {
            return Backend.status("failed");
        }
        double total = 0;
        for (Map<String, String> sacrifice : sacrifices) {
            total += Double.parseDouble(sacrifice.get("price"));
        }
        if (!Membership.paid(transId, userId, "animal_sacrifice", total)) {
            return Backend.status("failed");
        }

        String mobile = Accounts.param(p, "mobile_full_number");
        String sacMainId = Backend.insert("INSERT INTO sac_orders (user_id, trans_id, mobile_country_code, mobile_number,"
                        + " mobile_full_number, created) VALUES (?,?,?,?,?,?)", userId, transId, Accounts.param(p, "mobile_country_code"),
                Accounts.param(p, "mobile_number"), mobile, Membership.now());
        String orderId = String.format("SAC%06d", Integer.parseInt(sacMainId));
        String message = "Your order " + orderId + " is placed. Its details go by SMS to " + mobile + ".";
        Backend.update("UPDATE sac_orders SET order_id = ?, message = ? WHERE sac_main_id = ?", orderId, message, sacMainId);
        for (Map<String, String> sacrifice : sacrifices) {
            Backend.insert("INSERT INTO sacrifices (sac_main_id, sac_name, sac_purpose, sac_date, sac_animal, animal_id, price,"
                            + " done_payment) VALUES (?,?,?,?,?,?,?,'1')", sacMainId, sacrifice.get("name"), sacrifice.get("purpose"),
                    sacrifice.get("date"), sacrifice.get("animal"), sacrifice.get("animal_id"), sacrifice.get("price"));
        }
        System.out.println("SMS to " + mobile + ": Your animal sacrifice order " + orderId + " is paid: " + sacrifices.size()
                + " animal(s). Notify the slaughterhouse in the app when it may go ahead.");
        Backend.update("UPDATE sacrifices SET done_sms = '1' WHERE sac_main_id = ?", sacMainId);
        return Backend.status("success", "message", message);
    }

    private static Object orderList(Map<String, String> p) throws Exception {
        List<Map<String, Object>> orders = Backend.query("SELECT sac_main_id, created, order_id FROM sac_orders WHERE user_id = ?"
                + " ORDER BY sac_main_id DESC", Accounts.param(p, "user_id"));
        for (Map<String, Object> order : orders) {
            order.put("sac_details", Backend.query("SELECT sac_id, sac_name, sac_purpose, sac_date, sac_animal, done_payment,"
                    + " done_sms, done_task, done_sacrifice FROM sacrifices WHERE sac_main_id = ? ORDER BY sac_id", order.get("sac_main_id")));
        }
        return Membership.rowsReply(orders);
    }

    private static Object taskDone(Map<String, String> p) throws Exception {
        int done = Backend.update("UPDATE sacrifices SET done_task = '1' WHERE sac_id = ? AND done_payment = '1' AND done_sms = '1'",
                Accounts.param(p, "animal_sac_id"));
        return Backend.status(done > 0 ? "success" : "failed");
    }
}
