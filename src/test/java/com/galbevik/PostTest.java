/*
 * Exercises the posts feed, the add-post and post-view screens and the backend's post rules, with
 * a head of family and a member taking turns as the signed-in user. Data is set up either straight
 * through the backend (add, post, reply) or through the screens, and the feed is read back as one
 * "name: title / text" string per row, so order and content are compared in one assertion. The add
 * screen hands its result back to the feed by hand, and deletes reach the feed through a local
 * broadcast; closeFeeds unregisters each feed's receiver after every test so none reacts in a
 * later test. Audio tests use Robolectric's media player shadow so the player's state can be
 * checked after the screen is destroyed.
 */
package com.galbevik;

import static com.galbevik.AppTestSupport.post;
import static com.galbevik.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The posts feed, adding, opening and deleting posts, for the members of a family in turn, on a
 * screen tall enough to show two posts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PostTest {

    //################ ARRANGING ####################
    /** A head of family and a member who joined the family. */
    private static JSONObject[] family() throws Exception {
        // Each call makes new accounts, and the member joins the head's family.
        JSONObject hof = FamilyTest.account("hof"), member = FamilyTest.account("amna");
        FamilyTest.join(hof, member);
        return new JSONObject[]{hof, member};
    }

    /** The device's signed-in user becomes this one, who heads a family or not. */
    private static void as(JSONObject user, boolean head) throws Exception {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // The session needs a user id, user name and first name from the account; the other fields
        // are fixed placeholders.
        session.createLoginSession(user.getString("user_id"), "", user.getString("user_name"), user.getString("first_name"),
                "", "Male", "", "40", "", "", "");
        // The user type decides whether the feed shows the members link.
        session.setUserType(head ? SessionManager.HOF : SessionManager.NOTHOF);
    }

    /** A text post, as the app sends it. */
    private static String add(JSONObject user, String title, String desc, String... place) throws Exception {
        // Title and text are Java-escaped, the same encoding this helper treats as the app's, and
        // the reply's status is returned, e.g. "success" or "failed".
        return post("post_add.php", "user_id", user.getString("user_id"), "post_title", StringEscapeUtils.escapeJava(title),
                "post_desc", StringEscapeUtils.escapeJava(desc), "post_is_media", "0", "post_is_location", place.length > 0 ? "1" : "0",
                "post_lat", place.length > 0 ? place[0] : "", "post_lng", place.length > 0 ? place[1] : "", "post_place_name", "",
                "post_place_address", place.length > 0 ? place[2] : "").getString("status");
    }

    //################ THE SCREENS ####################
    private static final List<PostActivity> feeds = new ArrayList<>();

    /**
     * A feed lets go of its receiver only when destroyed, and the broadcast manager outlives a test
     * here: a feed left from an earlier test would reload when this one deletes a post, and its new
     * rows' session (SessionManager keeps its preferences in a static field) would read that test's
     * user.
     */
    @After
    public void closeFeeds() {
        // The receiver is unregistered by hand because these feeds are never destroyed.
        for (PostActivity feed : feeds) {
            LocalBroadcastManager.getInstance(feed).unregisterReceiver(feed.mMessageReceiver);
        }
        feeds.clear();
    }

    /** The feed once its posts have come. */
    private static PostActivity feed() throws Exception {
        // Each built feed is recorded so closeFeeds can unregister it after the test.
        PostActivity feed = Robolectric.buildActivity(PostActivity.class).setup().get();
        feeds.add(feed);
        SwipeRefreshLayout refresh = feed.findViewById(R.id.swipeRefreshLayout);
        // The refresh indicator goes off once the first load has finished.
        return waitFor(() -> refresh.isRefreshing() ? null : feed);
    }

    /** Each row as "name: title / text", with " @ place" and " [image]" where the row shows them. */
    private static List<String> rows(Activity feed) {
        List<String> rows = new ArrayList<>();
        // Only rows the list has laid out are read, which is why the class asks for a screen tall
        // enough for two posts.
        ViewGroup list = feed.findViewById(R.id.rvPosts);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.tvUName) + ": " + text(row, R.id.tvTitle) + " / " + text(row, R.id.tvDesc)
                    + (row.findViewById(R.id.rlLocation).getVisibility() == View.VISIBLE ? " @ " + text(row, R.id.tvLocation) : "")
                    + (row.findViewById(R.id.rImagePost).getVisibility() == View.VISIBLE ? " [image]" : ""));
        }
        return rows;
    }

    private static List<String> rows(Activity feed, int count) throws Exception {
        // Waits for the row count first, since rows arrive after the load.
        waitFor(() -> rows(feed).size() == count ? true : null);
        return rows(feed);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps Add Post and opens the screen it starts. */
    private static PostAddActivity addScreen(PostActivity feed) {
        feed.findViewById(R.id.rAdd).performClick();
        // The add screen is started for a result, so it is taken from the started-for-result
        // queue.
        return Robolectric.buildActivity(PostAddActivity.class, shadowOf(feed).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Types the post, taps Post and hands the result back to the feed once the post is sent. */
    private static void send(PostActivity feed, PostAddActivity add, String title, String desc) throws Exception {
        ((EditText) add.findViewById(R.id.etTitle)).setText(title);
        ((EditText) add.findViewById(R.id.etDesc)).setText(desc);
        add.findViewById(R.id.btnPost).performClick();
        waitFor(() -> add.isFinishing() ? true : null);
        // The add screen finishes with result code 2 after a successful send.
        assertEquals(2, shadowOf(add).getResultCode());
        // Passing the result back to the feed makes it load again, as returning from the real add
        // screen would.
        shadowOf(feed).receiveResult(add.getIntent(), 2, shadowOf(add).getResultIntent());
    }

    /** Picks Remove from a post's menu and says yes. */
    private static void remove(View more) {
        more.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Remove is only enabled for the author, so this also checks that the signed-in user wrote
        // the post.
        assertTrue(popup.getMenu().findItem(R.id.item_remove).isEnabled());
        // The popup is not clicked through a rendered menu; its click listener is called directly
        // with the Remove item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item_remove));
        // Confirms the delete on the alert that follows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The device plays each clip for a minute, and its player fails where a device's does; taps
     * Audio on the add screen and answers the picker, which covers the screen meanwhile, with a
     * clip; the clip's play button.
     */
    private static ImageView pickAudio(ActivityController<PostAddActivity> screen) {
        PostAddActivity add = screen.get();
        // Every source reports a duration of 60000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The player field of the screen is configured before any clip is set.
        shadowOf(add.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        add.findViewById(R.id.imgAudio).performClick();
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        // The picker covering the screen pauses and stops it, and restart brings it back before
        // the result is delivered, in the order a device would.
        screen.pause().stop().restart();
        // nanoTime makes each picked clip a different content URI, so a second pick is a new
        // source.
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/audio/media/" + System.nanoTime())));
        screen.resume();
        return add.findViewById(R.id.imgPlayPause);
    }

    //################ JOBS ####################
    @Test
    @Config(shadows = ChatTest.NamedPlaces.class)
    public void aMemberPostsArabicTextWithAPlaceAndTheHeadSeesIt() throws Exception {
        // family[0] is the head and family[1] the member.
        JSONObject[] family = family();
        as(family[1], false);
        PostActivity feed = feed();
        // A member with no posts sees the empty text and no members link.
        assertEquals(View.VISIBLE, feed.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(View.GONE, feed.findViewById(R.id.tvMembers).getVisibility());
        PostAddActivity add = addScreen(feed);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(21.4225);
        here.setLongitude(39.8262);
        here.setTime(System.currentTimeMillis());
        // Grants location and feeds a GPS fix, which the location picker uses.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The NamedPlaces shadow from ChatTest names the fixed place, so the picker can show its
        // address line.
        ChatTest.NamedPlaces.place = new Address(Locale.ENGLISH);
        ChatTest.NamedPlaces.place.setFeatureName("Masjid al-Haram");
        ChatTest.NamedPlaces.place.setAddressLine(0, "Al Haram, Makkah 24231");
        add.findViewById(R.id.rLocation).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        // The picker is built from the intent the add screen started for a result.
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, pick).setup().get();
        // Select is enabled only once the picker has a position.
        waitFor(() -> location.findViewById(R.id.btnSelect).isEnabled() ? true : null);
        location.findViewById(R.id.btnSelect).performClick();
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, shadowOf(location).getResultIntent());
        // Handing the picker's result back marks the location as pinned on the add screen.
        assertEquals("Location pinned", text(add.getWindow().getDecorView(), R.id.tvLocPin));

        // The text mixes Arabic script with a newline and quotes, which must reach the backend and
        // come back unchanged.
        send(feed, add, "لقاء عند الباب", "نلتقي بعد العصر\n\"Gate 79\"");
        // The row shows the place's address line after " @ ".
        String row = family[1].getString("user_name") + ": لقاء عند الباب / نلتقي بعد العصر\n\"Gate 79\" @ Al Haram, Makkah 24231";
        assertEquals(List.of(row), rows(feed, 1));

        as(family[0], true);
        PostActivity headFeed = feed();
        assertEquals(List.of(row), rows(headFeed, 1));
        // The head sees the same row and, unlike the member, the members link.
        assertEquals(View.VISIBLE, headFeed.findViewById(R.id.tvMembers).getVisibility());
    }

    @Test
    public void anImagePostShowsAboveTheTextInTheOtherMembersFeed() throws Exception {
        JSONObject[] family = family();
        // The head's text post is older, so it is listed after the member's new post.
        add(family[0], "Bus times", "The bus leaves at 6");
        as(family[1], false);
        PostActivity feed = feed();
        PostAddActivity add = addScreen(feed);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        add.findViewById(R.id.imgPicture).performClick();
        // The photo pick goes through ACTION_GET_CONTENT, and one picked image adds one preview to
        // the container.
        assertEquals(Intent.ACTION_GET_CONTENT, AppTestSupport.pickPhoto(add).getAction());
        assertEquals(1, ((ViewGroup) add.findViewById(R.id.linearLayoutContainer)).getChildCount());
        send(feed, add, "At the camp", "Our tents");
        String image = family[1].getString("user_name") + ": At the camp / Our tents [image]";
        String text = family[0].getString("user_name") + ": Bus times / The bus leaves at 6";
        // Newest first: the member's image post is above the head's text post.
        assertEquals(List.of(image, text), rows(feed, 2));

        as(family[0], true);
        PostActivity headFeed = feed();
        assertEquals(List.of(image, text), rows(headFeed, 2));
        ImageView shown = ((ViewGroup) headFeed.findViewById(R.id.rvPosts)).getChildAt(0).findViewById(R.id.imageMedia);
        // The image loads asynchronously, so the test waits for a drawable before tapping it.
        waitFor(() -> shown.getDrawable());
        shown.performClick();
        Intent photoView = AppTestSupport.nextStarted(headFeed);
        assertEquals(PhotoViewActivity.class.getName(), photoView.getComponent().getClassName());
        // The photo view gets the uploaded file's URL under the app's uploads path.
        assertTrue(photoView.getStringExtra("img_uri").startsWith(Utils.URL + "uploads/"));
    }

    @Test
    public void theAuthorOpensAPostDeletesItThereAndDeletesTheOtherFromTheFeed() throws Exception {
        JSONObject[] family = family();
        add(family[1], "Lost bag", "A green bag");
        // The second post carries a place given as latitude, longitude and address.
        add(family[1], "Found it", "It was at the hotel", "21.4189", "39.8257", "Ibrahim Al Khalil Rd, Makkah");
        as(family[1], false);
        PostActivity feed = feed();
        ViewGroup list = feed.findViewById(R.id.rvPosts);
        rows(feed, 2);
        // Row 0 is the newer post, the one with the place.
        list.getChildAt(0).performClick();
        PostViewActivity view = Robolectric.buildActivity(PostViewActivity.class, AppTestSupport.nextStarted(feed)).setup().get();
        assertEquals("Found it", text(view.getWindow().getDecorView(), R.id.tvTitle1));
        assertEquals("It was at the hotel", text(view.getWindow().getDecorView(), R.id.tvDesc));
        assertEquals(family[1].getString("user_name"), text(view.getWindow().getDecorView(), R.id.tvUName));
        assertEquals("Ibrahim Al Khalil Rd, Makkah", text(view.getWindow().getDecorView(), R.id.tvLocation));
        view.findViewById(R.id.rlLocation).performClick();
        // Tapping the location opens a geo URI made of the post's latitude and longitude.
        assertEquals("geo:21.4189,39.8257", AppTestSupport.nextStarted(view).getDataString());

        remove(view.findViewById(R.id.imgMore));
        // Deleting from the post view closes that screen.
        waitFor(() -> view.isFinishing() ? true : null);
        String lost = family[1].getString("user_name") + ": Lost bag / A green bag";
        // The feed learns of the delete through its broadcast receiver and drops that row, leaving
        // only the older post.
        waitFor(() -> rows(feed).equals(List.of(lost)) ? true : null);

        remove(list.getChildAt(0).findViewById(R.id.imgMore));
        // Deleting the last post from the feed shows the "No post yet." snackbar and the empty
        // text.
        waitFor(() -> "No post yet.".equals(AppTestSupport.snackbar(feed)) ? true : null);
        assertEquals(View.VISIBLE, feed.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(List.of(), rows(feed));
        // The backend confirms the family has no posts left.
        assertEquals("empty_list", post("post_list.php", "user_id", family[0].getString("user_id")).getString("status"));
    }

    @Test
    public void theLastPostDeletedOnItsOwnScreenLeavesTheFeed() throws Exception {
        JSONObject[] family = family();
        add(family[1], "Lost bag", "A green bag");
        as(family[1], false);
        PostActivity feed = feed();
        ((ViewGroup) feed.findViewById(R.id.rvPosts)).getChildAt(0).performClick();
        PostViewActivity view = Robolectric.buildActivity(PostViewActivity.class, AppTestSupport.nextStarted(feed)).setup().get();
        remove(view.findViewById(R.id.imgMore));
        // With no post left after the delete on its own screen, the feed reports none.
        waitFor(() -> "No post yet.".equals(AppTestSupport.snackbar(feed)) ? true : null);
        assertEquals(List.of(), rows(feed));
    }

    @Test
    public void aPickedClipPlaysAgainAfterTheScreenPausesAndTheNextClipPlaysInItsPlace() throws Exception {
        ActivityController<PostAddActivity> screen = Robolectric.buildActivity(PostAddActivity.class).setup();
        PostAddActivity add = screen.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Taps play on the picked clip and waits until it plays.
        pickAudio(screen).performClick();
        waitFor(() -> add.player.isPlaying() ? true : null);
        // Pausing and resuming the screen must leave the clip able to play again when play is
        // tapped.
        screen.pause().resume();
        add.findViewById(R.id.imgPlayPause).performClick();
        assertTrue(add.player.isPlaying());
        // A second pick replaces the first clip, and tapping play plays the new one.
        pickAudio(screen).performClick();
        waitFor(() -> add.player.isPlaying() ? true : null);
        // Two taps pause and restart the clip before the screen goes.
        add.findViewById(R.id.imgPlayPause).performClick();
        add.findViewById(R.id.imgPlayPause).performClick();
        screen.pause().stop().destroy();
        // Lets any delayed work on the main thread run before the player state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // END means the player was released when the screen was destroyed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(add.player).getState());
    }

    @Test
    public void anAudioPostPlaysAndItsPlayerGoesWithTheScreen() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The post view is opened directly with the extras of an audio post, without a feed.
        Intent audio = new Intent(RuntimeEnvironment.getApplication(), PostViewActivity.class).putExtra("post_id", "1").putExtra("post_user", "1")
                .putExtra("is_media", "1").putExtra("is_location", "0").putExtra("media_type", "audio").putExtra("media_url", Utils.URL + "media/walk_audio.mp3");
        ActivityController<PostViewActivity> screen = Robolectric.buildActivity(PostViewActivity.class, audio).setup();
        PostViewActivity view = screen.get();
        // Set after setup, when the screen's player exists.
        shadowOf(view.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        view.findViewById(R.id.imgPlayPause).performClick();
        waitFor(() -> view.player.isPlaying() ? true : null);
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(view.player).getState());
    }

    //################ RULES ####################
    @Test
    public void anEmptyPostIsRefused() throws Exception {
        JSONObject[] family = family();
        as(family[1], false);
        PostActivity feed = feed();
        PostAddActivity add = addScreen(feed);
        ((EditText) add.findViewById(R.id.etTitle)).setText("   ");
        ((EditText) add.findViewById(R.id.etDesc)).setText("Meet at the gate");
        add.findViewById(R.id.btnPost).performClick();
        waitFor(() -> "Please Enter Title".equals(AppTestSupport.snackbar(add)) ? true : null);
        ((EditText) add.findViewById(R.id.etTitle)).setText("Meeting");
        ((EditText) add.findViewById(R.id.etDesc)).setText("");
        add.findViewById(R.id.btnPost).performClick();
        waitFor(() -> "Please Enter Description".equals(AppTestSupport.snackbar(add)) ? true : null);
        assertFalse(add.isFinishing());
        // Neither refused attempt reached the backend.
        assertEquals("empty_list", post("post_list.php", "user_id", family[1].getString("user_id")).getString("status"));
    }

    @Test
    public void aTextPostTheServerFailsIsSentOnceAndSaysSo() throws Exception {
        as(FamilyTest.account("amna"), false);
        PostAddActivity add = Robolectric.buildActivity(PostAddActivity.class).setup().get();
        // The server fails the post: it goes to an address that answers 404.
        ReflectionHelpers.setField(add, "urlPostAdd", Utils.URL + "post_add_failing.php");
        ((EditText) add.findViewById(R.id.etTitle)).setText("Meeting");
        ((EditText) add.findViewById(R.id.etDesc)).setText("At the gate");
        add.findViewById(R.id.btnPost).performClick();
        waitFor(() -> "Sorry, something went wrong".equals(AppTestSupport.snackbar(add)) ? true : null);
        // The progress dialog is closed after the failure and the screen stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(add.isFinishing());
    }

    @Test
    public void aClosedFeedNoLongerReloads() throws Exception {
        as(FamilyTest.account("amna"), false);
        ActivityController<PostActivity> screen = Robolectric.buildActivity(PostActivity.class).setup();
        SwipeRefreshLayout refresh = screen.get().findViewById(R.id.swipeRefreshLayout);
        waitFor(() -> refresh.isRefreshing() ? null : true);
        screen.pause().stop().destroy();
        // A synchronous broadcast of the kind a delete sends; a destroyed feed must not start
        // refreshing.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(new Intent("post-message").putExtra("post_deleted", "yes"));
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void postsReachTheFamilyAndLinkedFamiliesOnlyAndOnlyTheAuthorMayRemove() throws Exception {
        JSONObject[] family = family();
        JSONObject linked = FamilyTest.account("zayd"), outsider = FamilyTest.account("omar");
        // The linked account belongs to a family linked to the head's.
        VirtualFamilyTest.link(linked, family[0]);
        assertEquals("success", add(family[1], "Salam", "From the camp"));
        // A linked family's member receives the family's posts.
        assertEquals(2, AppTestSupport.reply("post_list.php", "user_id", linked.getString("user_id")).length());
        // An account outside the family and its links gets no posts; an empty or unknown user id
        // is refused.
        assertEquals("empty_list", post("post_list.php", "user_id", outsider.getString("user_id")).getString("status"));
        assertEquals("failed", post("post_list.php", "user_id", "").getString("status"));
        assertEquals("failed", add(new JSONObject().put("user_id", "999999999"), "Salam", "From nowhere"));

        as(family[0], true);
        PostActivity feed = feed();
        rows(feed, 1);
        ((ViewGroup) feed.findViewById(R.id.rvPosts)).getChildAt(0).findViewById(R.id.imgMore).performClick();
        // The head can open a member's post menu but cannot remove the post.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item_remove).isEnabled());

        String postId = AppTestSupport.reply("post_list.php", "user_id", family[0].getString("user_id")).getJSONObject(1).getString("id");
        // Deleting through the backend succeeds once; the same id then fails because the post is
        // gone.
        assertEquals("success", post("post_delete.php", "post_id", postId).getString("status"));
        assertEquals("failed", post("post_delete.php", "post_id", postId).getString("status"));
    }
}
