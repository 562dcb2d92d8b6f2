/*
 * Robolectric tests of how the app starts: the launcher picks a screen from the stored session,
 * the sign-in choice screen opens login or register, and a scripted run through AppHost reaches a
 * payment confirmation. The signed-out tests rely on Robolectric's fresh application state for
 * each test. The other tests first store a login, either directly through SessionManager or
 * through AppTestSupport.signIn.
 */
package com.galbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.galbevik.Config.SessionManager;

import host.AppHost;
import paygate.PaymentGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSendsNewUserToSignInChoice() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(ActionActivity.class.getName(), AppTestSupport.nextStarted(splash).getComponent().getClassName());
        // The splash has to finish after handing off, and that is checked along with the target
        // screen.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launcherSendsSignedInUserHome() {
        // Of these values only the user name "amina" (third argument) is checked later, in the
        // welcome text.
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("7", "", "amina", "Amina", "",
                "Female", "", "30", "+966501234567", "amina@mail.example", "");
        // As login does: the home screen's menu reads the user type.
        new SessionManager(RuntimeEnvironment.getApplication()).setUserType(SessionManager.HOF);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Home is built from the exact intent the splash started, so it receives whatever the
        // splash put in that intent.
        Activity home = Robolectric.buildActivity(HomeActivity.class, AppTestSupport.nextStarted(splash)).setup().get();
        assertEquals("Welcome, amina", ((TextView) home.findViewById(R.id.tvUname)).getText().toString());
    }

    @Test
    public void signInChoiceOpensLoginAndRegister() {
        Activity action = Robolectric.buildActivity(ActionActivity.class).setup().get();
        AppHost.find(action.getWindow().getDecorView(), "Login", true).performClick();
        assertEquals(LoginActivity.class.getName(), AppTestSupport.nextStarted(action).getComponent().getClassName());
        AppHost.find(action.getWindow().getDecorView(), "Register", true).performClick();
        assertEquals(RegisterActivity.class.getName(), AppTestSupport.nextStarted(action).getComponent().getClassName());
    }

    @Test
    public void theStartCommandsDeviceHandsAFinishedScreensResultBack() throws Exception {
        AppTestSupport.signIn();
        // The finally resets the gateway flag, so a failed assertion can't leave later tests in
        // paying mode.
        PaymentGateway.setPaying(true);
        try {
            // play runs the semicolon-separated tap script and returns the activity the run ends
            // on, expected here to be the pricing screen.
            Activity pricing = new AppHost().play("tap:Membership plans;tap:Buy a plan;tap:Walk guide;tap:Pay;tap:Pay now");
            assertEquals(PricingActivity.class, pricing.getClass());
            assertNotNull(AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Order Confirmation", false));
        } finally {
            PaymentGateway.setPaying(false);
        }
    }
}
