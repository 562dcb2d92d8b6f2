/*
 * Stand-in backend, the guided walk ("Walk with Me"): walk_start.php and the walk's list,
 * details and done endpoints. The walks' templates (category -> activities -> tasks -> sub-tasks)
 * come from data/walk_*.tsv; walk_start copies a category's template for a user, and each copy
 * keeps that user's progress. A round or straight task's sub-tasks are copied once per round
 * (round_id "1" to its rounds); a text task's once (round_id ""). A parent is done only when all
 * its children are, and the "next" ids a done reply gives are those of the same walk, in the
 * template's order. Media paths in the data are served by Backend.serveMedia.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class Walk {

    /** WalkActivityListActivity reports a walk done once its first 24 activities are completed. */
    private static final int WALK_ACTIVITIES = 24;
    private static final String[] COLOURS = {"type_red", "type_yellow", "type_green", "type_black"};
    /** The text columns the details replies give, as the data files name them. */
    private static final String DETAILS = "title, instruction, recite, prerequisites, prohibition, audio, video, task_time,"
            + " task_lat, task_lng, penalty_type, penalty_title, penalty_inst, info_desc, images";

    static void register(Map<String, Backend.Endpoint> endpoints) throws Exception {
        String text = " VARCHAR(2000) DEFAULT ''";
        String details = "title" + text + ", instruction" + text + ", recite" + text + ", prerequisites" + text
                + ", prohibition" + text + ", audio" + text + ", video" + text + ", task_time" + text + ", task_lat" + text
                + ", task_lng" + text + ", penalty_type" + text + ", penalty_title" + text + ", penalty_inst" + text
                + ", info_desc" + text + ", images" + text;
        // The templates are read afresh at each start; the users' copies stay.
        Backend.execute("DROP TABLE IF EXISTS walk_activity");
        Backend.execute("DROP TABLE IF EXISTS walk_task");
        Backend.execute("DROP TABLE IF EXISTS walk_sub_task");
        Backend.execute("CREATE TABLE walk_activity (activity_id INT PRIMARY KEY, cat_code VARCHAR(100), " + details + ")");
        Backend.execute("CREATE TABLE walk_task (task_id INT PRIMARY KEY, activity_id INT, type VARCHAR(20),"
                + " rounds INT DEFAULT 0, " + details + ")");
        Backend.execute("CREATE TABLE walk_sub_task (sub_task_id INT PRIMARY KEY, task_id INT, type VARCHAR(20), " + details + ")");
        load("walk_activity", "walk_activities.tsv");
        load("walk_task", "walk_tasks.tsv");
        load("walk_sub_task", "walk_sub_tasks.tsv");
        Backend.execute("CREATE TABLE IF NOT EXISTS walk_main (done_main_id INT AUTO_INCREMENT PRIMARY KEY,"
                + " user_id VARCHAR(20), cat_code VARCHAR(100), done_status VARCHAR(20) DEFAULT 'pending')");
        Backend.execute("CREATE TABLE IF NOT EXISTS walk_done_activity (done_activity_id INT AUTO_INCREMENT PRIMARY KEY,"
                + " done_main_id INT, activity_id INT, done_status VARCHAR(20) DEFAULT 'pending')");
        Backend.execute("CREATE TABLE IF NOT EXISTS walk_done_task (done_task_id INT AUTO_INCREMENT PRIMARY KEY,"
                + " done_activity_id INT, task_id INT, done_status VARCHAR(20) DEFAULT 'pending')");
        Backend.execute("CREATE TABLE IF NOT EXISTS walk_done_sub_task (done_sub_task_id INT AUTO_INCREMENT PRIMARY KEY,"
                + " done_task_id INT, sub_task_id INT, round_no INT, done_status VARCHAR(20) DEFAULT 'pending')");
        endpoints.put("walk_start.php", Walk::start);
        endpoints.put("walk_activity_list.php", Walk::activityList);
        endpoints.put("walk_activity_details.php", Walk::activityDetails);
        endpoints.put("walk_activity_done.php", Walk::activityDone);
        endpoints.put("walk_done.php", Walk::walkDone);
        endpoints.put("walk_task_list.php", Walk::taskList);
        endpoints.put("walk_task_details.php", Walk::taskDetails);
        endpoints.put("walk_task_done.php", Walk::taskDone);
        endpoints.put("walk_sub_task_list.php", Walk::subTaskList);
        endpoints.put("walk_sub_task_details.php", Walk::subTaskDetails);
        endpoints.put("walk_sub_task_done.php", Walk::subTaskDone);
    }

    /** A data file: a header row of column names, then a row a line, tab-separated. */
    private static void load(String table, String file) throws Exception {
        List<String> lines = Files.readAllLines(Backend.data(file), StandardCharsets.UTF_8);
        String[] columns = lines.get(0).split("\t");
        String sql = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (?"
                + ", ?".repeat(columns.length - 1) + ")";
        for (String line : lines.subList(1, lines.size())) {
            String[] values = Arrays.copyOf(line.split("\t", -1), columns.length);
            for (int i = 0; i < values.length; i++) {
                values[i] = values[i] == null ? "" : values[i];
            }
            Backend.update(sql, (Object[]) values);
        }
    }

    //################ WALK ####################
    /** The user's walk of that category: the one in progress, else a new copy of the template. */
    private static Object start(Map<String, String> p) throws Exception {
        String userId = Accounts.param(p, "user_id"), catCode = Accounts.param(p, "cat_code");
        if (Backend.query("SELECT uid FROM users WHERE CAST(uid AS VARCHAR) = ?", userId).isEmpty()
                || Backend.query("SELECT activity_id FROM walk_activity WHERE cat_code = ?", catCode).isEmpty()) {
            return Backend.status("failed");
        }
        List<Map<String, Object>> open = Backend.query("SELECT done_main_id FROM walk_main WHERE user_id = ? AND cat_code = ?"
                + " AND done_status <> 'completed' ORDER BY done_main_id DESC", userId, catCode);
        if (!open.isEmpty()) {
            return Backend.status("success", "done_main_id", open.get(0).get("done_main_id"));
        }
        String doneMainId = Backend.insert("INSERT INTO walk_main (user_id, cat_code) VALUES (?, ?)", userId, catCode);
        Backend.update("INSERT INTO walk_done_activity (done_main_id, activity_id) SELECT ?, activity_id FROM walk_activity"
                + " WHERE cat_code = ?", doneMainId, catCode);
        Backend.update("INSERT INTO walk_done_task (done_activity_id, task_id) SELECT da.done_activity_id, t.task_id"
                + " FROM walk_done_activity da JOIN walk_task t ON t.activity_id = da.activity_id WHERE da.done_main_id = ?", doneMainId);
        Backend.update("INSERT INTO walk_done_sub_task (done_task_id, sub_task_id, round_no)"
                + " SELECT dt.done_task_id, s.sub_task_id, CASE WHEN t.rounds > 0 THEN r.X ELSE 0 END"
                + " FROM walk_done_activity da JOIN walk_done_task dt ON dt.done_activity_id = da.done_activity_id"
                + " JOIN walk_task t ON t.task_id = dt.task_id JOIN walk_sub_task s ON s.task_id = t.task_id"
                + " JOIN SYSTEM_RANGE(1, 100) r ON r.X <= GREATEST(t.rounds, 1) WHERE da.done_main_id = ?", doneMainId);
        return Backend.status("success", "done_main_id", doneMainId);
    }

    private static Object walkDone(Map<String, String> p) throws Exception {
        String doneMainId = Accounts.param(p, "done_main_id");
        List<Map<String, Object>> activities = Backend.query("SELECT done_status FROM walk_done_activity"
                + " WHERE done_main_id = ? ORDER BY activity_id", doneMainId);
        if (activities.isEmpty() || !allCompleted(activities.subList(0, Math.min(WALK_ACTIVITIES, activities.size())))) {
            return Backend.status("failed");
        }
        Backend.update("UPDATE walk_main SET done_status = 'completed' WHERE done_main_id = ?", doneMainId);
        return Backend.status("success");
    }

    //################ ACTIVITIES ####################
    private static Object activityList(Map<String, String> p) throws Exception {
        List<Map<String, Object>> rows = Backend.query("SELECT da.done_activity_id, da.done_status, a.title, a.instruction,"
                + " (SELECT LISTAGG(t.penalty_type, ' ') FROM walk_task t WHERE t.activity_id = a.activity_id) AS colours"
                + " FROM walk_done_activity da JOIN walk_activity a ON a.activity_id = da.activity_id"
                + " WHERE da.done_main_id = ? ORDER BY a.activity_id", Accounts.param(p, "done_main_id"));
        if (rows.isEmpty()) {
            return Backend.status("empty_list");
        }
        List<Object> colours = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            String highest = highestColour((String) row.remove("colours"));
            row.put("highest_color", highest);
            colours.add(highest);
        }
        Map<String, Object> head = Backend.row("status", "success");
        putTotals(head, colours);
        head.put("activity_list", rows);
        return List.of(head);
    }

    private static Object activityDetails(Map<String, String> p) throws Exception {
        List<Map<String, Object>> rows = Backend.query("SELECT a.title, a.instruction, a.prerequisites, a.prohibition, a.audio,"
                + " a.video, a.info_desc, a.images, (SELECT COUNT(*) FROM walk_done_task dt WHERE dt.done_activity_id ="
                + " da.done_activity_id) AS total_task FROM walk_done_activity da JOIN walk_activity a ON a.activity_id ="
                + " da.activity_id WHERE da.done_activity_id = ?", Accounts.param(p, "done_activity_id"));
        return details(rows);
    }

    private static Object activityDone(Map<String, String> p) throws Exception {
        String doneActivityId = Accounts.param(p, "done_activity_id");
        List<Map<String, Object>> rows = Backend.query("SELECT done_main_id, activity_id FROM walk_done_activity"
                + " WHERE done_activity_id = ?", doneActivityId);
        if (rows.isEmpty() || !allCompleted(Backend.query("SELECT done_status FROM walk_done_task WHERE done_activity_id = ?",
                doneActivityId))) {
            return Backend.status("failed");
        }
        Backend.update("UPDATE walk_done_activity SET done_status = 'completed' WHERE done_activity_id = ?", doneActivityId);
        List<Map<String, Object>> next = Backend.query("SELECT done_activity_id FROM walk_done_activity WHERE done_main_id = ?"
                + " AND activity_id > ? ORDER BY activity_id LIMIT 1", rows.get(0).get("done_main_id"), rows.get(0).get("activity_id"));
        return Backend.status("success", "next_activity_id", next.isEmpty() ? "" : next.get(0).get("done_activity_id"));
    }

    //################ TASKS ####################
    private static Object taskList(Map<String, String> p) throws Exception {
        String doneActivityId = Accounts.param(p, "done_activity_id");
        List<Map<String, Object>> activity = Backend.query("SELECT a.activity_id, a.title FROM walk_done_activity da"
                + " JOIN walk_activity a ON a.activity_id = da.activity_id WHERE da.done_activity_id = ?", doneActivityId);
        List<Map<String, Object>> rows = Backend.query("SELECT dt.done_task_id, dt.done_status, t.type, t.title, t.instruction,"
                + " t.recite, t.audio, t.video, t.penalty_type, CASE WHEN EXISTS (SELECT 1 FROM walk_sub_task s WHERE s.task_id ="
                + " t.task_id) THEN 'yes' ELSE 'no' END AS is_sub_task FROM walk_done_task dt JOIN walk_task t ON t.task_id ="
                + " dt.task_id WHERE dt.done_activity_id = ? ORDER BY t.task_id", doneActivityId);
        if (activity.isEmpty() || rows.isEmpty()) {
            return Backend.status("empty_list");
        }
        List<Object> colours = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            colours.add(highestColour((String) row.get("penalty_type")));
            media(row);
        }
        Map<String, Object> head = Backend.row("status", "success", "activity_id", activity.get(0).get("activity_id"),
                "activity_title", activity.get(0).get("title"));
        putTotals(head, colours);
        head.put("task_list", rows);
        return List.of(head);
    }

    /** Also gives the task's type and, for a round or straight task, its rounds with their state. */
    private static Object taskDetails(Map<String, String> p) throws Exception {
        String doneTaskId = Accounts.param(p, "done_task_id");
        List<Map<String, Object>> rows = Backend.query("SELECT dt.done_status, t.type, " + DETAILS.replaceAll("(\\w+)", "t.$1")
                + ", CASE WHEN EXISTS (SELECT 1 FROM walk_done_sub_task ds WHERE ds.done_task_id = dt.done_task_id AND"
                + " ds.done_status <> 'completed') THEN 'yes' ELSE 'no' END AS sub_task_incomplete FROM walk_done_task dt"
                + " JOIN walk_task t ON t.task_id = dt.task_id WHERE dt.done_task_id = ?", doneTaskId);
        if (!rows.isEmpty()) {
            rows.get(0).put("round_list", Backend.query("SELECT CAST(round_no AS VARCHAR) AS round_id, CASE WHEN"
                    + " SUM(CASE WHEN done_status = 'completed' THEN 0 ELSE 1 END) = 0 THEN 'completed' ELSE 'pending' END"
                    + " AS done_status FROM walk_done_sub_task WHERE done_task_id = ? AND round_no > 0 GROUP BY round_no"
                    + " ORDER BY round_no", doneTaskId));
        }
        return details(rows);
    }

    private static Object taskDone(Map<String, String> p) throws Exception {
        String doneTaskId = Accounts.param(p, "done_task_id");
        List<Map<String, Object>> rows = Backend.query("SELECT done_activity_id, task_id FROM walk_done_task WHERE done_task_id = ?",
                doneTaskId);
        if (rows.isEmpty() || !allCompleted(Backend.query("SELECT done_status FROM walk_done_sub_task WHERE done_task_id = ?",
                doneTaskId))) {
            return Backend.status("failed");
        }
        Backend.update("UPDATE walk_done_task SET done_status = 'completed' WHERE done_task_id = ?", doneTaskId);
        List<Map<String, Object>> next = Backend.query("SELECT dt.done_task_id, t.type FROM walk_done_task dt JOIN walk_task t"
                + " ON t.task_id = dt.task_id WHERE dt.done_activity_id = ? AND dt.task_id > ? ORDER BY dt.task_id LIMIT 1",
                rows.get(0).get("done_activity_id"), rows.get(0).get("task_id"));
        return Backend.status("success", "next_task_id", next.isEmpty() ? "" : next.get(0).get("done_task_id"),
                "next_task_type", next.isEmpty() ? "" : next.get(0).get("type"));
    }

    //################ SUB-TASKS ####################
    /** A round_id lists that round's sub-tasks; none ("") lists all of the task's. */
    private static Object subTaskList(Map<String, String> p) throws Exception {
        String doneTaskId = Accounts.param(p, "done_task_id"), roundId = Accounts.param(p, "round_id");
        List<Map<String, Object>> task = Backend.query("SELECT t.title FROM walk_done_task dt JOIN walk_task t"
                + " ON t.task_id = dt.task_id WHERE dt.done_task_id = ?", doneTaskId);
        if (task.isEmpty()) {
            return Backend.status("failed");
        }
        List<Map<String, Object>> rows = Backend.query("SELECT ds.done_sub_task_id, ds.done_status, s.type, s.title,"
                + " s.instruction, s.recite, s.audio, s.video, s.penalty_type FROM walk_done_sub_task ds JOIN walk_sub_task s"
                + " ON s.sub_task_id = ds.sub_task_id WHERE ds.done_task_id = ? AND (? = '' OR CAST(ds.round_no AS VARCHAR) = ?)"
                + " ORDER BY ds.round_no, s.sub_task_id", doneTaskId, roundId, roundId);
        for (Map<String, Object> row : rows) {
            media(row);
        }
        return Backend.status("success", "task_title", task.get(0).get("title"), "sub_task_list", rows);
    }

    private static Object subTaskDetails(Map<String, String> p) throws Exception {
        return details(Backend.query("SELECT ds.done_status, " + DETAILS.replaceAll("(\\w+)", "s.$1")
                + " FROM walk_done_sub_task ds JOIN walk_sub_task s ON s.sub_task_id = ds.sub_task_id"
                + " WHERE ds.done_sub_task_id = ?", Accounts.param(p, "done_sub_task_id")));
    }

    /** The next sub-task is the next of the same task and round. */
    private static Object subTaskDone(Map<String, String> p) throws Exception {
        String doneSubTaskId = Accounts.param(p, "done_sub_task_id");
        List<Map<String, Object>> rows = Backend.query("SELECT done_task_id, sub_task_id, round_no FROM walk_done_sub_task"
                + " WHERE done_sub_task_id = ?", doneSubTaskId);
        if (rows.isEmpty()) {
            return Backend.status("failed");
        }
        Backend.update("UPDATE walk_done_sub_task SET done_status = 'completed' WHERE done_sub_task_id = ?", doneSubTaskId);
        Map<String, Object> row = rows.get(0);
        List<Map<String, Object>> next = Backend.query("SELECT done_sub_task_id FROM walk_done_sub_task WHERE done_task_id = ?"
                + " AND round_no = ? AND sub_task_id > ? ORDER BY sub_task_id LIMIT 1",
                row.get("done_task_id"), row.get("round_no"), row.get("sub_task_id"));
        return Backend.status("success", "next_sub_task_id", next.isEmpty() ? "" : next.get(0).get("done_sub_task_id"));
    }

    //################ HELPERS ####################
    /** [{status}, {row}]: the row's media paths as URLs, its images as a list of URLs. */
    private static Object details(List<Map<String, Object>> rows) {
        if (rows.isEmpty()) {
            return Backend.status("failed");
        }
        Map<String, Object> row = rows.get(0);
        media(row);
        List<Object> images = new ArrayList<>();
        for (String image : ((String) row.get("images")).split("\\s+")) {
            if (!image.isEmpty()) {
                images.add(Backend.url(image));
            }
        }
        row.put("images", images);
        List<Object> reply = Backend.status("success");
        reply.add(row);
        return reply;
    }

    /** A row's audio and video paths as URLs. */
    private static void media(Map<String, Object> row) {
        row.put("audio", Backend.url((String) row.get("audio")));
        row.put("video", Backend.url((String) row.get("video")));
    }

    private static boolean allCompleted(List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            if (!"completed".equals(row.get("done_status"))) {
                return false;
            }
        }
        return true;
    }

    /** The most severe of the penalty types given (red, yellow, green, black); none is black. */
    private static String highestColour(String penaltyTypes) {
        for (String colour : COLOURS) {
            if (penaltyTypes != null && penaltyTypes.contains(colour)) {
                return colour;
            }
        }
        return "type_black";
    }

    /** total_red, total_yellow, total_green, total_black: how many of the rows have each colour. */
    private static void putTotals(Map<String, Object> head, List<Object> colours) {
        for (String colour : COLOURS) {
            head.put("total_" + colour.substring(5), String.valueOf(colours.stream().filter(colour::equals).count()));
        }
    }
}
