/*
 * Tests the family-member screens against the backend: the list, adding a member, searching for
 * users, and sending, accepting, cancelling and leaving requests. Accounts and joins are arranged
 * through backend scripts, and the UI is then signed in as one user after another through
 * SignInTest's login, so one test can act as a head of family and then as members. The list screen
 * counts as ready only once its refresh has stopped and its member count shows. Results from the
 * add and search screens are delivered to it by hand. The static account counter, shared by every
 * test, keeps generated names unique together with the clock.
 */
package com.galbevik;

import static com.galbevik.AppTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;
import com.hbb20.CountryCodePicker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The family members screens, opened directly until the menu's row joins, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

    /**
     * Increases with each account, so two accounts made at the same clock reading still differ.
     */
    private static int accounts;

    //################ ARRANGING THROUGH THE BACKEND ####################
    /** A new account with password "pw"; its user_id and user_name. */
    static JSONObject account(String prefix) throws Exception {
        // The last seven digits of the nanosecond clock followed by the count: 1234567 and count 3
        // give "12345673", used in the user name, the mobile "+9665…" and the email.
        String unique = System.nanoTime() % 10000000 + "" + (++accounts);
        // Every account gets password "pw", which signIn(JSONObject) relies on; the first object
        // of the reply holds user_id and user_name.
        return reply("register.php", "user_name", prefix + unique, "password", "pw", "first_name", prefix,
                "age", "40", "gender", "Male", "mobile", "+9665" + unique, "email", prefix + unique + "@mail.example").getJSONObject(0);
    }

    /** user joins head's family through a request that user accepts. */
    static void join(JSONObject head, JSONObject user) throws Exception {
        // The head sends the request; the user's list then shows it as the first entry of
        // new_list, since a fresh account has no other request.
        reply("family_member_search_add.php", "head_id", head.getString("user_id"), "user_id", user.getString("user_id"));
        String requestId = reply("family_member_list.php", "user_id", user.getString("user_id")).getJSONObject(0)
                .getJSONArray("new_list").getJSONObject(0).getString("request_id");
        // The user accepts the request, which puts them in the head's family.
        reply("family_member_response_add.php", "request_id", requestId, "request_type", "add", "request_response", "done");
    }

    //################ THE SCREENS ####################
    private static void signIn(String userName, String password) throws Exception {
        // Signs out first so login starts from a clean session.
        SignInTest.signOut();
        // Drops screens started earlier, so nextStarted below sees only what the login starts.
        AppTestSupport.skipStarted();
        LoginActivity login = SignInTest.login(userName, password);
        // The login counts as done once it starts its next screen.
        AppTestSupport.waitFor(() -> AppTestSupport.nextStarted(login));
    }

    static void signIn(JSONObject user) throws Exception {
        signIn(user.getString("user_name"), "pw");
    }

    /** The list screen once its lists and its member count have come. */
    private static FamilyMemberListActivity open() throws Exception {
        FamilyMemberListActivity list = Robolectric.buildActivity(FamilyMemberListActivity.class).setup().get();
        // Built with no intent; returned only once loaded says the lists have come.
        return AppTestSupport.waitFor(() -> loaded(list) ? list : null);
    }

    private static boolean loaded(FamilyMemberListActivity list) {
        // Ready when the refresh spinner has stopped and the member count is both visible and
        // non-empty.
        return !((SwipeRefreshLayout) list.findViewById(R.id.swipeRefreshLayout)).isRefreshing()
                && list.findViewById(R.id.tvMembers).getVisibility() == View.VISIBLE && !text(list, R.id.tvMembers).isEmpty();
    }

    /** Each row of a section as "user name (HOF) [button]", the parts shown only when visible. */
    private static List<String> rows(Activity activity, int container) {
        List<String> rows = new ArrayList<>();
        ViewGroup group = activity.findViewById(container);
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            // tvDelete is each row's action button, whose text varies, for example Remove, Cancel
            // Request or Accept Request.
            TextView button = row.findViewById(R.id.tvDelete);
            // A family head's row reads e.g. "hof12345673 (HOF)"; a removable member reads
            // "bilal42 [Remove]".
            rows.add(((TextView) row.findViewById(R.id.tvUname)).getText()
                    + (row.findViewById(R.id.tvHOF).getVisibility() == View.VISIBLE ? " (HOF)" : "")
                    + (button.getVisibility() == View.VISIBLE ? " [" + button.getText() + "]" : ""));
        }
        return rows;
    }

    private static List<String> family(Activity list) {
        // linearLayoutContainer is the family section; the tests read containers 1 and 2 for
        // incoming and sent requests.
        return rows(list, R.id.linearLayoutContainer);
    }

    /** Taps the button of the section's first row and says YES to the question it asks. */
    private static void tapAndConfirm(Activity list, int container) {
        ((ViewGroup) list.findViewById(container)).getChildAt(0).findViewById(R.id.tvDelete).performClick();
        confirm();
    }

    private static void confirm() {
        // Needs an AlertDialog to have been shown; taps its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks "Remove yourself" from the toolbar's menu. */
    private static void removeYourself(Activity list) {
        // The menu is opened by tapping, but its item is chosen by calling the shadow's stored
        // listener directly with item_remove_self.
        list.findViewById(R.id.imgMore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item_remove_self));
    }

    /** The next screen of that class the app started, those started before it skipped. */
    private static Intent started(Activity activity, Class<?> screen) {
        // Takes started intents one by one until one names the wanted class; returns null when
        // none is left.
        for (Intent intent; (intent = AppTestSupport.nextStarted(activity)) != null; ) {
            if (intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static FamilyMemberAddActivity addScreen(FamilyMemberListActivity list) throws Exception {
        // The add option appears only after its own request returns, so the test waits for it.
        AppTestSupport.waitFor(() -> list.findViewById(R.id.tvAddFamily).getVisibility() == View.VISIBLE ? true : null);
        list.findViewById(R.id.tvAddFamily).performClick();
        // The add screen is started for a result, so it is read from the for-result queue.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FamilyMemberAddActivity.class, intent).setup().get();
    }

    private static FamilyMemberSearchActivity search(FamilyMemberListActivity list, String text) throws Exception {
        FamilyMemberAddActivity add = addScreen(list);
        add.findViewById(R.id.btnSearch).performClick();
        Intent intent = started(add, FamilyMemberSearchActivity.class);
        // The add screen finishes as it hands over to the search screen.
        assertTrue(add.isFinishing());
        // The add screen steps aside: the search screen's result goes on to the list.
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        FamilyMemberSearchActivity search = Robolectric.buildActivity(FamilyMemberSearchActivity.class, intent).setup().get();
        SignInTest.type(search, R.id.etSearch, text);
        ((EditText) search.findViewById(R.id.etSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search;
    }

    /** Back on the list from the add screen it started for a result, or the search screen that took its place. */
    private static void back(FamilyMemberListActivity list, int resultCode) {
        // Delivers the result under the add screen's request, which is also where a search
        // screen's forwarded result arrives.
        shadowOf(list).receiveResult(new Intent(list, FamilyMemberAddActivity.class), resultCode, new Intent());
    }

    /** Fills the add-member form with a valid new member and submits it. */
    private static FamilyMemberAddActivity addMember(FamilyMemberListActivity list, String userName) throws Exception {
        FamilyMemberAddActivity add = addScreen(list);
        SignInTest.type(add, R.id.etUserName, userName);
        SignInTest.type(add, R.id.etFirstName, "Bilal Khan");
        SignInTest.type(add, R.id.etAge, "12");
        add.findViewById(R.id.rbMale).performClick();
        ((CountryCodePicker) add.findViewById(R.id.countryCodePicker)).setCountryForPhoneCode(966);
        // "55" plus seven zero-padded digits from the clock: a remainder of 42 gives "550000042".
        SignInTest.type(add, R.id.etMobile, "55" + String.format("%07d", System.nanoTime() % 10000000));
        SignInTest.type(add, R.id.etEmail, userName + "@mail.example");
        // Submits the form; callers wait for the screen to finish or for its error snackbar.
        add.findViewById(R.id.btnAdd).performClick();
        return add;
    }

    //################ JOBS ####################
    @Test
    public void hofAddsAMemberAccountThatLogsInWithTheLoggedPassword() throws Exception {
        JSONObject hof = account("hof");
        signIn(hof);
        FamilyMemberListActivity list = open();
        assertEquals("0 Member", text(list, R.id.tvMembers));

        String member = "bilal" + System.nanoTime() % 10000000;
        // System.out is captured while the member is added, because the SMS text with the
        // generated password is printed there.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        FamilyMemberAddActivity add;
        try {
            add = addMember(list, member);
            AppTestSupport.waitFor(() -> add.isFinishing() ? true : null);
        } finally {
            // In finally, so the stream is restored and the captured text echoed even when adding
            // fails.
            System.setOut(out);
            out.print(log);
        }
        // The add screen's result goes back to the list, which then reloads with the new member.
        back(list, shadowOf(add).getResultCode());
        AppTestSupport.waitFor(() -> loaded(list) && !family(list).isEmpty() ? true : null);
        assertEquals(List.of(member + " [Remove]"), family(list));

        // Takes the generated password from the captured SMS text, so the new account can sign in
        // with it.
        Matcher sms = Pattern.compile("user name is " + member + " and your password is (\\S+)").matcher(log.toString());
        assertTrue(sms.find());
        signIn(member, sms.group(1));
        // The added member's session is typed NOTHOF, not head of family.
        assertEquals(SessionManager.NOTHOF, new SessionManager(RuntimeEnvironment.getApplication()).getUserType());
        FamilyMemberListActivity memberList = open();
        // The member sees only the head in their family, marked HOF and without a remove button.
        assertEquals(List.of(hof.getString("user_name") + " (HOF)"), family(memberList));
        assertEquals("1 Member", text(memberList, R.id.tvMembers));
    }

    @Test
    public void theMemberCountFollowsTheAdds() throws Exception {
        signIn(account("hof"));
        FamilyMemberListActivity list = open();
        // Two adds in turn, each result handed back before the next add starts.
        for (int i = 0; i < 2; i++) {
            FamilyMemberAddActivity add = addMember(list, "bilal" + System.nanoTime() % 10000000);
            AppTestSupport.waitFor(() -> add.isFinishing() ? true : null);
            back(list, shadowOf(add).getResultCode());
        }
        // The count switches to the plural form at two.
        AppTestSupport.waitFor(() -> loaded(list) && text(list, R.id.tvMembers).equals("2 Members") ? true : null);
        assertEquals(2, family(list).size());
    }

    @Test
    public void searchedUserAcceptsTheRequestAndBothListsShowTheFamily() throws Exception {
        JSONObject hof = account("hof");
        JSONObject user = account("sara");
        signIn(hof);
        FamilyMemberListActivity list = open();
        FamilyMemberSearchActivity search = search(list, user.getString("user_name"));
        TextView add = AppTestSupport.waitFor(() -> search.findViewById(R.id.tvAdd));
        add.performClick();
        // The button's text changes once the request has gone.
        AppTestSupport.waitFor(() -> add.getText().toString().equals("Request Sent") ? true : null);
        // Back on the list, the forwarded result reloads it with the sent request.
        back(list, shadowOf(search).getResultCode());
        // The sent section is filled after the reload; the wait ends once it has a row.
        AppTestSupport.waitFor(() -> rows(list, R.id.linearLayoutContainer2).isEmpty() ? null : true);
        assertEquals(List.of(user.getString("user_name") + " [Cancel Request]"), rows(list, R.id.linearLayoutContainer2));

        signIn(user);
        FamilyMemberListActivity userList = open();
        // The searched user sees the head's request in the incoming section.
        assertEquals(List.of(hof.getString("user_name") + " [Accept Request]"), rows(userList, R.id.linearLayoutContainer1));
        // Accepting reloads the list; the wait below also waits for the add option to be hidden.
        tapAndConfirm(userList, R.id.linearLayoutContainer1);
        // The add option comes from its own request (check_add_member_option.php) after the reload.
        AppTestSupport.waitFor(() -> loaded(userList) && !family(userList).isEmpty()
                && userList.findViewById(R.id.tvAddFamily).getVisibility() == View.GONE ? true : null);
        // With the request accepted, the incoming section is hidden.
        assertEquals(View.GONE, userList.findViewById(R.id.rvNew).getVisibility());
        // The menu's Utils.checkHof brings the session's type up to date: a member now.
        Utils.checkHof(userList);
        SessionManager session = new SessionManager(userList);
        AppTestSupport.waitFor(() -> SessionManager.NOTHOF.equals(session.getUserType()) ? true : null);
        // A fresh list for the member shows the head as HOF.
        assertEquals(List.of(hof.getString("user_name") + " (HOF)"), family(open()));

        signIn(hof);
        FamilyMemberListActivity hofList = open();
        assertEquals(List.of(user.getString("user_name") + " [Remove]"), family(hofList));
        assertEquals("1 Member", text(hofList, R.id.tvMembers));
        // With the request accepted, the head's sent section is hidden.
        assertEquals(View.GONE, hofList.findViewById(R.id.rvSent).getVisibility());
    }

    @Test
    public void hofRemovesAMemberWhoAcceptsAndAnotherLeaves() throws Exception {
        JSONObject hof = account("hof");
        JSONObject removed = account("adam");
        JSONObject leaving = account("zaid");
        // Both users join through the backend before anyone signs in.
        join(hof, removed);
        join(hof, leaving);

        signIn(hof);
        FamilyMemberListActivity hofList = open();
        // The head removes the first family row; the test expects that to be the member called
        // removed.
        tapAndConfirm(hofList, R.id.linearLayoutContainer);
        assertEquals("Removed successfully.", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(hofList)));
        AppTestSupport.waitFor(() -> loaded(hofList) ? true : null);
        signIn(removed);
        FamilyMemberListActivity removedList = open();
        // The removal reaches the member as a request to accept, shown with the head's HOF mark.
        assertEquals(List.of(hof.getString("user_name") + " (HOF) [Accept Request]"), rows(removedList, R.id.linearLayoutContainer1));
        tapAndConfirm(removedList, R.id.linearLayoutContainer1);
        assertEquals("Request Accepted", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(removedList)));
        // Once accepted, the member's family section is empty.
        AppTestSupport.waitFor(() -> loaded(removedList) && family(removedList).isEmpty() ? true : null);

        // Signing in again brings the member's type from the server: a member may leave.
        signIn(leaving);
        FamilyMemberListActivity leavingList = open();
        assertEquals(List.of(hof.getString("user_name") + " (HOF)"), family(leavingList));
        // Picking the menu item asks a question first, answered by confirm.
        removeYourself(leavingList);
        confirm();
        assertEquals("Removed successfully.", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(leavingList)));
        AppTestSupport.waitFor(() -> loaded(leavingList) ? true : null);

        signIn(hof);
        FamilyMemberListActivity last = open();
        // A member leaving reaches the head as a request the head must accept.
        assertEquals(List.of(leaving.getString("user_name") + " [Accept Request]"), rows(last, R.id.linearLayoutContainer1));
        tapAndConfirm(last, R.id.linearLayoutContainer1);
        // After acceptance the head's family is empty and the count reads "0 Member".
        AppTestSupport.waitFor(() -> loaded(last) && family(last).isEmpty() && text(last, R.id.tvMembers).equals("0 Member") ? true : null);
        assertEquals(View.GONE, last.findViewById(R.id.rvNew).getVisibility());
    }

    @Test
    public void sentRequestIsCancelled() throws Exception {
        JSONObject hof = account("hof");
        JSONObject user = account("huda");
        // The head's request is sent through the backend, so the head's list shows it as sent.
        reply("family_member_search_add.php", "head_id", hof.getString("user_id"), "user_id", user.getString("user_id"));
        signIn(hof);
        FamilyMemberListActivity list = open();
        // Tapping the sent row's Cancel Request and confirming withdraws it.
        tapAndConfirm(list, R.id.linearLayoutContainer2);
        assertEquals("Request Cancelled", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(list)));
        AppTestSupport.waitFor(() -> loaded(list) && rows(list, R.id.linearLayoutContainer2).isEmpty() ? true : null);
        assertEquals(View.GONE, list.findViewById(R.id.rvSent).getVisibility());
        signIn(user);
        // The user no longer has an incoming request.
        assertEquals(List.of(), rows(open(), R.id.linearLayoutContainer1));
    }

    @Test
    public void emptyAndUnmatchedSearchesAreToldAsTheCodeDoes() throws Exception {
        signIn(account("hof"));
        FamilyMemberListActivity list = open();
        // Both searches start from the same list, the blank one first, so its answer would have
        // arrived by the time the second is checked.
        FamilyMemberSearchActivity blank = search(list, "   ");
        FamilyMemberSearchActivity nobody = search(list, "nobody-has-this-name");
        assertEquals("Username does not exists.", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(nobody)));
        // An unmatched name adds no result rows.
        assertEquals(0, ((ViewGroup) nobody.findViewById(R.id.lContainer)).getChildCount());
        // A blank search sends nothing: by now its answer would have come, yet the instructions
        // stay and no message shows.
        assertEquals(View.VISIBLE, blank.findViewById(R.id.lInstruction).getVisibility());
        assertEquals(null, AppTestSupport.snackbar(blank));
    }

    @Test
    public void nextLeadsOnToGetStartedAndHomeAndBackGoesHome() throws Exception {
        signIn(account("hof"));
        FamilyMemberListActivity list = open();
        // Next starts GetStarted, whose button starts Home.
        list.findViewById(R.id.btnNext).performClick();
        Intent next = AppTestSupport.nextStarted(list);
        assertEquals(GetStartedActivity.class.getName(), next.getComponent().getClassName());
        GetStartedActivity getStarted = Robolectric.buildActivity(GetStartedActivity.class, next).setup().get();
        getStarted.findViewById(R.id.btnGetStarted).performClick();
        assertEquals(HomeActivity.class.getName(), AppTestSupport.nextStarted(getStarted).getComponent().getClassName());

        // Back on the list starts Home and finishes the list.
        list.onBackPressed();
        assertEquals(HomeActivity.class.getName(), AppTestSupport.nextStarted(list).getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    //################ RULES ####################
    @Test
    public void membersCannotAddOrRemoveAndTheHofCannotLeave() throws Exception {
        JSONObject hof = account("hof");
        JSONObject member = account("musa");
        join(hof, member);

        signIn(member);
        FamilyMemberListActivity memberList = open();
        // A member's list hides the add option.
        assertEquals(View.GONE, memberList.findViewById(R.id.tvAddFamily).getVisibility());
        assertEquals(List.of(hof.getString("user_name") + " (HOF)"), family(memberList));
        // A second leave request while one waits is refused.
        for (int i = 0; i < 2; i++) {
            removeYourself(memberList);
            confirm();
            // expected is fixed for each pass so the lambda can capture it; the first leave is
            // sent, and the second is refused while it waits.
            String expected = i == 0 ? "Removed successfully." : "Request Already Sent";
            AppTestSupport.waitFor(() -> expected.equals(AppTestSupport.snackbar(memberList)) && loaded(memberList) ? true : null);
        }

        signIn(hof);
        FamilyMemberListActivity hofList = open();
        // For the head, the menu item shows a refusal at once, so no confirm follows.
        removeYourself(hofList);
        assertEquals("As you are HOF , you cant remove your self.", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(hofList)));
    }

    @Test
    public void takenNamesAndUsersOfOtherFamiliesCannotBeAdded() throws Exception {
        // Three accounts share the "amal" prefix: a head, a member of that head's family, and one
        // in no family.
        JSONObject otherHof = account("amal");
        JSONObject otherMember = account("amal");
        JSONObject alone = account("amal");
        join(otherHof, otherMember);
        signIn(account("hof"));
        FamilyMemberListActivity list = open();

        // The taken name is typed upper-case and still refused, so the name check ignores case.
        FamilyMemberAddActivity taken = addMember(list, alone.getString("user_name").toUpperCase());
        assertEquals("Username already taken", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(taken)));

        // The upper-case search finds all three "amal" accounts.
        FamilyMemberSearchActivity search = search(list, "AMAL");
        ViewGroup rows = search.findViewById(R.id.lContainer);
        AppTestSupport.waitFor(() -> rows.getChildCount() > 0 ? true : null);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Each row becomes "name clickable infoVisible", e.g. "amal12345673 false true" for a
            // user already in a family.
            found.add(((TextView) row.findViewById(R.id.tvUserName)).getText() + " " + row.findViewById(R.id.tvAdd).isClickable()
                    + " " + (row.findViewById(R.id.imgInfo).getVisibility() == View.VISIBLE));
        }
        assertTrue(found.contains(otherHof.getString("user_name") + " false true"));
        assertTrue(found.contains(otherMember.getString("user_name") + " false true"));
        // Only the user in no family can be added, and that row shows no info icon.
        assertTrue(found.contains(alone.getString("user_name") + " true false"));
    }
}
