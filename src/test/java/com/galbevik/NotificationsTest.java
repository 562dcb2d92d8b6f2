/*
 * Checks the notifications screen and the main screen's unread badge and settings switch against a
 * running backend, and checks which screen each kind of push opens. Accounts and family links come
 * from FamilyTest, backend calls go through AppTestSupport.post, and some backend state is set by
 * reflection on backend.Notifications. The screen's tabs are the pages of a ViewPager whose
 * fragments load their lists asynchronously, so rows waits for a page to hold an expected count
 * before any row is touched. Pushes are delivered by calling the Firebase messaging service
 * directly, and the posted notification's content intent shows where a tap leads.
 */
package com.galbevik;

import static com.galbevik.AppTestSupport.post;
import static com.galbevik.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galbevik.Service.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/** The notifications screen, the main screen's counters and settings drawer, and the pushes. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** The rows of the pager's page at the position, once it has that many. */
    private static RecyclerView rows(ViewPager pager, int page, int count) throws Exception {
        // Selecting the page first lets the pager create that page's fragment view.
        pager.setCurrentItem(page);
        return waitFor(() -> {
            // The fragment's view is null until it has been created, and the list may still hold
            // an old count, so both cases give null and are retried.
            View tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView();
            RecyclerView rows = tab == null ? null : tab.findViewById(R.id.rvNotifications);
            if (rows == null || rows.getAdapter().getItemCount() != count) {
                return null;
            }
            // Robolectric does not lay out a RecyclerView on its own, so without this measure and
            // layout getChildAt would find no rows; 1000 by 2000 pixels fits all of them.
            rows.measure(0, 0);
            rows.layout(0, 0, 1000, 2000);
            return rows;
        });
    }

    @Test
    public void eventsUnderAllAndTheirTabOpenAndAreRead() throws Exception {
        // Three accounts: the head gets a join event, then a post by the member and an invitation
        // are added.
        JSONObject head = FamilyTest.account("head"), user = FamilyTest.account("user"), other = FamilyTest.account("other");
        FamilyTest.join(head, user);
        post("post_add.php", "user_id", user.getString("user_id"), "post_title", "t", "post_desc", "d", "post_is_media", "0",
                "post_is_location", "0");
        // An invitation sent with the head's id as vf_id adds a third event for the head.
        post("virtual_family_invitation_send.php", "user_id", other.getString("user_id"), "vf_id", head.getString("user_id"));
        FamilyTest.signIn(head);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView count = main.get().findViewById(R.id.tvNotiCount);
        // The badge must reach three, the same number of rows the "all" page holds.
        waitFor(() -> count.getText().toString().equals("3") ? true : null);
        main.get().findViewById(R.id.rNotification).performClick();
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class, AppTestSupport.nextStarted(main.get())).setup().get();
        ViewPager pager = screen.findViewById(R.id.viewPager);
        // Page 0 lists every event and puts the invitation first; page 1 holds the two join events
        // and page 3 the post, while page 2 is empty.
        assertEquals("Virtual family invitation", title(rows(pager, 0, 3).getChildAt(0)));
        assertEquals("Request accepted", title(rows(pager, 1, 2).getChildAt(1)));
        rows(pager, 2, 0);
        // Opening a row starts the screen for its kind of event; the same rows are fetched again
        // after each tap because a tap may reload the page.
        rows(pager, 3, 1).getChildAt(0).performClick();
        assertEquals(PostActivity.class.getName(), AppTestSupport.nextStarted(screen).getComponent().getClassName());
        rows(pager, 1, 2).getChildAt(0).performClick();
        assertEquals(VirtualFamilyListActivity.class.getName(), AppTestSupport.nextStarted(screen).getComponent().getClassName());
        rows(pager, 1, 2).getChildAt(1).performClick();
        assertEquals(FamilyMemberListActivity.class.getName(), AppTestSupport.nextStarted(screen).getComponent().getClassName());
        // the reads reach the backend before the main screen comes back
        waitFor(() -> {
            try {
                return post("notification_list.php", "user_id", head.getString("user_id"), "notification_cat", "all")
                        .getJSONArray("data").toString().contains("\"is_read\":\"0\"") ? null : true;
            } catch (Exception e) {
                // The supplier cannot throw checked exceptions, so JSON and network errors are
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
        // Pausing and resuming the main screen makes it fetch the unread count again, which is
        // zero and hides the badge.
        main.pause().resume();
        waitFor(() -> count.getVisibility() == View.GONE ? true : null);
    }

    @Test
    public void aTabScrolledWhileItReloadsKeepsNoRowsItNoLongerHolds() throws Exception {
        JSONObject user = FamilyTest.account("user");
        // Calls the backend's static add(user, type, type, title, text) through the system class
        // loader instead of through a direct reference.
        Method add = ClassLoader.getSystemClassLoader().loadClass("backend.Notifications").getMethod("add", String.class,
                String.class, String.class, String.class, String.class);
        // Two events of each of three types, so the "all" page holds 6 and each of the other three
        // pages 2.
        for (String type : new String[]{"family", "family", "admin", "admin", "post", "post"}) {
            add.invoke(null, user.getString("user_id"), type, type, "Title", "Text");
        }
        FamilyTest.signIn(user);
        ActivityController<NotificationsActivity> screen = Robolectric.buildActivity(NotificationsActivity.class).setup();
        ViewPager pager = screen.get().findViewById(R.id.viewPager);
        int[] counts = {6, 2, 2, 2};
        for (int page = 0; page < counts.length; page++) {
            RecyclerView rows = rows(pager, page, counts[page]);
            // Shrinks the list to one row's height so that the scroll below moves past rows that
            // exist.
            rows.layout(0, 0, 1000, rows.getChildAt(0).getHeight());
            // back on the screen, the user scrolls the tab before its reload answers
            screen.pause().resume();
            rows.scrollBy(0, 2 * rows.getHeight());
            // After the reload the page must settle on the same count, with no rows left from
            // before it.
            rows(pager, page, counts[page]);
        }
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** The screen a push of this open_type shows a notification for, or null when none shows. */
    private static String push(String openType) throws Exception {
        return push(new JSONObject().put("open_type", openType));
    }

    /** The screen a push with this open_data shows a notification for, or null when none shows. */
    private static String push(JSONObject openData) throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications so the one found below comes from this push.
        manager.cancelAll();
        Bundle data = new Bundle();
        data.putString("title", "Title");
        data.putString("message", "Message");
        data.putString("open_data", openData.toString());
        // The service is created and handed a message built from the bundle, as the messaging
        // library would deliver it.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // An empty list means the app chose to show nothing for this push.
        if (shadowOf(manager).getAllNotifications().isEmpty()) {
            return null;
        }
        // The saved intent of the notification's pending intent is the screen a tap would open.
        Intent opens = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // E.g. ".MainActivity walk_with_me": the class name relative to the package, then the
        // "from" extra, or "null" when it is absent.
        return opens.getComponent().getShortClassName() + " " + opens.getStringExtra("from");
    }

    @Test
    public void tabFromTheIntentSettingKeptAndPushesOpenTheirScreens() throws Exception {
        FamilyTest.signIn(FamilyTest.account("ali"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tvNotifications).performClick();
        assertEquals(NotificationsActivity.class.getName(), AppTestSupport.nextStarted(home).getComponent().getClassName());
        // Opening the main screen through the Walk With Me tab selects pager item 1.
        MainActivity main = AppTestSupport.mainTab(R.id.tvWalkWithMe).get();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        main.findViewById(R.id.imgSetting).performClick();
        ((Switch) main.findViewById(R.id.switchNotiPost)).performClick();
        // A freshly built main screen reads the switch state from storage, so an unchecked switch
        // shows that the change was kept.
        Switch again = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.switchNotiPost);
        assertFalse(again.isChecked());
        // With post notifications switched off, a post push shows nothing.
        assertEquals(null, push("post"));
        assertEquals(".MainActivity walk_with_me", push("walk_with_me"));
        assertEquals(".NotificationsActivity null", push("online_recharge"));
        assertEquals(".MessageDashboardActivity notification", push("msg_open"));
        assertEquals(".FamilyMemberListActivity find_family", push("family_member"));
        assertEquals(".NotificationsActivity null", push("admin"));
        JSONObject outOfRange = new JSONObject().put("sub_open_type", "outside_range").put("uname", "amna");
        // A family push whose sub data has sub_open_type outside_range opens the main screen with
        // "from" set to find_family.
        assertEquals(".MainActivity find_family", push(new JSONObject().put("open_type", "family").put("sub_data", outOfRange)));
    }

    @Test
    public void newerVersionOffersTheUpdate() throws Exception {
        FamilyTest.signIn(FamilyTest.account("ali"));
        // Makes the backend report version "2", newer than the app's own code, which triggers the
        // update prompt.
        Method setVersion = ClassLoader.getSystemClassLoader().loadClass("backend.Notifications").getMethod("setVersionCode", String.class);
        setVersion.invoke(null, "2");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            AlertDialog dialog = waitFor(() -> {
                // Several dialogs can be showing, so the prompt is picked out by its message text.
                for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
                    TextView message = shown.findViewById(android.R.id.message);
                    if (message != null && message.getText().toString().equals("A new version of the app is available.")) {
                        return (AlertDialog) shown;
                    }
                }
                return null;
            });
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The positive button may start its intent later, so the test polls for an ACTION_VIEW
            // start.
            Intent store = waitFor(() -> {
                Intent started = AppTestSupport.nextStarted(main);
                return started != null && Intent.ACTION_VIEW.equals(started.getAction()) ? started : null;
            });
            assertEquals("market://details?id=com.galbevik", store.getDataString());
        } finally {
            // Resets the reported version in finally so later tests do not get the update prompt.
            setVersion.invoke(null, (Object) null);
        }
    }
}
