/*
 * Tests for linking two families. Heads of family are set up, invited and linked directly through
 * backend calls with post and reply; then one head is signed in and the list, search, settings,
 * chat and blocked screens are driven with Robolectric. The JOBS tests check what the screens show
 * and which screens they start. The RULES tests check only backend replies: what linked families
 * share under each privilege, and how blocking and unblocking change invitations. Several helpers
 * read index 0 of a returned list, so they expect each head to have only the one request or link
 * the test made.
 */
package com.galbevik;

import static com.galbevik.AppTestSupport.post;
import static com.galbevik.AppTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The virtual family screens, two heads of family taking turns on the device, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class VirtualFamilyTest {

    //################ ARRANGING THROUGH THE BACKEND ####################
    /** A head of family (a family of one) with a paid membership; first name and family name from the prefix. */
    private static JSONObject hof(String prefix) throws Exception {
        // The paid membership matters because the list screen shows a not-member pane without it,
        // as the omar test shows.
        JSONObject hof = FamilyTest.account(prefix);
        FindFamilyTest.paid(hof);
        return hof;
    }

    private static String id(JSONObject user) throws Exception {
        return user.getString("user_id");
    }

    private static String invite(JSONObject from, JSONObject to) throws Exception {
        // Returns the raw status, which the rules tests compare: success, pending, already_vf or
        // rejected, depending on the pair's state.
        return post("virtual_family_invitation_send.php", "user_id", id(from), "vf_id", id(to)).getString("status");
    }

    /** from invites to's family and to accepts: the two are linked. */
    static void link(JSONObject from, JSONObject to) throws Exception {
        invite(from, to);
        // Takes the first pending request, so to must have no other request before this one.
        String connId = list(to).getJSONArray("request_list").getJSONObject(0).getString("req_conn_id");
        // The accept is sent as to; the rules test shows that the sender's own accept fails.
        post("virtual_family_accept.php", "conn_id", connId, "user_id", id(to));
    }

    /** ali's family invites bilal's, which accepts; the one given (0 ali, 1 bilal) signs in on the device. */
    private static void linked(int signedIn) throws Exception {
        // heads[0] is the inviter, so linked(0) signs in the family that sent the invitation and
        // linked(1) the family that accepted it.
        JSONObject[] heads = {hof("ali"), hof("bilal")};
        link(heads[0], heads[1]);
        FamilyTest.signIn(heads[signedIn]);
    }

    private static JSONObject list(JSONObject head) throws Exception {
        return post("virtual_family_list.php", "head_id", id(head));
    }

    /** The head's settings for its first link; unfamily "1" blocks the other family. */
    static String set(JSONObject head, String post, String chat, String track, String unfamily) throws Exception {
        // Uses the first entry of the head's virtual_list, which is the pair just linked when the
        // head has only that one link.
        String connId = list(head).getJSONArray("virtual_list").getJSONObject(0).getString("conn_id");
        // Each privilege is "1" or "0"; the rules test's set(bilal, "0", "0", "0", "0") turns off
        // posts, chat and tracking but keeps the link.
        return post("virtual_family_setting.php", "own_vf_id", id(head), "conn_id", connId, "privilege_post", post,
                "privilege_message", chat, "privilege_track", track, "privilege_unfamily", unfamily).getString("status");
    }

    /** The vf_to_vf chat from the user's family to the other family: its status. */
    private static String chat(JSONObject user, JSONObject other) throws Exception {
        // Asks the backend for the vf_to_vf chat between the two families; "failed" means it is
        // refused and "success" means chat is allowed.
        return post("message_main_id_check.php", "user_sender", id(user), "message_type", "vf_to_vf",
                "vf_sender", id(user), "vf_send_to", id(other)).getString("status");
    }

    //################ THE SCREENS ####################
    /** The search screen, the text searched with the keyboard's search action. */
    private static VirtualFamilySearchActivity search(String text) {
        VirtualFamilySearchActivity search = Robolectric.buildActivity(VirtualFamilySearchActivity.class).setup().get();
        SignInTest.type(search, R.id.etSearch, text);
        ((EditText) search.findViewById(R.id.etSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The list screen once the membership check and the list have come. */
    private static VirtualFamilyListActivity open() throws Exception {
        VirtualFamilyListActivity list = Robolectric.buildActivity(VirtualFamilyListActivity.class).setup().get();
        SwipeRefreshLayout refresh = list.findViewById(R.id.swipeRefreshLayout);
        // The supplier gives null until the refresh spinner has stopped and one of the two panes
        // is visible, so the result is either the filled list or the not-member pane.
        return AppTestSupport.waitFor(() -> !refresh.isRefreshing() && (list.findViewById(R.id.svContainer).getVisibility() == View.VISIBLE
                || list.findViewById(R.id.rlEmpty).getVisibility() == View.VISIBLE) ? list : null);
    }

    /** Each row as "family status", an invitation to the family as "family [Accept]". */
    private static List<String> rows(VirtualFamilyListActivity list) {
        List<String> rows = new ArrayList<>();
        ViewGroup group = list.findViewById(R.id.lContainer);
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            // An accept button takes the place of the status: a received invitation reads "ali
            // Family [Accept]", a sent one "bilal Family Pending".
            rows.add(text(row, R.id.tvUserName) + " " + (row.findViewById(R.id.tvAccept) != null ? "[Accept]" : text(row, R.id.tvStatus)));
        }
        return rows;
    }

    private static View first(VirtualFamilyListActivity list) {
        // getChildAt returns null when the list has no rows.
        return ((ViewGroup) list.findViewById(R.id.lContainer)).getChildAt(0);
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = AppTestSupport.nextStarted(from);
        // Fails here, naming the wrong screen, before building that screen from the intent so it
        // gets what the tapped row sent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The first row's settings panel. */
    private static VirtualFamilySettingsActivity settings() throws Exception {
        VirtualFamilyListActivity list = open();
        first(list).findViewById(R.id.imgSetting).performClick();
        return next(list, VirtualFamilySettingsActivity.class);
    }

    private static void save(VirtualFamilySettingsActivity settings) throws Exception {
        settings.findViewById(R.id.btnSubmit).performClick();
        // Finishing shows that the settings were sent and the screen closed, so a later open()
        // reads the saved values.
        AppTestSupport.waitFor(() -> settings.isFinishing() ? true : null);
    }

    //################ JOBS ####################
    @Test
    public void hofFindsAnotherFamilyAndInvitesIt() throws Exception {
        JSONObject ali = hof("ali"), bilal = hof("bilal");
        FamilyTest.signIn(ali);
        // Searches by the exact user_name the backend gave bilal.
        VirtualFamilySearchActivity search = search(bilal.getString("user_name"));
        ViewGroup rows = search.findViewById(R.id.lContainer);
        View row = AppTestSupport.waitFor(() -> rows.getChildAt(0));
        assertEquals(1, rows.getChildCount());
        // Once results arrive, the instruction pane is hidden.
        assertEquals(View.GONE, search.findViewById(R.id.lInstruction).getVisibility());
        assertEquals("bilal Family", text(row, R.id.tvUserName));

        row.findViewById(R.id.tvInvite).performClick();
        // The invite label turning to "Invitation Sent" marks the request as done; the backend
        // then shows it on bilal's side.
        AppTestSupport.waitFor(() -> text(row, R.id.tvInvite).equals("Invitation Sent") ? true : null);
        assertEquals("ali Family", list(bilal).getJSONArray("request_list").getJSONObject(0).getString("vf_name"));
    }

    @Test
    public void theInvitedHeadAcceptsAndBothListsShowTheLink() throws Exception {
        JSONObject ali = hof("ali"), bilal = hof("bilal");
        // The invitation is made through the backend, so the screens are checked only for how they
        // show it.
        invite(ali, bilal);
        FamilyTest.signIn(ali);
        assertEquals(List.of("bilal Family Pending"), rows(open()));

        FamilyTest.signIn(bilal);
        VirtualFamilyListActivity list = open();
        assertEquals(List.of("ali Family [Accept]"), rows(list));
        first(list).findViewById(R.id.tvAccept).performClick();
        // Accepting updates the same list in place, without starting a new screen.
        AppTestSupport.waitFor(() -> rows(list).equals(List.of("ali Family Connected")) ? true : null);

        FamilyTest.signIn(ali);
        VirtualFamilyListActivity aliList = open();
        assertEquals(List.of("bilal Family Connected"), rows(aliList));
        // With a connected family, the post button opens the post screen.
        aliList.findViewById(R.id.tvPost).performClick();
        assertEquals(PostActivity.class.getName(), AppTestSupport.nextStarted(aliList).getComponent().getClassName());
    }

    @Test
    public void theLinkedFamilysChatOpensFromTheList() throws Exception {
        linked(0);
        VirtualFamilyListActivity list = open();
        first(list).findViewById(R.id.tvChat).performClick();
        MessageActivity chat = next(list, MessageActivity.class);
        assertEquals("bilal Family", text(chat.findViewById(R.id.topHeader), R.id.tvTitle));
        // The member count loads after the chat opens, hence the wait.
        AppTestSupport.waitFor(() -> text(chat.findViewById(android.R.id.content), R.id.tvMembers).equals("2 Members") ? true : null);
    }

    @Test
    public void aChangedSettingIsKept() throws Exception {
        linked(0);
        VirtualFamilySettingsActivity settings = settings();
        Switch chat = settings.findViewById(R.id.switchChat);
        // Chat starts allowed on a new link; the click turns it off.
        assertTrue(chat.isChecked());
        chat.performClick();
        save(settings);

        View row = first(open());
        // With chat off, the row hides its chat button.
        assertEquals(View.GONE, row.findViewById(R.id.tvChat).getVisibility());
        settings = settings();
        assertFalse(((Switch) settings.findViewById(R.id.switchChat)).isChecked());
        // Only chat changed; posts stay allowed.
        assertTrue(((Switch) settings.findViewById(R.id.switchPost)).isChecked());
    }

    @Test
    public void aFamilyBlockedInTheSettingsIsUnblockedFromTheBlockedList() throws Exception {
        // bilal, who accepted the link, blocks ali through the unfamily switch.
        linked(1);
        VirtualFamilySettingsActivity settings = settings();
        settings.findViewById(R.id.switchUnfamily).performClick();
        save(settings);

        VirtualFamilyListActivity list = open();
        // The blocked family no longer appears in the list.
        assertEquals(List.of(), rows(list));
        shadowOf(list).clickMenuItem(R.id.item_virtual);
        VirtualFamilyBlockedActivity blocked = next(list, VirtualFamilyBlockedActivity.class);
        ViewGroup rows = blocked.findViewById(R.id.lContainer);
        View row = AppTestSupport.waitFor(() -> rows.getChildAt(0));
        assertEquals("ali Family", text(row, R.id.tvUserName));
        // The row's action unblocks ali, and the empty-state text replaces the row.
        row.findViewById(R.id.rAction).performClick();
        AppTestSupport.waitFor(() -> blocked.findViewById(R.id.tvNothing).getVisibility() == View.VISIBLE ? true : null);
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void aUserWithoutMembershipSeesTheNotMemberPaneThatOpensPricing() throws Exception {
        FamilyTest.signIn(FamilyTest.account("omar"));
        VirtualFamilyListActivity list = open();
        assertEquals(View.VISIBLE, list.findViewById(R.id.rlEmpty).getVisibility());
        // The hidden panes are INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.svContainer).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.tvPost).getVisibility());
        list.findViewById(R.id.btnSubmit).performClick();
        assertEquals(PricingActivity.class.getName(), AppTestSupport.nextStarted(list).getComponent().getClassName());
    }

    @Test
    public void aMemberWhoIsNotTheHeadIsRefusedTheSearch() throws Exception {
        JSONObject hof = hof("hof"), member = FamilyTest.account("amna");
        FamilyTest.join(hof, member);
        FamilyTest.signIn(member);
        search("hof");
        // Waits until a toast has been shown before reading its text.
        AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast());
        assertEquals("You are Family member, Only Head of Family can add Family members.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBlankSearchIsNotSentAndAnUnknownNameFindsNoFamily() throws Exception {
        FamilyTest.signIn(hof("ali"));
        // Recorded so the same-dialog check below can tell whether a new dialog opened.
        Dialog before = ShadowDialog.getLatestDialog();
        VirtualFamilySearchActivity search = search("   ");
        // no "please wait..." for a search sent
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, search.findViewById(R.id.lInstruction).getVisibility());

        // The nanoTime suffix gives a name that no account has.
        search("nobody" + System.nanoTime());
        AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast());
        assertEquals("No virtual family from this username", ShadowToast.getTextOfLatestToast());
    }

    //################ RULES ####################
    @Test
    public void linkedFamiliesSeeEachOthersMembersAndChatWhileTheirSettingsAllow() throws Exception {
        JSONObject ali = hof("ali"), bilal = hof("bilal"), bilalsSon = FamilyTest.account("zaid");
        FamilyTest.join(bilal, bilalsSon);
        // The son reports a location before any link exists.
        post("location_update.php", "user_id", id(bilalsSon), "latitude", "21.4250", "longitude", "39.8262");
        JSONObject map = post("family_member_location_list.php", "user_id", id(ali));
        // Before any link, ali gets no virtual locations: the array prints as "[]", which the
        // replace turns into "".
        assertEquals("", map.getJSONArray("virtual_loc").toString().replace("[]", ""));
        // Chat between the families is refused before they are linked.
        assertEquals("failed", chat(ali, bilal));

        link(ali, bilal);
        map = post("family_member_location_list.php", "user_id", id(ali));
        assertEquals(id(ali), map.getString("virtual_family_id"));
        JSONArray virtual = map.getJSONArray("virtual_loc");
        // After linking there are two entries, and the son's location is at index 1.
        assertEquals(2, virtual.length());
        JSONObject son = virtual.getJSONObject(1);
        // One joined string compares four fields at once; the latitude sent as "21.4250" is
        // expected back as 21.425.
        assertEquals(id(bilal) + " virtual bilal Family 21.425", son.getString("vf_id") + " " + son.getString("type") + " "
                + son.getString("vf_name") + " " + son.getString("latitude"));
        assertEquals("success", chat(ali, bilal));
        post("post_add.php", "user_id", id(bilalsSon), "post_title", "Salam", "post_desc", "From Mina", "post_is_media", "0",
                "post_is_location", "0");
        // The son's post makes ali's post reply two entries long.
        assertEquals(2, reply("post_list.php", "user_id", id(ali)).length());

        // bilal's family stops showing itself on the map and its posts, and chatting; ali's own settings stay on
        assertEquals("success", set(bilal, "0", "0", "0", "0"));
        // With bilal's post privilege off, ali's post list comes back empty.
        assertEquals("empty_list", post("post_list.php", "user_id", id(ali)).getString("status"));
        assertEquals("0 0", list(bilal).getJSONArray("virtual_list").getJSONObject(0).getString("privilege_message") + " "
                + list(bilal).getJSONArray("virtual_list").getJSONObject(0).getString("privilege_track"));
        // Settings apply to one side only: ali's tracking stays "1".
        assertEquals("1", list(ali).getJSONArray("virtual_list").getJSONObject(0).getString("privilege_track"));
        assertEquals(0, post("family_member_location_list.php", "user_id", id(ali)).getJSONArray("virtual_loc").length());
        // The son still gets one virtual location entry, since only bilal's side turned sharing
        // off.
        assertEquals(1, post("family_member_location_list.php", "user_id", id(bilalsSon)).getJSONArray("virtual_loc").length());
        assertEquals("failed", chat(ali, bilal));
        // With bilal's chat off, chat is refused even when bilal asks.
        assertEquals("failed", chat(bilal, ali));
    }

    @Test
    public void aBlockedFamilyCantInviteAgainUntilUnblocked() throws Exception {
        JSONObject ali = hof("ali"), bilal = hof("bilal");
        assertEquals("success", invite(ali, bilal));
        // A repeated invitation, in either direction, is answered pending while one is open.
        assertEquals("pending", invite(ali, bilal));
        assertEquals("pending", invite(bilal, ali));
        String connId = list(bilal).getJSONArray("request_list").getJSONObject(0).getString("req_conn_id");
        // only the invited head accepts
        assertEquals("failed", post("virtual_family_accept.php", "conn_id", connId, "user_id", id(ali)).getString("status"));
        assertEquals("success", post("virtual_family_accept.php", "conn_id", connId, "user_id", id(bilal)).getString("status"));
        // Once the families are linked, bilal's invite back is answered already_vf.
        assertEquals("already_vf", invite(bilal, ali));
        // The chat id is kept so a message can be tried after the block.
        String chatId = post("message_main_id_check.php", "user_sender", id(bilal), "message_type", "vf_to_vf",
                "vf_sender", id(bilal), "vf_send_to", id(ali)).getString("message_main_id");

        // unfamily "1" makes bilal block ali.
        assertEquals("success", set(bilal, "1", "1", "1", "1"));
        // Only the blocking head's blocked list has an entry; ali's stays empty.
        assertEquals("empty_list", post("virtual_family_blocked_list.php", "head_id", id(ali)).getString("status"));
        JSONArray blocked = reply("virtual_family_blocked_list.php", "head_id", id(bilal));
        assertEquals("ali Family", blocked.getJSONObject(1).getString("vf_name"));
        assertEquals(0, list(bilal).getJSONArray("virtual_list").length());
        // ali's side keeps the link marked rejected, and a new invite from ali gets the same
        // answer.
        assertEquals("rejected", list(ali).getJSONArray("virtual_list").getJSONObject(0).getString("inv_status"));
        assertEquals("rejected", invite(ali, bilal));
        // the chat they had is closed to both
        assertEquals("failed", post("message_add.php", "msg_main_id", chatId, "sender_id", id(ali), "msg_type", "text",
                "message", "salam").getString("status"));

        // Unblocking uses the conn_id from bilal's blocked-list entry, after which ali can invite
        // again.
        assertEquals("success", post("virtual_family_unblock.php", "conn_id", blocked.getJSONObject(1).getString("conn_id")).getString("status"));
        assertEquals("empty_list", post("virtual_family_blocked_list.php", "head_id", id(bilal)).getString("status"));
        assertEquals("success", invite(ali, bilal));
    }
}
