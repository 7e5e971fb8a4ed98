/*
 * Sells extensions as one-time in-app products through the Play Billing client and unlocks them on
 * the account server. prepare() builds and connects the client; extension ids are either priced at
 * once or kept until setup succeeds, when prices are fetched and leftover purchases are replayed.
 * Prices land in skuDetailsMap, which purchase() needs before it can launch the billing flow. Each
 * result, live or replayed, goes through handlePurchase: a completed purchase is reported to the
 * server in the background, then consumed and marked complete, while a pending one is saved so
 * that repeat purchases are blocked.
 */
package de.elvevio.android.kickitout;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import de.elvevio.android.kickitout.model.ExtensionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentManager extends BasePaymentManager implements PurchasesUpdatedListener {
	private final BaseKickitoutActivity activity;
	private BillingClient billingClient;

	private Handler handler = new Handler();
	/**
	 * Holds extensions passed in while billingClient was still null; read by the setup callback so
	 * that those prices are fetched once the connection is ready.
	 */
	private Collection<ExtensionInfo> extensionsForFetch;
	/**
	 * Keyed by SKU, which is the ExtensionInfo id; filled only by the fetchPrices callback, so
	 * purchase() refuses any id that has not been priced yet.
	 */
	private Map<String,SkuDetails> skuDetailsMap = new HashMap<>();

    public PaymentManager(BaseKickitoutActivity activity) {
        super(activity);
		this.activity = activity;
    }

	@Override
	public void prepare() {
		billingClient = BillingClient.newBuilder(activity)
				.setListener(this)
				.enablePendingPurchases()
				.build();

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// 0 is the billing OK code; on any other code nothing is fetched or replayed.
				if (billingResult.getResponseCode() == 0) {

					if(extensionsForFetch != null) {
						fetchPrices(extensionsForFetch);
						handleIncompletePurchases();
					}

				}
			}
			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	@Override
	public String getPrice(String extensionId) {
		// With no fresh details, falls back to the price stored last time, or "" if none was ever
		// stored.
		SkuDetails skuDetails = skuDetailsMap.get(extensionId);
		if(skuDetails == null) return activity.getStringSetting("lastknownprice_"+extensionId,"");
		else {
			// Every fresh lookup refreshes the stored price, e.g. an id "x" priced "1,99 €" is
			// saved under "lastknownprice_x" for later offline use.
			activity.setStringSetting("lastknownprice_"+extensionId,skuDetails.getPrice());
			return skuDetails.getPrice();
		}
	}

	@Override
	public String getShopname() {
		// Passed to the account server alongside each finished order.
		return "android market";
	}
	@Override
	public void dismiss() {

	}

	private void fetchPrices(Collection<ExtensionInfo> availableExt) {

		ArrayList<String> skuList = new ArrayList<>();
		for(ExtensionInfo ext:availableExt)
			skuList.add(ext.getId());

		SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
		// "inapp" restricts the query to one-time products, matching the type used when querying
		// purchases.
		builder.setSkusList(skuList).setType("inapp")
				;

		billingClient.querySkuDetailsAsync(builder.build(),
				(billingResult, skuDetailsList) -> {
					// Process the result.
					if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
						for(SkuDetails skuDetails : skuDetailsList) {
							Log.i("KiO","available ext " + skuDetails.getSku() + " price " + skuDetails.getPrice());
							skuDetailsMap.put(skuDetails.getSku(),skuDetails);
						}
						// The query callback is not guaranteed to run on the UI thread, so the
						// listener is posted there.
						if(onUpdatePaymentInfoListener != null) {
							// run this on the ui thread
							activity.runOnUiThread(() -> {
								onUpdatePaymentInfoListener.onUpdatePaymentInfo();
							});
						}
					} else {
						Log.w("KiO","could not get details: " + billingResult.getDebugMessage());
					}
				});
	}

	@Override
	public void setAvailableExtensionsIds(Collection<ExtensionInfo> availableExt) {

		if(billingClient!=null) {
			new Thread() {
				@Override
				public void run() {
					fetchPrices(availableExt);
				}
			}.start();
		} else {
			Log.d("KiO","billingClient not ready, postponing price fetching");
			// Only the latest collection is kept; it is consumed by the setup callback in
			// prepare().
			this.extensionsForFetch = availableExt;
		}
	}

	@Override
	public void purchase(ExtensionInfo extension) {

		if(billingClient == null) {
			Toast.makeText(activity,"Sorry, Payment is unavailable. Please restart and try again.",Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(activity,activity.getResources().getString(R.string.purchasemessage),Toast.LENGTH_LONG).show();
		String skuId = extension.getId();
		// A saved pending record for this SKU blocks a second purchase; instead the stored
		// purchases are queried again in case the pending one has since completed.
		if(hasPendingPayment(skuId)) {
			Toast.makeText(activity,"Sorry, previous payment is still pending. Please wait...",Toast.LENGTH_LONG).show();
			handleIncompletePurchases();
			return;
		}

		SkuDetails skuDetails = skuDetailsMap.get(skuId);
		if(skuDetails == null) {
			Toast.makeText(activity,"Sorry, Payment information for "+skuId+" is currently unavailable. Please try again later.",Toast.LENGTH_SHORT).show();
			return;
		}

		Log.i("KiO","starting purchase of: " + extension.getId() + ", skuDetails: " + skuDetails );
		// The value from LoginTokenProvider.get() is attached to the purchase as the account id.
		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(skuDetails)
				.setObfuscatedAccountId(LoginTokenProvider.get())
				.build();
		BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);

		// 0 only means the flow was shown; the actual outcome arrives later through
		// onPurchasesUpdated.
		if(responseCode.getResponseCode() == 0) {
			notifyBillingFlowStarted(extension.getId());
		} else {
			Log.e("KiO","could not launch payment: " + responseCode.getDebugMessage());
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("could not launch payment for team " + activity.getTeam().getId() + ": " + responseCode.getDebugMessage());
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception("PaymentException"));

			Toast.makeText(activity,"Sorry, could not launch payment. Error code: " + responseCode.getDebugMessage(),Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Handler to receive purchase updates from google
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// 0 is OK and 1 is user-cancelled; every other code is reported to Crashlytics with the
		// team id.
		if (billingResult.getResponseCode() == 0
				&& purchases != null) {
			for (final Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
		} else if (billingResult.getResponseCode() == 1) {
			Log.w("KiO","cancelled payment: "+billingResult.getDebugMessage());
		} else {
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("could not finish payment for team " + activity.getTeam().getId() + ": " +  billingResult.getDebugMessage());
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception("PaymentException"));
		}
	}

	/**
	 * utility to handle incomplete purchases,
	 * similar to onPurchasesUpdated, but for different types of results.
	 */
	@Override
	public void handleIncompletePurchases() {
		// The base class runs its own handling first, then Google is asked for purchases it still
		// holds.
		super.handleIncompletePurchases();
		Log.d("KiO","looking for incomplete google purchases");
		QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
				.setProductType("inapp")
				.build();
		billingClient.queryPurchasesAsync(params,(billingResult, purchases) -> {
			// handle purchases
			if (billingResult.getResponseCode() == 0 ){
				Log.d("KiO","found "+purchases.size()+" purchases");
				int count = 0;
				for (Purchase purchase : purchases) {
					Log.d("KiO","found purchase "+purchase.getOrderId()+" "+purchase.getDeveloperPayload());
					handlePurchase(purchase);
					count++;
				}
				Log.i("KiO","handled " + count + " incomplete purchases.");
			} else {
				Log.w("KiO", "could not query purchases: " + billingResult.getDebugMessage());
			}
		});
	}

	private void handlePurchase(final Purchase purchase) {
		// 1 is PURCHASED and 2 is PENDING; any other state, such as unspecified, is only logged.
		if (purchase.getPurchaseState() == 1) {
			Log.d("KiO", "now consuming purchase "+purchase.getOrderId()+"...");
			finishPaymentOnServer(purchase.getOrderId(),purchase.getSkus(),purchase.getPurchaseToken());
		} else if (purchase.getPurchaseState() == 2) {
			Log.d("KiO", "purchase is pending: "+purchase.getOrderId()+" "+ TextUtils.join(",",purchase.getSkus()));
			// One pending record per SKU, so hasPendingPayment blocks each product the order
			// covers.
			for(String sku : purchase.getSkus())
				savePendingPayment(purchase.getOrderId(),sku);
		} else {
			Log.d("KiO", "purchase " + purchase.getOrderId() + " is " + purchase.getPurchaseState());
		}
	}


	/**
	 * Runs only after the server confirmed the unlock; completion is recorded internally only when
	 * consumption succeeds, otherwise the purchase stays unconsumed and a later
	 * handleIncompletePurchases query can return it again.
	 */
	private void markConsumed(String pToken, String oid, String sku) {

		ConsumeParams consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(pToken)
				.build();

		billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
			if (billingResult.getResponseCode() == 0) {
				markPaymentCompleteInternal(oid,sku);
			}
		});


	}

	/**
	 * The first argument receives the order id; activity.finishPaymentOnServer is called
	 * synchronously per SKU, which is why the loop runs via executeInBackground.
	 */
	protected void finishPaymentOnServer(String token, ArrayList<String> skus, String purchaseToken) {
		activity.executeInBackground(() -> {
			for (String extensionToUnlock : skus) {
				if (activity.finishPaymentOnServer(token, extensionToUnlock, getShopname())) {
					// Each SKU is consumed only after its own server call succeeds, all using the
					// same purchase token.
					markConsumed(purchaseToken, token, extensionToUnlock);
				} else {
					Log.w("KiO", "could not notify account server");
					// Leaving the purchase unconsumed keeps it available for a retry through
					// handleIncompletePurchases.
					com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("could not notify account server for team " + activity.getTeam().getId() + ", orderId=" + token + ", NOT consuming");
					com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception("PaymentException"));
				}
			}
		});
	}

	@Override
	public String getPayKeyCaption() {
		// Short label naming Google as the payment provider.
		return "GOOGLE";
	}

}
