/*
 * Builds and fills the tile for one purchasable pack described by an ExtensionInfo. createView
 * inflates the pack_tile layout, scales it and then calls fillView, which can also refill an
 * existing view. fillView first decides whether buying is still allowed by checking the pack
 * against the extensions the user owns. It then fills the name, description, icon and buy button.
 * The button is tagged with the pack's "id" so that the shared in-app click listener can tell
 * which pack was tapped.
 */
package de.elvevio.android.kickitout.ui;

import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.BasePaymentManager;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.model.ExtensionInfo;
import de.elvevio.android.tools.GUITools;

import java.util.Collection;

public class PackViewProvider extends ViewProvider{

	private ExtensionInfo ei;
	private final BaseKickitoutActivity activity;
	private final BasePaymentManager paymentManager;
	
	/**
	 * Extensions the user already owns. They are matched to the pack by rendering the long id as a
	 * decimal string and comparing it with ei.getId(), so id 42 matches "42".
	 */
	private Collection<Extension> myExtensions;
	
	private OnClickListener shopClickListener;
	
	private OnClickListener inAppClickListener;
	
	public PackViewProvider(BaseKickitoutActivity activity, ExtensionInfo ei,
			Collection<Extension> myExtensions, 
			OnClickListener inAppClickListener, 
			OnClickListener shopClickListener, 
			BasePaymentManager paymentManager) {
		super();
		this.activity = activity;
		this.ei = ei;
		this.myExtensions = myExtensions;
		this.inAppClickListener = inAppClickListener;
		this.shopClickListener = shopClickListener;
		this.paymentManager = paymentManager;
	}

	@Override
	public View createView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.pack_tile, null);
		GUITools.scaleViewAndChildren(v);
		fillView(v);
		return v;
	}

	@Override
	public void fillView(View v) {
		GUITools.setTypefaceByTag(v);
		// With no pack info the tile is left exactly as inflated.
		if (ei!=null) {
			
			// Buying stays allowed unless a matching owned extension hits one of the two limits,
			// and the first hit ends the loop.
			boolean purchaseAllowed=true;
			for (Extension ext:myExtensions) {
				if (Long.toString(ext.getId()).equals(ei.getId())) {
					// does already own it?
					if (ei.getMaxOwn()==1) {
						purchaseAllowed = false;
						Log.d("KiO", "purchase not allowed because already has max: " + ext.getId());
						break;
					}
					// A monthly maximum of 0 skips the monthly check entirely.
					if (ei.getMaxPerMonth()!=0 && ext.isMonthCountExceeded(ei.getMaxPerMonth())) {
						purchaseAllowed = false;
						Log.d("KiO", "purchase not allowed because already has max this month: " + ext.getId());
						break;
					}

				}	
			}
			
			((TextView)v.findViewById(R.id.pack_name)).setText(Html.fromHtml("<b>" + GUITools.addFontTagHighlight(ei.get("name")) + "</b>"));
			((TextView)v.findViewById(R.id.description)).setText(Html.fromHtml(ei.get("description")));
			// The icon's drawable name comes from the id with dots replaced, so id "a.b" looks up
			// "pack_a_b".
			fillWithDrawable(activity, (ImageView)v.findViewById(R.id.icon), "pack_" + ei.getId().replace(".", "_"));
			
			Button button = ((Button)v.findViewById(R.id.ButtonGetFromMarket));
			// GONE removes the button from the layout when buying is blocked; tag and listener are
			// still attached below.
			button.setVisibility(purchaseAllowed ? View.VISIBLE : View.GONE);
			button.setTag(ei.get("id"));
			button.setOnClickListener(inAppClickListener);
			
			if (purchaseAllowed) {
				button.setText(paymentManager.getPayKeyCaption());
				String price = paymentManager.getPrice(ei.getId());
				button.setText(price);
	
				Button shop = ((Button)v.findViewById(R.id.ButtonGetFromShop));
				if (purchaseAllowed && shopClickListener!=null)
					this.activity.isKng();
				shop.setVisibility(View.GONE);
				shop.setTag(ei.get("id"));
				shop.setOnClickListener(shopClickListener);
				shop.setText(price);
			}	
		}
	}
	
	

}
