/*
 * Stand-in backend, online doctor plans: online_doctor_plan.php (the plans in
 * data/online_doctor_plan.tsv), online_doctor_order.php and online_doctor_check.php.
 *
 * A plan is recorded only from an order whose transMainId is an "online_doctor" payment of the
 * same user that no other order used, covering the plan's price (Membership.paid). It runs from
 * the order for the plan's validity in months; online_doctor_check.php answers the days left of
 * the one that runs longest. Times are UTC "yyyy-MM-dd HH:mm:ss".
 */
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OnlineDoctor {

    private static final List<Map<String, String>> PLANS = new ArrayList<>();

    static void register(Map<String, Backend.Endpoint> endpoints) throws Exception {
        Backend.execute("CREATE TABLE IF NOT EXISTS doctor_orders (doc_id INT AUTO_INCREMENT PRIMARY KEY, user_id VARCHAR(20),"
                + " order_id VARCHAR(20) DEFAULT '', trans_id VARCHAR(20) UNIQUE, plan_id VARCHAR(10), mobile_country_code VARCHAR(10),"
                + " mobile_number VARCHAR(30), mobile_full_number VARCHAR(30), start_date VARCHAR(20), end_date VARCHAR(20),"
                + " message VARCHAR(500) DEFAULT '')");
        PLANS.clear();
        PLANS.addAll(Backend.table("online_doctor_plan.tsv"));
        endpoints.put("online_doctor_plan.php", OnlineDoctor::plans);
        endpoints.put("online_doctor_order.php", OnlineDoctor::order);
        endpoints.put("online_doctor_check.php", OnlineDoctor::check);
    }

    private static Object plans(Map<String, String> p) {
        List<Object> reply = Backend.status("success");
        reply.addAll(PLANS);
        return reply;
    }

    private static Object order(Map<String, String> p) throws Exception {
        String userId = Accounts.param(p, "user_id"), transId = Accounts.param(p, "transMainId");
        Object placed = Membership.placedBefore("doctor_orders", transId, userId);
        if (placed != null) {
            return placed;
        }
        Map<String, String> plan = null;
        for (Map<String, String> row : PLANS) {
            if (row.get("pid").equals(Accounts.param(p, "planId"))) {
                plan = row;
            }
        }
        if (plan == null || !Membership.paid(transId, userId, "online_doctor", Double.parseDouble(plan.get("price")))) {
            return Backend.status("failed");
        }

        LocalDateTime start = LocalDateTime.now(ZoneOffset.UTC);
        String end = start.plusMonths(Integer.parseInt(plan.get("validity"))).format(Membership.TIME);
        String docId = Backend.insert("INSERT INTO doctor_orders (user_id, trans_id, plan_id, mobile_country_code, mobile_number,"
                        + " mobile_full_number, start_date, end_date) VALUES (?,?,?,?,?,?,?,?)", userId, transId, plan.get("pid"),
                Accounts.param(p, "mobile_country_code"), Accounts.param(p, "mobile_number"), Accounts.param(p, "mobile_full_number"),
                start.format(Membership.TIME), end);
        String orderId = String.format("DOC%06d", Integer.parseInt(docId));
        String message = "Your order " + orderId + " for the " + plan.get("plan_name") + " plan is placed. It runs until "
                + end.substring(0, 10) + ".";
        Backend.update("UPDATE doctor_orders SET order_id = ?, message = ? WHERE doc_id = ?", orderId, message, docId);
        return Backend.status("success", "message", message);
    }

    private static Object check(Map<String, String> p) throws Exception {
        String end = Backend.query("SELECT MAX(end_date) AS end_date FROM doctor_orders WHERE user_id = ? AND end_date > ?",
                Accounts.param(p, "user_id"), Membership.now()).get(0).get("end_date").toString();
        if (end.isEmpty()) {
            return Backend.status("empty");
        }
        long days = ChronoUnit.DAYS.between(LocalDate.now(ZoneOffset.UTC), LocalDate.parse(end.substring(0, 10)));
        return Backend.status("success", "rem_day", days);
    }
}
