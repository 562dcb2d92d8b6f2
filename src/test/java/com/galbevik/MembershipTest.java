/*
 * Tests the membership purchase flow end to end: loading the plans, pricing, coupons, paying and
 * the orders it leaves on the backend. Each test signs in a fresh account and adds its own coupons
 * through the backend's test call. It then drives PricingActivity and PaymentPageActivity and
 * checks both the screens and the backend's answers. The payment gateway's paying flag is shared
 * state: a test that turns it on relies on the method run after each test to turn it off again.
 */
package com.galbevik;

import static com.galbevik.AppTestSupport.list;
import static com.galbevik.AppTestSupport.post;
import static com.galbevik.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import paygate.PaymentGateway;

@RunWith(RobolectricTestRunner.class)
public class MembershipTest {

    @After
    public void gatewayUnpaid() {
        // Runs after every test, so a test that made the gateway pay cannot leave later unpaid
        // tests paying.
        PaymentGateway.setPaying(false);
    }

    /** Adds a coupon through the backend's test-only call, in the class loader that runs the backend; its id. */
    private static String addCoupon(String code, String discount, String... rules) throws Exception {
        // The backend lives in the system class loader, not in the Robolectric sandbox that loads
        // this class. It can therefore only be reached by reflection, and the returned id has to
        // be cast from Object.
        return (String) ClassLoader.getSystemClassLoader().loadClass("backend.Membership")
                .getMethod("addCoupon", String.class, String.class, String[].class).invoke(null, code, discount, rules);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static PricingActivity pricing() throws Exception {
        // The plan rows arrive asynchronously from the backend. The screen counts as ready only
        // once both rows are in the container, so every later tap finds both plans present.
        PricingActivity activity = Robolectric.buildActivity(PricingActivity.class).setup().get();
        LinearLayout plans = activity.findViewById(R.id.lContainer);
        AppTestSupport.waitFor(() -> plans.getChildCount() == 2 ? true : null);
        return activity;
    }

    private static String applyCoupon(PricingActivity activity, String code) throws Exception {
        TextView message = activity.findViewById(R.id.tvErrorMsg);
        // Clearing the message first keeps the wait below from returning the answer to an earlier
        // coupon still shown on the screen.
        message.setText("");
        ((EditText) activity.findViewById(R.id.etCouponCode)).setText(code);
        activity.findViewById(R.id.btnCouponApply).performClick();
        return AppTestSupport.waitFor(() -> message.length() > 0 ? message.getText().toString() : null);
    }

    /** Taps Pay on the pricing screen and opens the payment page it asks for. */
    private static PaymentPageActivity pay(PricingActivity activity) throws Exception {
        activity.findViewById(R.id.btnSubmit).performClick();
        // The Pay tap starts the payment page asynchronously. The helper waits for that intent and
        // builds the page from it, so the page sees the same extras the app put there.
        Intent intent = AppTestSupport.waitFor(() -> AppTestSupport.nextStarted(activity));
        return Robolectric.buildActivity(PaymentPageActivity.class, intent).setup().get();
    }

    @Test
    public void plansShowWithPricesForTheChosenMonthsAndSelection() throws Exception {
        signIn();
        // The nanoTime suffix keeps the code unique across tests and runs that share the backend's
        // coupon table.
        String code = "FIVE" + System.nanoTime();
        addCoupon(code, "5");
        PricingActivity activity = pricing();
        LinearLayout plans = activity.findViewById(R.id.lContainer);
        View family = plans.getChildAt(0), walk = plans.getChildAt(1);
        assertEquals("Family", ((TextView) family.findViewById(R.id.tvName)).getText().toString());
        // both plans are taken at first, at their bulk prices
        assertTrue(((RadioButton) activity.findViewById(R.id.rbSelectAll)).isChecked());
        // With both plans taken, Family shows 25 and the total is 40, so the second plan is priced
        // at 15 in the bundle.
        assertEquals("SAR 25.0", ((TextView) family.findViewById(R.id.tvPrice)).getText().toString());
        assertEquals("SAR 40.0", text(activity, R.id.tvPriceTotal));

        activity.findViewById(R.id.tv3Month).performClick();
        // Three months of the 40 bundle gives 120.
        assertEquals("SAR 120.0", text(activity, R.id.tvPriceTotal));
        family.performClick();
        assertFalse(((RadioButton) activity.findViewById(R.id.rbSelectAll)).isChecked());
        // Tapping Family drops it and clears the select-all button. The 60 left is three months of
        // the walk plan on its own, 20 a month.
        assertEquals("SAR 60.0", text(activity, R.id.tvPriceTotal));
        // a coupon taken for the walk alone goes when another row is tapped
        applyCoupon(activity, code);
        // 60 less the 5 coupon is 55.
        assertEquals("SAR 55.0", text(activity, R.id.tvPriceTotal));
        walk.performClick();
        // Tapping the walk row deselects it as well. No plan is left, so the total is 0 and
        // submitting is refused.
        assertEquals("SAR 0.0", text(activity, R.id.tvPriceTotal));
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please select any plan", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(activity)));
    }

    @Test
    public void couponsAreRefusedWithTheirRule() throws Exception {
        String userId = signIn();
        // Each coupon carries exactly one rule that this new account fails. The order of the
        // asserts below follows those rules one by one, with one unknown code first.
        String prefix = "C" + System.nanoTime();
        addCoupon(prefix + "OLD", "5", "expires=2000-01-01");
        // The list holds 0 and the user's id with a 0 appended, which is a different id, so the
        // signed-in user is not on it.
        addCoupon(prefix + "ELSE", "5", "user_ids=0," + userId + "0");
        addCoupon(prefix + "HEAD", "5", "user_type=NOT_HOF");
        addCoupon(prefix + "OLDER", "5", "min_age=60");
        addCoupon(prefix + "MEN", "5", "gender=Male");
        addCoupon(prefix + "INDIA", "5", "country_code=91");
        addCoupon(prefix + "WALK", "5", "plan_id=2");
        addCoupon(prefix + "ALL", "5", "feature_type=2");
        PricingActivity activity = pricing();
        assertEquals("Invalid coupon code", applyCoupon(activity, prefix + "NONE"));
        assertEquals("Coupon Expired", applyCoupon(activity, prefix + "OLD"));
        assertEquals("Coupon is for limited users.", applyCoupon(activity, prefix + "ELSE"));
        assertEquals("Coupon id for privileged user only.", applyCoupon(activity, prefix + "HEAD"));
        assertEquals("Coupon is valid for particular age.", applyCoupon(activity, prefix + "OLDER"));
        assertEquals("Coupon is not valid for your gender.", applyCoupon(activity, prefix + "MEN"));
        assertEquals("Coupon is not valid for your country.", applyCoupon(activity, prefix + "INDIA"));
        // taken with both plans, then with Family alone
        assertTrue(applyCoupon(activity, prefix + "ALL").startsWith("Congratulations"));
        ((LinearLayout) activity.findViewById(R.id.lContainer)).getChildAt(1).performClick();
        // After the walk row (child 1) is tapped away only Family is selected, so a coupon tied to
        // plan 2 is refused.
        assertEquals("Coupon is not valid for this feature.", applyCoupon(activity, prefix + "WALK"));
        assertEquals("Coupon is not applicable with this selection.", applyCoupon(activity, prefix + "ALL"));
    }

    @Test
    public void unpaidPaymentOrdersNothing() throws Exception {
        String userId = signIn();
        // The gateway is left not paying here, so the Pay tap fails.
        PaymentPageActivity page = pay(pricing());
        assertEquals("Membership plan refuid: " + userId, text(page, R.id.tvDetails));
        // Both plans for one month cost 40 with no coupon.
        assertEquals("SAR 40.0", text(page, R.id.tvAmount));
        page.findViewById(R.id.btnPay).performClick();
        assertEquals("Payment not completed, nothing was charged", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(page)));
        // A failed payment keeps the page open, so the user can try again.
        assertFalse(page.isFinishing());

        assertEquals("not_member", post("membership_check.php", "user_id", userId, "mem_plan_id", "1").getString("status"));
        assertEquals(0, list(MembershipListActivity.class).getChildCount());
        assertEquals(0, list(PaymentHistoryActivity.class).getChildCount());
    }

