/*
 * Binds ShopItem entries to rows inflated from shoprow, and ShopItemViewProvider fills each row
 * from the item, the icu value and a buy listener built here. A purchase runs inside a progress
 * dialog, asking for confirmation first when the price is above 50,000,000, then calls the
 * activity's buyShopItem and posts a redraw through the handler. A tap on the row itself opens the
 * item's detail dialog. The buy label from setBuyStringResId is applied only when a row is
 * inflated, so it must be set before rows are created.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.ui.ShopItemViewProvider;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

public class ShopItemAdapter extends ArrayAdapter<ShopItem> {

	private List<ShopItem> shopItems = new ArrayList<ShopItem>();
	private BaseKickitoutActivity activity;
	private Handler handler = new Handler();
	/**
	 * Held as a long but passed to ShopItemViewProvider as an int.
	 */
	private long icu = 0;
	/**
	 * Text resource for the buy button, set only on newly inflated rows.
	 */
	private int buyStringResId = R.string.buyplayer;// default buyplayer

	public ShopItemAdapter(Context context, int textViewResourceId,  List<ShopItem> shopItems) {
		super(context, textViewResourceId, shopItems);
		this.shopItems = shopItems;
		this.activity = (BaseKickitoutActivity)context;
	}

	@Override
	public int getCount() {
		return shopItems.size();
	}

	@Override
	public ShopItem getItem(int position) {
		return shopItems.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = new View(activity);
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.shoprow, null);
			((TextView)v.findViewById(R.id.ButtonBuyShopItem)).setText(activity.getString(buyStringResId));
			GUITools.scaleViewAndChildren(v);
			// Scaling and typeface are both applied only when a row is inflated.
			GUITools.setTypefaceByTag(v);
		} else {
			v = convertView;
		}

		final ShopItem si = shopItems.get(position);

		if (si != null) {


			// A new listener is built on every bind and captures this row's item.
			final View.OnClickListener buttonClickListener = new View.OnClickListener() {
				public void doPurchaseWithProgressDialog(){
					DialogTools.doWithProgressDialog(activity,
							activity.getResources().getString(R.string.waitforserver),
							new Runnable() {
								@Override
								public void run() {
									activity.buyShopItem(si.getId(), si.getName(), si.getPriceICU());
									// The redraw is posted through the handler created with the
									// adapter, so notifyDataSetChanged runs on that handler's
									// looper and not inside the runnable.
									handler.post(() -> notifyDataSetChanged());
								}
							});
				}

				@Override
				public void onClick(View v) {
					// Example: a price of 60,000,000 asks for confirmation first, while exactly
					// 50,000,000 buys straight away; "$n" and "$p" in the message become the item
					// name and formatted price.
					if(si.getPrice()>50000000){
						String message=activity.getString(R.string.shop_high_price_warning).replace("$n",si.getName()).replace("$p",GUITools.formatPrice(si.getPrice()));
						DialogTools.showYesNoDialog(activity,message,
								v1 -> doPurchaseWithProgressDialog(),null);
					} else {
						doPurchaseWithProgressDialog();
					}						
				}
			};

			// icu is narrowed to int for the view provider.
			new ShopItemViewProvider(activity, (int)icu, si, buttonClickListener)
					.fillView(v);

			// The row listener keeps only the position and looks up the item when clicked.
			v.setOnClickListener(new OnShopItemClickListener(position));

		}
		return v;
	}

	private class OnShopItemClickListener implements View.OnClickListener {

		private int mPosition;

		OnShopItemClickListener(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View arg0) {
			// The item is read through getItem at click time, so after setShopItems the stored
			// position indexes the new list.
			ShopItem si = getItem(mPosition);
				if (si != null) {
					DialogTools.showShopItemDetailDialog(activity, si);
			}
		}
	}

	public void setIcu(long icu) {
		this.icu=icu;
	}

	public void setShopItems(List<ShopItem> shopItems) {
		this.shopItems=shopItems;
		notifyDataSetChanged();
	}

	public void setBuyStringResId(int buyStringResId) {
		this.buyStringResId = buyStringResId;
	}
}
