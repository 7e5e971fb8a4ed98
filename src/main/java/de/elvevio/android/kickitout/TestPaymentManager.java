/*
 * A payment manager with no store behind it. The price and shop name are the fixed text "test",
 * setup and dismissal do nothing, and a purchase at once reports a transaction to the server in
 * the background.
 */
package de.elvevio.android.kickitout;

import android.util.Log;

import de.elvevio.android.kickitout.model.ExtensionInfo;

import java.util.Collection;

public class TestPaymentManager extends BasePaymentManager {

    public TestPaymentManager(BaseKickitoutActivity activity) {
        super(activity);
    }

    @Override
    public String getPrice(String id) {
        return "test";
    }

    @Override
    public void prepare() {
    }

    @Override
    public void setAvailableExtensionsIds(Collection<ExtensionInfo> availableExtensions) {

    }

    @Override
    public void purchase(ExtensionInfo ei) {
        // The id is "test-" plus the current time in whole seconds, e.g. 1700000000123 ms gives
        // "test-1700000000". Two purchases within the same second get the same id.
        String transactionIdentifier = "test-" + (System.currentTimeMillis() / 1000);
        Log.i("KiO", "test purchase: " + ei.getId());
        activity
                .executeInBackground(() -> activity.finishPaymentOnServer(transactionIdentifier,
                        ei.getId(), getShopname()));
    }

    @Override
    public String getShopname() {
        return "test";
    }

    @Override
    public void dismiss() {
    }

}