    @Test
    public void paidOrderWithCouponMakesAMember() throws Exception {
        String userId = signIn();
        String code = "EID" + System.nanoTime();
        addCoupon(code, "10", "quantity=1");
        PaymentGateway.setPaying(true);

        PricingActivity activity = pricing();
        assertEquals("Congratulations, you will get 10.00 SAR Discount.", applyCoupon(activity, code));
        // 40 less the 10 discount leaves 30.
        assertEquals("SAR 30.0", text(activity, R.id.tvPriceTotal));
        PaymentPageActivity page = pay(activity);
        page.findViewById(R.id.btnPay).performClick();
        AppTestSupport.waitFor(() -> page.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The payment page's result is handed back to the pricing screen by hand. Only then does
        // the pricing screen place the order and show its done dialog.
        shadowOf(activity).receiveResult(new Intent(activity, PaymentPageActivity.class), Activity.RESULT_OK,
                shadowOf(page).getResultIntent());
        // The latest dialog may still be an unrelated one, such as a progress dialog. The wait
        // therefore ends only when the dialog holding a Done button is shown.
        Dialog done = AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnDone) != null ? ShadowDialog.getLatestDialog() : null);
        assertTrue(((TextView) done.findViewById(R.id.tvMessage)).getText().toString().startsWith("Your order MEM"));
        done.findViewById(R.id.btnDone).performClick();
        assertEquals(HomeActivity.class.getName(), AppTestSupport.nextStarted(activity).getComponent().getClassName());

