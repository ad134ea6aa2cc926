/*
 * Stand-in for the SMS premium-rate billing SDK that main.RewardShop.purchase() calls; the SDK is not served anywhere.
 * It sends no SMS and answers unpaid. Only a test's own call to setPaid(true) makes it answer paid.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class PaymentService {

    private static boolean paid;

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** Would send the fee SMS for pointCode and block until it is answered; true when paid. */
    public static boolean requestPayment(MIDlet midlet, Displayable returnTo, String text, String serviceId, String channelId,
            String pointCode, String version, int amount) {
        return paid;
    }

    /** Would report a first-time purchase of pointCode. */
    public static void recordPurchase(String pointCode, int flag) {
    }
}
