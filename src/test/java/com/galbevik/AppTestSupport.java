package com.galbevik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Supplier;

/** Waits on the main looper for what the app's Volley callbacks do, and reads what it shows. */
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
}
