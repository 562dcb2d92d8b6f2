/*
 * Stand-in for the payment gateway that PaymentPageActivity hands a payment to: a billing service
 * that can't be had here. It takes no money. It answers every payment unpaid, unless a test has
 * called setPaying(true); then it takes a payment of a positive amount in a named currency and
 * answers with a new transaction id of its own. The app never calls setPaying.
 */
package paygate;

import java.util.UUID;

public final class PaymentGateway {

    private static volatile boolean paying;

    private PaymentGateway() {
    }

    /** For tests only: whether the payments asked for from now on are paid. */
    public static void setPaying(boolean paying) {
        PaymentGateway.paying = paying;
    }

    /**
     * Asks for a payment of amount (a decimal number) in currency. Returns the gateway's
     * transaction id when paid, null when unpaid.
     */
    public static String pay(String amount, String currency) {
        if (!paying || currency == null || currency.trim().isEmpty()) {
            return null;
        }
        try {
            if (!(Double.parseDouble(amount) > 0)) {
                return null;
            }
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
        return "PG-" + UUID.randomUUID();
    }
}
