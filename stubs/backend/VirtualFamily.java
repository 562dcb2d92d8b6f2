/*
 * Stand-in backend, virtual families: virtual_family_list.php, virtual_family_accept.php,
 * virtual_family_search.php, virtual_family_invitation_send.php, virtual_family_setting.php,
 * virtual_family_blocked_list.php and virtual_family_unblock.php.
 *
 * A family (Family.java) is known to others as a virtual family: its vf id is its head's uid and
 * its name the head's first name (else user name) with " Family", as Chat.java names it. A head of
 * family invites another head's family; the invitation waits in vf_connections as "pending" until
 * the other head accepts it, and the two families are then "linked": a row of vf_links, which the
 * chats read. Each linked family keeps its own settings for the link in vf_settings, all "1" at
 * first: privilege_post (its posts are shown to the other family), privilege_message (it takes
 * part in their chat: the chat runs while both keep it on) and privilege_track (its members are
 * shown on the other family's Find Family map). privilege_unfamily "1" unlinks them and blocks the
 * other family ("blocked", blocked_by the one who did it): it is in the blocker's blocked list,
 * and to the other family the link shows as "rejected", which it can't invite again. Unblocking
 * drops the connection, so either may invite again.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class VirtualFamily {

    /** A users row's virtual-family name, as Chat.familyName gives it. */
    static final String VF_NAME = "CASE WHEN TRIM(COALESCE(first_name, '')) = '' THEN user_name ELSE TRIM(first_name) END || ' Family'";
    private static final String HEAD_COLUMNS = "CAST(uid AS VARCHAR) AS vf_id, " + VF_NAME + " AS vf_name, first_name, last_name,"
            + " age, mobile, email, photo";
    private static final String[] PRIVILEGES = {"privilege_post", "privilege_message", "privilege_track"};

    static void register(Map<String, Backend.Endpoint> endpoints) throws Exception {
        Backend.execute("CREATE TABLE IF NOT EXISTS vf_connections (conn_id INT AUTO_INCREMENT PRIMARY KEY, vf_from VARCHAR(20),"
                + " vf_to VARCHAR(20), status VARCHAR(10), blocked_by VARCHAR(20) DEFAULT '')");
        Backend.execute("CREATE TABLE IF NOT EXISTS vf_settings (conn_id INT, vf_id VARCHAR(20), privilege_post VARCHAR(1),"
                + " privilege_message VARCHAR(1), privilege_track VARCHAR(1), PRIMARY KEY (conn_id, vf_id))");
        endpoints.put("virtual_family_list.php", VirtualFamily::list);
        endpoints.put("virtual_family_accept.php", VirtualFamily::accept);
        endpoints.put("virtual_family_search.php", VirtualFamily::search);
        endpoints.put("virtual_family_invitation_send.php", VirtualFamily::invitationSend);
        endpoints.put("virtual_family_setting.php", VirtualFamily::setting);
        endpoints.put("virtual_family_blocked_list.php", VirtualFamily::blockedList);
        endpoints.put("virtual_family_unblock.php", VirtualFamily::unblock);
    }

    /** The head of a family with this vf id (the head's uid): its details as the rows show them, or null. */
    private static Map<String, Object> head(String vfId) throws Exception {
        List<Map<String, Object>> rows = vfId.matches("\\d{1,9}")
                ? Backend.query("SELECT " + HEAD_COLUMNS + " FROM users WHERE uid = ? AND head_id = ''", vfId) : List.of();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Map<String, Object> connection(String connId) throws Exception {
        List<Map<String, Object>> rows = connId.matches("\\d{1,9}")
                ? Backend.query("SELECT * FROM vf_connections WHERE conn_id = ?", connId) : List.of();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String other(Map<String, Object> connection, String vfId) {
        return (String) (vfId.equals(connection.get("vf_from")) ? connection.get("vf_to") : connection.get("vf_from"));
    }

    /** What the connection is to this family: "pending", "already_vf", "rejected" (blocked either way). */
    private static String seen(Map<String, Object> connection) {
        String status = (String) connection.get("status");
        return status.equals("linked") ? "already_vf" : status.equals("blocked") ? "rejected" : status;
    }

    /** The family's setting for the link ("" when it has none). */
    private static String setting(String connId, String vfId, String privilege) throws Exception {
        List<Map<String, Object>> rows = Backend.query("SELECT " + privilege + " FROM vf_settings WHERE conn_id = ? AND vf_id = ?",
                connId, vfId);
        return rows.isEmpty() ? "" : (String) rows.get(0).get(privilege);
    }

    /** The families linked to this one whose setting for the link has the privilege on, by vf id. */
    static List<String> linkedAllowing(String vfId, String privilege) throws Exception {
        List<String> families = new ArrayList<>();
        for (Map<String, Object> connection : Backend.query("SELECT * FROM vf_connections WHERE status = 'linked'"
                + " AND ? IN (vf_from, vf_to) ORDER BY conn_id", vfId)) {
            String other = other(connection, vfId);
            if (setting((String) connection.get("conn_id"), other, privilege).equals("1")) {
                families.add(other);
            }
        }
        return families;
    }

    /** Whether two linked families chat: both keep privilege_message on. */
    static boolean chatting(String vfA, String vfB) throws Exception {
        return linkedAllowing(vfA, "privilege_message").contains(vfB) && linkedAllowing(vfB, "privilege_message").contains(vfA);
    }

    //################ LISTS ####################
    /**
     * The head's connections ("virtual_list": its own invitations, pending or rejected, and the
     * linked families, each with the family's own settings) and the invitations to it
     * ("request_list"). The families it blocked are in the blocked list instead.
     */
    private static Object list(Map<String, String> p) throws Exception {
        String own = Accounts.param(p, "head_id");
        if (head(own) == null) {
            return Backend.status("no_hof");
        }
        List<Object> virtual = new ArrayList<>(), requests = new ArrayList<>();
        for (Map<String, Object> connection : Backend.query("SELECT * FROM vf_connections WHERE ? IN (vf_from, vf_to)"
                + " AND blocked_by <> ? ORDER BY conn_id", own, own)) {
            String connId = (String) connection.get("conn_id");
            Map<String, Object> row = head(other(connection, own));
            if (row == null) {
                continue;
            }
            if (connection.get("status").equals("pending") && own.equals(connection.get("vf_to"))) {
                row.remove("vf_id");
                row.put("req_conn_id", connId);
                requests.add(row);
            } else {
                row.put("inv_status", seen(connection));
                row.put("conn_id", connId);
                for (String privilege : PRIVILEGES) {
                    row.put(privilege, setting(connId, own, privilege));
                }
                virtual.add(row);
            }
        }
        return Backend.status("success", "own_vf_id", own, "virtual_list", virtual, "request_list", requests);
    }

    /** The families the head blocked, or "empty_list". */
    private static Object blockedList(Map<String, String> p) throws Exception {
        String own = Accounts.param(p, "head_id");
        List<Object> reply = Backend.status("empty_list");
        for (Map<String, Object> connection : Backend.query("SELECT * FROM vf_connections WHERE status = 'blocked'"
                + " AND blocked_by = ? ORDER BY conn_id", own)) {
            Map<String, Object> row = head(other(connection, own));
            if (row != null) {
                row.remove("vf_id");
                Map<String, Object> blocked = Backend.row("conn_id", connection.get("conn_id"));
                blocked.putAll(row);
                reply.add(blocked);
            }
        }
        if (reply.size() > 1) {
            ((Map<String, Object>) reply.get(0)).put("status", "success");
        }
        return reply;
    }

    /**
     * The other families whose name or head's user name holds the text, each with what it is to
     * the head's family ("" while there is no connection); "no_hof" for one who heads no family.
     */
    private static Object search(Map<String, String> p) throws Exception {
        String own = Accounts.param(p, "head_id");
        if (head(own) == null) {
            return Backend.status("no_hof");
        }
        String text = Accounts.param(p, "search_text").toLowerCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        List<Object> reply = Backend.status("empty");
        if (text.isEmpty()) {
            return reply;
        }
        for (Map<String, Object> row : Backend.query("SELECT " + HEAD_COLUMNS + " FROM users WHERE head_id = '' AND uid <> ?"
                + " AND (LOWER(user_name) LIKE ? ESCAPE '\\' OR LOWER(" + VF_NAME + ") LIKE ? ESCAPE '\\') ORDER BY uid",
                own, "%" + text + "%", "%" + text + "%")) {
            Map<String, Object> connection = between(own, (String) row.get("vf_id"));
            row.put("inv_status", connection == null ? "" : seen(connection));
            reply.add(row);
        }
        if (reply.size() > 1) {
            ((Map<String, Object>) reply.get(0)).put("status", "success");
        }
        return reply;
    }

    private static Map<String, Object> between(String vfA, String vfB) throws Exception {
        List<Map<String, Object>> rows = Backend.query("SELECT * FROM vf_connections WHERE (vf_from = ? AND vf_to = ?)"
                + " OR (vf_from = ? AND vf_to = ?)", vfA, vfB, vfB, vfA);
        return rows.isEmpty() ? null : rows.get(0);
    }

    //################ CHANGES ####################
    /** A head's invitation to another head's family; what the two already are when they have a connection. */
    private static Object invitationSend(Map<String, String> p) throws Exception {
        String own = Accounts.param(p, "user_id"), to = Accounts.param(p, "vf_id");
        if (head(own) == null || head(to) == null || own.equals(to)) {
            return Backend.status("failed");
        }
        Map<String, Object> connection = between(own, to);
        if (connection != null) {
            return Backend.status(seen(connection));
        }
        Backend.insert("INSERT INTO vf_connections (vf_from, vf_to, status) VALUES (?, ?, 'pending')", own, to);
        Notifications.add(to, "virtual_family", "virtual_family", "Virtual family invitation", head(own).get("vf_name") + " invites your family");
        return Backend.status("success");
    }

    /** The invited head accepts: the families are linked, every setting on. */
    private static Object accept(Map<String, String> p) throws Exception {
        String connId = Accounts.param(p, "conn_id"), own = Accounts.param(p, "user_id");
        Map<String, Object> connection = connection(connId);
        if (connection == null || !connection.get("status").equals("pending") || !own.equals(connection.get("vf_to"))
                || head(own) == null || head(other(connection, own)) == null) {
            return Backend.status("failed");
        }
        Backend.update("UPDATE vf_connections SET status = 'linked' WHERE conn_id = ?", connId);
        for (Object vfId : new Object[]{connection.get("vf_from"), connection.get("vf_to")}) {
            Backend.insert("INSERT INTO vf_settings (conn_id, vf_id, privilege_post, privilege_message, privilege_track)"
                    + " VALUES (?, ?, '1', '1', '1')", connId, vfId);
        }
        Backend.insert("INSERT INTO vf_links (vf_a, vf_b) VALUES (?, ?)", connection.get("vf_from"), connection.get("vf_to"));
        return Backend.status("success");
    }

    /** A linked family's settings for the link; privilege_unfamily "1" unlinks and blocks the other family. */
    private static Object setting(Map<String, String> p) throws Exception {
        String own = Accounts.param(p, "own_vf_id"), connId = Accounts.param(p, "conn_id");
        Map<String, Object> connection = connection(connId);
        boolean valid = connection != null && connection.get("status").equals("linked")
                && (own.equals(connection.get("vf_from")) || own.equals(connection.get("vf_to")));
        for (String privilege : new String[]{"privilege_post", "privilege_message", "privilege_track", "privilege_unfamily"}) {
            valid = valid && Accounts.param(p, privilege).matches("[01]");
        }
        if (!valid) {
            return Backend.status("failed");
        }
        Backend.update("UPDATE vf_settings SET privilege_post = ?, privilege_message = ?, privilege_track = ? WHERE conn_id = ?"
                + " AND vf_id = ?", Accounts.param(p, "privilege_post"), Accounts.param(p, "privilege_message"),
                Accounts.param(p, "privilege_track"), connId, own);
        if (Accounts.param(p, "privilege_unfamily").equals("1")) {
            Backend.update("UPDATE vf_connections SET status = 'blocked', blocked_by = ? WHERE conn_id = ?", own, connId);
            Backend.update("DELETE FROM vf_links WHERE (vf_a = ? AND vf_b = ?) OR (vf_a = ? AND vf_b = ?)",
                    connection.get("vf_from"), connection.get("vf_to"), connection.get("vf_to"), connection.get("vf_from"));
        }
        return Backend.status("success");
    }

    /** The block is lifted and the connection dropped. */
    private static Object unblock(Map<String, String> p) throws Exception {
        String connId = Accounts.param(p, "conn_id");
        Map<String, Object> connection = connection(connId);
        if (connection == null || !connection.get("status").equals("blocked")) {
            return Backend.status("failed");
        }
        Backend.update("DELETE FROM vf_settings WHERE conn_id = ?", connId);
        Backend.update("DELETE FROM vf_connections WHERE conn_id = ?", connId);
        return Backend.status("success");
    }
}
