/*
 * Stand-in for a device: runs the app's launcher activity in Robolectric, keeps the screens it
 * opens on a back stack, and prints what the one on top shows. The README's start command runs it,
 * with the stand-in backend that BackendListener starts. -Dsteps="tap:Register;type:User name=ali;..."
 * plays a person's steps first (the README lists them). -Dlocation="latitude,longitude,City" is
 * the position the device reports (DevicePosition).
 *
 * As a device does, it answers each permission prompt with Allow, runs the services the app starts,
 * returns a finished screen's result to the screen that asked for it and resumes that screen,
 * leaves what no screen of the app answers (a share, directions) to other apps, naming it, plays
 * media that a server answers or that its content resolver opens, and shows the toasts and
 * snackbars of the last step as messages.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.snackbar.SnackbarContentLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePosition.class)
public class AppHost {

    /** A target's "#N": the N-th of several views with that text. */
    private static final Pattern NTH = Pattern.compile("(.*)#(\\d+)");

    /** A screen on the back stack, with the screen its result goes to and the intent that asked for it. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen resultTo;
        final Intent request;
        boolean covered;

        Screen(ActivityController<? extends Activity> controller, Screen resultTo, Intent request) {
            this.controller = controller;
            this.resultTo = resultTo;
            this.request = request;
        }
    }

    private final Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    /** The back stack, the screen on top last. */
    private final List<Screen> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private ShadowActivity.PermissionsRequest answered;
    /** The picker (the gallery) that a screen has started and that no step has answered yet. */
    private Intent picker;
    /** The messages (toasts, snackbars) shown since the last step; the toasts and snackbars already noted. */
    private final List<String> messages = new ArrayList<>();
    private int toasts;
    private final Set<View> snackbars = new HashSet<>();

    @Test
    public void start() throws Exception {
        DevicePosition.give(System.getProperty("location", "21.4225,39.8262,Makkah"));
        play(System.getProperty("steps", ""));
        show();
    }

    /**
     * Launches the app and plays the steps (";" between two); the screen on top then. The tests
     * play steps through it as the start command does.
     */
    public Activity play(String steps) throws Exception {
        // The device's player plays a source whose server answers it or that the device's content
        // resolver opens, and fails on any other.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String uri = ReflectionHelpers.getField(source, "dataSource");
            return answers(uri) || opens(uri) ? new ShadowMediaPlayer.MediaInfo() : null;
        });
        open(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()), null, null);
        settle();
        for (String step : steps.split(";")) {
            String[] action = step.split(":", 2);
            messages.clear();
            try {
                step(action[0], action.length > 1 ? action[1] : "");
            } catch (AssertionError e) {
                show();
                throw e;
            }
            settle();
        }
        return top();
    }

    /** Prints what the person sees: the screen on top, the dialog and the popup menu that show. */
    private void show() {
        Activity activity = top();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        if (screen(activity) != activity.getWindow().getDecorView()) {
            System.out.println("Dialog:");
            print(screen(activity));
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            System.out.println("Menu:");
            for (int i = 0; i < popup.getMenu().size(); i++) {
                System.out.println("  [" + popup.getMenu().getItem(i).getTitle() + "]");
            }
        }
        for (String message : messages) {
            System.out.println("Message: " + message);
        }
    }

    /** One step of a person's on the screen on top. */
    private void step(String kind, String target) throws Exception {
        Activity activity = top();
        View screen = screen(activity);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        switch (kind) {
            case "":
                break;
            case "tap":
                find(screen, target, true).performClick();
                break;
            case "type":
                String[] field = target.split("=", 2);
                ((EditText) find(screen, field[0], false)).setText(field[1]);
                break;
            case "enter":
                // The keyboard's action key on the field: the action its imeOptions name.
                TextView typed = (TextView) find(screen, target, false);
                typed.onEditorAction(typed.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                break;
            case "back":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (picker != null) {
                    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
                    picker = null;
                } else if (popup != null && shadowOf(popup).isShowing()) {
                    popup.dismiss();
                } else if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "menu":
                // An item of the popup menu that shows, else of the screen's toolbar and overflow menu.
                if (popup != null && shadowOf(popup).isShowing()) {
                    MenuItem item = item(popup.getMenu(), target);
                    popup.dismiss();
                    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                } else {
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(shadowOf(activity).getOptionsMenu(), target));
                }
                break;
            case "marker":
                // The map's marker whose place or person has that name (the map stand-in draws no titles).
                GoogleMap map = (GoogleMap) nth(views(screen, new ArrayList<>()), "", (view, none) -> view.getTag() instanceof GoogleMap).getTag();
                map.tapMarker(nth(map.getMarkers(), target, (marker, name) -> names(marker.getTag()).contains(name)));
                break;
            case "seek":
                // A drag that leaves the bar at that value: "seek:VALUE", "seek:VALUE#N" for the N-th bar.
                SeekBar bar = (SeekBar) nth(views(screen, new ArrayList<>()), target, (view, value) -> view instanceof SeekBar);
                ReflectionHelpers.callInstanceMethod(bar, "onStartTrackingTouch");
                ReflectionHelpers.callInstanceMethod(bar, "setProgressInternal", ClassParameter.from(int.class, Integer.parseInt(text(target))),
                        ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
                ReflectionHelpers.callInstanceMethod(bar, "onStopTrackingTouch");
                break;
            case "choose":
                // The drop-down (Spinner) that offers the item, set to it.
                Spinner spinner = (Spinner) nth(views(screen, new ArrayList<>()), target,
                        (view, item) -> view instanceof Spinner && position((Spinner) view, item) >= 0);
                spinner.setSelection(position(spinner, text(target)));
                break;
            case "pick":
                // The gallery hands back the file at that path, as a content Uri.
                Uri file = Uri.parse("content://media/external/file/" + System.nanoTime());
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(file, () -> {
                    try {
                        return new FileInputStream(target);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                if (picker == null) {
                    throw new AssertionError("No picker is open");
                }
                shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
                picker = null;
                break;
            default:
                throw new AssertionError("Unknown step: " + kind);
        }
    }

    /**
     * Runs the main looper for up to 3 s after the last thing the device had to do: a permission
     * to allow, a screen or service to start, a finished screen to close.
     */
    private void settle() throws Exception {
        long deadline = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < deadline && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            note();
            // A frame, as the device's screen draws one: what slides in (a drawer) moves on.
            top().getWindow().getDecorView().draw(frame);
            if (device()) {
                deadline = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(10);
        }
    }

    /** Notes each toast and snackbar that has shown since it last looked, however briefly. */
    private void note() {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            messages.add(ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
        for (Screen screen : stack) {
            for (View view : views(screen.controller.get().getWindow().getDecorView(), new ArrayList<>())) {
                if (view instanceof SnackbarContentLayout && snackbars.add(view)) {
                    messages.add(((SnackbarContentLayout) view).getMessageView().getText().toString());
                }
            }
        }
    }

    /** Whether the server of an http(s) URL answers it. */
    private static boolean answers(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            return connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether the device's content resolver opens a Uri and reads from it. */
    private static boolean opens(String uri) {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(uri))) {
            in.read();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Does what the device does next, if anything; whether it did. */
    private boolean device() throws Exception {
        Activity top = top();
        ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            return true;
        }
        ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
        if (next != null) {
            Intent request = next.requestCode >= 0 ? next.intent : null;
            if (RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next.intent, 0) != null) {
                open(next.intent, stack.get(stack.size() - 1), request);
            } else if (request != null) {
                picker = request;
            } else {
                System.out.println("Left to another app: " + next.intent.getAction() + " " + next.intent.getDataString());
            }
            return true;
        }
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0);
            if (info != null) {
                if (!services.containsKey(info.serviceInfo.name)) {
                    services.put(info.serviceInfo.name, Robolectric.buildService(
                            Class.forName(info.serviceInfo.name).asSubclass(Service.class), service).create());
                }
                services.get(info.serviceInfo.name).withIntent(service).startCommand(0, ++startId);
            }
            return true;
        }
        for (Screen screen : stack) {
            if (screen.controller.get().isFinishing()) {
                close(screen);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the screen the intent names on top of the one that started it (from), which gets its
     * result when it asked for one (request).
     */
    private void open(Intent intent, Screen from, Intent request) throws Exception {
        Screen resultTo = request != null ? from : null;
        if (from != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            resultTo = from.resultTo;
            request = from.request;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                Screen gone = stack.remove(stack.size() - 1);
                if (!gone.covered) {
                    gone.controller.pause().stop();
                }
                gone.controller.destroy();
            }
        }
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.controller.pause();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        stack.add(new Screen(Robolectric.buildActivity(type, intent).setup(), resultTo, request));
        if (below != null) {
            below.controller.stop();
            below.covered = true;
        }
    }

    /**
     * Closes a finished screen. Its result goes to the screen that asked for it; the screen below,
     * when it was on top, restarts and resumes.
     */
    private void close(Screen screen) {
        boolean onTop = screen == stack.get(stack.size() - 1);
        stack.remove(screen);
        Screen below = onTop && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
        if (!screen.covered) {
            screen.controller.pause();
        }
        if (below != null) {
            below.controller.restart();
        }
        if (screen.resultTo != null && stack.contains(screen.resultTo)) {
            ShadowActivity finished = shadowOf(screen.controller.get());
            shadowOf(screen.resultTo.controller.get()).receiveResult(screen.request, finished.getResultCode(), finished.getResultIntent());
        }
        if (below != null) {
            below.controller.resume();
            below.covered = false;
        }
        if (!screen.covered) {
            screen.controller.stop();
        }
        screen.controller.destroy();
    }

    private Activity top() {
        if (stack.isEmpty()) {
            throw new AssertionError("The app is closed");
        }
        return stack.get(stack.size() - 1).controller.get();
    }

    /** What the person sees on top: the dialog that shows, else the screen. */
    private static View screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /**
     * The visible view whose text, hint or description is the given one ("text#N": the N-th of
     * several), or, when a tap is meant, the nearest tappable box that holds it. The tests tap
     * through it as the start command does.
     */
    public static View find(View view, String text, boolean tappable) {
        View found = nth(views(view, new ArrayList<>()), text, (candidate, shown) -> (!tappable || box(candidate) != null)
                && (shown.contentEquals(String.valueOf(candidate.getContentDescription())) || candidate instanceof TextView
                && (shown.contentEquals(((TextView) candidate).getText()) || shown.contentEquals(String.valueOf(((TextView) candidate).getHint())))));
        return tappable ? box(found) : found;
    }

    /** The view, or the nearest view around it, that takes a tap; null for none. */
    private static View box(View view) {
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    /** The visible views from view down, in the order the screen shows them. */
    private static List<View> views(View view, List<View> found) {
        if (shown(view)) {
            found.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The N-th (target "text#N", else the first) of the candidates that show the target's text. */
    private static <T> T nth(List<T> candidates, String target, BiPredicate<T, String> shows) {
        Matcher indexed = NTH.matcher(target);
        int n = indexed.matches() ? Integer.parseInt(indexed.group(2)) : 1;
        for (T candidate : candidates) {
            if (shows.test(candidate, text(target)) && --n == 0) {
                return candidate;
            }
        }
        throw new AssertionError("Nothing on the screen shows \"" + target + "\"");
    }

    /** A target's text without its "#N". */
    private static String text(String target) {
        Matcher indexed = NTH.matcher(target);
        return indexed.matches() ? indexed.group(1) : target;
    }

    private static MenuItem item(Menu menu, String title) {
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return nth(items, title, (item, text) -> text.contentEquals(item.getTitle()));
    }

    private static int position(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** The names a marker's place or person goes by: what the getters of its tag give. */
    private static List<Object> names(Object tag) {
        List<Object> names = new ArrayList<>();
        for (Method getter : tag == null ? new Method[0] : tag.getClass().getMethods()) {
            if (getter.getName().startsWith("get") && getter.getParameterCount() == 0 && getter.getReturnType() == String.class) {
                names.add(ReflectionHelpers.callInstanceMethod(tag, getter.getName()));
            }
        }
        return names;
    }

    /** Whether the view shows: visible, and in a pager on the page that shows. */
    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE
                && !(view.getParent() instanceof ViewPager && view.getLeft() != ((ViewPager) view.getParent()).getScrollX());
    }

    private static void print(View view) {
        if (!shown(view)) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println("  [field: " + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            String text = ((TextView) view).getText().toString();
            System.out.println(view.isClickable() ? "  [" + text + "]" : "  " + text);
        } else if (!(view instanceof TextView) && view.getContentDescription() != null) {
            // A picture or a button without words, by its description.
            System.out.println(view.isClickable() ? "  [" + view.getContentDescription() + "]" : "  " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
