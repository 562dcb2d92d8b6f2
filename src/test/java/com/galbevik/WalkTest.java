/*
 * Drives the guided walk through the app's own screens under Robolectric, and uses direct backend
 * calls through post to put a walk into a given state first. With those calls a test can start
 * mid-walk: it starts a walk, looks up the ids of its activities, and marks tasks, sub tasks or
 * whole activities done as if on another device. The screen helpers share one pattern. Each polls
 * with waitFor, where a lambda returning null means the condition does not hold yet. next follows
 * the intent a screen fired and opens the screen it names, and back resumes a kept controller so
 * that its screen loads again. Many tests step through sub tasks with done and then
 * snackbarAction, and rely on that order.
 */
package com.galbevik;

import static com.galbevik.AppTestSupport.nextStarted;
import static com.galbevik.AppTestSupport.post;
import static com.galbevik.AppTestSupport.signIn;
import static com.galbevik.AppTestSupport.snackbar;
import static com.galbevik.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galbevik.Config.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The guided walk, from the main screen's walk tab to a finished walk. */
@RunWith(RobolectricTestRunner.class)
public class WalkTest {

    //################ THE SCREENS ####################
    private static String text(View view, int id) {
        // The cast throws ClassCastException if the id belongs to a view that is not a TextView,
        // and findViewById gives null if the id is absent, so the call fails rather than returning
        // an empty string.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String title(Activity activity) {
        // The title is looked up inside the topHeader view, so any screen checked this way must
        // include that header layout.
        return text(activity.findViewById(R.id.topHeader), R.id.tvTitle);
    }

    /** A details screen's title, once its load has given it one. */
    private static String loadedTitle(Activity activity) throws Exception {
        // An empty title maps to null, so the wait goes on until the load has filled it; the title
        // is then read a second time and returned.
        return waitFor(() -> title(activity).isEmpty() ? null : title(activity));
    }

    private static void finished(Activity activity) throws Exception {
        // A still-running activity maps to null rather than false, as in the other waits here, so
        // the wait ends only once finish has been called.
        waitFor(() -> activity.isFinishing() ? true : null);
    }

    /**
     * The next screen the activity starts, opened; its controller, to come back to it. Questions
     * with no screen of the app's (the main screen's map tabs ask for permissions) are skipped.
     */
    private static <T extends Activity> ActivityController<T> next(Activity activity, Class<T> type) throws Exception {
        // Started intents with no explicit component give null and are passed over, so the wait
        // goes on until one that names a screen comes along.
        Intent intent = waitFor(() -> {
            Intent started = nextStarted(activity);
            return started == null || started.getComponent() == null ? null : started;
        });
        // Comparing full class names makes a wrong screen fail here, at the step that opened it,
        // rather than later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The new screen is built with the very intent it was started with, so it sees the same
        // extras; setup takes it through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The walk tab, opened from the home screen. */
    private static Activity walkTab() {
        return AppTestSupport.mainTab(R.id.tvWalkWithMe).get();
    }

    /** A list screen's rows once its load has ended, past its first skip ones. */
    private static List<View> rows(Activity activity, int container, int skip) throws Exception {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        LinearLayout rows = activity.findViewById(container);
        // Both conditions must hold together: refreshing can be false before the load begins, so
        // the row count also has to pass skip. For example, with skip 1 this waits for the legend
        // plus at least one row.
        waitFor(() -> !refresh.isRefreshing() && rows.getChildCount() > skip ? true : null);
        List<View> found = new ArrayList<>();
        // Children are copied from skip to the end. A task list with 27 children and skip 1 gives
        // 26 rows, as the Hajj test expects.
        for (int i = skip; i < rows.getChildCount(); i++) {
            found.add(rows.getChildAt(i));
        }
        return found;
    }

    /** An activity or task list's rows (the colour legend comes first). */
    private static List<View> rows(Activity activity) throws Exception {
        // Skips exactly one child, the legend, so index 0 of the result is the first activity or
        // task.
        return rows(activity, R.id.lContainerActivity, 1);
    }

    /** Comes back to a screen: it resumes, and its list or details load again. */
    private static void back(ActivityController<? extends Activity> screen) {
        // pause then resume makes the screen run onPause and onResume again; the tests rely on the
        // screen reloading in onResume.
        screen.pause().resume();
    }

    /** Whether a screen's "Processing..." dialog shows. */
    private static boolean loading() {
        // The latest dialog can be any kind of dialog, not only a progress one; when none has been
        // shown, this gives false.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Taps Done and YES on its warning. */
    private static void done(Activity activity) throws Exception {
        // The button is returned only once it is visible and no dialog is showing, so the click
        // happens after the screen's load has ended.
        View done = waitFor(() -> activity.findViewById(R.id.btnDone).getVisibility() == View.VISIBLE
                && !loading() ? activity.findViewById(R.id.btnDone) : null);
        done.performClick();
        // The warning has to be the most recent alert dialog right after the click; its title is
        // asserted so that a different dialog fails the test.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning!", shadowOf(warning).getTitle().toString());
        // The positive button is the warning's YES.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void snackbarAction(Activity activity) throws Exception {
        // Waits until the snackbar's action view is in the activity's view tree, which happens
        // only once a snackbar with an action is shown.
        View action = waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action));
        action.performClick();
    }

