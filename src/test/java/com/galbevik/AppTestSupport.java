package com.galbevik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

/**
 * Waits on the main looper for what the app's Volley callbacks do, and reads what it shows; signs
 * in new users and asks the stand-in backend directly.
 */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Runs the main looper until the value is non-null, for up to 20 s; its clock moves with the
     * real one, so animations and timeouts (a snackbar's) go on as on a device. The clock moves
     * 10 ms at a time and the value is read after each step, so a slow moment can't skip over
     * something that shows only for a while.
     */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            long now = System.currentTimeMillis();
            for (long moved = 0; moved < Math.max(10, now - last); moved += 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                T result = value.get();
                if (result != null) {
                    return result;
                }
            }
            last = now;
            Thread.sleep(10);
        }
        fail("timed out");
        return null;
    }

    /** The text of the snackbar the activity shows, or null. */
    static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The started screens are one queue for the whole app: what earlier screens started goes. */
    static void skipStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
    }

    /** A form POST to the stand-in backend; its reply. */
    static JSONArray reply(String endpoint, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(Utils.URL + endpoint).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONArray(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A form POST to the stand-in backend; the reply's element 0. */
    static JSONObject post(String endpoint, String... keyValues) throws Exception {
        return reply(endpoint, keyValues).getJSONObject(0);
    }

    /** Registers a new 34-year-old woman with a Saudi number and signs her in, the head of her own family; her user id. */
    static String signIn() throws Exception {
        String name = "hajar" + System.nanoTime();
        String id = post("register.php", "user_name", name, "age", "34", "gender", "Female", "mob_country_code", "+966",
                "mobile", "+966" + name.substring(name.length() - 9), "password", "pw").getString("user_id");
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.createLoginSession(id, "", name, "Hajar", "", "Female", "", "34", "", "", "");
        session.setUserType(SessionManager.HOF);
        return id;
    }

    /**
     * Answers the picker the screen has just started with a photo from the device's gallery (a
     * content Uri, as a gallery hands back); the picker's intent.
     */
    static Intent pickPhoto(Activity screen) {
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(photo, () -> {
            try {
                return new FileInputStream("stubs/backend/data/media/walk_image.png");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        return picker;
    }

    /** Opens a list screen and waits for its first load. */
    static LinearLayout list(Class<? extends Activity> type) throws Exception {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        waitFor(() -> refresh.isRefreshing() ? null : true);
        return activity.findViewById(R.id.lContainer);
    }

    /**
     * Opens the main screen as the home screen's entry does, what the home screen started before
     * skipped; the main screen, on the entry's tab.
     */
    static ActivityController<MainActivity> mainTab(int entry) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        skipStarted();
        home.findViewById(entry).performClick();
        return Robolectric.buildActivity(MainActivity.class, nextStarted(home)).setup();
    }

    /** The main screen's tab of that type. */
    static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }
}
