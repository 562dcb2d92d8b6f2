/*
 * Stand-in for a device: runs the app's launcher activity in Robolectric, follows the screens it
 * opens, and prints what the last one shows. The README's start command runs it, with the
 * stand-in backend that BackendListener starts. -Dsteps="tap:Register;type:User name=ali;..."
 * plays a person's taps (on a view's text) and typing (into the field with that hint) first.
 * -Dlocation="latitude,longitude,City" is the position the device reports (DevicePosition).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePosition.class)
public class AppHost {

    private static final Canvas FRAME = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    @Test
    public void start() throws Exception {
        DevicePosition.give(System.getProperty("location", "21.4225,39.8262,Makkah"));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = settle(launch(launch));
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] action = step.split(":", 2);
            if (action[0].equals("tap")) {
                View view = find(screen(activity), action[1], true);
                // A word inside a tappable box: the tap reaches the box, as on a device.
                (view != null ? view : (View) find(screen(activity), action[1], false).getParent()).performClick();
            } else if (action[0].equals("type")) {
                String[] field = action[1].split("=", 2);
                ((EditText) find(screen(activity), field[0], false)).setText(field[1]);
            }
            activity = settle(activity);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        if (screen(activity) != activity.getWindow().getDecorView()) {
            System.out.println("Dialog:");
            print(screen(activity));
        }
    }

    /**
     * Runs the main looper for up to 3 s, or until the screen opens another: the one it opens is
     * the screen from then on.
     */
    private static Activity settle(Activity activity) throws Exception {
        long deadline = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // A frame, as the device's screen draws one: what slides in (a drawer) moves on.
            activity.getWindow().getDecorView().draw(FRAME);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // What no screen of the app answers (a permission prompt, a share) leaves the screen on top.
            if (next != null && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0) != null) {
                activity = launch(next);
                deadline = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(10);
        }
        return activity;
    }

    /** What the person sees on top: the dialog that shows, else the screen. */
    private static View screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /**
     * The first visible view, clickable if asked, whose text or hint is the given one (a button
     * without words, such as the toolbar's menu button, by its description). The tests tap
     * through it as the start command does.
     */
    public static View find(View view, String text, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (view.isClickable() || !clickable) && (text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        if (clickable && view.isClickable() && text.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Activity launch(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println("  [field: " + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            String text = ((TextView) view).getText().toString();
            System.out.println(view.isClickable() ? "  [" + text + "]" : "  " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
