/*
 * Builds a row for one inventory entity. InventoryItemVisualizer fills the name, image and
 * description, then the row adds an amount or percentage, any upkeep, and the item id and count as
 * tags. Several layouts share this code: each view is looked up by one id with a fallback to
 * another, and every optional button is configured only when the layout contains it. Buttons for
 * recycling, donating, speeding up a building site with cash or ICU, and using the item are shown
 * or hidden by entity type. setImageFilter must be called before fillView, because the image alpha
 * is read there.
 */
package de.elvevio.android.kickitout.ui;

import android.annotation.TargetApi;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.tools.AccelerateBuildingSiteListener;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryItemVisualizer;

public class InventoryEntityViewProvider extends ViewProvider {

	private BaseKickitoutActivity activity;
	private InventoryEntity ie;
	private View.OnClickListener listener;
	private int resid;
	/**
	 * When true, fillView dims the image to 30% opacity.
	 */
	private boolean imageFilter;
	private final int availableWorkers;
	private long availableCash;

	public InventoryEntityViewProvider(BaseKickitoutActivity activity,InventoryEntity ie, int resid,  int availableWorkers, long availableCash, View.OnClickListener listener) {
		this.resid = resid;
		this.ie = ie;
		this.activity = activity;
		this.availableCash = availableCash;
		this.listener = listener;
		this.availableWorkers = availableWorkers;
	}
	
	@Override
	public View createView(LayoutInflater vi) {
		View v = vi.inflate(resid, null);
		GUITools.scaleViewAndChildren(v);
		this.fillView(v);
		return v;
	}

