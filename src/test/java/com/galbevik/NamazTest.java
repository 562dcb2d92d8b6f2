/*
 * Drives the Islamic date header, the two prayer-time screens and the Hijri calendar under
 * Robolectric. Each test first writes the signed-in user, city or stored Hijri month into the
 * shared SessionManager preferences, then builds the screen, which reads them. Results that arrive
 * after setup are awaited through the changed helper, which polls a view until its text moves off
 * a placeholder such as "--:--" or "". Times are compared as minutes of the day, so order checks
 * work for both the 24-hour and the am/pm formats.
 */
package com.galbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.galbevik.Config.SessionManager;

import java.text.SimpleDateFormat;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import host.AppHost;
import host.DevicePosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePosition.class)
public class NamazTest {

    private static SessionManager session() {
        // A new manager over the same application each call, so every test sees what earlier steps
        // stored.
        return new SessionManager(RuntimeEnvironment.getApplication());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the view with that id once it no longer shows what it showed before. */
    private static String changed(Activity activity, int id, String before) throws InterruptedException {
        // The supplier gives null while the text still equals before and the new text otherwise,
        // so the first differing text is what comes back.
        return AppTestSupport.waitFor(() -> text(activity, id).equals(before) ? null : text(activity, id));
    }

    private static TextView cell(Activity activity, String prefix, int n) {
        // Resolves the id by name, e.g. prefix "tvDate" with n 13 looks up the id named tvDate13
        // in the app's package.
        return activity.findViewById(activity.getResources().getIdentifier(prefix + n, "id", activity.getPackageName()));
    }

    private static int holidayColour(Activity activity, int n) {
        return cell(activity, "tvDate", n).getCurrentTextColor();
    }

    /** HH:mm or h:mm as minutes of the day; "pm" adds 12 hours past noon. */
    private static int minutes(String time) {
        // Only the part before the first space is parsed, so "09:15 (+03)" gives ["09","15"] and
        // "1:05 pm" gives ["1","05"]; the input must contain a space.
        String[] hm = time.substring(0, time.indexOf(' ')).split(":");
        // With "pm" the hour is taken mod 12 and then 12 is added: "1:05 pm" gives 1 + 12 = 13 and
        // "12:30 pm" gives 0 + 12 = 12. Without it, mod 24 leaves the hour as written.
        int hour = Integer.parseInt(hm[0]) % (time.contains("pm") ? 12 : 24) + (time.contains("pm") ? 12 : 0);
        // E.g. "1:05 pm" gives 13 * 60 + 5 = 785.
        return hour * 60 + Integer.parseInt(hm[1]);
    }

    @Test
    public void homeHeaderShowsTheDatesAndTheCityAndTheCalendarOpensOnThisMonth() throws Exception {
        // A stored login and head-of-family type are needed before HomeActivity sets up its
        // header.
        session().createLoginSession("7", "", "amina", "Amina", "", "Female", "", "30", "+966501234567", "a@mail.example", "");
        session().setUserType(SessionManager.HOF);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HijrahDate today = HijrahDate.now();
        // Both dates are checked against the current clock, so the expected text is computed from
        // now rather than fixed.
        assertEquals(new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.ENGLISH).format(new Date()), text(home, R.id.tvHomeDate));
        assertEquals(DateTimeFormatter.ofPattern("d MMMM y", Locale.ENGLISH).format(today), text(home, R.id.tvHijriDate));
        // The home screen also stores the current Hijri month and year as strings, which the
        // calendar screen later opens on.
        assertEquals(String.valueOf(today.get(ChronoField.MONTH_OF_YEAR)), session().getHijriMonth());
        assertEquals(String.valueOf(today.get(ChronoField.YEAR)), session().getHijriYear());

        // The platform asks the user for location first; the user allows it, and the device then
        // reports its position.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Granting the permission in the shadow alone is not enough; the activity only reacts when
        // its result callback runs next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Feeds a position with a place name through the DevicePosition shadow that the
        // class-level Config registers.
        DevicePosition.give("21.4225,39.8262,Makkah");
        // The city starts empty and fills in only after the position arrives, so the test waits
        // for it to change from "".
        assertEquals("Makkah", changed(home, R.id.tvHomeCity, ""));
        // The city is also persisted in the session, not just shown.
        assertEquals("Makkah", session().getHomeCity());

        AppHost.find(home.getWindow().getDecorView(), "Islamic Calendar", true).performClick();
        // The calendar is built from the intent the home screen just started, so it sees the same
        // extras a real launch would.
        Activity calendar = Robolectric.buildActivity(IslamicCalenderActivity.class, AppTestSupport.nextStarted(home)).setup().get();
        assertEquals(DateTimeFormatter.ofPattern("MMMM", Locale.ENGLISH).format(today), changed(calendar, R.id.tvMonth, ""));
        assertEquals(String.valueOf(today.get(ChronoField.YEAR)), text(calendar, R.id.tvYear));
        // Today's cell is the one highlighted.
        int todayCell = 0;
        // Scans every cell for today's two-digit day; blank cells hold "" and each day number
        // appears once, so exactly one cell matches.
        for (int n = 1; n <= 36; n++) {
            if (String.format("%02d", today.get(ChronoField.DAY_OF_MONTH)).equals(cell(calendar, "tvDate", n).getText().toString())) {
                todayCell = n;
            }
        }
        TextView todayDate = cell(calendar, "tvDate", todayCell);
        // The highlight is the background of the date cell's parent, and it may be set after
        // setup, so the colour is polled until it is gray.
        assertEquals(home.getResources().getColor(R.color.grayLight), (int) AppTestSupport.waitFor(() -> {
            int colour = ((ColorDrawable) ((android.view.View) todayDate.getParent()).getBackground()).getColor();
            return colour == home.getResources().getColor(R.color.grayLight) ? colour : null;
        }));
    }

