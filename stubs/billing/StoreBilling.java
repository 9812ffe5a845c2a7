package billing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the app store's in-app billing service, which is not rebuilt here. It never takes
 * a payment: no product is owned and every purchase reports "not purchased". Only a test's own
 * call to setPurchasedForTest makes it report products as bought.
 */
public class StoreBilling {

    /**
     * Receives the outcome of purchase(); purchased is false when the purchase did not go through.
     */
    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean purchased);
    }

    private static List<String> testPurchases = new ArrayList<>();

    /**
     * The ids of the products the user owns; always empty outside tests.
     */
    public List<String> queryPurchases() {
        return new ArrayList<>(testPurchases);
    }

    /**
     * Tries to buy the product and reports the outcome at once.
     */
    public void purchase(String productId, PurchaseListener listener) {
        listener.onPurchaseFinished(productId, testPurchases.contains(productId));
    }

    /**
     * Test hook: the given product ids count as bought from now on; no ids resets to none.
     */
    public static void setPurchasedForTest(String... productIds) {
        testPurchases = new ArrayList<>(Arrays.asList(productIds));
    }

}
