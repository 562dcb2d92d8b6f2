package com.galbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/** HomeActivity's entries and the pages, settings and feedback screens, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** The home screen of a new account, signed in through the login screen. */
    private static HomeActivity home(JSONObject user) throws Exception {
        FamilyTest.signIn(user);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The next screen of that class the app started, those started before it skipped. */
    private static Intent started(Activity activity, Class<?> screen) {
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
        Method query = ClassLoader.getSystemClassLoader().loadClass("backend.Backend").getDeclaredMethod("query", String.class, Object[].class);
        query.setAccessible(true);
        return (List<Map<String, Object>>) query.invoke(null, sql, args);
    }

    @Test
    public void changedPasswordWorksAtTheNextLogin() throws Exception {
        JSONObject user = FamilyTest.account("bilal");
        ChangePasswordActivity change = open(home(user), R.id.tvChangePassword, ChangePasswordActivity.class);
        changePassword(change, "wrong1", "newpass1", "Wrong old password");
        changePassword(change, "pw", "newpass1", "Password changed successfully");
        AppTestSupport.waitFor(() -> change.isFinishing() ? true : null);

        ChangePasswordActivity again = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        changePassword(again, "newpass1", "newpass1", "You can't use new password same as old.");

        SignInTest.signOut();
        LoginActivity old = SignInTest.login(user.getString("user_name"), "pw");
        says(old, "Invalid user name or password");
        LoginActivity login = SignInTest.login(user.getString("user_name"), "newpass1");
        AppTestSupport.waitFor(() -> started(login, HomeActivity.class));
    }

    @Test
    public void feedbackIsSentAndKeptAnEmptyOneRefused() throws Exception {
        JSONObject user = FamilyTest.account("sara");
        FamilyTest.signIn(user);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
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
    public void pagesBookingAndTutorialsShow() throws Exception {
        for (Class<? extends PageActivity> page : List.of(AboutActivity.class, TermsConditionActivity.class, FAQActivity.class, GlossaryActivity.class)) {
            PageActivity activity = Robolectric.buildActivity(page).setup().get();
            assertTrue(((TextView) activity.findViewById(R.id.tvPage)).getText().length() > 100);
        }
        PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView policy = (WebView) ((RelativeLayout) privacy.findViewById(R.id.rContainer)).getChildAt(0);
        assertTrue(shadowOf(policy).getLastLoadDataWithBaseURL().data.contains("<h3>Privacy Policy</h3>"));

        BookNowActivity book = open(home(FamilyTest.account("idris")), R.id.tvBookNow, BookNowActivity.class);
        WebView tickets = (WebView) ((RelativeLayout) book.findViewById(R.id.rContainer)).getChildAt(0);
        assertEquals("http://www.tickets.example/", shadowOf(tickets).getLastLoadedUrl());

        TutorialDashboardActivity tutorials = Robolectric.buildActivity(TutorialDashboardActivity.class).setup().get();
        TextView findFamily = (TextView) ((LinearLayout) tutorials.findViewById(R.id.lContainer)).getChildAt(0);
        assertEquals("Find Family", findFamily.getText().toString());
        findFamily.performClick();
        Intent intent = AppTestSupport.nextStarted(tutorials);
        assertEquals("family_finder", intent.getStringExtra("from"));
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        assertEquals(3, ((ViewPager) tutorial.findViewById(R.id.viewPager)).getAdapter().getCount());
    }
}