    private static GoogleMap map(Activity activity) throws Exception {
        // getMapAsync hands the map over in a callback, so the AtomicReference holds it until
        // waitFor sees it as set.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        return waitFor(map::get);
    }

    //################ ARRANGING THROUGH THE BACKEND ####################
    private static String walk(String catCode) throws Exception {
        // Starts a walk of the given category for the signed-in user; the returned done_main_id
        // names this walk in every later backend call.
        return post("walk_start.php", "user_id", signIn(), "cat_code", catCode).getString("done_main_id");
    }

    private static String activity(String doneMainId, int index) throws Exception {
        // The index is zero-based in the backend's activity_list. In an Umrah walk, index 2 is the
        // activity whose first task has rounds.
        return post("walk_activity_list.php", "done_main_id", doneMainId).getJSONArray("activity_list").getJSONObject(index)
                .getString("done_activity_id");
    }

    private static void subTasksDone(String doneTaskId, String roundId) throws Exception {
        // An empty roundId is used for tasks without rounds; round tasks pass the round's number
        // as a string.
        JSONArray subTasks = post("walk_sub_task_list.php", "done_task_id", doneTaskId, "round_id", roundId).getJSONArray("sub_task_list");
        for (int i = 0; i < subTasks.length(); i++) {
            post("walk_sub_task_done.php", "done_sub_task_id", subTasks.getJSONObject(i).getString("done_sub_task_id"));
        }
    }

    /** Finishes the activities from..to (indexes) as if done on another device; their tasks only, or the activities too. */
    private static void finish(String doneMainId, int from, int to, boolean activitiesToo) throws Exception {
        // Both bounds are inclusive: from 0 to 3 finishes four activities.
        for (int a = from; a <= to; a++) {
            String doneActivityId = activity(doneMainId, a);
            JSONArray tasks = post("walk_task_list.php", "done_activity_id", doneActivityId).getJSONArray("task_list");
            for (int t = 0; t < tasks.length(); t++) {
                String doneTaskId = tasks.getJSONObject(t).getString("done_task_id");
                // Sub tasks are finished before their task, because the backend refuses
                // walk_task_done while any part of the task is still open.
                subTasksDone(doneTaskId, "");
                // Asserting success here makes a refused step fail at setup rather than later in
                // the screen checks.
                assertEquals("success", post("walk_task_done.php", "done_task_id", doneTaskId).getString("status"));
            }
            // With activitiesToo false the activity stays open while all its tasks are done, which
            // is the state some screens react to when they open.
            if (activitiesToo) {
                assertEquals("success", post("walk_activity_done.php", "done_activity_id", doneActivityId).getString("status"));
            }
        }
    }

    /**
     * Only the activity is returned, not its controller, so this screen cannot be resumed later
     * with back.
     */
    private static WalkActivityListActivity walkList(String doneMainId, String name) {
        return Robolectric.buildActivity(WalkActivityListActivity.class,
                new Intent().putExtra("done_main_id", doneMainId).putExtra("name", name)).setup().get();
    }

