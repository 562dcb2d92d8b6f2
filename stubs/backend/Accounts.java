/*
 * Stand-in backend, accounts: register.php, login.php and deviceid_update.php. Passwords are
 * kept as salted PBKDF2 hashes. A user whose head_id is empty heads a family (user_type "HOF");
 * one that a head of family added is "NOT_HOF".
 */
package backend;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

class Accounts {

    static void register(Map<String, Backend.Endpoint> endpoints) throws Exception {
        Backend.execute("CREATE TABLE IF NOT EXISTS users (uid INT AUTO_INCREMENT PRIMARY KEY,"
                + " user_name VARCHAR(100), first_name VARCHAR(200), last_name VARCHAR(200), passport VARCHAR(100),"
                + " age VARCHAR(10), email VARCHAR(200), mobile VARCHAR(30), mob_number VARCHAR(30),"
                + " mob_country_code VARCHAR(10), gender VARCHAR(10), photo VARCHAR(500) DEFAULT '',"
                + " booking_id VARCHAR(100) DEFAULT '', head_id VARCHAR(20) DEFAULT '', device_id VARCHAR(500) DEFAULT '',"
                + " password_salt VARCHAR(100), password_hash VARCHAR(100))");
        endpoints.put("register.php", Accounts::registerUser);
        endpoints.put("login.php", Accounts::login);
        endpoints.put("deviceid_update.php", Accounts::deviceIdUpdate);
    }

    static String param(Map<String, String> params, String key) {
        String value = params.get(key);
        return value == null ? "" : value.trim();
    }

    private static Object registerUser(Map<String, String> p) throws Exception {
        String userName = param(p, "user_name"), email = param(p, "email"), mobile = param(p, "mobile");
        String password = p.getOrDefault("password", "");
        if (userName.isEmpty() || password.isEmpty()) {
            return Backend.status("failed");
        }
        String taken = taken(userName, email, mobile);
        if (taken != null) {
            return Backend.status(taken);
        }
        return userReply(insertUser(p, password, ""));
    }

    /** "user_name_found", "email_found" or "mobile_found" when another account has it, else null. */
    static String taken(String userName, String email, String mobile) throws Exception {
        if (!Backend.query("SELECT uid FROM users WHERE LOWER(user_name) = LOWER(?)", userName).isEmpty()) {
            return "user_name_found";
        }
        if (!email.isEmpty() && !Backend.query("SELECT uid FROM users WHERE LOWER(email) = LOWER(?)", email).isEmpty()) {
            return "email_found";
        }
        if (!mobile.isEmpty() && !Backend.query("SELECT uid FROM users WHERE mobile = ?", mobile).isEmpty()) {
            return "mobile_found";
        }
        return null;
    }

    /** Stores a new account from the form's fields, in the family headed by headId ("" heads one). */
    static String insertUser(Map<String, String> p, String password, String headId) throws Exception {
        String salt = salt();
        return Backend.insert("INSERT INTO users (user_name, first_name, last_name, passport, age, email, mobile,"
                        + " mob_number, mob_country_code, gender, head_id, password_salt, password_hash) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                param(p, "user_name"), param(p, "first_name"), param(p, "last_name"), param(p, "passport"), param(p, "age"),
                param(p, "email"), param(p, "mobile"), param(p, "mob_number"), param(p, "mob_country_code"), param(p, "gender"),
                headId, salt, hash(password, salt));
    }

    private static Object login(Map<String, String> p) throws Exception {
        List<Map<String, Object>> rows = Backend.query(
                "SELECT uid, password_salt, password_hash FROM users WHERE LOWER(user_name) = LOWER(?)", param(p, "user_name"));
        if (rows.isEmpty()) {
            return Backend.status("invalid");
        }
        Map<String, Object> user = rows.get(0);
        if (!hash(p.getOrDefault("password", ""), (String) user.get("password_salt")).equals(user.get("password_hash"))) {
            return Backend.status("invalid");
        }
        return userReply((String) user.get("uid"));
    }

    /** The signed-in user, with the keys LoginActivity.startSession reads. */
    private static Object userReply(String uid) throws Exception {
        Map<String, Object> user = Backend.query("SELECT uid AS user_id, booking_id, user_name, first_name, last_name,"
                + " gender, passport, age, mobile, email, photo, head_id FROM users WHERE uid = ?", uid).get(0);
        user.put("user_type", user.remove("head_id").toString().isEmpty() ? "HOF" : "NOT_HOF");
        Map<String, Object> head = Backend.row("status", "success");
        head.putAll(user);
        return List.of(head);
    }

    private static Object deviceIdUpdate(Map<String, String> p) throws Exception {
        int updated = Backend.update("UPDATE users SET device_id = ? WHERE uid = ?", param(p, "device_id"), param(p, "user_id"));
        return Backend.status(updated == 1 ? "success" : "failed");
    }

    /** A new random salt for a password's hash. */
    static String salt() {
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        return Base64.getEncoder().encodeToString(saltBytes);
    }

    static String hash(String password, String salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 10000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return Base64.getEncoder().encodeToString(key);
    }
}
