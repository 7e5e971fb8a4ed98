/*
 * Sells extension packs through in-app payment or a web shop link. update takes the pack catalog
 * and owned extensions from the activity and hands the catalog to the payment manager. updateUI
 * shows a country-based banner and one tile per pack, creating tiles on first draw and refilling
 * them later. A market tap first checks for installed packages from a settings list, then asks the
 * server for a payment key, and starts the purchase only with a usable key. The payment manager
 * calls onUpdatePaymentInfo to trigger a redraw.
 */
package de.elvevio.android.kickitout.tablet;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import de.elvevio.android.kickitout.BasePaymentManager;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.model.ExtensionInfo;
import de.elvevio.android.kickitout.ui.PackViewProvider;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;
import java.util.Locale;

public class GetPacksFragment extends BaseKickitoutFragment implements
		View.OnClickListener,BasePaymentManager.OnUpdatePaymentInfoListener {

	private List<ExtensionInfo> extensionInfos;
	private List<Extension> yourExtensions;
    private Handler handler = new Handler();

	private void startInAppPayment(final String productId){
        // If any listed package is installed, the purchase stops with only a log warning.
        for(String appPackage: Settings.FRAUD_APP_PACKAGE_NAMES){
            if(myActivity.isPackageInstalled(appPackage)) {
                Log.w("KiO","found installed fraud package "+appPackage);
                return;
            }
        }

		Log.d("KiO","starting new in-app payment for product id="+productId);
		// Only the first pack whose "id" equals the product id starts a purchase, because of the
		// break at the end; if none matches, nothing happens.
		for(final ExtensionInfo ei : extensionInfos){
			if(!TextUtils.equals(productId,ei.get("id")))
				continue;
			executeInBackground(new Runnable(){

				@Override
				public void run() {
					try{
						String pk = TeamCsvWebservice.getInstance().getPaymentKey(LoginTokenProvider.get(), ei.getId());

						// The key counts as unusable when it is "error" (ignoring case and
						// surrounding spaces), empty, or "null"; in that case a warning dialog is
						// posted instead of a purchase.
						if("error".equalsIgnoreCase(pk.trim()) || TextUtils.isEmpty(pk) || "null".equalsIgnoreCase(pk)){
								handler.post(new Runnable() {
									@Override
									public void run() {
										DialogTools.showWarning(myActivity, "Sorry, you cannot purchase this currently. Maybe you already have the maximum or another payment is pending.");
									}
								});

						}else{
							handler.post(new Runnable(){
							@Override
							public void run() {
									// The purchase starts on the handler's thread, and updateAsync
									// then refreshes the screen.
									myActivity.getPaymentManager().purchase(ei);
									updateAsync();
							}});
						}
					}catch(ConnectivityException e){
						showError(R.string.warn_connectivity);
					}
				}
			});
			break;
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.ButtonGetFromMarket) {
			// The market button's tag holds the product id string; the shop button's tag goes
			// through String.valueOf, so any tag type works there.
			String productId = (String) v.getTag();
			startInAppPayment(productId);
		}
		if (v.getId() == R.id.ButtonGetFromShop) {
			// open browser with shop page of the extension
			String articleId = String.valueOf(v.getTag());
			// The login token and article id are passed as query parameters in the shop URL.
			Uri shopUrl = Uri
					.parse("https://www.game.example/shop/extshop.php?loginToken="
							+ LoginTokenProvider.get()
							+ "&articleId=" + articleId);
			Intent web = new Intent(Intent.ACTION_VIEW, shopUrl);
			startActivity(web);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = setupLayout(inflater, R.layout.fragment_getpacks, container);
		// When isAmazon or isSamsung reports true, the extensions info text is hidden.
		if(myActivity.isAmazon() || myActivity.isSamsung()){
			v.findViewById(R.id.TextViewExtensionsInfo).setVisibility(View.GONE);
		}
		
		// Registers this fragment with the payment manager, which makes onUpdatePaymentInfo the
		// redraw path for payment changes.
		myActivity.getPaymentManager().setOnUpdatePaymentInfoListener(this);
		
		return v;
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	@Override
	protected void update() {
		extensionInfos = myActivity.getExtensionInfos();
		yourExtensions = myActivity.getYourExtensions();
		Log.d("KiO","available packs: "+extensionInfos.size());
		myActivity.getPaymentManager().setAvailableExtensionsIds(extensionInfos);
		// prepare runs after the available ids are set, so it works with the current catalog.
		myActivity.getPaymentManager().prepare();

		super.update();
	}

	@Override
	protected void updateUI() {
		// Returns early when detached, since getResources below needs a context.
		if(getContext()==null)
			return;
		ImageView bannerView = (ImageView) myActivity.findViewById(R.id.banner);
		Locale currentLocale = getResources().getConfiguration().locale;
		// Uses the locale's country, not its language, lowercased: country DE picks the German
		// banner, while German with country AT gets the English one.
		String language = currentLocale.getCountry().toLowerCase();
		String bannerName;
		if("de".equalsIgnoreCase(language)){
			bannerName="packspecial_de";
		}else{
			bannerName="packspecial_en";
		}
		// When getDrawable invokes the callback, a redraw is queued through updateAsync; a null
		// result hides the banner.
		Drawable banner = myActivity.getDrawable(bannerName,k-> {
			handler.post(()-> updateAsync());
		});
		if(banner!=null) {
			bannerView.setImageDrawable(banner);
			bannerView.setVisibility(View.VISIBLE);
		} else {
			bannerView.setVisibility(View.GONE);
		}
		ViewGroup container = ((ViewGroup) getFragmentView().findViewById(
				R.id.container));
		int delay = 0;
		// On refill the nth pack fills the nth existing child view, pairing packs with tiles by
		// position.
		if (container.getChildCount() > 0) {
			for (ExtensionInfo ei : extensionInfos) {
				new PackViewProvider(myActivity, ei, yourExtensions, new AnimatedButtonListener(myActivity, this), 
						new AnimatedButtonListener(myActivity, this), myActivity.getPaymentManager())
								.fillView(container.getChildAt(delay++));
			}
		} else {
			container.removeAllViews();
			for (ExtensionInfo ei : extensionInfos) {
				PackViewProvider packViewProvider = new PackViewProvider(myActivity, ei, yourExtensions, new AnimatedButtonListener(
						myActivity, this), new AnimatedButtonListener(myActivity, this), myActivity.getPaymentManager());
				View v = packViewProvider.createView(getInflater());
				container.addView(v);
				Animation animation = AnimationUtils.loadAnimation(myActivity,
						R.anim.fadein);
				// Same 50 ms stagger as the first draw: the nth tile starts (n-1)*50 ms after the
				// first.
				animation.setStartOffset(delay * 50);
				delay++;
				v.startAnimation(animation);
			}
		}
		super.updateUI();
	}

	@Override
	public void onUpdatePaymentInfo() {
		// Redraws directly on whichever thread the payment manager uses for this callback.
		updateUI();
	}

}