    /**
     * The controller is returned so that a test can come back to the list with back.
     */
    private static ActivityController<WalkTaskListActivity> taskList(String doneActivityId) {
        return Robolectric.buildActivity(WalkTaskListActivity.class,
                new Intent().putExtra("done_activity_id", doneActivityId)).setup();
    }

    //################ THE JOBS ####################
    @Test
    public void aHajjWalkStartsFromTheWalkTabAndOpensAnActivity() throws Exception {
        signIn();
        Activity tab = walkTab();
        tab.findViewById(R.id.rHajj).performClick();
        WalkHajjTypeActivity type = next(tab, WalkHajjTypeActivity.class).get();
        type.findViewById(R.id.tvStart).performClick();
        // Tapping Start with no Hajj type chosen only shows this toast and opens nothing.
        assertEquals("Please select Hajj type", ShadowToast.getTextOfLatestToast());
        type.findViewById(R.id.rHajj1).performClick();
        type.findViewById(R.id.tvStart).performClick();

        WalkActivityListActivity walk = next(type, WalkActivityListActivity.class).get();
        // The type screen finishes itself once it has started the walk's list.
        assertTrue(type.isFinishing());
        assertEquals("Hajj al-Tamatt'u", title(walk));
        List<View> rows = rows(walk);
        // 26 rows, not counting the colour legend that rows skips.
        assertEquals(26, rows.size());
        assertEquals("1. Ihram", text(rows.get(0), R.id.tvName));

        rows.get(0).findViewById(R.id.tvView).performClick();
        WalkActivityViewActivity view = next(walk, WalkActivityViewActivity.class).get();
        assertEquals("Ihram", loadedTitle(view));
        // text needs a View, so the activity's decor view is passed in its place.
        assertEquals("2 Doable", text(view.getWindow().getDecorView(), R.id.tvDoable));
        view.findViewById(R.id.btnContinue).performClick();
        List<View> tasks = rows(next(view, WalkTaskListActivity.class).get());
        assertEquals("1. Make the intention", text(tasks.get(0), R.id.tvName));
        assertEquals("2. Recite the Talbiyah", text(tasks.get(1), R.id.tvName));
    }

    @Test
    public void anUmrahWalkStartsFromTheWalkTab() throws Exception {
        signIn();
        Activity tab = walkTab();
        tab.findViewById(R.id.rUmrah).performClick();
        WalkActivityListActivity walk = next(tab, WalkActivityListActivity.class).get();
        assertEquals("Umrah", title(walk));
        List<View> rows = rows(walk);
        assertEquals(7, rows.size());
        assertEquals("7. Halq or Taqsir", text(rows.get(6), R.id.tvName));
    }

    @Test
    public void aTextTaskIsFinishedThroughItsSubTasksAndAFinishedOneOffersNoDone() throws Exception {
        String doneMainId = walk("umrah");
        WalkTaskListActivity list = taskList(activity(doneMainId, 0)).get();
        rows(list).get(0).performClick();
        ActivityController<WalkTaskViewTextActivity> task = next(list, WalkTaskViewTextActivity.class);
        Button button = task.get().findViewById(R.id.btnDone);
        // Waits for the task to load before reading the button; while the task's sub tasks are
        // open, the button reads Continue.
        loadedTitle(task.get());
        assertEquals("Continue", button.getText().toString());
        button.performClick();

        ActivityController<WalkSubTaskListActivity> subTasks = next(task.get(), WalkSubTaskListActivity.class);
        assertEquals(View.GONE, subTasks.get().findViewById(R.id.rMap).getVisibility());
        List<View> rows = rows(subTasks.get(), R.id.lContainer, 0);
        assertEquals("1. Bathe", text(rows.get(0), R.id.tvName));
        rows.get(0).performClick();
        WalkSubTaskViewActivity subTask = next(subTasks.get(), WalkSubTaskViewActivity.class).get();
        // Each of the first two sub tasks is marked done and then followed to the next one through
        // the snackbar's action; the third is the last, so Done finishes its screen instead.
        for (int i = 0; i < 2; i++) {
            done(subTask);
            snackbarAction(subTask);
            subTask = next(subTask, WalkSubTaskViewActivity.class).get();
        }
        assertEquals("Pray two rak'ahs", loadedTitle(subTask));
        done(subTask);
        finished(subTask);

        // Returning to the sub task list reloads it, and with every sub task done it shows the
        // completion snackbar.
        back(subTasks);
        assertEquals("All task completed", waitFor(() -> snackbar(subTasks.get())));
        rows(subTasks.get(), R.id.lContainer, 0).get(0).performClick();
        WalkSubTaskViewActivity finished = next(subTasks.get(), WalkSubTaskViewActivity.class).get();
        loadedTitle(finished);
        // A sub task that is already done shows no Done button.
        assertEquals(View.GONE, finished.findViewById(R.id.btnDone).getVisibility());

        back(task);
        // The button's label turns into Done only after the reload on resume finds all of its sub
        // tasks finished.
        waitFor(() -> button.getText().toString().equals("Done") ? true : null);
        done(task.get());
        snackbarAction(task.get());
        WalkTaskViewTextActivity nextTask = next(task.get(), WalkTaskViewTextActivity.class).get();
        assertEquals("Recite the Talbiyah", loadedTitle(nextTask));
    }