    @Test
    public void namazShowsTheCitysTimesAndTellsOfACityItCannotFind() throws Exception {
        session().setHomeToday("", "Namaz", "Makkah");
        Activity namaz = Robolectric.buildActivity(NamazActivity.class).setup().get();
        assertEquals("Makkah", text(namaz, R.id.tvCity));
        int previous = -1;
        // The five slots must fill in, keep the city's offset in the text and rise strictly
        // through the day; previous starts at -1 so the first slot always passes.
        for (int id : new int[]{R.id.tvNamaz1, R.id.tvNamaz2, R.id.tvNamaz3, R.id.tvNamaz4, R.id.tvNamaz5}) {
            String time = changed(namaz, id, "--:--");
            // The slot text goes in as the message so a failing match shows what was displayed.
            assertTrue(time, time.matches("\\d\\d:\\d\\d \\(\\+03\\)"));
            assertTrue(minutes(time) > previous);
            previous = minutes(time);
        }
        assertTrue(text(namaz, R.id.tvNextNamaz).startsWith("Next Namaz\n"));

        // An unknown city name makes the screen show a toast with that name and a dialog that is
        // closed again, and leaves the slots at their placeholder.
        session().setHomeToday("", "Namaz", "Atlantis");
        Activity unknown = Robolectric.buildActivity(NamazActivity.class).setup().get();
        assertEquals("Atlantis", ShadowToast.getTextOfLatestToast());
        // The supplier returns true only once the latest dialog is no longer showing.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() ? null : true);
        assertEquals("Atlantis", text(unknown, R.id.tvCity));
        assertEquals("--:--", text(unknown, R.id.tvNamaz1));
    }

    @Test
    public void namazShowsTheTimesOfACityOfTwoWords() throws Exception {
        session().setHomeToday("", "Namaz", "Kuala Lumpur");
        Activity namaz = Robolectric.buildActivity(NamazActivity.class).setup().get();
        String fajr = changed(namaz, R.id.tvNamaz1, "--:--");
        // A name with a space must still resolve, here to a +08 offset.
        assertTrue(fajr, fajr.matches("\\d\\d:\\d\\d \\(\\+08\\)"));
    }

