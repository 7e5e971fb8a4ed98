/*
 * Base class for store-specific payment managers: subclasses supply prices, purchasing and the
 * shop name, while this class keeps two Paper books. PAYMENT_TIME maps a product id to the time
 * its billing flow started. PAYMENT_PENDING maps an in-app id to an extension id. A product counts
 * as pending for 60 seconds after notifyBillingFlowStarted, unless markPaymentCompleteInternal
 * deletes its entry first.
 */
package de.elvevio.android.kickitout;

import android.widget.TextView;

import de.elvevio.android.kickitout.model.ExtensionInfo;

import io.paperdb.Paper;

import java.util.Collection;

public abstract class BasePaymentManager {

    private static final int PAYMENT_PENDING_TIMEOUT_SECONDS = 60;

    public interface OnUpdatePaymentInfoListener {
        void onUpdatePaymentInfo();
    }

    protected OnUpdatePaymentInfoListener onUpdatePaymentInfoListener;
    protected BaseKickitoutActivity activity;

    public BasePaymentManager(BaseKickitoutActivity a) {
        activity = a;
        // Paper is initialised here because every method below reads or writes Paper books.
        Paper.init(a);
    }

    public abstract void dismiss();

    public abstract void setAvailableExtensionsIds(Collection<ExtensionInfo> extensions);

    public abstract String getShopname();

    public abstract void prepare();

    public abstract String getPrice(String extensionId);

    /**
     * A null price means it is not known yet, and the view's text is left unchanged.
     */
    public void fillPriceWhenAvailable(String extensionId, TextView v) {
        if (getPrice(extensionId) != null) {
            v.setText(getPrice(extensionId));
        }
    }

    public abstract void purchase(
            ExtensionInfo ei);

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void handleIncompletePurchases() {
    }

    public String getPayKeyCaption() {
        return activity.getResources().getString(R.string.buyplayer);
    }

    /**
     * Notify that the billing flow has started.
     * Will write the current time to the payment time book.
     */
    protected void notifyBillingFlowStarted(String productId) {
        Paper.book(PAYMENT_TIME).write(productId, System.currentTimeMillis());
    }

    public static final String PAYMENT_TIME = "paymentTime";

    public String gatherPendingPaymentsInformation() {
        // Appends one key/value; pair per pending entry, for example an entry abc mapped to ext1
        // adds "abc/ext1;".
        String s = "v2024.14c,p=";
        for (String pp : Paper.book(PAYMENT_PENDING).getAllKeys()) {
            s = s + pp + "/"+ Paper.book(PAYMENT_PENDING).read(pp) + ";";
        }
        return s;
    }

    public boolean hasPendingPayment(String productId) {
        if (!Paper.book(PAYMENT_TIME).contains(productId))
            return false;
        long t = Paper.book(PAYMENT_TIME).read(productId);
        // Example: if the flow started at 1,000,000 ms, the product is pending until just before
        // 1,060,000 ms; at that time or later this returns false.
        return System.currentTimeMillis() < t + 1000 * PAYMENT_PENDING_TIMEOUT_SECONDS;
    }

    public static final String PAYMENT_PENDING = "paymentPending";



    protected void savePendingPayment(String inappId, String extensionId) {
        Paper.book(PAYMENT_PENDING).write(inappId, extensionId);
    }

    /**
     * Mark the payment as complete
     */
    public void markPaymentCompleteInternal(String extKey, String productId) {
        // The time entry is keyed by product id, but the pending entry is keyed by whatever was
        // passed as inappId to savePendingPayment, so extKey must match that key for the pending
        // entry to be removed.
        Paper.book(PAYMENT_TIME).delete(productId);
        Paper.book(PAYMENT_PENDING).delete(extKey);
    }

    public void setOnUpdatePaymentInfoListener(OnUpdatePaymentInfoListener onUpdatePaymentInfoListener) {
        this.onUpdatePaymentInfoListener = onUpdatePaymentInfoListener;
    }
}
