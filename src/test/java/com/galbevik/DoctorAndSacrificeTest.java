/*
 * Drives the online-doctor plan and animal-sacrifice screens end to end against the backend, using
 * AppTestSupport to sign in, post to backend scripts and poll for results that arrive
 * asynchronously. Each screen is built from the intent its predecessor started: `next` checks the
 * started class before opening it, and `pay` taps Pay and hands the payment page's result back to
 * its opener. PaymentGateway's paying flag is static state shared by every test. Tests needing a
 * completed payment switch it on, and the @After hook switches it off again. Backend-only tests
 * record transactions directly and check which payments an order accepts.
 */
package com.galbevik;

import static com.galbevik.AppTestSupport.list;
import static com.galbevik.AppTestSupport.nextStarted;
import static com.galbevik.AppTestSupport.post;
import static com.galbevik.AppTestSupport.reply;
import static com.galbevik.AppTestSupport.signIn;
import static com.galbevik.AppTestSupport.snackbar;
import static com.galbevik.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galbevik.Adapter.SlidingImage_Adapter;
import com.galbevik.Config.ImageModel;
import com.galbevik.Config.Utils;
import com.hbb20.CountryCodePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import paygate.PaymentGateway;

@RunWith(RobolectricTestRunner.class)
public class DoctorAndSacrificeTest {

    /**
     * Runs after each test so that a test which turned the gateway on cannot leave later tests
     * with charged payments; the first test depends on the unpaid default.
     */
    @After
    public void gatewayUnpaid() {
        PaymentGateway.setPaying(false);
    }