    @Test
    public void bothPrayerScreensTellTheNextPrayerOnADeviceOfArabicDigits() throws Exception {
        Locale device = Locale.getDefault();
        // Switches the default locale to Arabic, whose digits differ from the ASCII ones the
        // screens' texts are checked against.
        Locale.setDefault(new Locale("ar"));
        try {
            session().setHomeToday("", "Namaz", "Makkah");
            Activity namaz = Robolectric.buildActivity(NamazActivity.class).setup().get();
            changed(namaz, R.id.tvNamaz5, "--:--");
            assertTrue(text(namaz, R.id.tvNextNamaz).startsWith("Next Namaz\n"));
            // The Namaz1 screen is opened at 09:00, a time at which the next prayer is checked to
            // be Dhuhr.
            Namaz1Activity morning = namaz1At(9, 0);
            assertEquals("Next Namaz\nDhuhr " + changed(morning, R.id.tvNamaz2, "--:--"), text(morning, R.id.tvNextNamaz));
        } finally {
            // Restores the device locale so later tests in the same JVM format numbers as before.
            Locale.setDefault(device);
        }
    }

    @Test
    public void namaz1ShowsTheCitysTimesAndTheMethodChangesAsr() throws Exception {
        session().setHomeToday("", "Namaz", "Jeddah");
        Activity namaz = Robolectric.buildActivity(Namaz1Activity.class).setup().get();
        assertEquals("Jeddah", text(namaz, R.id.tvCity));
        String fajr = changed(namaz, R.id.tvNamaz1, "--:--");
        // This screen uses a 12-hour h:mm am/pm format, unlike NamazActivity's HH:mm with offset.
        assertTrue(fajr, fajr.matches("\\d:\\d\\d am"));
        // The Asr shown before any method is picked is treated as the Hanafi one.
        String hanafiAsr = text(namaz, R.id.tvNamaz3);
        assertTrue(hanafiAsr, hanafiAsr.matches("\\d:\\d\\d pm"));

        AppHost.find(namaz.getWindow().getDecorView(), "Shafi", true).performClick();
        // Tapping Shafi stores method "2" in the session.
        assertEquals("2", session().getNamazMethod());
        // Shafi Asr must come out earlier than Hanafi Asr, and Fajr must stay the same because the
        // method only changes Asr.
        String shafiAsr = changed(namaz, R.id.tvNamaz3, hanafiAsr);
        assertTrue(minutes(shafiAsr) < minutes(hanafiAsr));
        assertEquals(fajr, text(namaz, R.id.tvNamaz1));
    }

    /** The second prayer-time screen as if opened today at that hour and minute. */
    private static Namaz1Activity namaz1At(int hour, int minute) {
        // Built but not yet set up, so the activity exists while its creation has not run.
        ActivityController<Namaz1Activity> controller = Robolectric.buildActivity(Namaz1Activity.class);
        // Setting the activity's calendar before setup means the creation steps compute the next
        // prayer for this hour instead of for the real clock.
        controller.get().calendar.set(Calendar.HOUR_OF_DAY, hour);
        controller.get().calendar.set(Calendar.MINUTE, minute);
        return controller.setup().get();
    }

    @Test
    public void namaz1TellsTheNextPrayerInTheMorningAndAfterAMethodChange() throws Exception {
        session().setHomeToday("", "Namaz", "Jeddah");
        Namaz1Activity morning = namaz1At(9, 0);
        assertEquals("Next Namaz\nDhuhr " + changed(morning, R.id.tvNamaz2, "--:--"), text(morning, R.id.tvNextNamaz));

        // At 13:30 the next prayer is checked to be Asr, both with the default method and after
        // Shafi moves Asr earlier.
        Namaz1Activity afternoon = namaz1At(13, 30);
        String hanafiAsr = changed(afternoon, R.id.tvNamaz3, "--:--");
        assertEquals("Next Namaz\nAsr " + hanafiAsr, text(afternoon, R.id.tvNextNamaz));
        AppHost.find(afternoon.getWindow().getDecorView(), "Shafi", true).performClick();
        assertEquals("Next Namaz\nAsr " + changed(afternoon, R.id.tvNamaz3, hanafiAsr), text(afternoon, R.id.tvNextNamaz));
    }

