/*
 * Checks under Robolectric that GetPacksActivity pays through PaymentManager. A purchase made with
 * no product details available shows an "unavailable" toast. It records no pending payment for the
 * pack, and leaves the pending-payments summary with an empty p= part.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.elvevio.android.kickitout.model.ExtensionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

    @Test
    public void purchaseThroughTheStoreDoesNotComplete() {
        GetPacksActivity activity = Robolectric.buildActivity(GetPacksActivity.class).create().get();
        // The program pays through the store, never through the test manager.
        assertTrue(activity.getPaymentManager() instanceof PaymentManager);

        ExtensionInfo pack = new ExtensionInfo(Collections.singletonMap("id", "pack_small"));
        // A separate manager lets the test set the order of calls itself, apart from the
        // activity's own manager.
        PaymentManager paymentManager = new PaymentManager(activity);
        // The order GetPacksActivity uses: products first, then the store connection.
        paymentManager.setAvailableExtensionsIds(Collections.singletonList(pack));
        paymentManager.prepare();
        // The toast names the pack id, showing that the purchase found no payment information for
        // it.
        paymentManager.purchase(pack);

        assertEquals("Sorry, Payment information for pack_small is currently unavailable. Please try again later.",
                ShadowToast.getTextOfLatestToast());
        // A purchase that fails this way leaves nothing pending, so the summary lists no payments
        // after p=.
        assertFalse(paymentManager.hasPendingPayment("pack_small"));
        assertEquals("v2024.14c,p=", paymentManager.gatherPendingPaymentsInformation());
    }
}