    /**
     * Casts to TextView, so the id must name a TextView under the given view or a
     * ClassCastException follows.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist and any
        // loading it starts in those callbacks has begun; a null intent gives Robolectric's
        // default launch intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen the activity starts, opened. */
    private static <T extends Activity> T next(Activity activity, Class<T> type) throws Exception {
        // waitFor keeps polling until nextStarted yields a non-null intent; the class check then
        // fails fast if the screen started something other than the expected screen.
        Intent intent = waitFor(() -> nextStarted(activity));
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Pays on the payment page the screen opened and hands its result back to the screen. */
    private static void pay(Activity screen) throws Exception {
        PaymentPageActivity page = next(screen, PaymentPageActivity.class);
        page.findViewById(R.id.btnPay).performClick();
        // The page's result code and data are read only once it is finishing.
        waitFor(() -> page.isFinishing() ? true : null);
        // Separately built activities don't deliver results to each other, so the page's result is
        // passed by hand to the opener's onActivityResult, with a request intent naming the
        // payment page.
        shadowOf(screen).receiveResult(new Intent(screen, PaymentPageActivity.class), shadowOf(page).getResultCode(),
                shadowOf(page).getResultIntent());
    }

    /** The confirmation dialog's message, after tapping its Done. */
    private static String confirmed() throws Exception {
        // Polls until the latest dialog has a Done button, so an earlier or different dialog is
        // never read.
        Dialog done = waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnDone) != null ? ShadowDialog.getLatestDialog() : null);
        // The message is read before Done is tapped, because tapping it dismisses the dialog.
        String message = text(done.getWindow().getDecorView(), R.id.tvMessage);
        done.findViewById(R.id.btnDone).performClick();
        return message;
    }

    private static OnlineDoctorPlanActivity plans(String mobile) throws Exception {
        // Supplies the three extras OnlineDoctorActivity passes on: for "501234567" the full
        // number is "+966501234567".
        Intent intent = new Intent().putExtra("mobile_country_code", "966").putExtra("mobile_number", mobile)
                .putExtra("mobile_full_number", "+966" + mobile);
        OnlineDoctorPlanActivity activity = open(OnlineDoctorPlanActivity.class, intent);
        LinearLayout plans = activity.findViewById(R.id.lContainer);
        // The tests expect exactly two plans from the backend; the wait ends only at that count.
        waitFor(() -> plans.getChildCount() == 2 ? true : null);
        return activity;
    }

    /** A payment recorded for the user, as the payment page records one; its trans_id. */
    private static String payment(String userId, String code, String amount) throws Exception {
        // Records a transaction straight through the backend, without the payment page; gateway_id
        // comes from the nanosecond clock, so each call sends a different value.
        return post("transaction_add.php", "user_id", userId, "amount", amount, "amount_currency", "SAR", "transaction_code", code,
                "gateway_id", "g" + System.nanoTime()).getString("trans_id");
    }

    /**
     * Builds the sac_array JSON that animal_sac_order.php takes, one object per animal id, each
     * with the same name, date, price and purpose; no ids gives "[]".
     */
    private static String sacArray(String... animalIds) {
        StringBuilder json = new StringBuilder("[");
        for (String id : animalIds) {
            // A comma goes before every object but the first, because the builder is longer than
            // "[" only after an object has been added; ids "1","2" give two objects separated by
            // one comma.
            json.append(json.length() > 1 ? "," : "").append("{\"name\":\"Ibrahim\",\"date\":\"2030-01-02\",\"animal\":\"\",")
                    .append("\"price\":\"1.0\",\"animal_id\":\"").append(id).append("\",\"purpose\":\"Dam\"}");
        }
        return json.append("]").toString();
    }

    @Test
    public void withoutAPlanAWrongNumberIsRefusedAndAnUnpaidPlanOrdersNothing() throws Exception {
        String userId = signIn();
        OnlineDoctorActivity number = next(open(OnlineDoctorDownloadActivity.class, null), OnlineDoctorActivity.class);
        ((CountryCodePicker) number.findViewById(R.id.countryCodePicker)).setCountryForPhoneCode(966);
        ((EditText) number.findViewById(R.id.etMobile)).setText("12345");
        number.findViewById(R.id.btnSubmit).performClick();
        // With code 966, the five digits "12345" must be refused by a snackbar before any screen
        // starts.
        assertEquals("Invalid mobile number", waitFor(() -> snackbar(number)));
        ((EditText) number.findViewById(R.id.etMobile)).setText("501234567");
        number.findViewById(R.id.btnSubmit).performClick();
        OnlineDoctorPlanActivity plans = next(number, OnlineDoctorPlanActivity.class);
        // The plan screen gets the country code joined to the number.
        assertEquals("+966501234567", plans.getIntent().getStringExtra("mobile_full_number"));

        LinearLayout rows = plans.findViewById(R.id.lContainer);
        waitFor(() -> rows.getChildCount() == 2 ? true : null);
        assertEquals("Basic", text(rows.getChildAt(0), R.id.tvName));
        assertEquals("\u20B9 499", text(rows.getChildAt(0), R.id.tvPrice));
        assertEquals("3 Month", text(rows.getChildAt(0), R.id.tvValidity));
        // Tapping the first plan row opens the payment page for that plan.
        rows.getChildAt(0).performClick();
        PaymentPageActivity page = next(plans, PaymentPageActivity.class);
        assertEquals("INR 499", text(page.getWindow().getDecorView(), R.id.tvAmount));
        page.findViewById(R.id.btnPay).performClick();
        // With the gateway unpaid, Pay shows this snackbar and leaves the page open.
        assertEquals("Payment not completed, nothing was charged", waitFor(() -> snackbar(page)));
        assertFalse(page.isFinishing());
        // The backend then holds no plan for the user.
        assertEquals("empty", post("online_doctor_check.php", "user_id", userId).getString("status"));
    }

    @Test
    public void aBoughtPlanShowsItsDaysAndTheDownloadLink() throws Exception {
        signIn();
        // This test needs the payment to go through.
        PaymentGateway.setPaying(true);
        OnlineDoctorPlanActivity plans = plans("501234567");
        ((LinearLayout) plans.findViewById(R.id.lContainer)).getChildAt(0).performClick();
        pay(plans);
        assertEquals("Thank you for the payment of \u20B9 499 . Your plan will be activated within 48 hours.", confirmed());
        String store = nextStarted(plans).getDataString();
        assertTrue(store, store.startsWith("market://details?id="));

        OnlineDoctorDownloadActivity check = open(OnlineDoctorDownloadActivity.class, null);
        TextView days = check.findViewById(R.id.tvRemainingDay);
        waitFor(() -> days.length() > 0 ? true : null);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // The expected count spans from today (UTC) to the same day three months on; a span of 31,
        // 30 and 31 days gives "92 Days Left".
        assertEquals(ChronoUnit.DAYS.between(today, today.plusMonths(3)) + " Days Left", days.getText().toString());
        check.findViewById(R.id.btnDownload).performClick();
        // The download button opens the same store link the purchase opened.
        assertEquals(store, nextStarted(check).getDataString());
    }

    @Test
    public void ordersNeedAnUnusedPaymentOfTheirKindThatCoversThem() throws Exception {
        String userId = signIn(), other = signIn();
        // Each must be refused: transaction id "0", a payment of another kind, an online_doctor
        // payment of 100 against the 499 plan, and another user's payment.
        String[] wrong = {"0", payment(userId, "app_feature", "5000"), payment(userId, "online_doctor", "100"),
                payment(other, "online_doctor", "499")};
        for (String transId : wrong) {
            assertEquals("failed", post("online_doctor_order.php", "user_id", userId, "planId", "1", "transMainId", transId)
                    .getString("status"));
        }
        String doctor = payment(userId, "online_doctor", "499");
        assertEquals("success", post("online_doctor_order.php", "user_id", userId, "planId", "1", "transMainId", doctor)
                .getString("status"));
        // A payment already used for an order is refused a second time, even for another user, who
        // is then still without a plan.
        assertEquals("failed", post("online_doctor_order.php", "user_id", other, "planId", "1", "transMainId", doctor)
                .getString("status"));
        assertEquals("empty", post("online_doctor_check.php", "user_id", other).getString("status"));

        // a goat (500) and a sheep (650): a payment of 1000 doesn't cover them, nor does a doctor's
        String sacrifice = payment(userId, "animal_sacrifice", "1000");
        // Refused: two animals costing more than the payment, one animal paid with the doctor
        // payment, an empty array, and animal id "9".
        for (String[] order : new String[][]{{sacArray("1", "2"), sacrifice}, {sacArray("1"), doctor}, {sacArray(), sacrifice},
                {sacArray("9"), sacrifice}}) {
            assertEquals("failed", post("animal_sac_order.php", "user_id", userId, "sac_array", order[0], "transMainId", order[1])
                    .getString("status"));
        }
        // A single animal "1" paid with the unused sacrifice payment is accepted.
        assertEquals("success", post("animal_sac_order.php", "user_id", userId, "sac_array", sacArray("1"), "transMainId", sacrifice)
                .getString("status"));
    }

    @Test
    public void aPaidSacrificeMovesThroughItsStepsAndTheGuideImageOpens() throws Exception {
        String userId = signIn();
        PaymentGateway.setPaying(true);
        // list opens the order list screen and returns its container, empty for a new user.
        LinearLayout orders = list(AnimalSacListActivity.class);
        assertEquals(0, orders.getChildCount());
        orders.getRootView().findViewById(R.id.btnSubmit).performClick();
        // The container's context is the list activity itself, so it can act as the opener.
        AnimalSacActivity order = next((Activity) orders.getContext(), AnimalSacActivity.class);
        LinearLayout cards = order.findViewById(R.id.lContainer);
        waitFor(() -> cards.getChildCount() == 1 ? true : null);
        View card = cards.getChildAt(0);
        Spinner animals = card.findViewById(R.id.spinnerAnimal);
        assertEquals("Camel", animals.getItemAtPosition(3));
        // Picking Camel, the fourth entry, fills that card's price field.
        animals.setSelection(3);
        waitFor(() -> text(card, R.id.etPrice).equals("SAR 4500.0") ? true : null);
        animals.setSelection(1);
        assertEquals("Goat", animals.getSelectedItem());
        // After switching to Goat, the total is 500.0 rather than 4500 plus 500, so a card's new
        // price replaces its old one.
        waitFor(() -> text(order.getWindow().getDecorView(), R.id.tvPriceTotal).equals("SAR 500.0") ? true : null);
        ((EditText) card.findViewById(R.id.etName)).setText("Ibrahim");
        card.findViewById(R.id.rbSacrifice).performClick();
        card.findViewById(R.id.etDate).performClick();
        // Tapping the date field shows a DatePickerDialog; the date chosen is ten days ahead.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, 10);
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitFor returns once the date field carries a tag, that is once a date has been set.
        waitFor(() -> card.findViewById(R.id.etDate).getTag());
        ((CountryCodePicker) order.findViewById(R.id.countryCodePicker)).setCountryForPhoneCode(966);
        ((EditText) order.findViewById(R.id.etMobileAlternate)).setText("501234567");
        order.findViewById(R.id.btnSubmit).performClick();
        // the paid order's post finds no connection: the no-internet dialog's Reload sends it again
        order.urlOrder = "http://localhost:1/animal_sac_order.php";
        // Paying makes the order post fail against the unreachable address, which shows a
        // snackbar.
        pay(order);
        waitFor(() -> snackbar(order));
        // The real address is restored before Reload, so the resent post reaches the backend.
        order.urlOrder = Utils.URL + "animal_sac_order.php";
        order.ShowNoInternetDialog(order);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvReload).performClick();
        assertTrue(confirmed().startsWith("Your order SAC"));
        // Once the confirmation is dismissed, the order screen closes.
        assertTrue(order.isFinishing());

        // paid and told by SMS: the user may notify the slaughterhouse
        AnimalSacListActivity screen = (AnimalSacListActivity) list(AnimalSacListActivity.class).getContext();
        View row = ((LinearLayout) screen.findViewById(R.id.lChild)).getChildAt(0);
        assertEquals("Sacrifice Animal: Goat", text(row, R.id.tvAnimal));
        // The list shows the picked date in English "dd MMM yyyy" form.
        assertEquals("Sacrifice Date: " + new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(date.getTime()),
                text(row, R.id.tvSacDate));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvTaskDone).getVisibility());
        row.findViewById(R.id.tvTaskDone).performClick();
        // Tapping the step button reopens the list, and the reopened screen shows "Notified".
        AnimalSacListActivity notified = next(screen, AnimalSacListActivity.class);
        waitFor(() -> notified.findViewById(R.id.tvTaskDone) != null
                && text(notified.getWindow().getDecorView(), R.id.tvTaskDone).equals("Notified") ? true : null);

        // The reply's entry at index 1 holds sac_details; the first detail's sac_id is the order
        // just made.
        String sacId = reply("animal_sac_order_list.php", "user_id", userId).getJSONObject(1).getJSONArray("sac_details")
                .getJSONObject(0).getString("sac_id");
        // Loads backend.AnimalSacrifice through the system class loader rather than the test's
        // own, and calls its static sacrificeDone with the sac id.
        ClassLoader.getSystemClassLoader().loadClass("backend.AnimalSacrifice").getMethod("sacrificeDone", String.class)
                .invoke(null, sacId);
        screen = (AnimalSacListActivity) list(AnimalSacListActivity.class).getContext();
        assertEquals("Sacrifice Done", text(screen.getWindow().getDecorView(), R.id.tvTaskDone));

        // screen is reassigned above, so the lambda needs this final copy.
        AnimalSacListActivity done = screen;
        // a tap before the image's address has come asks for it again
        Intent guide = waitFor(() -> {
            // Each poll taps again until a tap starts a screen.
            done.findViewById(R.id.tvHowItWorks).performClick();
            return nextStarted(done);
        });
        PhotoViewActivity photo = open(PhotoViewActivity.class, guide);
        assertTrue(photo.getIntent().getStringExtra("img_uri").endsWith("/media/animal_sacrifice.png"));
        // Waits until the photo screen's image view exists and holds a drawable.
        ImageView image = waitFor(() -> {
            ImageView view = photo.findViewById(R.id.image);
            return view != null && view.getDrawable() != null ? view : null;
        });
        assertNotNull(image.getDrawable());
    }

    @Test
    public void removingACardTakesItsPriceOutOfTheTotal() throws Exception {
        signIn();
        AnimalSacActivity order = open(AnimalSacActivity.class, null);
        LinearLayout cards = order.findViewById(R.id.lContainer);
        waitFor(() -> cards.getChildCount() == 1 ? true : null);
        // Adds a second card; Goat 500 plus Camel 4500 makes the 5000.0 awaited below.
        order.findViewById(R.id.btnAdd).performClick();
        ((Spinner) cards.getChildAt(0).findViewById(R.id.spinnerAnimal)).setSelection(1);
        ((Spinner) cards.getChildAt(1).findViewById(R.id.spinnerAnimal)).setSelection(3);
        TextView total = order.findViewById(R.id.tvPriceTotal);
        waitFor(() -> total.getText().toString().equals("SAR 5000.0") ? true : null);
        cards.getChildAt(1).findViewById(R.id.imgClose).performClick();
        // Closing the second card takes its 4500 out of the total at once, with no wait.
        assertEquals("SAR 500.0", total.getText().toString());
    }

    @Test
    public void theSacrificeDateIsTheDayOrderedInAZoneBehindUtc() throws Exception {
        String userId = signIn();
        // The order is dated 2030-01-02 by sacArray.
        post("animal_sac_order.php", "user_id", userId, "sac_array", sacArray("1"), "transMainId",
                payment(userId, "animal_sacrifice", "500"));
        TimeZone zone = TimeZone.getDefault();
        // Switches to a zone behind UTC; the row must still show the ordered day and not the day
        // before.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        try {
            View row = ((LinearLayout) list(AnimalSacListActivity.class).getChildAt(0).findViewById(R.id.lChild)).getChildAt(0);
            assertEquals("Sacrifice Date: 02 Jan 2030", text(row, R.id.tvSacDate));
        } finally {
            // The default zone is restored even if the assertion fails, so later tests run in the
            // usual zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void anOfferWhoseLinkNoAppOpensLeavesTheScreenAsItWas() throws Exception {
        String image = Utils.URL + "media/animal_sacrifice.png";
        PhotoViewActivity photo = open(PhotoViewActivity.class, new Intent().putExtra("img_uri", image));
        ViewPager pager = photo.findViewById(R.id.viewPager);
        // A single-image adapter built with "offer" mode, whose image click opens a link.
        pager.setAdapter(new SlidingImage_Adapter(photo, new ArrayList<>(List.of(new ImageModel(image, ""))), "offer"));
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the click meets the case of a link no app opens.
        shadowOf(photo.getApplication()).checkActivities(true);
        View offer = waitFor(() -> pager.findViewById(R.id.image));
        offer.performClick();
        // The screen is left open after the failed launch.
        assertFalse(photo.isFinishing());
    }
}
