/*
 * Stand-in backend, posts: post_list.php, post_add.php (a form for a text post, multipart for a
 * post with a media file) and post_delete.php.
 *
 * A post is kept with its author and shown to the author's family and to the families linked to it
 * as virtual families while it shows them its posts (families and vf ids as Chat.java keeps them: a
 * family's vf id is its head's uid; the links and their settings as VirtualFamily.java keeps them),
 * newest first. Its title and text are stored as sent (the app escapes them and unescapes them to
 * show); an uploaded file is served at the URL the list names.
 */
package backend;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class Posts {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** A users row's vf id: its family head's uid. */
    private static final String FAMILY = "CASE WHEN u.head_id = '' THEN CAST(u.uid AS VARCHAR) ELSE u.head_id END";

    static void register(Map<String, Backend.Endpoint> endpoints) throws Exception {
        Backend.execute("CREATE TABLE IF NOT EXISTS posts (post_id INT AUTO_INCREMENT PRIMARY KEY, user_id VARCHAR(20),"
                + " post_title VARCHAR(20000), post_desc VARCHAR(20000), media_type VARCHAR(10) DEFAULT '',"
                + " media_path VARCHAR(500) DEFAULT '', place_name VARCHAR(1000) DEFAULT '', place_address VARCHAR(1000) DEFAULT '',"
                + " lat VARCHAR(30) DEFAULT '', lng VARCHAR(30) DEFAULT '', created VARCHAR(20))");
        endpoints.put("post_list.php", Posts::list);
        endpoints.put("post_add.php", Posts::add);
        endpoints.put("post_delete.php", Posts::delete);
    }

    /** The vf id of the user with this uid, or null. */
    private static String family(String uid) throws Exception {
        if (!uid.matches("\\d{1,9}")) {
            return null;
        }
        List<Map<String, Object>> rows = Backend.query("SELECT " + FAMILY + " AS vf_id FROM users u WHERE uid = ?", uid);
        return rows.isEmpty() ? null : (String) rows.get(0).get("vf_id");
    }

    /** The posts of the user's family and its linked virtual families, newest first; "empty_list" when none. */
    private static Object list(Map<String, String> p) throws Exception {
        String vf = family(Accounts.param(p, "user_id"));
        if (vf == null) {
            return Backend.status("failed");
        }
        List<Object> reply = Backend.status("success");
        List<String> families = VirtualFamily.linkedAllowing(vf, "privilege_post");
        families.add(0, vf);
        for (Map<String, Object> post : Backend.query("SELECT p.*, u.user_name, u.gender, u.photo FROM posts p"
                + " JOIN users u ON CAST(u.uid AS VARCHAR) = p.user_id WHERE " + FAMILY + " IN ("
                + String.join(", ", Collections.nCopies(families.size(), "?")) + ") ORDER BY p.post_id DESC", families.toArray())) {
            boolean media = !post.get("media_path").toString().isEmpty(), place = !post.get("lat").toString().isEmpty();
            reply.add(Backend.row("id", post.get("post_id"), "user_id", post.get("user_id"), "user_name", post.get("user_name"),
                    "user_gender", post.get("gender"), "photo", post.get("photo"), "post_title", post.get("post_title"),
                    "post_desc", post.get("post_desc"), "is_media", media ? "1" : "0", "post_media_id", media ? post.get("post_id") : "",
                    "post_media_type", post.get("media_type"), "post_media_url", Backend.url((String) post.get("media_path")),
                    "post_media_thumbnail", "", "is_location", place ? "1" : "0", "post_location_id", place ? post.get("post_id") : "",
                    "post_location_name", post.get("place_name"), "post_location_address", post.get("place_address"),
                    "post_location_lat", post.get("lat"), "post_location_lng", post.get("lng"), "created", post.get("created")));
        }
        return reply.size() == 1 ? Backend.status("empty_list") : reply;
    }

    /**
     * A post of a title and a text, with a media file the request uploaded when post_is_media is
     * "1" and a place when post_is_location is "1".
     */
    private static Object add(Map<String, String> p) throws Exception {
        String uid = Accounts.param(p, "user_id"), title = Accounts.param(p, "post_title"), desc = Accounts.param(p, "post_desc");
        boolean media = Accounts.param(p, "post_is_media").equals("1"), place = Accounts.param(p, "post_is_location").equals("1");
        String type = Accounts.param(p, "media_type"), file = Accounts.param(p, "media_file");
        String lat = Accounts.param(p, "post_lat"), lng = Accounts.param(p, "post_lng");
        if (family(uid) == null || title.isEmpty() || desc.isEmpty()
                || (media && !(type.matches("image|video|audio") && file.startsWith("uploads/")))
                || (place && (lat.isEmpty() || lng.isEmpty()))) {
            return Backend.status("failed");
        }
        Backend.insert("INSERT INTO posts (user_id, post_title, post_desc, media_type, media_path, place_name, place_address,"
                        + " lat, lng, created) VALUES (?,?,?,?,?,?,?,?,?,?)", uid, title, desc, media ? type : "", media ? file : "",
                place ? Accounts.param(p, "post_place_name") : "", place ? Accounts.param(p, "post_place_address") : "",
                place ? lat : "", place ? lng : "", LocalDateTime.now(ZoneOffset.UTC).format(TIME));
        Notifications.post(uid, media ? type : "");
        return Backend.status("success");
    }

    private static Object delete(Map<String, String> p) throws Exception {
        String postId = Accounts.param(p, "post_id");
        boolean deleted = postId.matches("\\d{1,9}") && Backend.update("DELETE FROM posts WHERE post_id = ?", postId) > 0;
        return Backend.status(deleted ? "success" : "failed");
    }
}