        assertEquals("paid_member", post("membership_check.php", "user_id", userId, "mem_plan_id", "1").getString("status"));
        LinearLayout order = (LinearLayout) list(MembershipListActivity.class).getChildAt(0);
        assertTrue(((TextView) order.findViewById(R.id.tvOrderId)).getText().toString().startsWith("Order ID : MEM"));
        // One order row with two children, one for each plan bought.
        assertEquals(2, ((LinearLayout) order.findViewById(R.id.lChild)).getChildCount());
        View payment = list(PaymentHistoryActivity.class).getChildAt(0);
        assertEquals("SAR 30.00", ((TextView) payment.findViewById(R.id.tvAmount)).getText().toString());
        assertEquals("Membership plan refuid: " + userId, ((TextView) payment.findViewById(R.id.tvDetails)).getText().toString());
        // the coupon was good for one order
        assertEquals("Coupon out of stock.", applyCoupon(pricing(), code));
    }

    @Test
    public void aPaidOrderThatTheServerRefusesSaysSo() throws Exception {
        // The first account's id is kept for the competing order below. The screens then run as
        // the account signed in second.
        String other = signIn();
        signIn();
        String code = "LAST" + System.nanoTime();
        String couponId = addCoupon(code, "10", "quantity=1");
        PaymentGateway.setPaying(true);
        PricingActivity activity = pricing();
        applyCoupon(activity, code);
        PaymentPageActivity page = pay(activity);
        page.findViewById(R.id.btnPay).performClick();
        // The page has finished with its result, but the pricing screen has not received it yet.
        // The other user's order is squeezed into that gap.
        AppTestSupport.waitFor(() -> page.isFinishing() ? true : null);
        // meanwhile another user's order takes the coupon's last use
        String paid = post("transaction_add.php", "user_id", other, "amount", "30", "amount_currency", "SAR",
                "transaction_code", "app_feature", "gateway_id", "g" + System.nanoTime()).getString("trans_id");
        assertEquals("success", post("membership_order.php", "user_id", other, "priceTotal", "30.0", "month", "1",
                "mem_plan_array", "[{\"p_id\":\"1\"},{\"p_id\":\"2\"}]", "transMainId", paid, "coupon_id", couponId)
                .getString("status"));
        // Only now does the app try its own order, with a coupon whose single use has already been
        // taken.
        shadowOf(activity).receiveResult(new Intent(activity, PaymentPageActivity.class), Activity.RESULT_OK,
                shadowOf(page).getResultIntent());
        assertEquals("Sorry, something went wrong", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(activity)));
    }

    @Test
    public void aCouponOfTheWholePriceOrdersWithoutPayment() throws Exception {
        String userId = signIn();
        String code = "FREE" + System.nanoTime();
        String couponId = addCoupon(code, "40");
        PricingActivity activity = pricing();
        applyCoupon(activity, code);
        // A 40 discount on the 40 total brings the price to 0. Submitting then goes straight to
        // the order, with no payment page.
        assertEquals("SAR 0.0", text(activity, R.id.tvPriceTotal));
        activity.findViewById(R.id.btnSubmit).performClick();
        Dialog done = AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnDone) != null ? ShadowDialog.getLatestDialog() : null);
        assertTrue(((TextView) done.findViewById(R.id.tvMessage)).getText().toString().startsWith("Your order MEM"));
        assertEquals("paid_member", post("membership_check.php", "user_id", userId, "mem_plan_id", "1").getString("status"));

        // a second free order, another user's, is placed beside the first
        String other = signIn();
        // Transaction id 0 stands for no payment, which is accepted at a zero total. The coupon
        // has no quantity rule, so a second user can use it too.
        assertEquals("success", post("membership_order.php", "user_id", other, "priceTotal", "0.0", "month", "1",
                "mem_plan_array", "[{\"p_id\":\"1\"},{\"p_id\":\"2\"}]", "transMainId", "0", "coupon_id", couponId)
                .getString("status"));
        assertEquals("paid_member", post("membership_check.php", "user_id", other, "mem_plan_id", "1").getString("status"));
    }

    @Test
    public void orderNeedsAPaymentOfThisUserThatCoversIt() throws Exception {
        String userId = signIn(), other = signIn();
        String plans = "[{\"p_id\":\"1\",\"p_name\":\"Family\",\"p_price\":30.0}]";
        String low = post("transaction_add.php", "user_id", userId, "amount", "20", "amount_currency", "SAR",
                "transaction_code", "app_feature", "gateway_id", "g" + System.nanoTime()).getString("trans_id");
        String others = post("transaction_add.php", "user_id", other, "amount", "30", "amount_currency", "SAR",
                "transaction_code", "app_feature", "gateway_id", "g" + System.nanoTime()).getString("trans_id");
        // Three refusals: id 0 pays nothing toward 30, the low payment covers only 20 of 30, and
        // the third payment belongs to another user.
        for (String transId : new String[]{"0", low, others}) {
            assertEquals("failed", post("membership_order.php", "user_id", userId, "priceTotal", "30.0", "month", "1",
                    "mem_plan_array", plans, "transMainId", transId, "coupon_id", "").getString("status"));
        }
        assertEquals("not_member", post("membership_check.php", "user_id", userId, "mem_plan_id", "1").getString("status"));
    }
}
