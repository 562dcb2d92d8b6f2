/*
 * Stand-in backend, families: family_member_list.php, check_add_member_option.php,
 * member_count.php, family_member_request_add.php, family_member_response_add.php,
 * family_member_add.php, family_member_search.php and family_member_search_add.php.
 *
 * A family is its head (HOF, users.head_id empty) and the users whose head_id is the head's uid; a
 * user who heads no one is a family of one. Requests wait in family_requests: "add" from a head to
 * a user on their own, who joins the head's family on accepting; "delete" between a head and a
 * member, either way, which takes the member out of the family when the other side accepts. A
 * member account that a head adds gets a generated password, which is written to this log in place
 * of the SMS that would carry it.
 */
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Family {

    private static final String USER_COLUMNS = "uid, user_name AS username, first_name, last_name, age, mobile, email,"
            + " gender, photo, head_id";

    static void register(Map<String, Backend.Endpoint> endpoints) throws Exception {
        Backend.execute("CREATE TABLE IF NOT EXISTS family_requests (request_id INT AUTO_INCREMENT PRIMARY KEY,"
                + " from_id INT, to_id INT, request_type VARCHAR(10))");
        endpoints.put("family_member_list.php", Family::list);
        endpoints.put("check_add_member_option.php", Family::addMemberOption);
        endpoints.put("member_count.php", Family::memberCount);
        endpoints.put("family_member_request_add.php", Family::requestAdd);
        endpoints.put("family_member_response_add.php", Family::responseAdd);
        endpoints.put("family_member_add.php", Family::memberAdd);
        endpoints.put("family_member_search.php", Family::search);
        endpoints.put("family_member_search_add.php", Family::searchAdd);
    }

    /** The user with this uid, or null. */
    private static Map<String, Object> user(String uid) throws Exception {
        if (!uid.matches("\\d{1,9}")) {
            return null;
        }
        List<Map<String, Object>> rows = Backend.query("SELECT " + USER_COLUMNS + " FROM users WHERE uid = ?", uid);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String uid(Map<String, Object> user) {
        return (String) user.get("uid");
    }

    private static String headId(Map<String, Object> user) {
        return (String) user.get("head_id");
    }

    /** The uid of the family's head: the user's own when the user heads it. */
    private static String familyOf(Map<String, Object> user) {
        return headId(user).isEmpty() ? uid(user) : headId(user);
    }

    private static int members(String headUid) throws Exception {
        return Backend.query("SELECT uid FROM users WHERE head_id = ?", headUid).size();
    }

    /** Heads no family and is in none, so may join one. */
    private static boolean onTheirOwn(Map<String, Object> user) throws Exception {
        return headId(user).isEmpty() && members(uid(user)) == 0;
    }

    /** A row as the lists show it; is_hof is "yes" only for the caller's own head. */
    private static Map<String, Object> row(Map<String, Object> user, Map<String, Object> caller) {
        user.put("is_hof", uid(user).equals(headId(caller)) ? "yes" : "no");
        user.remove("head_id");
        return user;
    }

    private static List<Map<String, Object>> pending(String type, String a, String b) throws Exception {
        return Backend.query("SELECT request_id FROM family_requests WHERE request_type = ?"
                + " AND ((from_id = ? AND to_id = ?) OR (from_id = ? AND to_id = ?))", type, a, b, b, a);
    }

    private static Object list(Map<String, String> p) throws Exception {
        Map<String, Object> caller = user(Accounts.param(p, "user_id"));
        if (caller == null) {
            return Backend.status("failed");
        }
        List<Object> family = new ArrayList<>();
        if (!headId(caller).isEmpty()) {
            family.add(row(user(headId(caller)), caller));
        }
        for (Map<String, Object> member : Backend.query("SELECT " + USER_COLUMNS + " FROM users WHERE head_id = ?"
                + " AND uid <> ? ORDER BY uid", familyOf(caller), uid(caller))) {
            family.add(row(member, caller));
        }
        List<Object> received = new ArrayList<>();
        for (Map<String, Object> request : Backend.query("SELECT request_id, request_type, from_id FROM family_requests"
                + " WHERE to_id = ? ORDER BY request_id", uid(caller))) {
            Map<String, Object> sender = row(user((String) request.get("from_id")), caller);
            sender.put("request_id", request.get("request_id"));
            sender.put("type", request.get("request_type"));
            received.add(sender);
        }
        List<Object> sent = new ArrayList<>();
        for (Map<String, Object> request : Backend.query("SELECT request_id, to_id FROM family_requests"
                + " WHERE from_id = ? ORDER BY request_id", uid(caller))) {
            Map<String, Object> receiver = row(user((String) request.get("to_id")), caller);
            receiver.put("request_id", request.get("request_id"));
            sent.add(receiver);
        }
        return Backend.status("success", "family_list", family, "new_list", received, "sent_list", sent);
    }

    /** "yes" for a user who heads a family, even of one, and so may add members. */
    private static Object addMemberOption(Map<String, String> p) throws Exception {
        Map<String, Object> caller = user(Accounts.param(p, "user_id"));
        return Backend.status(caller != null && headId(caller).isEmpty() ? "yes" : "no");
    }

    /** The members of the caller's family, its head not counted. */
    private static Object memberCount(Map<String, String> p) throws Exception {
        Map<String, Object> caller = user(Accounts.param(p, "user_id"));
        if (caller == null) {
            return Backend.status("failed");
        }
        return Backend.status("success", "total_member", String.valueOf(members(familyOf(caller))));
    }

    /** A "delete" request between a head and a member of the head's family, either way. */
    private static Object requestAdd(Map<String, String> p) throws Exception {
        Map<String, Object> from = user(Accounts.param(p, "user_id"));
        Map<String, Object> to = user(Accounts.param(p, "request_to"));
        if (from == null || to == null) {
            return Backend.status("empty");
        }
        boolean related = headId(from).equals(uid(to)) || headId(to).equals(uid(from));
        if (!Accounts.param(p, "request_type").equals("delete") || !related) {
            return Backend.status("no");
        }
        if (!pending("delete", uid(from), uid(to)).isEmpty()) {
            return Backend.status("exists");
        }
        Backend.insert("INSERT INTO family_requests (from_id, to_id, request_type) VALUES (?,?,?)", uid(from), uid(to), "delete");
        Notifications.add(uid(to), "family", "family_member", "Family request", from.get("username") + " asks to end your family link");
        return Backend.status("success");
    }

    /**
     * Answers a request: "cancel" withdraws it; "add" and "delete" with request_response "done"
     * accept it. A request that no longer fits the families is dropped and answered "no".
     */
    private static Object responseAdd(Map<String, String> p) throws Exception {
        String requestId = Accounts.param(p, "request_id");
        List<Map<String, Object>> requests = requestId.matches("\\d{1,9}") ? Backend.query(
                "SELECT from_id, to_id, request_type FROM family_requests WHERE request_id = ?", requestId) : List.of();
        if (requests.isEmpty()) {
            return Backend.status("empty");
        }
        String type = Accounts.param(p, "request_type");
        if (type.equals("cancel")) {
            Backend.update("DELETE FROM family_requests WHERE request_id = ?", requestId);
            return Backend.status("success");
        }
        Map<String, Object> request = requests.get(0);
        if (!type.equals(request.get("request_type")) || !Accounts.param(p, "request_response").equals("done")) {
            return Backend.status("no");
        }
        Map<String, Object> from = user((String) request.get("from_id"));
        Map<String, Object> to = user((String) request.get("to_id"));
        Backend.update("DELETE FROM family_requests WHERE request_id = ?", requestId);
        if (type.equals("add") && headId(from).isEmpty() && onTheirOwn(to)) {
            Backend.update("UPDATE users SET head_id = ? WHERE uid = ?", uid(from), uid(to));
            // The one who joined heads no family any more: the other add requests to or from them go.
            Backend.update("DELETE FROM family_requests WHERE request_type = 'add' AND (from_id = ? OR to_id = ?)", uid(to), uid(to));
            Notifications.add(uid(from), "family", "family_member", "Request accepted", to.get("username") + " joined your family");
            return Backend.status("success");
        }
        if (type.equals("delete") && (headId(to).equals(uid(from)) || headId(from).equals(uid(to)))) {
            String member = headId(to).equals(uid(from)) ? uid(to) : uid(from);
            Backend.update("UPDATE users SET head_id = '' WHERE uid = ?", member);
            Notifications.add(uid(from), "family", "family_member", "Request accepted", to.get("username") + " accepted to end your family link");
            return Backend.status("success");
        }
        return Backend.status("no");
    }

    /** A new member account in the head's family, its password sent to the log as the SMS. */
    private static Object memberAdd(Map<String, String> p) throws Exception {
        Map<String, Object> head = user(Accounts.param(p, "head_id"));
        String userName = Accounts.param(p, "user_name");
        if (head == null || !headId(head).isEmpty() || userName.isEmpty()) {
            return Backend.status("failed");
        }
        String taken = Accounts.taken(userName, Accounts.param(p, "email"), Accounts.param(p, "mobile"));
        if (taken != null) {
            return Backend.status(taken);
        }
        String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            password.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        Accounts.insertUser(p, password.toString(), uid(head));
        System.out.println("SMS to " + Accounts.param(p, "mobile") + ": your Galbevik user name is " + userName
                + " and your password is " + password);
        return Backend.status("success");
    }

    /**
     * Users whose user name holds the text, the caller left out, each with its status: "available"
     * (on their own), "hof" (heads members) or "user" (in another family).
     */
    private static Object search(Map<String, String> p) throws Exception {
        String text = Accounts.param(p, "search_text").toLowerCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        List<Object> reply = Backend.status("empty");
        if (text.isEmpty()) {
            return reply;
        }
        for (Map<String, Object> user : Backend.query("SELECT " + USER_COLUMNS + " FROM users WHERE LOWER(user_name)"
                + " LIKE ? ESCAPE '\\' AND CAST(uid AS VARCHAR) <> ? ORDER BY user_name", "%" + text + "%", Accounts.param(p, "user_id"))) {
            String status = !headId(user).isEmpty() ? "user" : members(uid(user)) > 0 ? "hof" : "available";
            user.remove("head_id");
            user.put("user_id", user.remove("uid"));
            user.put("status", status);
            reply.add(user);
        }
        if (reply.size() > 1) {
            ((Map<String, Object>) reply.get(0)).put("status", "success");
        }
        return reply;
    }

    /** An "add" request from a head to a user on their own. */
    private static Object searchAdd(Map<String, String> p) throws Exception {
        Map<String, Object> head = user(Accounts.param(p, "head_id"));
        Map<String, Object> to = user(Accounts.param(p, "user_id"));
        if (head == null || to == null || !headId(head).isEmpty() || uid(head).equals(uid(to)) || !onTheirOwn(to)) {
            return Backend.status("no");
        }
        if (!pending("add", uid(head), uid(to)).isEmpty()) {
            return Backend.status("exists");
        }
        Backend.insert("INSERT INTO family_requests (from_id, to_id, request_type) VALUES (?,?,?)", uid(head), uid(to), "add");
        Notifications.add(uid(to), "family", "family_member", "Family request", head.get("username") + " invites you to join the family");
        return Backend.status("success");
    }
}