	@Override
	@TargetApi(11)
	public void fillView(View v) {
		GUITools.setTypefaceByTag(v);
		TextView nameView = (TextView) v.findViewById(R.id.name);
		// Different layouts name the same views differently, so each lookup falls back to the
		// alternative id.
		if(nameView==null) {
			nameView = (TextView) v.findViewById(R.id.TextViewInventoryName);
		}
		TextView infoView = (TextView) v.findViewById(R.id.descr);
		if(infoView==null) {
			infoView = (TextView) v.findViewById(R.id.info);
		}

		ImageView image = (ImageView) v.findViewById(R.id.image);
		if(image==null) {
			image = (ImageView) v.findViewById(R.id.ImageViewInventory);
		}
		InventoryItemVisualizer iiv = new InventoryItemVisualizer(activity, ie);
		iiv.fillWithInventoryEntity(nameView, image, infoView,null,null,false);
		// View.setAlpha(float) needs API level 11, which is why the method carries the TargetApi
		// annotation.
		if(imageFilter) {
			image.setAlpha(0.3f);
		} else {
			image.setAlpha(1f);
		}
		TextView loungeView = (TextView) v.findViewById(R.id.upkeep);
		// Upkeep is written only when it is positive and the layout has an upkeep view.
		if(ie.getUpkeep() > 0&&loungeView!= null) {
			loungeView.setText(getString(R.string.upkeep)+ " "+GUITools.formatPrice(ie.getUpkeep()));
		}
		// The item id and count go into tags so the shared listener can tell which entity a click
		// belongs to.
		v.setTag(R.id.TAGKEY_ITEM, ie.getId());
		v.setTag(R.id.TAGKEY_COUNT, ie.getCount());
		
		v.setOnClickListener(listener);
		// The amount5 view is preferred whenever the layout has one; otherwise amount is used.
		final TextView amountView = ((TextView) v.findViewById(R.id.amount5) == null) ? (TextView) v.findViewById(R.id.amount) : (TextView) v.findViewById(R.id.amount5);
		if("Clan Challenge".equals(ie.getPhysicalEntityType())) {
			// Progress is opt1 * 100 / opt3, with the multiplication done in long to avoid int
			// overflow and the division truncating; for example, opt1 30 and opt3 120 give 3000 /
			// 120 = "25%".
			String txt = (ie.getOpt1()*100L)/ie.getInt("opt3")+"%";
			amountView.setVisibility(View.VISIBLE);
			amountView.setText(txt);
		}else if(ie.getCount()==1) {
			amountView.setVisibility(View.GONE);
		}else {
			amountView.setVisibility(View.VISIBLE);
			amountView.setText(Integer.toString(ie.getCount()));
			
		}
		
		
		// Both acceleration buttons start hidden; they are shown again below only for building
		// sites.
		if(v.findViewById(R.id.ButtonAccelerateWithCash)!=null) {
			v.findViewById(R.id.ButtonAccelerateWithCash).setVisibility(View.GONE);
			v.findViewById(R.id.ButtonAccelerateWithIcu).setVisibility(View.GONE);
		}
		if(v.findViewById(R.id.ButtonRecycle)!=null) {
			// Recycling is offered only when the value looked up for this type and subtype is
			// positive.
			int age = Settings.findRecyclingCashForPet(ie.getPhysicalEntityType(), ie.getSubtype());
			View btnRecycle = v.findViewById(R.id.ButtonRecycle);
			if(age>0) {
				AnimatedButtonListener al = new AnimatedButtonListener(activity,listener);
				btnRecycle.setVisibility(View.VISIBLE);
				btnRecycle.setOnClickListener(al);
			}else {
				btnRecycle.setVisibility(View.GONE);
			}
		}
		if(v.findViewById(R.id.ButtonDonate)!=null) {
			if(Settings.mayDonatePet(ie.getPhysicalEntityType())) {
				v.findViewById(R.id.ButtonDonate).setVisibility(View.VISIBLE);
				v.findViewById(R.id.ButtonDonate).setOnClickListener(new AnimatedButtonListener(activity,listener));
			}else {
				v.findViewById(R.id.ButtonDonate).setVisibility(View.GONE);
			}
		}
		if(v.findViewById(R.id.container_buildingsite)!=null) {
			if("Building Site".equals(ie.getPhysicalEntityType())) {
				v.findViewById(R.id.container_buildingsite).setVisibility(View.VISIBLE);
				if(v.findViewById(R.id.ButtonAccelerateWithCash)!=null) {
					// For building sites the cash button is always visible, but it is enabled only
					// when cash exceeds 1,000,000 and building time remains.
					v.findViewById(R.id.ButtonAccelerateWithCash).setVisibility(View.VISIBLE);
					if(availableCash>1000000L&&ie.getBuildingTime()>0) {
						v.findViewById(R.id.ButtonAccelerateWithCash).setVisibility(View.VISIBLE);
						v.findViewById(R.id.ButtonAccelerateWithCash).setEnabled(true);
						AnimatedButtonListener al = new AnimatedButtonListener(activity,listener);
						v.findViewById(R.id.ButtonAccelerateWithCash).setOnClickListener(al);
						
						// Clicks go through AccelerateBuildingSiteListener. Its callback queues
						// activateInventoryEntity in the background with the index and amount it
						// supplies, and returns 1.
						al = new AnimatedButtonListener(activity,new AccelerateBuildingSiteListener((entity,i,itemAmount,r) -> {
										activity.executeInBackground(() ->{
											activity.activateInventoryEntity(ie, i, false, itemAmount);
										});
										return 1;
							
						},ie,0,null));
						v.findViewById(R.id.ButtonAccelerateWithCash).setOnClickListener(al);
					} else {
						v.findViewById(R.id.ButtonAccelerateWithCash).setEnabled(false);
					}
				}
				if(v.findViewById(R.id.ButtonAccelerateWithIcu)!=null) {
					// The ICU cost is derived from the remaining building hours and shown as the
					// button label.
					int hours = ie.getBuildingTimeHours();
					int icu = Settings.calcIcuAccelerationCost(hours);
					Button btnAccIcu = (Button) v.findViewById(R.id.ButtonAccelerateWithIcu);
					btnAccIcu.setText(Integer.toString(icu));
					// The button is shown and enabled only when the cached inventory holds at
					// least that many ICU items; otherwise it is disabled and keeps the visibility
					// set earlier.
					if(CachedInventory.getInstance().countInventoryEntityByType("ICU")>=icu) {
						v.findViewById(R.id.ButtonAccelerateWithIcu).setEnabled(true);
						v.findViewById(R.id.ButtonAccelerateWithIcu).setVisibility(View.VISIBLE);
						AnimatedButtonListener al = new AnimatedButtonListener(activity,new AccelerateBuildingSiteListener((entity,i,itemAmount,r) -> {
							activity.executeInBackground(() ->{
								activity.activateInventoryEntity(ie, i, false, itemAmount);
							});
							return 1;
				
						},ie,Integer.toString(icu),null));
						v.findViewById(R.id.ButtonAccelerateWithIcu).setOnClickListener(al);
						
					} else {
						v.findViewById(R.id.ButtonAccelerateWithIcu).setEnabled(false);
					}
				}
				
			}else {
				v.findViewById(R.id.container_buildingsite).setVisibility(View.GONE);
			}
		}
		if(v.findViewById(R.id.ButtonUse)!=null) {
			// The Use button appears only for activatable types, and building sites are excluded
			// even if activatable, since they use the acceleration buttons instead.
			if(!InventoryItemVisualizer.ACTIVATABLE_TYPES.contains(ie.getPhysicalEntityType())||"Building Site".equals(ie.getPhysicalEntityType()))  {
				v.findViewById(R.id.ButtonUse).setVisibility(View.GONE);
			
			}else {
				AnimatedButtonListener al = new AnimatedButtonListener(activity,listener);
				v.findViewById(R.id.ButtonUse).setVisibility(View.VISIBLE);
				v.findViewById(R.id.ButtonUse).setOnClickListener(al);
			}
				
			
		}

		
	}

	public boolean isImageFilter() {
		return imageFilter;
	}

	public void setImageFilter(boolean imageFilter) {
		this.imageFilter = imageFilter;
	}
}
