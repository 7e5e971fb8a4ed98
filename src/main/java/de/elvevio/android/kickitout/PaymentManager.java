package de.elvevio.android.kickitout;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;

import de.elvevio.android.kickitout.model.ExtensionInfo;

import i1.b_2;
import i1.c_2;
import i1.h_2;
import i1.i_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentManager extends BasePaymentManager implements h_2 {
	private final BaseKickitoutActivity activity;
	private a_2 billingClient;

	private Handler handler = new Handler();
	private Collection<ExtensionInfo> extensionsForFetch;
	private Map<String,SkuDetails> skuDetailsMap = new HashMap<>();

    public PaymentManager(BaseKickitoutActivity activity) {
        super(activity);
		this.activity = activity;
    }

	@Override
	public void prepare() {
		billingClient = a_2.c(activity)
				.c(this)
				.b()
				.a();

		billingClient.f(new b_2() {
			@Override
			public void onBillingSetupFinished(d_2 billingResult) {
				if (billingResult.b() == 0) {

					// A price fetch requested before the client existed was stored in
					// extensionsForFetch and runs here once setup succeeds. Incomplete purchases
					// are only re-queried on this path when such a fetch was postponed.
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
		SkuDetails skuDetails = skuDetailsMap.get(extensionId);
		// Falls back to the price string cached on an earlier successful lookup, or an empty
		// string if this extension was never priced.
		if(skuDetails == null) return activity.getStringSetting("lastknownprice_"+extensionId,"");
		else {
			activity.setStringSetting("lastknownprice_"+extensionId,skuDetails.a());
			return skuDetails.a();
		}
	}

	@Override
	public String getShopname() {
		return "android market";
	}
	@Override
	public void dismiss() {

	}

	private void fetchPrices(Collection<ExtensionInfo> availableExt) {

		ArrayList<String> skuList = new ArrayList<>();
		for(ExtensionInfo ext:availableExt)
			skuList.add(ext.getId());

		e_2.a_2 builder = e_2.c();
		builder.b(skuList).c("inapp")
				;

		billingClient.e(builder.a(),
				(billingResult, skuDetailsList) -> {
					// Process the result.
					if (billingResult.b() == 0 && skuDetailsList != null) {
						for(SkuDetails skuDetails : skuDetailsList) {
							Log.i("KiO","available ext " + skuDetails.b() + " price " + skuDetails.a());
							// Keyed by SKU id, which fetchPrices builds from ExtensionInfo ids, so
							// getPrice and purchase can look up by extension id.
							skuDetailsMap.put(skuDetails.b(),skuDetails);
						}
						if(onUpdatePaymentInfoListener != null) {
							// run this on the ui thread
							activity.runOnUiThread(() -> {
								onUpdatePaymentInfoListener.onUpdatePaymentInfo();
							});
						}
					} else {
						Log.w("KiO","could not get details: " + billingResult.a());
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
			// Only the latest postponed list is kept; an earlier one is replaced.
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
		// While a payment for this SKU is pending, no second flow is launched. Re-querying lets a
		// pending purchase that has since completed be finished.
		if(hasPendingPayment(skuId)) {
			Toast.makeText(activity,"Sorry, previous payment is still pending. Please wait...",Toast.LENGTH_LONG).show();
			handleIncompletePurchases();
			return;
		}

		SkuDetails skuDetails = skuDetailsMap.get(skuId);
		// Details exist only after fetchPrices has returned this SKU, so a purchase attempted
		// before prices load is refused.
		if(skuDetails == null) {
			Toast.makeText(activity,"Sorry, Payment information for "+skuId+" is currently unavailable. Please try again later.",Toast.LENGTH_SHORT).show();
			return;
		}

		Log.i("KiO","starting purchase of: " + extension.getId() + ", skuDetails: " + skuDetails );
		com.android.billingclient.api.c_2 flowParams = com.android.billingclient.api.c_2.a()
				.c(skuDetails)
				.b(LoginTokenProvider.get())
				.a();
		d_2 responseCode = billingClient.b(activity, flowParams);

		if(responseCode.b() == 0) {
			// Only the launch is confirmed here; the purchase outcome arrives later through
			// onPurchasesUpdated.
			notifyBillingFlowStarted(extension.getId());
		} else {
			Log.e("KiO","could not launch payment: " + responseCode.a());
			com.google.firebase.crashlytics.a_2.a().c("could not launch payment for team " + activity.getTeam().getId() + ": " + responseCode.a());
			com.google.firebase.crashlytics.a_2.a().d(new Exception("PaymentException"));

			Toast.makeText(activity,"Sorry, could not launch payment. Error code: " + responseCode.a(),Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Handler to receive purchase updates from google
	 */
	@Override
	public void onPurchasesUpdated(d_2 billingResult, List<Purchase> purchases) {
		if (billingResult.b() == 0
				&& purchases != null) {
			for (final Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
		} else if (billingResult.b() == 1) {
			Log.w("KiO","cancelled payment: "+billingResult.a());
		} else {
			com.google.firebase.crashlytics.a_2.a().c("could not finish payment for team " + activity.getTeam().getId() + ": " +  billingResult.a());
			com.google.firebase.crashlytics.a_2.a().d(new Exception("PaymentException"));
		}
	}

	/**
	 * utility to handle incomplete purchases,
	 * similar to onPurchasesUpdated, but for different types of results.
	 */
	@Override
	public void handleIncompletePurchases() {
		super.handleIncompletePurchases();
		Log.d("KiO","looking for incomplete google purchases");
		i_2 params = i_2.a()
				.b("inapp")
				.a();
		billingClient.d(params,(billingResult, purchases) -> {
			// handle purchases
			if (billingResult.b() == 0 ){
				Log.d("KiO","found "+purchases.size()+" purchases");
				int count = 0;
				// Each result goes through the same handlePurchase path as live updates, so
				// already pending or unconsumed purchases are handled the same way.
				for (Purchase purchase : purchases) {
					Log.d("KiO","found purchase "+purchase.b()+" "+purchase.a());
					handlePurchase(purchase);
					count++;
				}
				Log.i("KiO","handled " + count + " incomplete purchases.");
			} else {
				Log.w("KiO", "could not query purchases: " + billingResult.a());
			}
		});
	}

	private void handlePurchase(final Purchase purchase) {
		// State 1 is sent to the server and then consumed. State 2 is stored as pending for every
		// SKU it covers. Any other state is only logged.
		if (purchase.f() == 1) {
			Log.d("KiO", "now consuming purchase "+purchase.b()+"...");
			finishPaymentOnServer(purchase.b(),purchase.i(),purchase.g());
		} else if (purchase.f() == 2) {
			Log.d("KiO", "purchase is pending: "+purchase.b()+" "+ TextUtils.join(",",purchase.i()));
			for(String sku : purchase.i())
				savePendingPayment(purchase.b(),sku);
		} else {
			Log.d("KiO", "purchase " + purchase.b() + " is " + purchase.f());
		}
	}


	private void markConsumed(String pToken, String oid, String sku) {

		c_2 consumeParams = c_2.b()
				.b(pToken)
				.a();

		billingClient.a(consumeParams, (billingResult, purchaseToken) -> {
			if (billingResult.b() == 0) {
				// Local completion is recorded only after consumption succeeds. A failed consume
				// leaves the purchase to be picked up by the next incomplete-purchase query.
				markPaymentCompleteInternal(oid,sku);
			}
		});


	}

	protected void finishPaymentOnServer(String token, ArrayList<String> skus, String purchaseToken) {
		activity.executeInBackground(() -> {
			// Each SKU is consumed only after the account server confirms it. On failure the
			// purchase stays unconsumed, so a later handleIncompletePurchases query returns it
			// again and the server call is retried.
			for (String extensionToUnlock : skus) {
				if (activity.finishPaymentOnServer(token, extensionToUnlock, getShopname())) {
					markConsumed(purchaseToken, token, extensionToUnlock);
				} else {
					Log.w("KiO", "could not notify account server");
					com.google.firebase.crashlytics.a_2.a().c("could not notify account server for team " + activity.getTeam().getId() + ", orderId=" + token + ", NOT consuming");
					com.google.firebase.crashlytics.a_2.a().d(new Exception("PaymentException"));
				}
			}
		});
	}

	@Override
	public String getPayKeyCaption() {
		return "GOOGLE";
	}

}