    @Test
    public void aTaskPlaysItsAudioAndVideo() throws Exception {
        // The device plays what the backend serves.
        String audio = Utils.URL + "media/walk_audio.mp3";
        // Checks first that the backend really serves the file the task will point to.
        assertTrue(served(audio));
        // Robolectric's ShadowMediaPlayer fails on a data source it has no info for.
        // MediaInfo(1000, 0) means a duration of 1000 ms and no delay while preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1000, 0));
        WalkTaskListActivity list = taskList(activity(walk("hajj_al_tamattu"), 0)).get();
        rows(list).get(0).performClick();
        WalkTaskViewTextActivity task = next(list, WalkTaskViewTextActivity.class).get();
        View play = task.findViewById(R.id.lAudio);
        waitFor(() -> play.getVisibility() == View.VISIBLE ? true : null);
        play.performClick();
        // The audio's status shows in the latest dialog's standard message view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Waits until the message has left Loading..., and then expects it to read Playing.
        assertEquals("Playing", waitFor(() -> message.getText().toString().equals("Loading...") ? null : message.getText().toString()));

        task.findViewById(R.id.lVideo).performClick();
        PlayerActivity video = next(task, PlayerActivity.class).get();
        String url = shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoURIString();
        assertEquals(Utils.URL + "media/walk_video.mp4", url);
        assertTrue(served(url));
    }

