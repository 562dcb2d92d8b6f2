/*
 * Stand-in backend, memberships and payments: feature_pricing.php (the plans in
 * data/feature_pricing.tsv), coupon_check.php, transaction_add.php (records a payment the payment
 * page says the gateway took), membership_order.php, membership_check.php, membership_list.php and
 * transaction_history.php.
 *
 * A membership is recorded only from an order whose transMainId is an "app_feature" payment of
 * the same user that no other order used, covering the order's price: the plans' prices (bulk
 * prices when every plan of several is taken) times the months, less the coupon's discount; or,
 * when the coupon's discount covers the whole price, from an order whose transMainId is "0" (no
 * payment). No coupon and no paid account are shipped: addCoupon is for tests. Times are UTC
 * "yyyy-MM-dd HH:mm:ss".
 */
package backend;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class Membership {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Coupon rules a test may set: an empty or missing one doesn't apply. */
    private static final List<String> COUPON_RULES = Arrays.asList("expires", "quantity", "user_ids", "user_type",
            "min_age", "max_age", "gender", "country_code", "plan_id", "feature_type");
    private static final List<Map<String, String>> PLANS = new ArrayList<>();

    static void register(Map<String, Backend.Endpoint> endpoints) throws Exception {
        Backend.execute("CREATE TABLE IF NOT EXISTS transactions (trans_id INT AUTO_INCREMENT PRIMARY KEY, user_id VARCHAR(20),"
                + " order_no VARCHAR(20) DEFAULT '', amount DECIMAL(12,2), currency VARCHAR(10), details VARCHAR(500),"
                + " transaction_code VARCHAR(50), gateway_id VARCHAR(100) UNIQUE, created VARCHAR(20))");
        Backend.execute("CREATE TABLE IF NOT EXISTS coupons (coupon_id INT AUTO_INCREMENT PRIMARY KEY, coupon_code VARCHAR(50),"
                + " discount DECIMAL(12,2), expires VARCHAR(10) DEFAULT '', quantity VARCHAR(10) DEFAULT '',"
                + " user_ids VARCHAR(500) DEFAULT '', user_type VARCHAR(10) DEFAULT '', min_age VARCHAR(5) DEFAULT '',"
                + " max_age VARCHAR(5) DEFAULT '', gender VARCHAR(10) DEFAULT '', country_code VARCHAR(10) DEFAULT '',"
                + " plan_id VARCHAR(10) DEFAULT '', feature_type VARCHAR(2) DEFAULT '')");
        Backend.execute("CREATE TABLE IF NOT EXISTS membership_orders (mem_main_id INT AUTO_INCREMENT PRIMARY KEY,"
                + " user_id VARCHAR(20), order_id VARCHAR(20) DEFAULT '', trans_id VARCHAR(20) UNIQUE, coupon_id VARCHAR(20),"
                + " price_total DECIMAL(12,2), months INT, message VARCHAR(500) DEFAULT '', created VARCHAR(20))");
        Backend.execute("CREATE TABLE IF NOT EXISTS memberships (mem_id INT AUTO_INCREMENT PRIMARY KEY, mem_main_id INT,"
                + " user_id VARCHAR(20), plan_id VARCHAR(10), plan_name VARCHAR(200), start_date VARCHAR(20), end_date VARCHAR(20))");
        PLANS.clear();
        PLANS.addAll(Backend.table("feature_pricing.tsv"));
        endpoints.put("feature_pricing.php", Membership::featurePricing);
        endpoints.put("coupon_check.php", Membership::couponCheck);
        endpoints.put("transaction_add.php", Membership::transactionAdd);
        endpoints.put("membership_order.php", Membership::membershipOrder);
        endpoints.put("membership_check.php", Membership::membershipCheck);
        endpoints.put("membership_list.php", Membership::membershipList);
        endpoints.put("transaction_history.php", Membership::transactionHistory);
    }

    /** For tests only: adds a coupon worth discount SAR, with rules given as "column=value". Returns its id. */
    public static String addCoupon(String code, String discount, String... rules) throws Exception {
        synchronized (Backend.class) {
            String id = Backend.insert("INSERT INTO coupons (coupon_code, discount) VALUES (?, ?)", code, discount);
            for (String rule : rules) {
                String[] pair = rule.split("=", 2);
                if (!COUPON_RULES.contains(pair[0])) {
                    throw new IllegalArgumentException("no such coupon rule: " + pair[0]);
                }
                Backend.update("UPDATE coupons SET " + pair[0] + " = ? WHERE coupon_id = ?", pair[1], id);
            }
            return id;
        }
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(TIME);
    }

    private static List<Map<String, String>> plans(String type) {
        List<Map<String, String>> plans = new ArrayList<>();
        for (Map<String, String> plan : PLANS) {
            if (plan.get("type").equalsIgnoreCase(type)) {
                plans.add(plan);
            }
        }
        return plans;
    }

    private static Object featurePricing(Map<String, String> p) {
        List<Map<String, String>> plans = plans(Accounts.param(p, "type"));
        if (plans.isEmpty()) {
            return Backend.status("empty");
        }
        List<Object> reply = Backend.status("success");
        for (Map<String, String> plan : plans) {
            reply.add(Backend.row("pid", plan.get("pid"), "icon", plan.get("icon"), "code", plan.get("code"),
                    "name", plan.get("name"), "details", plan.get("details"), "price", plan.get("price"),
                    "bulk_price", plan.get("bulk_price")));
        }
        return reply;
    }

    /** The plan ids in a JSON array of {"p_id":..}, or null when it isn't one. */
    private static Set<String> planIds(String json) {
        try {
            JSONArray array = new JSONArray(json);
            Set<String> ids = new LinkedHashSet<>();
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getJSONObject(i).getString("p_id"));
            }
            return ids;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whether the coupon may be used by this user on these plans, taken singly ("1") or all at
     * the bulk price ("2"): "success" or the failure status coupon_check.php answers.
     */
    private static String couponStatus(Map<String, Object> coupon, String userId, Set<String> planIds, String featureType)
            throws Exception {
        List<Map<String, Object>> users = Backend.query("SELECT age, gender, mob_country_code, head_id FROM users WHERE uid = ?", userId);
        if (coupon == null || users.isEmpty()) {
            return "coupon_invalid";
        }
        Map<String, Object> user = users.get(0);
        String expires = (String) coupon.get("expires"), quantity = (String) coupon.get("quantity");
        String minAge = (String) coupon.get("min_age"), maxAge = (String) coupon.get("max_age");
        String gender = (String) coupon.get("gender"), country = (String) coupon.get("country_code");
        String age = (String) user.get("age");
        if (!expires.isEmpty() && expires.compareTo(now().substring(0, 10)) < 0) {
            return "coupon_expired";
        }
        if (!quantity.isEmpty() && Backend.query("SELECT mem_main_id FROM membership_orders WHERE coupon_id = ?",
                coupon.get("coupon_id")).size() >= Integer.parseInt(quantity)) {
            return "coupon_quanity";
        }
        if (!coupon.get("user_ids").toString().isEmpty()
                && !Arrays.asList(coupon.get("user_ids").toString().split(",")).contains(userId)) {
            return "coupon_limited_user";
        }
        String userType = user.get("head_id").toString().isEmpty() ? "HOF" : "NOT_HOF";
        if (!coupon.get("user_type").toString().isEmpty() && !coupon.get("user_type").equals(userType)) {
            return "coupon_user_privillege";
        }
        if ((!minAge.isEmpty() || !maxAge.isEmpty() || !gender.isEmpty())
                && (!age.matches("\\d+") || user.get("gender").toString().isEmpty())) {
            return "coupon_user_error";
        }
        if ((!minAge.isEmpty() && Integer.parseInt(age) < Integer.parseInt(minAge))
                || (!maxAge.isEmpty() && Integer.parseInt(age) > Integer.parseInt(maxAge))) {
            return "coupon_user_age";
        }
        if (!gender.isEmpty() && !gender.equalsIgnoreCase(user.get("gender").toString())) {
            return "coupon_user_gender";
        }
        if (!country.isEmpty() && !country.replaceAll("\\D", "").equals(user.get("mob_country_code").toString().replaceAll("\\D", ""))) {
            return "coupon_user_country";
        }
        if (!coupon.get("plan_id").toString().isEmpty() && !planIds.contains(coupon.get("plan_id").toString())) {
            return "coupon_feature";
        }
        if (!coupon.get("feature_type").toString().isEmpty() && !coupon.get("feature_type").equals(featureType)) {
            return "coupon_applicable_feature";
        }
        return "success";
    }

    private static Map<String, Object> coupon(String column, String value) throws Exception {
        List<Map<String, Object>> rows = Backend.query("SELECT * FROM coupons WHERE " + column + " = ?", value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Object couponCheck(Map<String, String> p) throws Exception {
        Set<String> planIds = planIds(p.getOrDefault("user_feature_code", ""));
        Map<String, Object> coupon = coupon("UPPER(coupon_code)", Accounts.param(p, "coupon_code").toUpperCase());
        String status = planIds == null ? "coupon_invalid"
                : couponStatus(coupon, Accounts.param(p, "user_id"), planIds, Accounts.param(p, "user_feature_type"));
        List<Object> reply = Backend.status(status);
        if (status.equals("success")) {
            reply.add(Backend.row("total_discount", coupon.get("discount"), "coupon_id", coupon.get("coupon_id")));
        }
        return reply;
    }

    private static Object transactionAdd(Map<String, String> p) throws Exception {
        String userId = Accounts.param(p, "user_id"), gatewayId = Accounts.param(p, "gateway_id");
        double amount;
        try {
            amount = Double.parseDouble(Accounts.param(p, "amount"));
        } catch (NumberFormatException e) {
            return Backend.status("failed");
        }
        if (gatewayId.isEmpty() || !(amount > 0) || Backend.query("SELECT uid FROM users WHERE uid = ?", userId).isEmpty()) {
            return Backend.status("failed");
        }
        // the page sends a payment again when recording it failed: the same gateway id, the same record
        List<Map<String, Object>> known = Backend.query("SELECT trans_id, order_no, user_id FROM transactions WHERE gateway_id = ?", gatewayId);
        if (!known.isEmpty()) {
            return known.get(0).get("user_id").equals(userId)
                    ? Backend.status("success", "trans_id", known.get(0).get("trans_id"), "order_no", known.get(0).get("order_no"))
                    : Backend.status("failed");
        }
        String transId = Backend.insert("INSERT INTO transactions (user_id, amount, currency, details, transaction_code, gateway_id, created)"
                        + " VALUES (?,?,?,?,?,?,?)", userId, amount, Accounts.param(p, "amount_currency"), Accounts.param(p, "details"),
                Accounts.param(p, "transaction_code"), gatewayId, now());
        String orderNo = String.format("TR%06d", Integer.parseInt(transId));
        Backend.update("UPDATE transactions SET order_no = ? WHERE trans_id = ?", orderNo, transId);
        return Backend.status("success", "trans_id", transId, "order_no", orderNo);
    }

    private static Object membershipOrder(Map<String, String> p) throws Exception {
        String userId = Accounts.param(p, "user_id"), transId = Accounts.param(p, "transMainId");
        Object placed = placedBefore("membership_orders", transId, userId);
        if (placed != null) {
            return placed;
        }
        Set<String> planIds = planIds(p.getOrDefault("mem_plan_array", ""));
        int months = Arrays.asList("1", "2", "3", "6", "12").contains(Accounts.param(p, "month"))
                ? Integer.parseInt(Accounts.param(p, "month")) : 0;
        List<Map<String, String>> basic = plans("BASIC"), chosen = new ArrayList<>();
        for (Map<String, String> plan : basic) {
            if (planIds != null && planIds.contains(plan.get("pid"))) {
                chosen.add(plan);
            }
        }
        if (planIds == null || planIds.isEmpty() || chosen.size() != planIds.size() || months == 0) {
            return Backend.status("failed");
        }
        boolean bulk = basic.size() > 1 && chosen.size() == basic.size();
        double total = 0;
        for (Map<String, String> plan : chosen) {
            total += Double.parseDouble(plan.get(bulk ? "bulk_price" : "price")) * months;
        }
        String couponId = Accounts.param(p, "coupon_id");
        if (!couponId.isEmpty()) {
            Map<String, Object> coupon = coupon("coupon_id", couponId);
            String status = couponStatus(coupon, userId, planIds, bulk ? "2" : "1");
            if (!status.equals("success")) {
                return Backend.status(status);
            }
            total = Math.max(0, total - Double.parseDouble(coupon.get("discount").toString()));
        }
        // a free order has no payment: its trans_id stays NULL, so free orders don't collide
        boolean free = transId.equals("0") && total == 0;
        if (!free && !paid(transId, userId, "app_feature", total)) {
            return Backend.status("failed");
        }

        LocalDateTime start = LocalDateTime.now(ZoneOffset.UTC);
        String end = start.plusMonths(months).format(TIME);
        String memMainId = Backend.insert("INSERT INTO membership_orders (user_id, trans_id, coupon_id, price_total, months, created)"
                + " VALUES (?,?,?,?,?,?)", userId, free ? null : transId, couponId, total, months, start.format(TIME));
        String orderId = String.format("MEM%06d", Integer.parseInt(memMainId));
        String message = "Your order " + orderId + " is confirmed. Your membership runs until " + end.substring(0, 10) + ".";
        Backend.update("UPDATE membership_orders SET order_id = ?, message = ? WHERE mem_main_id = ?", orderId, message, memMainId);
        for (Map<String, String> plan : chosen) {
            Backend.insert("INSERT INTO memberships (mem_main_id, user_id, plan_id, plan_name, start_date, end_date) VALUES (?,?,?,?,?,?)",
                    memMainId, userId, plan.get("pid"), plan.get("name"), start.format(TIME), end);
        }
        return Backend.status("success", "message", message);
    }

    /**
     * The reply to a repeated request for an order that transId already placed in the table (its
     * columns trans_id, user_id and message), or null when no order has used transId yet.
     */
    static Object placedBefore(String table, String transId, String userId) throws Exception {
        List<Map<String, Object>> done = Backend.query("SELECT user_id, message FROM " + table + " WHERE trans_id = ?", transId);
        if (done.isEmpty()) {
            return null;
        }
        return done.get(0).get("user_id").equals(userId) ? Backend.status("success", "message", done.get(0).get("message"))
                : Backend.status("failed");
    }

    /** Whether transId is a payment of this user, made for transactionCode, of at least total. */
    static boolean paid(String transId, String userId, String transactionCode, double total) throws Exception {
        List<Map<String, Object>> paid = Backend.query("SELECT amount FROM transactions WHERE trans_id = ? AND user_id = ?"
                + " AND transaction_code = ?", transId, userId, transactionCode);
        return !paid.isEmpty() && Double.parseDouble(paid.get(0).get("amount").toString()) >= total - 0.005;
    }

    private static Object membershipCheck(Map<String, String> p) throws Exception {
        boolean member = !Backend.query("SELECT mem_id FROM memberships WHERE user_id = ? AND plan_id = ? AND end_date > ?",
                Accounts.param(p, "user_id"), Accounts.param(p, "mem_plan_id"), now()).isEmpty();
        return Backend.status(member ? "paid_member" : "not_member");
    }

    private static Object membershipList(Map<String, String> p) throws Exception {
        List<Map<String, Object>> orders = Backend.query("SELECT mem_main_id, order_id FROM membership_orders WHERE user_id = ?"
                + " ORDER BY mem_main_id DESC", Accounts.param(p, "user_id"));
        for (Map<String, Object> order : orders) {
            order.put("mem_details", Backend.query("SELECT plan_name AS mem_plan_name, start_date, end_date FROM memberships"
                    + " WHERE mem_main_id = ? ORDER BY mem_id", order.get("mem_main_id")));
        }
        return rowsReply(orders);
    }

    private static Object transactionHistory(Map<String, String> p) throws Exception {
        return rowsReply(Backend.query("SELECT order_no, amount, details, created FROM transactions WHERE user_id = ?"
                + " ORDER BY trans_id DESC", Accounts.param(p, "user_id")));
    }

    /** The rows after a "success" head, or "empty_list" when there are none. */
    static Object rowsReply(List<Map<String, Object>> rows) {
        if (rows.isEmpty()) {
            return Backend.status("empty_list");
        }
        List<Object> reply = Backend.status("success");
        reply.addAll(rows);
        return reply;
    }
}