    @Test
    public void calendarWithoutAStoredHijriMonthStaysAsItIsOnNextAndPrevious() throws Exception {
        session().setHomeToday("", "Namaz", "Makkah");
        // Empty month and year mean the calendar has no month to step from.
        session().setHijriData("", "");
        Activity calendar = Robolectric.buildActivity(IslamicCalenderActivity.class).setup().get();
        // Next and Previous must leave the empty month title as it is rather than move to another
        // month.
        calendar.findViewById(R.id.imgNext).performClick();
        calendar.findViewById(R.id.imgPrevious).performClick();
        assertEquals("", text(calendar, R.id.tvMonth));
    }

    @Test
    public void calendarShows30And29DayMonthsWithTheirHolidays() throws Exception {
        // Shawwal 1446 has 30 days from Sunday 30 March 2025; Dhu al-Qadah 29 from Tuesday 29
        // April; Dhu al-Hijjah 29 from Wednesday 28 May.
        session().setHomeToday("", "Namaz", "Makkah");
        // Month 10 of 1446 as strings, the same form the home screen stores.
        session().setHijriData("10", "1446");
        Activity calendar = Robolectric.buildActivity(IslamicCalenderActivity.class).setup().get();
        int holiday = calendar.getResources().getColor(R.color.colorHoliday);
        int plain = calendar.getResources().getColor(R.color.black);
        assertEquals("Shawwal", changed(calendar, R.id.tvMonth, ""));
        // Cells run from Sunday, so a month beginning on Sunday puts day 01 in cell 1 and day 30
        // in cell 30.
        assertEquals("01", cell(calendar, "tvDate", 1).getText().toString());
        assertEquals("30 Mar", cell(calendar, "tvIDate", 1).getText().toString());
        assertEquals("30", cell(calendar, "tvDate", 30).getText().toString());
        assertEquals("March 2025 - April 2025", text(calendar, R.id.tvMonth1) + " " + text(calendar, R.id.tvMonth2));
        // Day 1 of this month is drawn in the holiday colour and day 2 in plain black.
        assertEquals(holiday, holidayColour(calendar, 1));
        assertEquals(plain, holidayColour(calendar, 2));

        calendar.findViewById(R.id.imgNext).performClick();
        assertEquals("Dhuʻl-Qiʻdah", changed(calendar, R.id.tvMonth, "Shawwal"));
        // A month beginning on Tuesday leaves cells 1 and 2 blank, so day 01 sits in cell 3 and
        // day 29 in cell 3 + 28 = 31, with cell 32 blank.
        assertEquals("", cell(calendar, "tvDate", 2).getText().toString());
        assertEquals("01", cell(calendar, "tvDate", 3).getText().toString());
        assertEquals("29 Apr", cell(calendar, "tvIDate", 3).getText().toString());
        assertEquals("29", cell(calendar, "tvDate", 31).getText().toString());
        assertEquals("", cell(calendar, "tvDate", 32).getText().toString());
        assertEquals("- May 2025", text(calendar, R.id.tvMonth2));
        assertEquals(plain, holidayColour(calendar, 3));

        calendar.findViewById(R.id.imgNext).performClick();
        assertEquals("Dhuʻl-Hijjah", changed(calendar, R.id.tvMonth, "Dhuʻl-Qiʻdah"));
        // A month beginning on Wednesday puts day 01 in cell 4, so day 10 falls in cell 4 + 9 =
        // 13, a holiday, while day 11 in cell 14 is plain.
        assertEquals("10", cell(calendar, "tvDate", 13).getText().toString());
        assertEquals(holiday, holidayColour(calendar, 13));
        assertEquals(plain, holidayColour(calendar, 14));
    }
}
