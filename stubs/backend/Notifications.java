/*
 * Stand-in backend, notifications and pushes: notification_list.php, notification_update_status.php
 * and app_version.php.
 *
 * A notification is a row for one user, made when another user's request concerns them (Family:
 * join and leave requests and their acceptance; Posts: a new post, for everyone who sees it; the
 * virtual-family invitations are to call add()). Its noti_type and open_type are the values the
 * app's list and its push service open screens by. Each is also pushed to the user's device_id
 * (deviceid_update.php), as chat messages are: with no push service to reach, what would be sent
 * goes to this log. The newest app version code is data/app_version.tsv's, or a test's own
 * setVersionCode.
 */
package backend;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

public class Notifications {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** A users row's family: its head's uid. */
    private static final String FAMILY = "CASE WHEN head_id = '' THEN CAST(uid AS VARCHAR) ELSE head_id END";
    /** The noti_types of each notification_cat but "all". */
    private static final Map<String, List<String>> CATEGORIES = Map.of("family", List.of("family", "virtual_family", "walk_with_me"),
            "post", List.of("post"), "admin", List.of("admin", "online_recharge"));
    private static String versionCode;

    static void register(Map<String, Backend.Endpoint> endpoints) throws Exception {
        Backend.execute("CREATE TABLE IF NOT EXISTS notifications (id INT AUTO_INCREMENT PRIMARY KEY, user_id VARCHAR(20),"
                + " noti_type VARCHAR(20), title VARCHAR(1000), description VARCHAR(5000), open_type VARCHAR(20),"
                + " created VARCHAR(20), media_type VARCHAR(10) DEFAULT '', location_id VARCHAR(20) DEFAULT '0',"
                + " is_read VARCHAR(1) DEFAULT '0')");
        endpoints.put("notification_list.php", Notifications::list);
        endpoints.put("notification_update_status.php", Notifications::updateStatus);
        endpoints.put("app_version.php", Notifications::appVersion);
    }

    /** For tests only: the newest version code app_version.php names; null goes back to the data file's. */
    public static void setVersionCode(String code) {
        versionCode = code;
    }

    /** A notification for the user, with no media and no place, and its push. */
    public static void add(String userId, String notiType, String openType, String title, String desc) throws Exception {
        add(userId, notiType, openType, title, desc, "", "0");
    }

    /** A notification for the user and its push, whose open_type is the notification's. */
    public static void add(String userId, String notiType, String openType, String title, String desc, String mediaType,
                           String locationId) throws Exception {
        Backend.insert("INSERT INTO notifications (user_id, noti_type, title, description, open_type, created, media_type,"
                        + " location_id) VALUES (?,?,?,?,?,?,?,?)", userId, notiType, title, desc, openType,
                LocalDateTime.now(ZoneOffset.UTC).format(TIME), mediaType, locationId);
        push(userId, title, desc, openType);
    }

    /** What would be pushed to the user's device, to the log; nothing for a user with no device. */
    static void push(String userId, String title, String message, String openType) throws Exception {
        List<Map<String, Object>> users = Backend.query("SELECT device_id FROM users WHERE CAST(uid AS VARCHAR) = ?", userId);
        if (users.isEmpty() || users.get(0).get("device_id").toString().isEmpty()) {
            return;
        }
        String openData = Backend.json(Backend.row("open_type", openType));
        System.out.println("Push to device " + users.get(0).get("device_id") + " (user " + userId + "): "
                + Backend.json(Backend.row("title", title, "message", message, "open_data", openData)));
    }

    /**
     * A new post: a notification for everyone who sees it (the author's family and the families
     * linked to it as virtual families) but its author.
     */
    static void post(String authorId, String mediaType) throws Exception {
        Map<String, Object> author = Backend.query("SELECT user_name, " + FAMILY + " AS vf_id FROM users WHERE uid = ?", authorId).get(0);
        String vf = (String) author.get("vf_id");
        for (Map<String, Object> user : Backend.query("SELECT CAST(uid AS VARCHAR) AS uid FROM users WHERE (" + FAMILY + " = ? OR "
                + FAMILY + " IN (SELECT vf_b FROM vf_links WHERE vf_a = ? UNION SELECT vf_a FROM vf_links WHERE vf_b = ?))"
                + " AND CAST(uid AS VARCHAR) <> ? ORDER BY uid", vf, vf, vf, authorId)) {
            add((String) user.get("uid"), "post", "post", "New post", author.get("user_name") + " added a post", mediaType, "0");
        }
    }

    /**
     * A chat message: a push to everyone in the chat but its sender. The list shows no messages:
     * their unread counts are the chats'.
     */
    static void message(String chatId, String senderId) throws Exception {
        Map<String, Object> chat = Backend.query("SELECT * FROM chats WHERE chat_id = ?", chatId).get(0);
        boolean personal = chat.get("chat_type").equals("personal");
        String sender = (String) Backend.query("SELECT user_name FROM users WHERE uid = ?", senderId).get(0).get("user_name");
        for (Map<String, Object> user : Backend.query("SELECT CAST(uid AS VARCHAR) AS uid FROM users WHERE "
                + (personal ? "CAST(uid AS VARCHAR)" : FAMILY) + " IN (?, ?) AND CAST(uid AS VARCHAR) <> ?",
                chat.get(personal ? "user_a" : "vf_a"), chat.get(personal ? "user_b" : "vf_b"), senderId)) {
            push((String) user.get("uid"), "New message", sender + " sent you a message", "msg_open");
        }
    }

    /** The user's notifications of the category, newest first. */
    private static Object list(Map<String, String> p) throws Exception {
        String uid = Accounts.param(p, "user_id"), category = Accounts.param(p, "notification_cat");
        if (!uid.matches("\\d{1,9}") || Backend.query("SELECT uid FROM users WHERE uid = ?", uid).isEmpty()
                || !(category.equals("all") || CATEGORIES.containsKey(category))) {
            return Backend.status("failed");
        }
        List<Map<String, Object>> rows = Backend.query("SELECT id, user_id, noti_type, title, description AS \"desc\", open_type,"
                + " created, media_type, location_id, is_read FROM notifications WHERE user_id = ? ORDER BY id DESC", uid);
        if (!category.equals("all")) {
            rows.removeIf(row -> !CATEGORIES.get(category).contains(row.get("noti_type")));
        }
        return Backend.status("success", "data", rows);
    }

    /** Marks the notification read. */
    private static Object updateStatus(Map<String, String> p) throws Exception {
        String id = Accounts.param(p, "notification_id");
        boolean updated = id.matches("\\d{1,9}") && Backend.update("UPDATE notifications SET is_read = '1' WHERE id = ?", id) > 0;
        return Backend.status(updated ? "success" : "failed");
    }

    /** The newest version code of the app. */
    private static Object appVersion(Map<String, String> p) throws Exception {
        String code = versionCode != null ? versionCode : Backend.table("app_version.tsv").get(0).get("version_code");
        return Backend.status("success", "version_code", code);
    }
}
