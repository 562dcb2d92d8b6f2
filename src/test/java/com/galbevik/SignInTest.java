/*
 * Robolectric tests drive the register and login screens as a user would, typing into fields and
 * clicking buttons, then check which screen starts next, the snackbar text and what SessionManager
 * holds. Each helper builds a fresh activity: fill types a complete valid form, register also
 * clicks Register, login does the same on the login screen, and signOut wipes the stored session
 * between steps. unique and the static accounts counter give each test its own user name and
 * email, so tests sharing the backend don't collide. A test therefore registers before it logs in,
 * and signs out before logging in again.
 */
package com.galbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.galbevik.Config.SessionManager;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Counts the accounts made in this JVM; unique increments it and fill reads it into the email,
     * so names made while the clock part repeats still differ.
     */
    private static int accounts;

    /** A user name, mobile number and email no other test uses. */
    private static String unique(String prefix) {
        // Example: prefix "yusuf", a nanoTime whose last eight digits are 12345678, and the third
        // call give "yusuf123456783".
        return prefix + System.nanoTime() % 100000000 + "" + (++accounts);
    }

    /**
     * Shared with the other test classes; the id must name an EditText on the activity's current
     * layout, or the cast fails.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills the register form for a new account and submits it. */
    private static RegisterActivity register(String userName, String password) {
        RegisterActivity activity = fill(userName, password);
        activity.findViewById(R.id.btnRegister).performClick();
        return activity;
    }

    /** Fills the register form with a valid new account. */
    private static RegisterActivity fill(String userName, String password) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.etUserName, userName);
        type(activity, R.id.etFirstName, "Amina Khan");
        type(activity, R.id.etAge, "34");
        activity.findViewById(R.id.rbFemale).performClick();
        ((CountryCodePicker) activity.findViewById(R.id.countryCodePicker)).setCountryForPhoneCode(966);
        // Seven zero-padded digits follow "50": a nanoTime % 10000000 of 42 gives "500000042", a
        // nine-digit number that varies between runs.
        type(activity, R.id.etMobile, "50" + String.format("%07d", System.nanoTime() % 10000000));
        type(activity, R.id.etEmail, userName.hashCode() + "x" + accounts + "@mail.example");
        type(activity, R.id.etPassword, password);
        return activity;
    }

    static LoginActivity login(String userName, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.etUserName, userName);
        type(activity, R.id.etPassword, password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    /** Clears the session, as logging out does, without opening the launcher. */
    static void signOut() {
        // commit writes synchronously, so the next activity built already reads an empty session.
        RuntimeEnvironment.getApplication().getSharedPreferences("userData", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private static SessionManager session() {
        return new SessionManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void newUserRegistersLogsInAndLandsHome() throws Exception {
        // A non-Latin prefix, so the name has to survive the trip through register, backend and
        // session unchanged for the equality check below.
        String userName = unique("أمينة");
        RegisterActivity registered = register(userName, "s3cret pass");
        Intent home = AppTestSupport.waitFor(() -> AppTestSupport.nextStarted(registered));
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(userName, session().getUserName());
        assertEquals(SessionManager.HOF, session().getUserType());
        // Kept to prove that the later login returns this same account rather than a new one.
        String id = session().getId();

        signOut();
        // The push token onNewToken stored goes to deviceid_update.php, which answers success
        // only when it stored it for this user.
        RuntimeEnvironment.getApplication().getSharedPreferences("firebase_sh", Context.MODE_PRIVATE).edit()
                .putString("firebase_token", "token-" + userName).commit();
        LoginActivity loggedIn = login(userName, "s3cret pass");
        home = AppTestSupport.waitFor(() -> AppTestSupport.nextStarted(loggedIn));
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(session().isLoggedIn());
        assertEquals(id, session().getId());
        // The "+966" comes from the country picker set in fill, showing that the session stores
        // the full international number.
        assertEquals("+966", session().getMobile().substring(0, 4));
        // Waits for the logged "response" to be the success reply, which shows the token put in
        // firebase_sh reached the server.
        AppTestSupport.waitFor(() -> ShadowLog.getLogsForTag("response").stream()
                .filter(log -> log.msg.equals("[{\"status\":\"success\"}]")).findFirst().orElse(null));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String userName = unique("yusuf");
        RegisterActivity registered = register(userName, "right");
        AppTestSupport.waitFor(() -> AppTestSupport.nextStarted(registered));
        signOut();

        LoginActivity activity = login(userName, "wrong");
        assertEquals("Invalid user name or password", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(activity)));
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void emptyOrMalformedFieldsAreRefused() throws Exception {
        LoginActivity activity = login("", "pass");
        assertEquals("Please enter user name", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(activity)));
        LoginActivity noPassword = login("someone", "");
        assertEquals("Please enter password", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(noPassword)));
        // register with an empty name still fills every other field, so only the user-name check
        // can fail.
        RegisterActivity register = register("", "pass");
        assertEquals("Please enter user name", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(register)));
        RegisterActivity badMobile = fill(unique("zaid"), "pass");
        // Replaces fill's valid mobile with two digits, so the mobile check is the one that fires.
        type(badMobile, R.id.etMobile, "12");
        badMobile.findViewById(R.id.btnRegister).performClick();
        assertEquals("Invalid mobile number", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(badMobile)));
        RegisterActivity badEmail = fill(unique("zaid"), "pass");
        type(badEmail, R.id.etEmail, "zaid.mail.example");
        badEmail.findViewById(R.id.btnRegister).performClick();
        assertEquals("Invalid email address", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(badEmail)));
    }

    @Test
    public void takenUserNameIsRefused() throws Exception {
        String userName = unique("omar");
        RegisterActivity first = register(userName, "pass");
        AppTestSupport.waitFor(() -> AppTestSupport.nextStarted(first));
        // The upper-cased copy of the same name must still be refused, so the taken-name check
        // ignores letter case.
        RegisterActivity second = register(userName.toUpperCase(), "pass");
        assertEquals("Username already taken", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(second)));
    }
}
