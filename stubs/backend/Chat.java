/*
 * Stand-in backend, chats: message_dashboard.php, message_search_new.php,
 * message_main_id_check.php, message_data.php, message_checknew.php, message_add.php (a form for
 * text and locations, multipart for media files) and member_fetch.php.
 *
 * A chat is "personal" between two users, "family_group" for everyone in a family, or "vf_to_vf"
 * between two virtual families, everyone in either taking part. A family's vf id is its head's uid
 * (families as Family.java keeps them) and its name the head's first name with " Family". vf_links
 * holds the pairs of families linked as virtual families; the virtual-family endpoints fill it
 * (VirtualFamily.java), and a vf_to_vf chat runs while the two are linked and both keep chat on. A
 * user's chat_reads row keeps the last message id they have been given in a chat: the messages of
 * others past it are their unread count, and what message_checknew.php gives them next, once.
 */
package backend;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Chat {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** A users row's vf id: its family head's uid. */
    private static final String FAMILY = "CASE WHEN head_id = '' THEN CAST(uid AS VARCHAR) ELSE head_id END";
    private static final String MESSAGE_COLUMNS = "m.mid, m.sender_id, COALESCE(u.user_name, '') AS user_name, m.created,"
            + " m.msg_type, m.msg, CASE WHEN m.media_path = '' THEN '' ELSE m.msg_type END AS media_type, m.media_path,"
            + " m.location_address, m.location_lat, m.location_lng FROM chat_messages m"
            + " LEFT JOIN users u ON CAST(u.uid AS VARCHAR) = m.sender_id";

    static void register(Map<String, Backend.Endpoint> endpoints) throws Exception {
        Backend.execute("CREATE TABLE IF NOT EXISTS vf_links (link_id INT AUTO_INCREMENT PRIMARY KEY, vf_a VARCHAR(20), vf_b VARCHAR(20))");
        // personal: user_a and user_b; family_group: vf_a; vf_to_vf: vf_a and vf_b
        Backend.execute("CREATE TABLE IF NOT EXISTS chats (chat_id INT AUTO_INCREMENT PRIMARY KEY, chat_type VARCHAR(20),"
                + " user_a VARCHAR(20) DEFAULT '', user_b VARCHAR(20) DEFAULT '', vf_a VARCHAR(20) DEFAULT '',"
                + " vf_b VARCHAR(20) DEFAULT '')");
        Backend.execute("CREATE TABLE IF NOT EXISTS chat_messages (mid INT AUTO_INCREMENT PRIMARY KEY, chat_id INT,"
                + " sender_id VARCHAR(20), msg_type VARCHAR(10), msg VARCHAR(20000) DEFAULT '', media_path VARCHAR(500) DEFAULT '',"
                + " location_lat VARCHAR(30) DEFAULT '', location_lng VARCHAR(30) DEFAULT '',"
                + " location_address VARCHAR(1000) DEFAULT '', created VARCHAR(20))");
        Backend.execute("CREATE TABLE IF NOT EXISTS chat_reads (chat_id INT, user_id VARCHAR(20), last_mid INT,"
                + " PRIMARY KEY (chat_id, user_id))");
        endpoints.put("message_dashboard.php", Chat::dashboard);
        endpoints.put("message_search_new.php", Chat::searchNew);
        endpoints.put("message_main_id_check.php", Chat::mainIdCheck);
        endpoints.put("message_data.php", Chat::data);
        endpoints.put("message_checknew.php", Chat::checkNew);
        endpoints.put("message_add.php", Chat::add);
        endpoints.put("member_fetch.php", Chat::memberFetch);
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(TIME);
    }

    /** The user with this uid, with its family's vf_id, or null. */
    private static Map<String, Object> user(String uid) throws Exception {
        if (!uid.matches("\\d{1,9}")) {
            return null;
        }
        List<Map<String, Object>> rows = Backend.query("SELECT CAST(uid AS VARCHAR) AS uid, user_name, first_name, last_name,"
                + " gender, photo, head_id, " + FAMILY + " AS vf_id FROM users WHERE uid = ?", uid);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String familyName(String vfId) throws Exception {
        Map<String, Object> head = user(vfId);
        if (head == null) {
            return "";
        }
        String name = head.get("first_name").toString().trim();
        return (name.isEmpty() ? head.get("user_name") : name) + " Family";
    }

    private static String familyPhoto(String vfId) throws Exception {
        Map<String, Object> head = user(vfId);
        return head == null ? "" : (String) head.get("photo");
    }

    /** How many people are in these families (a vf id given twice counts once). */
    private static int people(String vfA, String vfB) throws Exception {
        return Backend.query("SELECT uid FROM users WHERE " + FAMILY + " IN (?, ?)", vfA, vfB).size();
    }

    /** The vf ids linked to this family that it chats with (VirtualFamily.chatting). */
    private static List<Map<String, Object>> links(String vfId) throws Exception {
        List<Map<String, Object>> links = new ArrayList<>();
        for (Map<String, Object> link : Backend.query("SELECT CASE WHEN vf_a = ? THEN vf_b ELSE vf_a END AS vf_id FROM vf_links"
                + " WHERE vf_a = ? OR vf_b = ? ORDER BY link_id", vfId, vfId, vfId)) {
            if (VirtualFamily.chatting(vfId, (String) link.get("vf_id"))) {
                links.add(link);
            }
        }
        return links;
    }

    private static Map<String, Object> chat(String chatId) throws Exception {
        if (!chatId.matches("\\d{1,9}")) {
            return null;
        }
        List<Map<String, Object>> rows = Backend.query("SELECT * FROM chats WHERE chat_id = ?", chatId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static boolean inChat(Map<String, Object> chat, Map<String, Object> user) throws Exception {
        if (chat == null || user == null) {
            return false;
        }
        if (chat.get("chat_type").equals("vf_to_vf") && !links((String) chat.get("vf_a")).contains(Backend.row("vf_id", chat.get("vf_b")))) {
            return false;
        }
        Object key = chat.get("chat_type").equals("personal") ? user.get("uid") : user.get("vf_id");
        String a = chat.get("chat_type").equals("personal") ? "user_a" : "vf_a";
        String b = chat.get("chat_type").equals("personal") ? "user_b" : "vf_b";
        return key.equals(chat.get(a)) || key.equals(chat.get(b));
    }

    private static String totalMember(Map<String, Object> chat) throws Exception {
        if (chat.get("chat_type").equals("personal")) {
            return "2";
        }
        String vfA = (String) chat.get("vf_a"), vfB = (String) chat.get("vf_b");
        return String.valueOf(people(vfA, vfB.isEmpty() ? vfA : vfB));
    }

    //################ LISTS ####################
    /**
     * The user's chats that hold messages, and their family's group chat, latest message first, in
     * "all" and in one list of each kind, with the family's vf_id, vf_name and vf_photo. "empty_list"
     * for one on their own with no chat.
     */
    private static Object dashboard(Map<String, String> p) throws Exception {
        Map<String, Object> me = user(Accounts.param(p, "user_id"));
        if (me == null) {
            return Backend.status("failed");
        }
        String uid = (String) me.get("uid"), vf = (String) me.get("vf_id");
        List<Object> all = new ArrayList<>(), family = new ArrayList<>(), virtual = new ArrayList<>(), group = new ArrayList<>();
        for (Map<String, Object> chat : Backend.query("SELECT c.chat_id, c.chat_type, c.user_a, c.user_b, c.vf_a, c.vf_b,"
                + " (SELECT COUNT(*) FROM chat_messages m WHERE m.chat_id = c.chat_id AND m.sender_id <> ? AND m.mid > COALESCE("
                + "(SELECT last_mid FROM chat_reads r WHERE r.chat_id = c.chat_id AND r.user_id = ?), 0)) AS total_unread"
                + " FROM chats c WHERE ((c.chat_type = 'personal' AND ? IN (c.user_a, c.user_b))"
                + " OR (c.chat_type <> 'personal' AND ? IN (c.vf_a, c.vf_b)))"
                + " AND (c.chat_type = 'family_group' OR EXISTS (SELECT mid FROM chat_messages m WHERE m.chat_id = c.chat_id))"
                + " ORDER BY COALESCE((SELECT MAX(mid) FROM chat_messages m WHERE m.chat_id = c.chat_id), 0) DESC,"
                + " c.chat_id DESC", uid, uid, uid, vf)) {
            Map<String, Object> row = Backend.row("message_main_id", chat.get("chat_id"));
            if (chat.get("chat_type").equals("personal")) {
                Map<String, Object> other = user((String) (uid.equals(chat.get("user_a")) ? chat.get("user_b") : chat.get("user_a")));
                row.put("conv_type", "family");
                row.put("sec_user_name", other == null ? "" : other.get("user_name"));
                row.put("photo", other == null ? "" : other.get("photo"));
                family.add(row);
            } else if (chat.get("chat_type").equals("vf_to_vf")) {
                String otherVf = (String) (vf.equals(chat.get("vf_a")) ? chat.get("vf_b") : chat.get("vf_a"));
                row.put("conv_type", "virtual");
                row.put("sec_vf_name", familyName(otherVf));
                row.put("photo", familyPhoto(otherVf));
                virtual.add(row);
            } else {
                row.put("conv_type", "group");
                row.put("vf_name", familyName(vf));
                row.put("photo", familyPhoto(vf));
                row.put("total_member", totalMember(chat));
                group.add(row);
            }
            row.put("total_unread", chat.get("total_unread"));
            all.add(row);
        }
        boolean inFamily = people(vf, vf) > 1;
        if (all.isEmpty() && !inFamily) {
            return Backend.status("empty_list");
        }
        return Backend.status("success", "all", all, "family", family, "virtual", virtual, "group", group,
                "vf_id", vf, "vf_name", familyName(vf), "vf_photo", familyPhoto(vf));
    }

    /**
     * Whom the user may start a chat with: the others of their family, and for a head of family
     * the linked virtual families: "hof", "member", or "empty" for one on their own with no link.
     */
    private static Object searchNew(Map<String, String> p) throws Exception {
        Map<String, Object> me = user(Accounts.param(p, "user_id"));
        if (me == null) {
            return Backend.status("empty");
        }
        String vf = (String) me.get("vf_id");
        List<Map<String, Object>> members = Backend.query("SELECT CAST(uid AS VARCHAR) AS id, user_name, first_name, last_name,"
                + " gender AS icon FROM users WHERE " + FAMILY + " = ? AND uid <> ? ORDER BY uid", vf, me.get("uid"));
        List<Object> vfLists = new ArrayList<>();
        for (Map<String, Object> link : links(vf)) {
            vfLists.add(Backend.row("vf_id", link.get("vf_id"), "vf_name", familyName((String) link.get("vf_id")), "icon", "vf"));
        }
        boolean head = me.get("head_id").toString().isEmpty();
        if (members.isEmpty() && vfLists.isEmpty()) {
            return Backend.status("empty");
        }
        return head ? Backend.status("hof", "home_vf_id", vf, "members", members, "vf_lists", vfLists)
                : Backend.status("member", "home_vf_id", vf, "members", members);
    }

    //################ ONE CHAT ####################
    /** The chat of these parties, made the first time it is asked for, and how many take part. */
    private static Object mainIdCheck(Map<String, String> p) throws Exception {
        Map<String, Object> me = user(Accounts.param(p, "user_sender"));
        if (me == null) {
            return Backend.status("failed");
        }
        String type = Accounts.param(p, "message_type"), a, b;
        if (type.equals("personal")) {
            Map<String, Object> other = user(Accounts.param(p, "user_send_to"));
            if (other == null || other.get("uid").equals(me.get("uid"))) {
                return Backend.status("failed");
            }
            a = (String) me.get("uid");
            b = (String) other.get("uid");
        } else if (type.equals("family_group") && Accounts.param(p, "vf_id").equals(me.get("vf_id"))) {
            a = (String) me.get("vf_id");
            b = "";
        } else if (type.equals("vf_to_vf") && Accounts.param(p, "vf_sender").equals(me.get("vf_id"))
                && links((String) me.get("vf_id")).contains(Backend.row("vf_id", Accounts.param(p, "vf_send_to")))) {
            a = (String) me.get("vf_id");
            b = Accounts.param(p, "vf_send_to");
        } else {
            return Backend.status("failed");
        }
        String column = type.equals("personal") ? "user" : "vf";
        List<Map<String, Object>> found = Backend.query("SELECT chat_id FROM chats WHERE chat_type = ? AND ((" + column + "_a = ? AND "
                + column + "_b = ?) OR (" + column + "_a = ? AND " + column + "_b = ?))", type, a, b, b, a);
        String chatId = found.isEmpty() ? Backend.insert("INSERT INTO chats (chat_type, " + column + "_a, " + column + "_b)"
                + " VALUES (?, ?, ?)", type, a, b) : (String) found.get(0).get("chat_id");
        return Backend.status("success", "message_main_id", chatId, "total_member", totalMember(chat(chatId)));
    }

    private static Object messages(String sql, Object... args) throws Exception {
        List<Map<String, Object>> rows = Backend.query(sql, args);
        for (Map<String, Object> row : rows) {
            row.put("media_url", Backend.url((String) row.remove("media_path")));
        }
        return Backend.status("success", "data", rows);
    }

    /** Everything the user has been given in the chat is read. */
    private static void read(String chatId, String uid) throws Exception {
        Backend.update("MERGE INTO chat_reads (chat_id, user_id, last_mid) KEY (chat_id, user_id) VALUES (?, ?,"
                + " (SELECT COALESCE(MAX(mid), 0) FROM chat_messages WHERE chat_id = ?))", chatId, uid, chatId);
    }

    /** The whole chat, oldest first; all of it read by the user from then on. */
    private static Object data(Map<String, String> p) throws Exception {
        Map<String, Object> me = user(Accounts.param(p, "user_id"));
        String chatId = Accounts.param(p, "message_main_id");
        if (!inChat(chat(chatId), me)) {
            return Backend.status("failed");
        }
        Object reply = messages("SELECT " + MESSAGE_COLUMNS + " WHERE m.chat_id = ? ORDER BY m.mid", chatId);
        read(chatId, (String) me.get("uid"));
        return reply;
    }

    /** The others' messages the user hasn't been given yet, each given once. */
    private static Object checkNew(Map<String, String> p) throws Exception {
        Map<String, Object> me = user(Accounts.param(p, "user_id"));
        String chatId = Accounts.param(p, "message_main_id");
        if (!inChat(chat(chatId), me)) {
            return Backend.status("failed");
        }
        Object reply = messages("SELECT " + MESSAGE_COLUMNS + " WHERE m.chat_id = ? AND m.sender_id <> ? AND m.mid > COALESCE("
                + "(SELECT last_mid FROM chat_reads WHERE chat_id = ? AND user_id = ?), 0) ORDER BY m.mid",
                chatId, me.get("uid"), chatId, me.get("uid"));
        read(chatId, (String) me.get("uid"));
        return reply;
    }

    /** A text, a location, or a media file the request uploaded, from one who takes part. */
    private static Object add(Map<String, String> p) throws Exception {
        Map<String, Object> me = user(Accounts.param(p, "sender_id"));
        String chatId = Accounts.param(p, "msg_main_id"), type = Accounts.param(p, "msg_type");
        String message = Accounts.param(p, "message"), media = Accounts.param(p, "media_file");
        boolean valid = type.equals("text") ? !message.isEmpty()
                : type.equals("location") ? !Accounts.param(p, "lat").isEmpty() && !Accounts.param(p, "lng").isEmpty()
                : type.matches("image|audio|video") && media.startsWith("uploads/");
        if (!valid || !inChat(chat(chatId), me)) {
            return Backend.status("failed");
        }
        Backend.insert("INSERT INTO chat_messages (chat_id, sender_id, msg_type, msg, media_path, location_lat, location_lng,"
                        + " location_address, created) VALUES (?,?,?,?,?,?,?,?,?)", chatId, me.get("uid"), type,
                type.equals("text") ? message : "", type.matches("image|audio|video") ? media : "",
                Accounts.param(p, "lat"), Accounts.param(p, "lng"), Accounts.param(p, "place_address"), now());
        Notifications.message(chatId, (String) me.get("uid"));
        return Backend.status("success");
    }

    private static Object memberFetch(Map<String, String> p) throws Exception {
        Map<String, Object> chat = chat(Accounts.param(p, "msg_main_id"));
        return chat == null ? Backend.status("failed") : Backend.status("success", "total_member", totalMember(chat));
    }
}