    private static boolean served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reading a single byte is enough to show a non-empty body; -1 means the response was
            // empty. The try-with-resources block closes the stream.
            return in.read() != -1;
        }
    }

    @Test
    public void aRoundTaskIsFinishedRoundByRound() throws Exception {
        // Activity index 2 of an Umrah walk, whose first task opens the map screen with rounds.
        WalkTaskListActivity list = taskList(activity(walk("umrah"), 2)).get();
        rows(list).get(0).performClick();
        ActivityController<WalkTaskViewMapActivity> task = next(list, WalkTaskViewMapActivity.class);
        GoogleMap map = map(task.get());
        assertEquals(1, map.getMarkers().size());
        assertEquals(3, map.getCircles().size());
        // A delta of 0 makes the zoom assertion exact.
        assertEquals(20, map.getCameraPosition().zoom, 0);
        LinearLayout rounds = task.get().findViewById(R.id.lContainer);
        // Waits for all seven rounds and for the loading dialog to close before checking the first
        // round and the Done button.
        waitFor(() -> rounds.getChildCount() == 7 && !loading() ? true : null);
        assertEquals("Round 1", text(rounds.getChildAt(0), R.id.tvName));
        // Done stays hidden while rounds are still open.
        assertEquals(View.GONE, task.get().findViewById(R.id.btnDone).getVisibility());

        rounds.getChildAt(0).performClick();
        ActivityController<WalkSubTaskListActivity> subTasks = next(task.get(), WalkSubTaskListActivity.class);
        assertEquals(3, map(subTasks.get()).getCircles().size());
        List<View> rows = rows(subTasks.get(), R.id.lContainer, 0);
        assertEquals(2, rows.size());
        rows.get(0).performClick();
        WalkSubTaskViewActivity subTask = next(subTasks.get(), WalkSubTaskViewActivity.class).get();
        done(subTask);
        snackbarAction(subTask);
        WalkSubTaskViewActivity last = next(subTask, WalkSubTaskViewActivity.class).get();
        done(last);
        finished(last);
        back(subTasks);
        assertEquals("All task completed", waitFor(() -> snackbar(subTasks.get())));

        // The task's id comes from the intent the map screen was opened with, so the backend calls
        // below act on this same task.
        String doneTaskId = task.get().getIntent().getStringExtra("done_task_id");
        // Round 1 was finished through the screens; rounds 2 to 7 are finished by the backend,
        // with round ids "2" to "7".
        for (int round = 2; round <= 7; round++) {
            subTasksDone(doneTaskId, String.valueOf(round));
        }
        back(task);
        done(task.get());
        // After Done, the first round's status icon is built from the i_black_done drawable.
        assertEquals(R.drawable.i_black_done, shadowOf(((ImageView) rounds.getChildAt(0).findViewById(R.id.imgStatus)).getDrawable())
                .getCreatedFromResId());
        finished(task.get());
        // The backend also records the task as completed, not just the screen.
        assertEquals("completed", post("walk_task_list.php", "done_activity_id", list.getIntent().getStringExtra("done_activity_id"))
                .getJSONArray("task_list").getJSONObject(0).getString("done_status"));
    }

    @Test
    public void aStraightTaskShowsTheMasaOnTheMap() throws Exception {
        // Activity index 5 of an Umrah walk, whose task has a map with polygons and no circles.
        WalkTaskListActivity list = taskList(activity(walk("umrah"), 5)).get();
        rows(list).get(0).performClick();
        WalkTaskViewMapActivity task = next(list, WalkTaskViewMapActivity.class).get();
        GoogleMap map = map(task);
        assertEquals(2, map.getPolygons().size());
        assertEquals(0, map.getCircles().size());
        assertEquals(16, map.getCameraPosition().zoom, 0);
        LinearLayout rounds = task.findViewById(R.id.lContainer);
        waitFor(() -> rounds.getChildCount() == 7 ? true : null);
        // Child 6 is the seventh and last entry in the list.
        rounds.getChildAt(6).performClick();
        WalkSubTaskListActivity subTasks = next(task, WalkSubTaskListActivity.class).get();
        assertEquals(2, map(subTasks).getPolygons().size());
        assertEquals("1. Walk to the next hill", text(rows(subTasks, R.id.lContainer, 0).get(0), R.id.tvName));
    }

    @Test
    public void finishingAnActivitysLastTaskMarksItAndThenTheWalkDone() throws Exception {
        String doneMainId = walk("umrah");
        // These two calls finish every activity of the seven except index 4, so completing index
        // 4's task through the screen completes the walk.
        finish(doneMainId, 0, 3, true);
        finish(doneMainId, 5, 6, true);
        ActivityController<WalkTaskListActivity> list = taskList(activity(doneMainId, 4));
        rows(list.get()).get(0).performClick();
        WalkTaskViewTextActivity task = next(list.get(), WalkTaskViewTextActivity.class).get();
        done(task);
        finished(task);
        back(list);
        // The list, resumed after its activity's last task was done, reports the activity
        // complete; its snackbar action then opens the next activity.
        assertEquals("Activity Completed!", waitFor(() -> snackbar(list.get())));
        snackbarAction(list.get());
        WalkActivityViewActivity nextActivity = next(list.get(), WalkActivityViewActivity.class).get();
        assertEquals("Sa'i of Umrah", loadedTitle(nextActivity));

        WalkActivityListActivity walk = walkList(doneMainId, "Umrah");
        LinearLayout strip = walk.findViewById(R.id.lTopContainer);
        waitFor(() -> strip.getChildCount() == 7 ? true : null);
        // Once its activity is done, the fifth item in the top strip shows no number.
        assertEquals("", text(strip.getChildAt(4), R.id.tvTopNumber));
        // Opening the list of a walk whose activities are all done shows the closing
        // congratulations dialog.
        assertEquals("Umrah Mubarak!", waitFor(() -> shown(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void aRoundsMapAsksForLocationBeforeItShowsWhereTheUserIs() throws Exception {
        // The id of the first task of activity index 2, the round task, so a sub task list can be
        // opened straight away for round 1.
        String doneTaskId = post("walk_task_list.php", "done_activity_id", activity(walk("umrah"), 2)).getJSONArray("task_list")
                .getJSONObject(0).getString("done_task_id");
        Intent round = new Intent().putExtra("done_task_id", doneTaskId).putExtra("task_type", "round").putExtra("round_id", "1");
        // Only the storage permission is granted, so fine location stays denied for the first
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WalkSubTaskListActivity subTasks = Robolectric.buildActivity(WalkSubTaskListActivity.class, round).setup().get();
        // Without location permission, the map's my-location layer stays off and the screen asks
        // for fine location.
        assertFalse(map(subTasks).isMyLocationEnabled());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(subTasks).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A fresh screen, built after the grant, turns the my-location layer on.
        assertTrue(map(Robolectric.buildActivity(WalkSubTaskListActivity.class, round).setup().get()).isMyLocationEnabled());
    }

    //################ THE RULES ####################
    @Test
    public void nothingIsDoneWhileAPartIsOpenAndAHajjWalkEndsWithItsFirst24Activities() throws Exception {
        String doneMainId = walk("hajj_al_tamattu");
        String doneActivityId = activity(doneMainId, 0);
        String doneTaskId = post("walk_task_list.php", "done_activity_id", doneActivityId).getJSONArray("task_list")
                .getJSONObject(0).getString("done_task_id");
        // A task with open sub tasks cannot be marked done, and an activity with open tasks cannot
        // either.
        assertEquals("failed", post("walk_task_done.php", "done_task_id", doneTaskId).getString("status"));
        assertEquals("failed", post("walk_activity_done.php", "done_activity_id", doneActivityId).getString("status"));
        // Finishes indexes 0 to 22, that is 23 activities, which is still one short of what
        // walk_done accepts.
        finish(doneMainId, 0, 22, true);
        assertEquals("failed", post("walk_done.php", "done_main_id", doneMainId).getString("status"));

        // The 24th activity completes the walk, even though the list shows 26 rows.
        finish(doneMainId, 23, 23, true);
        walkList(doneMainId, "Hajj al-Tamatt'u");
        assertEquals("Hajj al-Tamatt'u Mubarak!", waitFor(() -> shown(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void arafatEndsWithTheAppealAndTheSacrificeOffersTheSlaughterhouse() throws Exception {
        String doneMainId = walk("hajj_al_tamattu");
        // Finishes the tasks of activity 12 but leaves the activity itself open; opening its task
        // list then shows the appeal dialog.
        finish(doneMainId, 12, 12, false);
        taskList(activity(doneMainId, 12));
        TextView appeal = waitFor(() -> shown(R.id.tvDua));
        assertEquals(appeal.getContext().getString(R.string.walk_appeal), appeal.getText().toString());

        // The same setup for activity 18; its task list offers the slaughterhouse, and the
        // positive button opens AnimalSacListActivity.
        finish(doneMainId, 18, 18, false);
        WalkTaskListActivity sacrifice = taskList(activity(doneMainId, 18)).get();
        assertEquals("Now notify to Slaughterhouse for animal sacrifice", waitFor(() -> shown(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(AnimalSacListActivity.class.getName(), waitFor(() -> nextStarted(sacrifice)).getComponent().getClassName());
    }

    /** The text with that id, not empty, in a showing dialog (other than a "Processing..." one), or null. */
    private static TextView shown(int id) {
        // Every shown dialog is scanned, not only the latest one, because another dialog may open
        // after the one being looked for.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(id);
            // isShowing is checked for each dialog, so one that has been closed does not count.
            // ProgressDialog is an AlertDialog subclass with a message view of its own, so it is
            // left out explicitly.
            if (dialog.isShowing() && !(dialog instanceof ProgressDialog) && text != null && text.length() > 0) {
                return text;
            }
        }
        return null;
    }
}
