/*
 * Tests the home screen's menu drawer and the rows in it against the live backend. These cover
 * password change, feedback, share and rate intents, visibility by role and sign-in state, the
 * info pages, tutorials, booking, and logout. Helpers sign an account in, open the drawer by
 * drawing the window until its animation ends, and match started intents by class before building
 * the screen they name. Backend rows are read by reflection from the system class loader to check
 * what the server stored. The stored session is read back through SessionManager.
 */
package com.galbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.galbevik.Config.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import host.AppHost;

/** HomeActivity's menu drawer and entries, the screens they open, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** The home screen of a new account, signed in through the login screen. */
    private static HomeActivity home(JSONObject user) throws Exception {
        // Signs in through the login screen first, so HomeActivity is created with a live session.
        FamilyTest.signIn(user);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static SessionManager session() {
        // A new SessionManager on each call reads the session as currently stored, not as it was
        // when an earlier manager was made.
        return new SessionManager(RuntimeEnvironment.getApplication());
    }

    /** Opens the home screen's menu drawer with the toolbar's menu button. */
    private static HomeActivity drawer(HomeActivity home) throws Exception {
        // The menu button is looked up by its "Open menu" label inside the top header.
        AppHost.find(home.findViewById(R.id.topHeader), "Open menu", true).performClick();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The drawer slides in frame by frame, as the window draws: the host draws none itself.
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        AppTestSupport.waitFor(() -> {
            // Drawing the whole window onto a throwaway 1x1 bitmap advances the drawer's slide by
            // one frame on each poll.
            home.getWindow().getDecorView().draw(frame);
            return drawer.isDrawerOpen(GravityCompat.START) ? true : null;
        });
        return home;
    }

    /** The drawer's own views (the home screen has a tvUname too). */
    private static View menu(HomeActivity home) {
        // Looking up tvUname through the menu fragment's view avoids matching the home screen's
        // own view with that id.
        return home.getSupportFragmentManager().findFragmentById(R.id.menuFragment).getView();
    }

    /** The next screen of that class the app started, those started before it skipped. */
    private static Intent started(Activity activity, Class<?> screen) {
        // Each call to nextStarted consumes one intent, so intents for other screens are drained
        // along the way. The method returns null when nothing matches, which lets the waits below
        // keep polling.
        for (Intent intent; (intent = AppTestSupport.nextStarted(activity)) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Taps the view and opens the screen of that class it starts. */
    private static <T extends Activity> T open(Activity activity, int id, Class<T> screen) {
        activity.findViewById(id).performClick();
        return Robolectric.buildActivity(screen, started(activity, screen)).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits until the activity's snackbar says this. */
    private static void says(Activity activity, String text) throws Exception {
        AppTestSupport.waitFor(() -> text.equals(AppTestSupport.snackbar(activity)) ? true : null);
    }

    private static void changePassword(ChangePasswordActivity change, String old, String password, String answer) throws Exception {
        type(change, R.id.etOldPassword, old);
        type(change, R.id.etPassword, password);
        type(change, R.id.etConfPassword, password);
        change.findViewById(R.id.btnReset).performClick();
        says(change, answer);
    }

    /** The backend's rows, asked in the class loader that runs it. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> backend(String sql, Object... args) throws Exception {
        // The query method is declared on a class in the system class loader and may not be
        // public, hence getDeclaredMethod and setAccessible.
        Method query = ClassLoader.getSystemClassLoader().loadClass("backend.Backend").getDeclaredMethod("query", String.class, Object[].class);
        query.setAccessible(true);
        return (List<Map<String, Object>>) query.invoke(null, sql, args);
    }

    @Test
    public void changedPasswordWorksAtTheNextLogin() throws Exception {
        JSONObject user = FamilyTest.account("bilal");
        ChangePasswordActivity change = open(home(user), R.id.tvChangePassword, ChangePasswordActivity.class);
        // A wrong old password is refused without closing the screen, so the same screen is used
        // again on the next line.
        changePassword(change, "wrong1", "newpass1", "Wrong old password");
        changePassword(change, "pw", "newpass1", "Password changed successfully");
        // The screen closes after a successful change.
        AppTestSupport.waitFor(() -> change.isFinishing() ? true : null);

        ChangePasswordActivity again = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Right after the change the old and new passwords are equal, so this request is refused.
        changePassword(again, "newpass1", "newpass1", "You can't use new password same as old.");

        SignInTest.signOut();
        LoginActivity old = SignInTest.login(user.getString("user_name"), "pw");
        // The password the account was created with no longer logs in.
        says(old, "Invalid user name or password");
        LoginActivity login = SignInTest.login(user.getString("user_name"), "newpass1");
        AppTestSupport.waitFor(() -> started(login, HomeActivity.class));
    }

    @Test
    public void feedbackFromTheDrawerIsSentAndKeptAnEmptyOneRefused() throws Exception {
        JSONObject user = FamilyTest.account("sara");
        HomeActivity home = drawer(home(user));
        FeedbackActivity feedback = open(home, R.id.lMenu11, FeedbackActivity.class);
        // Whitespace alone counts as empty.
        type(feedback, R.id.etFeedback, "   ");
        feedback.findViewById(R.id.btnSubmit).performClick();
        says(feedback, "Please enter your feedback");

        type(feedback, R.id.etFeedback, "The map helped us find Grandma at Arafat");
        feedback.findViewById(R.id.btnSubmit).performClick();
        says(feedback, "Thank you for your feedback");
        AppTestSupport.waitFor(() -> feedback.isFinishing() ? true : null);
        assertEquals("The map helped us find Grandma at Arafat",
                backend("SELECT feedback FROM feedback WHERE user_id = ?", user.getString("user_id")).get(0).get("feedback"));
    }

    @Test
    public void hofOpensEachRowFromTheDrawer() throws Exception {
        JSONObject hof = FamilyTest.account("khalid");
        HomeActivity home = drawer(home(hof));
        assertEquals(hof.getString("user_name"), ((TextView) menu(home).findViewById(R.id.tvUname)).getText().toString());
        home.findViewById(R.id.lMenu6).performClick();
        Intent share = AppTestSupport.nextStarted(home);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share row builds an ACTION_SEND intent carrying the app's store link as plain text.
        assertEquals("Download GALBEVIK app https://play.google.com/store/apps/details?id=com.galbevik", share.getStringExtra(Intent.EXTRA_TEXT));
        home.findViewById(R.id.lMenu7).performClick();
        assertEquals("market://details?id=com.galbevik", AppTestSupport.nextStarted(home).getDataString());
        home.findViewById(R.id.lMenu8).performClick();
        // The mail intent arrives wrapped as the extra of the intent that was started, so it is
        // unwrapped before its recipient is read.
        Intent mail = AppTestSupport.nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // A head of family sees the logout row.
        assertEquals(View.VISIBLE, home.findViewById(R.id.lMenu12).getVisibility());
        Map<Integer, Class<? extends Activity>> rows = Map.of(R.id.lMenu1, HomeFinderActivity.class,
                R.id.lMenu2, FamilyMemberListActivity.class, R.id.lMenu3, VirtualFamilyListActivity.class,
                R.id.lMenu4, PostActivity.class, R.id.lMenu10, PaymentHistoryActivity.class);
        // Their own tests try these screens; left open here, their loads would reach those tests.
        for (Map.Entry<Integer, Class<? extends Activity>> row : rows.entrySet()) {
            home.findViewById(row.getKey()).performClick();
            assertNotNull(started(home, row.getValue()));
        }
    }

    @Test
    public void memberAndSignedOutUserSeeTheirRows() throws Exception {
        JSONObject head = FamilyTest.account("yahya"), member = FamilyTest.account("musa");
        FamilyTest.join(head, member);
        HomeActivity home = drawer(home(member));
        // A family member does not see the virtual-family row, which the head of family in the
        // previous test can open.
        assertEquals(View.GONE, home.findViewById(R.id.lMenu3).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.lMenu12).getVisibility());
        home.findViewById(R.id.lMenu2).performClick();
        assertNotNull(started(home, FamilyMemberListActivity.class));

        SignInTest.signOut();
        // The same home screen built with no session.
        HomeActivity signedOut = drawer(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertEquals("", ((TextView) menu(signedOut).findViewById(R.id.tvUname)).getText().toString());
        assertEquals(View.GONE, signedOut.findViewById(R.id.lMenu12).getVisibility());
        // While signed out, each of these rows sends the user to the login screen instead of its
        // own screen.
        for (int row : new int[]{R.id.lMenu1, R.id.lMenu2, R.id.lMenu3, R.id.lMenu4, R.id.lMenu10}) {
            signedOut.findViewById(row).performClick();
            assertNotNull(started(signedOut, LoginActivity.class));
        }
    }

    @Test
    public void pagesAndTutorialsFromTheDrawerAndBookingFromHome() throws Exception {
        HomeActivity home = drawer(home(FamilyTest.account("idris")));
        Map<Integer, Class<? extends PageActivity>> pages = Map.of(R.id.lMenu5, AboutActivity.class,
                R.id.lMenu14, TermsConditionActivity.class, R.id.lMenu15, FAQActivity.class, R.id.lMenu16, GlossaryActivity.class);
        for (Map.Entry<Integer, Class<? extends PageActivity>> page : pages.entrySet()) {
            // Each text page is expected to load real content, which the test takes to mean more
            // than 100 characters.
            assertTrue(((TextView) open(home, page.getKey(), page.getValue()).findViewById(R.id.tvPage)).getText().length() > 100);
        }
        PrivacyPolicyActivity privacy = open(home, R.id.lMenu13, PrivacyPolicyActivity.class);
        WebView policy = (WebView) ((RelativeLayout) privacy.findViewById(R.id.rContainer)).getChildAt(0);
        // The privacy page is loaded as HTML data into a WebView that is added to rContainer at
        // runtime, not from a URL.
        assertTrue(shadowOf(policy).getLastLoadDataWithBaseURL().data.contains("<h3>Privacy Policy</h3>"));

        TutorialDashboardActivity tutorials = open(home, R.id.lMenu9, TutorialDashboardActivity.class);
        TextView findFamily = (TextView) ((LinearLayout) tutorials.findViewById(R.id.lContainer)).getChildAt(0);
        assertEquals("Find Family", findFamily.getText().toString());
        findFamily.performClick();
        Intent intent = AppTestSupport.nextStarted(tutorials);
        // The tutorial list passes which tutorial was chosen as the "from" extra, and the pager
        // shows three pages for it.
        assertEquals("family_finder", intent.getStringExtra("from"));
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        assertEquals(3, ((ViewPager) tutorial.findViewById(R.id.viewPager)).getAdapter().getCount());

        BookNowActivity book = open(home, R.id.tvBookNow, BookNowActivity.class);
        WebView tickets = (WebView) ((RelativeLayout) book.findViewById(R.id.rContainer)).getChildAt(0);
        // Booking loads its page by URL into the WebView added to rContainer.
        assertEquals("http://www.tickets.example/", shadowOf(tickets).getLastLoadedUrl());
    }

    @Test
    public void logoutResetsTheDeviceThenLoginWorksAgainARefusalKeepsTheSession() throws Exception {
        JSONObject user = FamilyTest.account("hamza");
        HomeActivity home = drawer(home(user));
        // A device token is registered first, so the reset done by logout has something to clear.
        AppTestSupport.post("deviceid_update.php", "user_id", user.getString("user_id"), "device_id", "token-hamza");
        home.findViewById(R.id.lMenu12).performClick();
        // Logout asks for confirmation, and the positive button goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> started(home, SplashActivity.class));
        assertFalse(session().isLoggedIn());
        // The server cleared the stored token to an empty string.
        assertEquals("", backend("SELECT device_id FROM users WHERE uid = ?", user.getString("user_id")).get(0).get("device_id"));

        LoginActivity login = SignInTest.login(user.getString("user_name"), "pw");
        AppTestSupport.waitFor(() -> started(login, HomeActivity.class));
        assertTrue(session().isLoggedIn());

        // A session the server doesn't know: it refuses the reset, and the session stays.
        session().createLoginSession("999999", "", "ghost", "", "", "", "", "", "", "", "");
        HomeActivity ghost = drawer(Robolectric.buildActivity(HomeActivity.class).setup().get());
        ghost.findViewById(R.id.lMenu12).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal appears as a toast, and the session is kept with the same id.
        AppTestSupport.waitFor(() -> "Sorry, something went wrong".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertTrue(session().isLoggedIn());
        assertEquals("999999", session().getId());
    }

    @Test
    public void aLogoutThatFailsAfterTheHomeScreenIsGoneKeepsTheSession() throws Exception {
        FamilyTest.signIn(FamilyTest.account("umar"));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = drawer(controller.get());
        // no connection to the server
        ReflectionHelpers.setField(home.getSupportFragmentManager().findFragmentById(R.id.menuFragment), "url_reset",
                "http://localhost:1/deviceid_reset.php");
        home.findViewById(R.id.lMenu12).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity is destroyed while the request is still pending, so the failure is handled
        // after the home screen is gone.
        controller.pause().stop().destroy();
        long end = System.currentTimeMillis() + 3000;
        // Waits a fixed 3 seconds, giving the failed request time to come back before the session
        // is checked.
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > end ? true : null);
        assertTrue(session().isLoggedIn());
    }
}
