/*
 * Stand-in backend, a user's settings: u_password_change.php (the old password checked against
 * its hash, the new one stored as a new salted hash), deviceid_reset.php (the push token forgotten
 * at logout) and feedback.php (the text kept in the feedback table).
 */
package backend;

import java.util.List;
import java.util.Map;

class Settings {

    static void register(Map<String, Backend.Endpoint> endpoints) throws Exception {
        Backend.execute("CREATE TABLE IF NOT EXISTS feedback (fid INT AUTO_INCREMENT PRIMARY KEY,"
                + " user_id VARCHAR(20), feedback VARCHAR(5000), created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        endpoints.put("u_password_change.php", Settings::passwordChange);
        endpoints.put("deviceid_reset.php", Settings::deviceIdReset);
        endpoints.put("feedback.php", Settings::feedback);
    }

    /** The old password first, then whether the new one is the same, then the change. */
    private static Object passwordChange(Map<String, String> p) throws Exception {
        List<Map<String, Object>> rows = Backend.query("SELECT password_salt, password_hash FROM users WHERE uid = ?",
                Accounts.param(p, "user_id"));
        if (rows.isEmpty()) {
            return Backend.status("failed");
        }
        String oldPassword = p.getOrDefault("old_password", ""), newPassword = p.getOrDefault("new_password", "");
        if (!Accounts.hash(oldPassword, (String) rows.get(0).get("password_salt")).equals(rows.get(0).get("password_hash"))) {
            return Backend.status("wrong_old_password");
        }
        if (newPassword.equals(oldPassword)) {
            return Backend.status("same_old_password");
        }
        String salt = Accounts.salt();
        Backend.update("UPDATE users SET password_salt = ?, password_hash = ? WHERE uid = ?",
                salt, Accounts.hash(newPassword, salt), Accounts.param(p, "user_id"));
        return Backend.status("success");
    }

    private static Object deviceIdReset(Map<String, String> p) throws Exception {
        int updated = Backend.update("UPDATE users SET device_id = '' WHERE uid = ?", Accounts.param(p, "user_id"));
        return Backend.status(updated == 1 ? "success" : "failed");
    }

    /** A signed-out user's feedback is kept with an empty user_id; an empty text is refused. */
    private static Object feedback(Map<String, String> p) throws Exception {
        String feedback = Accounts.param(p, "feedback");
        if (feedback.isEmpty()) {
            return Backend.status("failed");
        }
        Backend.insert("INSERT INTO feedback (user_id, feedback) VALUES (?, ?)", Accounts.param(p, "user_id"), feedback);
        return Backend.status("success");
    }
}
